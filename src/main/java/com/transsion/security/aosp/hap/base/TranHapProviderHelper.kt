/*
 * Abstract base with no members beyond a private log tag in its companion.
 */
package com.transsion.security.aosp.hap.base

abstract class TranHapProviderHelper {
    companion object {

        private val TAG: String = "TranHapProviderHelper"

    }
}
