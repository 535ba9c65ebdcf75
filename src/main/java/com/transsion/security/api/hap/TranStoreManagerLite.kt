/*
 * Implements IStoreManager by sending every call unchanged to one SecureStoreFacade built in init.
 * Two TranStorePrefs files, a secure one and a persist one, are each wrapped in a TranCipherStore.
 * These go with a new StoreEngine and StoreBridge into a TranHapStoreManagerImpl, which the facade
 * wraps along with ExTranslate and the flag. The companion object hands the constructor reference
 * to SingletonHolder to create instances.
 */
package com.transsion.security.api.hap

import android.content.Context
import com.transsion.security.aosp.hap.base.ExTranslate
import com.transsion.security.aosp.hap.base.StoreFileNames
import com.transsion.security.aosp.hap.base.impl.SecureStoreFacade
import com.transsion.security.aosp.hap.base.impl.TranHapStoreManagerImpl
import com.transsion.security.aosp.hap.base.interstore.TranCipherStore
import hapstore.StoreBridge
import hapstore.StoreEngine
import hyperion.hap.IStoreManager
import hyperion.interstore.impl.TranStorePrefs
import sdkinit.SdkInitializer
import singleton.SingletonHolder

class TranStoreManagerLite(context: Context, flag: Boolean) : IStoreManager {
    /**
     * Gives Java callers a plain public field instead of a getter.
     */
    @JvmField
    val store: SecureStoreFacade

    companion object : SingletonHolder<IStoreManager, Context>(::TranStoreManagerLite)

    init {
        /**
         * Built before the prefs files are opened, so whatever it sets up comes first.
         */
        SdkInitializer()
        val storeSecure = TranStorePrefs(context, StoreFileNames.getSecureStoreLiteFile())
        val storePersist = TranStorePrefs(context, StoreFileNames.getPersistStoreLiteFile())
        /**
         * The constructor flag only goes to the facade; this class itself does not read it.
         */
        store = SecureStoreFacade(
            context,
            ExTranslate,
            TranHapStoreManagerImpl(context, StoreEngine(), StoreBridge(), TranCipherStore(storeSecure), TranCipherStore(storePersist)),
            flag = flag
        )
    }

    override fun getKeys(flag: Int): MutableList<String> {
        return store.getKeys(flag)
    }

    override fun loadByteArray(key: String): ByteArray? {
        return store.loadByteArray(key)
    }

    override fun loadFile(dst: String, src: String) {
        store.loadFile(dst, src)
    }

    override fun loadString(key: String): String? {
        return store.loadString(key)
    }

    /**
     * The persist variants go to the facade's persist methods, not the plain load and save ones.
     */
    override fun loadStringPersist(key: String): String? {
        return store.loadStringPersist(key)
    }

    override fun remove(key: String, scope: Int) {
        store.remove(key, scope)
    }

    override fun saveByteArray(key: String, value: ByteArray) {
        store.saveByteArray(key, value)
    }

    override fun saveFile(dst: String, src: String) {
        store.saveFile(dst, src)
    }

    override fun saveString(key: String, value: String) {
        store.saveString(key, value)
    }

    override fun saveStringPersist(key: String, value: String) {
        store.saveStringPersist(key, value)
    }
}
