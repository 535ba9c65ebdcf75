/*
 * Plays a short delete sound through one shared, lazily created instance. The pool is built when
 * the instance is created. loadSound loads R.raw.delete and stores its id. playDeleteSound plays
 * it when a global setting allows. release frees the pool, so the next loadSound has to build it
 * again.
 */
package com.transsion.calculator.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.provider.Settings
import android.util.Log
import com.transsion.calculator.CalculatorApp
import com.transsion.calculator.R
import kotlin.LazyThreadSafetyMode

/**
 * SoundPool帮助类
 */
class SoundPoolUtils private constructor() {
    private var soundPool: SoundPool? = null
    private var soundId = 0

    init {
        Log.d("SoundPoolUtils", "init")
        soundPool = createPool()
    }

    private fun createPool(): SoundPool {
        val builder = AudioAttributes.Builder()
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build()

        // Plays one stream at a time, routed as the music stream.
        return SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(builder)
            .build()
    }

    private fun isDeleteSoundEnabled(): Boolean {
        // Read on every play with a default of 1, so a missing setting counts as enabled.
        val isEnabled: Boolean =
            Settings.Global.getInt(CalculatorApp.getAppContext().contentResolver, "tran_delete_sound_enable", 1) == 1

        return isEnabled
    }

    fun release() {
        soundPool?.release()
        soundId = 0
        soundPool = null
    }

    fun loadSound(context: Context) {
        // A pool released by an earlier activity is built again.
        if (soundPool == null) {
            soundPool = createPool()
        }
        soundPool?.let {
            // load is asynchronous, so soundId is set before the sample is ready to play.
            soundId = it.load(context, R.raw.delete, 1)
        }
    }

    fun playDeleteSound() {
        soundPool?.let {
            // soundId is 0 before loadSound and after release, and nothing plays then, until
            // loadSound builds the pool again.
            if (soundId != 0) {
                if (!isDeleteSoundEnabled()) {
                    Log.d("SoundPoolUtils", "settings is disable")
                } else {
                    // Plays at full volume on both channels, priority 1, no loop, normal rate.
                    it.play(soundId, 1f, 1f, 1, 0, 1f)
                }
            }
        }
    }

    companion object {

        /**
         * 单例SoundPoolUtils
         */
        private val instanceLazy: Lazy<SoundPoolUtils> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SoundPoolUtils()
        }

        @JvmStatic
        fun getInstance(): SoundPoolUtils {
            // instanceLazy is SYNCHRONIZED, so only one instance is built even when several
            // threads call this first.
            return instanceLazy.value
        }
    }
}
