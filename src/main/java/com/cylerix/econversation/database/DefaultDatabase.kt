/*
 * Reads lessons and sentences from a prepackaged SQLite file opened directly by path, decrypting
 * their text columns and adding a translation column chosen by the app language. Every query
 * method calls openDB, reads its cursor into entry objects, closes the cursor and then calls
 * closeDB, so the shared handle stays open while any session counted in curSessionOpen is still
 * open. The favorite lessons query first takes ids from a separate database object, then looks
 * those ids up in the lesson table. None of the queries has an ORDER BY, so results are sorted in
 * memory.
 */
package com.cylerix.econversation.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.cylerix.econversation.config.AppConfigs
import com.cylerix.econversation.controller.LanguageController
import com.cylerix.econversation.entry.Language
import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.entry.Level
import com.cylerix.econversation.entry.SentenceEntry
import com.cylerix.econversation.utils.DefaultDatabaseUtils
import com.cylerix.econversation.utils.EncryptionUtils

class DefaultDatabase(val context: Context) :
    SQLiteOpenHelper(context, "listening_v24.db", null, AppConfigs.DATABASE_VERSION) {

    /**
     * Each instance counts the sessions open on its own handle.
     */
    var curSessionOpen: Int = 0

    /**
     * Set by openDB and never cleared by closeDB; a closed handle fails the isOpen check, so the
     * next openDB reopens the file.
     */
    private var db: SQLiteDatabase? = null

    /**
     * Read once at construction, so every query on this instance uses the translation column of
     * the language current at that moment; for English no column is read and an empty string is
     * decrypted.
     */
    private var language = LanguageController.get(context)


    fun openDB() {
        // The count rises even when the handle is already open, matching the decrement each caller
        // makes in closeDB.
        curSessionOpen++
        val path = DefaultDatabaseUtils.getDefaultDatabase(context)
        if (this.db != null && this.db!!.isOpen) {
            return
        }

        try {
            // If opening fails, db is null, the query methods return an empty list, and this
            // session is not counted.
            this.db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            this.db = null
            curSessionOpen--
        }
    }

    // The database is only closed once the last open session has been closed.
    fun closeDB() {
        curSessionOpen--
        if (this.db != null && curSessionOpen == 0) {
            this.db!!.close()
        }
    }


    /**
     * Both callbacks do nothing; the query methods read through the handle from openDB, not
     * through the helper's own database.
     */
    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    fun getLessons(
        level: Level,
        isGetPharse: Boolean = false
    ): List<LessonEntry> {
        val data = mutableListOf<LessonEntry>()

        openDB()
        if (this.db == null) {
            return data
        }

        // A specific level matches exactly; Level.All takes every level up to Advanced, or up to
        // Story when isGetPharse is true.
        val cursor =
            if (level != Level.All)
                this.db!!.rawQuery("SELECT * FROM lesson WHERE level = ?", arrayOf(level.value.toString()))
            else
                this.db!!.rawQuery("SELECT * FROM lesson WHERE level <= ?", arrayOf((if (isGetPharse) Level.Story.value else Level.Advanced.value).toString()))

        while (cursor.moveToNext()) {
            val id = cursor.getInt(cursor.getColumnIndex("id"))
            // Rows with id 0 are skipped in all three queries of this class.
            if (id == 0) continue

            val text = cursor.getString(cursor.getColumnIndex("title"))
            val translation = if (language == Language.English) "" else cursor.getString(cursor.getColumnIndex(language.data))
            val mp3 = cursor.getString(cursor.getColumnIndex("mp3"))
            val duration = cursor.getInt(cursor.getColumnIndex("duration"))
            val levelId = cursor.getInt(cursor.getColumnIndex("level"))
            val order = cursor.getInt(cursor.getColumnIndex("order"))

            val textVal = EncryptionUtils.decrypt(text)
            val translationVal = EncryptionUtils.decrypt(translation ?: "")
            val mp3Val = EncryptionUtils.decrypt(mp3)

            data.add(
                LessonEntry(
                    id = id,
                    title = textVal,
                    mp3 = mp3Val,
                    duration = duration,
                    level = levelId,
                    order = order,
                    mean = translationVal
                )
            )
        }
        cursor.close()
        closeDB()

        // Sorting by order and then level turns (order 2, level 1), (1, 3), (1, 1) into (1, 1),
        // (1, 3), (2, 1); the result is a new ArrayList.
        return ArrayList(data.sortedWith(compareBy({ it.order }, { it.level })))
    }

    fun getSentence(
        lesson: Int,
        isPractice: Boolean = false
    ): List<SentenceEntry>
    {
        val data = mutableListOf<SentenceEntry>()
        openDB()
        if (this.db == null) {
            return data
        }

        // The parameter lesson is shadowed below by the column value, which equals it because of
        // this WHERE clause.
        val cursor = this.db!!.rawQuery("SELECT * FROM sentence WHERE lesson = ?", arrayOf(lesson.toString()))

        while (cursor.moveToNext())
        {
            val id = cursor.getInt(cursor.getColumnIndex("id"))
            if (id == 0) continue

            val lesson = cursor.getInt(cursor.getColumnIndex("lesson"))
            val sentence = cursor.getString(cursor.getColumnIndex("sentence"))
            val phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
            // Only sentence, phonetic and translation are decrypted; character is passed on as
            // stored.
            val character = cursor.getString(cursor.getColumnIndex("character"))
            val translation = if (language == Language.English) "" else cursor.getString(cursor.getColumnIndex(language.data))
            val start = cursor.getInt(cursor.getColumnIndex("start"))
            val end = cursor.getInt(cursor.getColumnIndex("end"))

            // In practice mode a row whose start and end are both 0 is left out; otherwise it is
            // kept.
            if (isPractice && start == 0 && end == 0)
                continue;

            val sentenceVal = EncryptionUtils.decrypt(sentence)
            val phoneticVal = EncryptionUtils.decrypt(phonetic)
            val translationVal = EncryptionUtils.decrypt(translation ?: "")

            data.add(SentenceEntry(id, lesson, sentenceVal, phoneticVal, character, translationVal, start, end))
        }

        cursor.close()
        closeDB()

        if (data.size > 1)
            // Sorting by id gives a fixed order, since the query itself sets none.
            data.sortBy { it.id }

        return data
    }

    fun getFavoriteLesson(): List<LessonEntry>{
        // This local db is the separate database from getDatabase that supplies the ids; this.db
        // below is still the lesson file.
        val db = getDatabase(context)
        val favoriteLesson = db.getMarkedIds(1, 1)
        val data = mutableListOf<LessonEntry>()
        openDB()
        if (this.db == null) {
            return data
        }

        // The ids are joined into the SQL text, so ids 3 and 7 give id IN (3,7); unlike the other
        // queries, this one has no bound arguments.
        val cursor = this.db!!.rawQuery("SELECT * FROM lesson WHERE  id IN (" + favoriteLesson.joinToString(",") + ")", null)

        while (cursor.moveToNext()) {
            val id = cursor.getInt(cursor.getColumnIndex("id"))
            if (id == 0) continue

            val text = cursor.getString(cursor.getColumnIndex("title"))
            val translation = if (language == Language.English) "" else cursor.getString(cursor.getColumnIndex(language.data))
            val mp3 = cursor.getString(cursor.getColumnIndex("mp3"))
            val duration = cursor.getInt(cursor.getColumnIndex("duration"))
            val levelId = cursor.getInt(cursor.getColumnIndex("level"))
            val order = cursor.getInt(cursor.getColumnIndex("order"))

            val textVal = EncryptionUtils.decrypt(text)
            val translationVal = EncryptionUtils.decrypt(translation ?: "")
            val mp3Val = EncryptionUtils.decrypt(mp3)

            data.add(
                LessonEntry(
                    id = id,
                    mean = translationVal,
                    title = textVal,
                    mp3 = mp3Val,
                    duration = duration,
                    level = levelId,
                    order = order
                )
            )
        }
        cursor.close()
        closeDB()

        // Same order-then-level sort as getLessons.
        return ArrayList(data.sortedWith(compareBy({ it.order }, { it.level })))
    }
}
