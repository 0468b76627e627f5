/*
 * Builds a lesson list for one level, or for the favorites, and moves a cursor through it while
 * skipping locked lessons. A working copy is made from the database order, so turning shuffle off
 * can restore that order. Going past the start always wraps; going past the end wraps only with
 * replay on, or on a forced next. next, prev and select each move the cursor and then resolve it
 * through current(). The shuffle and replay flags live in the companion object, so every instance
 * shares them.
 */
package com.cylerix.econversation.controller

import android.content.Context
import com.cylerix.econversation.database.DefaultDatabase
import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.entry.Level

class PlaylistController(
    val context: Context,
    val level: Level,
    private var current: Int = 0
) {

    /**
     * Kept in database order and never reordered, so shuffle() can rebuild lessons from it.
     */
    private var lessonsRaw: ArrayList<LessonEntry>
    private var lessons: ArrayList<LessonEntry>

    init {
        val db = DefaultDatabase(context)
        lessonsRaw = if (level == Level.Favorite) {
            db.getFavoriteLesson() as ArrayList<LessonEntry>
        } else {
            db.getLessons(level) as ArrayList<LessonEntry>
        }

        lessons = ArrayList()
        lessons.addAll(lessonsRaw)
    }

    /**
     * An unlocked lesson is returned as is. A locked one hands off to next(), so the cursor only
     * ever rests on unlocked lessons.
     */
    fun current(): LessonEntry? {
        // With no lesson, or every lesson locked, there is none to move to; replay would wrap
        // forever.
        if (lessons.all { it.isLock }) {
            return null
        }
        if (current >= lessons.size || current < 0) {
            return outOfIndex()
        }

        if (lessons[current].isLock) {
            return next()
        }
        return lessons[current]
    }

    /**
     * Example with 5 lessons: a cursor of -1 becomes 4. A cursor of 5 becomes 0 only when replayed
     * is set, otherwise the result is null.
     */
    private fun outOfIndex(): LessonEntry? {
        // reset desc
        if (current < 0) {
            if (shuffled) {
                lessons.shuffle()
            }
            current += lessons.size
            return current()
        }
        // reset asc
        if (current >= lessons.size) {
            if (shuffled) {
                lessons.shuffle()
            }
            if (replayed) {
                current = 0
                return current()
            }
        }
        return null
    }

    fun reset() {
        current = 0
    }

    fun next(isForced: Boolean = false): LessonEntry? {
        current++
        if (isForced && lessons.isNotEmpty() && current >= lessons.size) {
            if (shuffled) {
                lessons.shuffle()
            }
            current = 0
        }
        return current()
    }

    fun prev(): LessonEntry? {
        current--
        // Locked lessons are stepped over backwards, as current() would move forward past them.
        while (current in 1 until lessons.size && lessons[current].isLock) current--
        return current()
    }

    fun list(): ArrayList<LessonEntry> {
        return lessons
    }

    fun select(selectedLesson: LessonEntry): LessonEntry? {
        // A lesson whose id is absent leaves the cursor at the first lesson.
        current = 0
        for (i in lessons) {
            if (i.id == selectedLesson.id) {
                current = lessons.indexOf(i)
                break
            }
        }
        return current()
    }

    /**
     * Reads the shared flag, so callers toggle it with shuffled() beforehand. After reordering,
     * the cursor follows the previous current lesson to its new index.
     */
    fun shuffle() {
        val currentItem = current()
        if (isShuffled(context)) {
            lessons.shuffle()
        } else {
            lessons.clear()
            lessons.addAll(lessonsRaw)
        }
        if (currentItem != null) {
            current = lessons.indexOf(currentItem)
        }

    }

    companion object {
        const val ACTION_FILTER_TO_ACTIVITY = "ACTION_FILTER_TO_ACTIVITY"
        const val ACTION_FILTER_FROM_ACTIVITY = "ACTION_FILTER_FROM_ACTIVITY"

        var shuffled: Boolean = false

        fun shuffled(context: Context) {
            shuffled = !shuffled
        }

        fun isShuffled(context: Context): Boolean {
            return shuffled
        }

        var replayed: Boolean = false

        fun replayed(context: Context) {
            replayed = !replayed
        }

        fun isReplayed(context: Context): Boolean {
            return replayed
        }
    }
}
