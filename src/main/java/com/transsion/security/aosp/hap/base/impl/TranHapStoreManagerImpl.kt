/*
 * Routes reads, writes, key listings and deletes through IStoreManager to one of two HapInterStore
 * delegates, wrapping each delegate call in runBlocking so the caller's thread waits for it to
 * finish. Every method first calls authStatus.checkAuth(), and any operation on the persistent
 * delegate also calls checkAuthPersist(). Save methods report the name and value to usageDelegate
 * before writing to the store.
 */
package com.transsion.security.aosp.hap.base.impl

import android.annotation.SuppressLint
import android.content.Context
import auth.AuthStatus
import auth.UsageDelegate
import com.transsion.security.aosp.hap.base.interstore.HapInterStore
import hyperion.hap.IStoreManager
import kotlinx.coroutines.runBlocking

// Store locations: 1 is the secure store, 2 is the persistent store.
class TranHapStoreManagerImpl(
    private val context: Context,
    private val authStatus: AuthStatus,
    private val usageDelegate: UsageDelegate,
    val secureDelegate: HapInterStore,
    val persistDelegate: HapInterStore,
) : IStoreManager {
    private val tag = "TranHapStoreManagerImpl"

    @SuppressLint("MissingPermission")
    override fun getKeys(location: Int): List<String> {
        authStatus.checkAuth()
        // The extra persist check applies only to location 2; any other value passes with
        // checkAuth alone.
        if (2 == location) {
            authStatus.checkAuthPersist()
        }
        return runBlocking {
            // An unknown location, such as 0 or 3, yields an empty list instead of an error.
            when (location) {
                1 -> secureDelegate.listKeys()
                2 -> persistDelegate.listKeys()
                else -> emptyList()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun loadByteArray(name: String): ByteArray? {
        authStatus.checkAuth()
        return runBlocking {
            secureDelegate.readBytes(name)
        }
    }

    override fun loadFile(
        name: String,
        toPath: String,
    ) {
        authStatus.checkAuth()
        TODO()
    }

    @SuppressLint("MissingPermission")
    override fun loadString(name: String): String? {
        authStatus.checkAuth()
        return runBlocking { secureDelegate.readString(name) }
    }

    @SuppressLint("MissingPermission")
    override fun loadStringPersist(name: String): String? {
        authStatus.checkAuth()
        authStatus.checkAuthPersist()
        return runBlocking {
            persistDelegate.readString(name)
        }
    }

    override fun remove(
        name: String,
        location: Int,
    ) {
        authStatus.checkAuth()
        if (2 == location) {
            authStatus.checkAuthPersist()
        }
        // An unknown location deletes nothing and returns silently, after checkAuth has already
        // run.
        when (location) {
            1 -> {
                runBlocking {
                    secureDelegate.delete(name)
                }
            }

            2 -> {
                runBlocking {
                    persistDelegate.delete(name)
                }
            }

            else -> {
                return
            }
        }
    }

    override fun saveByteArray(
        name: String,
        value: ByteArray,
    ) {
        authStatus.checkAuth()
        // Bytes go in the fourth array slot, while saveString uses the second and
        // saveStringPersist the third. The report happens before writeBytes, so it is recorded
        // even if the write then throws.
        usageDelegate.save(listOf(name).toTypedArray(), null, null, listOf(value).toTypedArray())
        runBlocking {
            secureDelegate.writeBytes(name, value)
        }
    }

    override fun saveFile(
        name: String,
        fromPath: String,
    ) {
        authStatus.checkAuth()
        TODO()
    }

    override fun saveString(
        name: String,
        value: String,
    ) {
        authStatus.checkAuth()
        usageDelegate.save(listOf(name).toTypedArray(), listOf(value).toTypedArray())
        runBlocking {
            secureDelegate.writeString(name, value)
        }
    }

    @SuppressLint("MissingPermission")
    override fun saveStringPersist(
        name: String,
        value: String,
    ) {
        authStatus.checkAuth()
        authStatus.checkAuthPersist()
        usageDelegate.save(listOf(name).toTypedArray(), null, listOf(value).toTypedArray())
        // getKeys(2) runs before the write, so the recorded list holds the persistent keys as they
        // were before this name was stored. It also repeats both auth checks.
        authStatus.recordKeys(getKeys(2))
        runBlocking {
            persistDelegate.writeString(name, value)
        }
    }
}
