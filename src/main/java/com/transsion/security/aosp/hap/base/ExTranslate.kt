/*
 * Turns an IllegalStateException whose message is a numeric error code into a more specific
 * exception with a readable message, keeping the original as its cause. translate logs the input,
 * reads the code through parseErrorCode and picks the replacement from a fixed table of negative
 * codes; anything else passes through unchanged.
 */
package com.transsion.security.aosp.hap.base

import android.util.Log

object ExTranslate {

    private val TAG : String  = "ExTranslate";
    /**
     * A message that is null, blank or not a plain whole number parses to 0, which no branch
     * matches. An example is "-201 " with a trailing space.
     */
    fun parseErrorCode(errMsg:String?): Int {
        return errMsg?.toIntOrNull() ?: 0
    }

    public fun translate(exception: Exception): Exception {
        Log.i(TAG, "origin:$exception")
        if (exception is IllegalStateException) {

            val errorCode = parseErrorCode(exception.message)
            // For example, message "-204" yields a SecurityException "License changed!" whose
            // cause is the original. An unlisted code such as -205 falls through to the final
            // return.
            when (errorCode) {

                -1000 -> return IllegalStateException("something went wrong!!", exception)
                -1 -> return RuntimeException("",  exception)
                -100 -> return IllegalArgumentException("incorrect argument size!", exception)
                -101 -> return IllegalArgumentException("incorrect argument type!", exception)
                -200 -> return SecurityException(
                    "Must call configure method first to supply SDK authorization code!!",
                    exception
                )

                -201 -> return SecurityException("SDK authorization code invalid!!", exception)
                -202 -> return SecurityException("id not match!", exception)
                -203 -> return SecurityException("time over!", exception)
                -204 -> return SecurityException("License changed!", exception)
                -210 -> return SecurityException(
                    "illegal access due to password error!",
                    exception
                )

                -211 -> return SecurityException(
                    "illegal access to persist storage!",
                    exception
                )

                -300 -> return IllegalArgumentException(
                    "specified key type not correct!!",
                    exception
                )

                -301 -> return IllegalArgumentException("specified key not exist!!", exception)
                -302 -> return IllegalArgumentException(
                    "specified key already exists!!",
                    exception
                )

                -303 -> return IllegalStateException(
                    "illegal use to persist storage!! you must remove previous one before reuse it",
                    exception
                )

                -304 -> return IllegalStateException(
                    "incorrect size of aad[${Byte.MIN_VALUE} - ${Byte.MAX_VALUE}",
                    exception
                )
            }
        }


        // Reached for every exception that is not an IllegalStateException, and for codes outside
        // the table.
        return exception
    }

}
