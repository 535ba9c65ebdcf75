/*
 * Keeps provider names, a BKS store type, two charsets and a datastore path resolver. Only the
 * ISO-8859-1 charset and the keystore provider name are exposed, through two getters.
 */
package com.transsion.security.aosp.hap.base

import android.content.Context
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

object TranConstantsTmp {
    private val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private val OPENSSL_PROVIDER = "AndroidOpenSSL"
    private var DEFAULT_CHARSET = StandardCharsets.UTF_8
    private var ISO_CHARSET = StandardCharsets.ISO_8859_1
    private val KEYSTORE_TYPE_BKS = "BKS"
    /**
     * Maps a file name to filesDir/datastore/<name>.
     */
    private val storePathResolver: (Context, String) -> String = { ctx, fileName ->
        ctx.applicationContext.filesDir.path + "/datastore" + "/" + fileName
    }

    public fun getIsoCharset() :Charset{
        return ISO_CHARSET
    }

    public fun getKeyStoreProvider() :String{
        return KEYSTORE_PROVIDER
    }
}
