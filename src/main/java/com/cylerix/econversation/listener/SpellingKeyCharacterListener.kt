/*
 * Callback that receives a pressed key as a String.
 */
package com.cylerix.econversation.listener

interface SpellingKeyCharacterListener {
    fun onKey(character: String)
}
