/*
 * Holds one lesson's fixed data plus three mutable flags for favorite, completion and lock state,
 * all false by default.
 */
package com.cylerix.econversation.entry

import java.io.Serializable

data class LessonEntry(
    val id: Int,
    val title: String,
    val mean: String,
    val mp3: String,
    val duration: Int,
    val level: Int,
    val order: Int,
    var isFavorited: Boolean = false,
    var isCompleted: Boolean = false,
    var isLock: Boolean = false
) : Serializable
