/*
 * Reads and writes four display and playback flags in preferences, and each getter and setter pair
 * shares one key constant.
 */
package com.cylerix.econversation.utils

import android.content.Context

import com.cylerix.jporolibs.util.PrefUtil

class ContentUtils {
    companion object {
        /**
         * Until a setter stores a value, the tape script flag defaults to true, while the
         * transcription, low speed and translation flags default to false.
         */
        private const val IS_SHOW_TAPE_SCRIPT = "IS_SHOW_TAPE_SCRIPT"
        private const val IS_SHOW_TRANSCRIPTION = "IS_SHOW_TRANSCRIPTION"
        private const val IS_LOW_SPEED = "IS_LOW_SPEED"
        private const val IS_SHOW_TRANSLATION = "IS_SHOW_TRANSLATION"

        fun isShowTapeScript(context: Context) : Boolean {
            return PrefUtil.getBoolean(context, IS_SHOW_TAPE_SCRIPT, true)
        }

        fun setShowTapeScript(context: Context, isShow: Boolean) {
            PrefUtil.save(context, IS_SHOW_TAPE_SCRIPT, isShow)
        }

        fun isShowTranscription(context: Context) : Boolean {
            return PrefUtil.getBoolean(context, IS_SHOW_TRANSCRIPTION, false)
        }

        fun setShowTranscription(context: Context, isShow: Boolean) {
            PrefUtil.save(context, IS_SHOW_TRANSCRIPTION, isShow)
        }

        fun isLowSpeed(context: Context) : Boolean {
            return PrefUtil.getBoolean(context, IS_LOW_SPEED, false)
        }

        fun setLowSpeed(context: Context, isEnable: Boolean) {
            PrefUtil.save(context, IS_LOW_SPEED, isEnable)
        }

        fun isShowTranslation(context: Context): Boolean {
            return PrefUtil.getBoolean(context, IS_SHOW_TRANSLATION, false)
        }

        /**
         * Despite its name, this writes the same key that isShowTranslation reads.
         */
        fun setTranslation(context: Context, isShow: Boolean) {
            PrefUtil.save(context, IS_SHOW_TRANSLATION, isShow)
        }
    }
}
