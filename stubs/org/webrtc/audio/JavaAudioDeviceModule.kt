/*
 * Stand-in for WebRTC's Java audio device module (stream-webrtc-android), whose native libraries
 * don't load on this machine: the builder and callbacks that Sound sets; no device is opened.
 */
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
    enum class AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(errorMessage: String)
        fun onWebRtcAudioRecordStartError(errorCode: AudioRecordStartErrorCode, errorMessage: String)
        fun onWebRtcAudioRecordError(errorMessage: String)
    }

    interface AudioTrackErrorCallback {
        fun onWebRtcAudioTrackInitError(errorMessage: String)
        fun onWebRtcAudioTrackStartError(errorCode: AudioTrackStartErrorCode, errorMessage: String)
        fun onWebRtcAudioTrackError(errorMessage: String)
    }

    var released = false
        private set

    /**
     * release only sets a flag here; the real one frees the native audio module.
     */
    fun release() { released = true }

    class Builder internal constructor(val context: Context) {
        var record: AudioRecordErrorCallback? = null
        var track: AudioTrackErrorCallback? = null
        fun setAudioRecordErrorCallback(c: AudioRecordErrorCallback) = apply { record = c }
        fun setAudioTrackErrorCallback(c: AudioTrackErrorCallback) = apply { track = c }
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
