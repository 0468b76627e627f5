/*
 * Holds one sentence of a lesson, with its text variants and integer start and end positions.
 */
package com.cylerix.econversation.entry

import java.io.Serializable

data class SentenceEntry(
    val id: Int,
    val lesson: Int,
    val sentence: String,
    val phonetic: String,
    val character: String,
    val mean: String,
    val start: Int,
    val end: Int
) : Serializable
