/*
 * Keeps the chosen language as a code string in preferences under one key. init seeds it from the
 * device language on first run, selected writes it, and get maps it back to a Language.
 */
package com.cylerix.econversation.controller

import android.content.Context
import android.text.TextUtils
import com.cylerix.econversation.config.Def
import com.cylerix.econversation.entry.Language
import com.cylerix.jporolibs.util.DeviceUtils
import com.cylerix.jporolibs.util.PrefUtil

class LanguageController {
    companion object {
        /**
         * Returns true only when a matching Language was found and saved. It returns false when
         * nothing is stored and the device is English, or when no enum code matches.
         */
        fun init(context: Context): Boolean {
            var lang = PrefUtil.getString(context, Def.PREF_NAME_LANGUAGE)
            if (TextUtils.isEmpty(lang)) {
                lang = DeviceUtils.getLanguage()
                if (lang == Language.English.code) {
                    return false
                }
            }
            for (item in Language.values()) {
                if (item.code == lang) {
                    selected(context, item)
                    return true
                }
            }
            return false
        }

        fun selected(context: Context, language: Language) {
            PrefUtil.save(context, Def.PREF_NAME_LANGUAGE, language.code)
        }

        fun get(context: Context): Language {
            val lang = PrefUtil.getString(context, Def.PREF_NAME_LANGUAGE)
            for (item in Language.values()) {
                if (item.code == lang) {
                    return item
                }
            }
            // Covers both an empty preference and a stored code that no longer matches any enum
            // value.
            return Language.English
        }
    }
}
