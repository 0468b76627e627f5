/*
 * Three callbacks, each receiving the LessonEntry that was selected, detailed or practiced.
 */
package com.cylerix.econversation.listener

import com.cylerix.econversation.entry.LessonEntry

interface LessonItemHandler {
    fun selected(item: LessonEntry)
    fun detailed(item: LessonEntry)
    fun practiced(item: LessonEntry)
}
