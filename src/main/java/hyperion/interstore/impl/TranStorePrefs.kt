/*
 * Keeps a string key-value store in a Preferences DataStore named by the namespace, and carries
 * byte arrays as strings through TranConstantsTmp.iso_charset. It also tracks the keys written
 * through writeString in an observable list. That list is serialized with SerializeUtils and saved
 * under storageKey whenever items are inserted into or removed from it. Construction blocks to
 * reload the list before the change callback is attached, so the reload does not trigger a save.
 * writeString and delete change the value first and the key list second, both under keysLock.
 */
package hyperion.interstore.impl

import android.content.Context
import android.util.Log

import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.transsion.security.aosp.hap.base.TranConstantsTmp
import com.transsion.security.aosp.hap.base.interstore.HapInterStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import util.SerializeUtils
import util.SingletonHolder

class TranStorePrefs(context_: Context, namespace: String) : HapInterStore {
    private val logTag = "StorePrefs"

    // Entry under which the serialized list of known keys is persisted
    private val storageKey = "1c1de458-c44b-11eb-8529-0242ac130003"

    /**
     * Holds the keys written through writeString; storageKey itself is saved through
     * saveBytesInner, so it never appears here.
     */
    private val keys = ObservableArrayList<String>()

    // Held across the suspending edits of delete and writeString, so their key list changes
    // never interleave
    private val keysLock = Mutex()

    val Context.stringDataStore: DataStore<Preferences> by preferencesDataStore(
        name = namespace,
        corruptionHandler = ReplaceFileCorruptionHandler {
            // The file is replaced with empty preferences, so earlier entries, the key list
            // included, are lost.
            Log.e(logTag, "something went wrong!! preferences corrupted!")
            emptyPreferences()
        },
    )

    private val dataStore: DataStore<Preferences> = context_.stringDataStore

    init {
        // Blocks the constructing thread until the stored key list has been read; a missing entry,
        // or a deserialized object that is not an ArrayList, leaves the list empty.
        runBlocking {
            readBytes(storageKey)?.let { bytes ->
                val deserializedObject = SerializeUtils.deserialize(bytes)
                if (deserializedObject is ArrayList<*>) {
                    keys.addAll(deserializedObject as Collection<String>)
                }
            }
        }
        // Only inserts and removals persist the list, and each one rewrites the whole list rather
        // than the changed range; if serialize returns null, nothing is saved.
        keys.addOnListChangedCallback(object : ObservableList.OnListChangedCallback<ObservableList<String>>() {
            override fun onChanged(sender: ObservableList<String>?) {}

            override fun onItemRangeChanged(sender: ObservableList<String>?, positionStart: Int, itemCount: Int) {}

            override fun onItemRangeInserted(sender: ObservableList<String>?, positionStart: Int, itemCount: Int) {
                // Runs inside the caller's keys.add, so the list is written before writeString
                // releases keysLock.
                runBlocking {
                    sender?.let {
                        val bytes = SerializeUtils.serialize(ArrayList(it))
                        bytes?.also {
                            saveBytesInner(storageKey, bytes)
                        }
                    }
                }
            }

            override fun onItemRangeMoved(
                sender: ObservableList<String>?,
                fromPosition: Int,
                toPosition: Int,
                itemCount: Int,
            ) {
            }

            override fun onItemRangeRemoved(sender: ObservableList<String>?, positionStart: Int, itemCount: Int) {
                runBlocking {
                    sender?.let {
                        val bytes = SerializeUtils.serialize(ArrayList(it))
                        bytes?.also {
                            saveBytesInner(storageKey, bytes)
                        }
                    }
                }
            }
        })
    }

    override suspend fun listKeys(): List<String> {
        return keys.toList()
    }

    override suspend fun readString(key: String): String? {
        val dataStoreKey = stringPreferencesKey(key)
        // first() takes the current snapshot and yields null when the key was never set or has
        // been deleted.
        return dataStore.data.map { preferences ->
            preferences[dataStoreKey]
        }.first()
    }

    override suspend fun readBytes(key: String): ByteArray? {
        return readString(key)?.toByteArray(TranConstantsTmp.iso_charset)
    }

    override suspend fun writeBytes(key: String, bytes: ByteArray) {
        writeString(key, String(bytes, TranConstantsTmp.iso_charset))
    }

    override suspend fun delete(key: String): Unit = keysLock.withLock {
        val dataStoreKey = stringPreferencesKey(key)
        dataStore.edit {
            it.remove(dataStoreKey)
        }
        // Removing a key that is not listed fires no callback, so the saved list stays as it was.
        keys.remove(key)
    }

    override suspend fun writeString(key: String, value: String): Unit = keysLock.withLock {
        saveStringInner(key, value)
        // Prevents duplicates: writing "a" twice stores the second value but keeps a single "a" in
        // the list and saves the list only once.
        if (keys.indexOf(key) == -1) {
            keys.add(key)
        }
    }

    suspend fun saveStringInner(key: String, value: String) {
        val dataStoreKey = stringPreferencesKey(key)
        dataStore.edit {
            it[dataStoreKey] = value
        }
    }

    /**
     * Writes straight to the store without touching the key list, which keeps the list's own entry
     * out of the list.
     */
    suspend fun saveBytesInner(key: String, bytes: ByteArray) {
        saveStringInner(key, String(bytes, TranConstantsTmp.iso_charset))
    }

    /**
     * The companion builds instances from a Context and a namespace through SingletonHolder.
     */
    companion object :
        SingletonHolder<TranStorePrefs, Context, String>(
            ::TranStorePrefs,
        )
}
