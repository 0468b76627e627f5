/*
 * Receives a sentence entry when one is clicked or forcused.
 */
package com.cylerix.econversation.listener

import com.cylerix.econversation.entry.SentenceEntry

interface ConversationItemHandler {
    fun clicked(sentence: SentenceEntry)
    fun forcused(sentence: SentenceEntry)
}
