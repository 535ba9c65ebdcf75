/*
 * Asynchronous store contract keyed by strings, written in the Kotlin suspend calling convention:
 * each method takes a Continuation and returns Object, which is either the result or the coroutine
 * suspension marker.
 */
package com.transsion.security.aosp.hap.base.interstore;

import java.util.List;

import kotlin.coroutines.Continuation;

import result.StoreResult;

public interface HapInterStore {
    public abstract Object listKeys(Continuation<? super List<String>> continuation);
    
    public abstract Object readString(String key, Continuation<? super String> continuation);
    
    public abstract Object readBytes(String key, Continuation<? super byte[]> continuation);
    
    /**
     * Writes and deletes report their outcome as a StoreResult.
     */
    public abstract Object writeBytes(String key, byte[] value, Continuation<? super StoreResult> continuation);
    
    public abstract Object delete(String key, Continuation<? super StoreResult> continuation);

    public abstract Object writeString(String key, String value, Continuation<? super StoreResult> continuation);
}
