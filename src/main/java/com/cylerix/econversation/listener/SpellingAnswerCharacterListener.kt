/*
 * Callback receiving the SpellingAnswerCharacter that becomes active.
 */
package com.cylerix.econversation.listener

import com.cylerix.econversation.layout.SpellingAnswerCharacter

interface SpellingAnswerCharacterListener {
    fun active(character: SpellingAnswerCharacter)
}
