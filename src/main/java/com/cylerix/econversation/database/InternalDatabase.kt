/*
 * The user's marks live in a private SQLite table, one row per (item, type, mark) triple. Marking
 * inserts a row, unmarking deletes it, and the reads test for a row or list the item ids. One
 * helper is cached per application context.
 */
package com.cylerix.econversation.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cylerix.econversation.config.AppConfigs

/**
 * The user's marks on items: for an item of a type, mark 1 is favourite and mark 2 completed.
 */
class InternalDatabase(private val appContext: Context) :
    SQLiteOpenHelper(appContext, "internal.db", null, AppConfigs.INTERNAL_DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The three-column primary key makes each triple unique, so a mark is simply present or
        // absent.
        db.execSQL("CREATE TABLE mark (item INTEGER NOT NULL, type INTEGER NOT NULL, mark INTEGER NOT NULL, PRIMARY KEY (item, type, mark))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun mark(item: Int, type: Int, mark: Int, isMarked: Boolean) {
        if (isMarked) {
            val values = ContentValues()
            values.put("item", item)
            values.put("type", type)
            values.put("mark", mark)
            // With CONFLICT_IGNORE, marking twice keeps one row and raises no error; deleting an
            // absent triple likewise changes nothing.
            writableDatabase.insertWithOnConflict("mark", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            writableDatabase.delete("mark", "item = ? AND type = ? AND mark = ?", arrayOf(item.toString(), type.toString(), mark.toString()))
        }
    }

    fun isMarked(item: Int, type: Int, mark: Int): Boolean {
        readableDatabase.rawQuery("SELECT 1 FROM mark WHERE item = ? AND type = ? AND mark = ?",
            arrayOf(item.toString(), type.toString(), mark.toString())).use { return it.moveToFirst() }
    }

    fun getMarkedIds(type: Int, mark: Int): List<Int> {
        val ids = ArrayList<Int>()
        // Ids come back in ascending order, or as an empty list when nothing carries that mark.
        readableDatabase.rawQuery("SELECT item FROM mark WHERE type = ? AND mark = ? ORDER BY item",
            arrayOf(type.toString(), mark.toString())).use { while (it.moveToNext()) ids.add(it.getInt(0)) }
        return ids
    }

    companion object {
        private var instance: InternalDatabase? = null

        @Synchronized
        fun get(context: Context): InternalDatabase =
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: InternalDatabase(context.applicationContext).also { instance = it }
    }
}

fun Context.getDatabase(): InternalDatabase = InternalDatabase.get(this)

/**
 * Both functions would compile to a static getDatabase(Context) in the same class, so this one
 * gets another JVM name.
 */
@JvmName("getDatabaseOf")
fun getDatabase(context: Context): InternalDatabase = InternalDatabase.get(context)
