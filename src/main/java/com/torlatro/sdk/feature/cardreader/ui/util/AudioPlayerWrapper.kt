/*
 * Each Sound pairs a ToneGenerator tone with how long it plays. playAudio creates a fresh
 * generator on every call, starts the tone and schedules the generator's release.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * The sounds of a payment on the terminal.
 */
enum class Sound(val tone: Int, val durationMs: Int) {
    TRANSACTION_COMPLETE(ToneGenerator.TONE_PROP_ACK, 300),
    TRANSACTION_CANCELLED(ToneGenerator.TONE_PROP_NACK, 400),
}

/**
 * Plays the payment's [Sound]s on the notification stream.
 */
class AudioPlayerWrapper {
    /**
     * Plays [sound]; with [respectRingerMode] it stays silent while the phone is muted or vibrating.
     */
    fun playAudio(context: Context, sound: Sound, respectRingerMode: Boolean) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing AudioManager also counts as not normal, so with respectRingerMode nothing
        // plays.
        if (respectRingerMode && audioManager?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // Plays at full volume on the notification stream.
        val tones = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        tones.startTone(sound.tone, sound.durationMs)
        // The generator is released on the main looper once the tone's duration has passed, so the
        // tone is not cut short and each generator is freed.
        Handler(Looper.getMainLooper()).postDelayed({ tones.release() }, sound.durationMs.toLong())
    }
}
