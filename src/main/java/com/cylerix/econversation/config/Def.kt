/*
 * Holds string constants: the preference key for the chosen language code, an app key, and key and
 * vector strings.
 */
package com.cylerix.econversation.config

class Def {
    companion object {
        // for secure
        const val PREF_NAME_LANGUAGE = "_E_CONVERSATION__PREF_NAME_LANGUAGE_"
        const val APP_KEY = "_E_CONVERSATION_"
        const val KEY = "YOUR_AES_KEY_16B"
        const val VECTOR = "YOUR_AES_IV_16B_"
    }
}
