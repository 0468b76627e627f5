/*
 * Single callback that takes one Int, named current, to highlight.
 */
package com.cylerix.econversation.listener

interface HighlightHandler {
    fun highlight(current: Int)
}
