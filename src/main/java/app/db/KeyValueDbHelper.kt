/*
 * Keeps string key/value rows in one SQLite table, whose name is passed to the constructor.
 * onCreate makes the table with an id key column and a non-null data column. onUpgrade drops that
 * table and calls onCreate, so any version change deletes every stored row. queryWithLimit, insert
 * and remove each fetch the database from the helper and work directly on that table. Schema
 * errors are logged rather than thrown.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.log.LogManager
import app.entity.RecordEntry

class KeyValueDbHelper(
    context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?,
    version: Int, private val tableName: String
) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {}

    override fun onCreate(db: SQLiteDatabase?) {
        if (db == null || !db.isOpen) {
            return
        }
        // The table name is put straight into the SQL text, so it must be a valid identifier; the
        // CREATE also runs again from onUpgrade after the DROP.
        val sql = "CREATE TABLE IF NOT EXISTS $tableName (id string PRIMARY KEY, data text NOT NULL)"
        try {
            db.execSQL(sql)
        } catch (e: Exception) {
            LogManager.getInstance().logMessage("创建数据库失败:${e.message}")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db == null || !db.isOpen) {
            return
        }
        val sql = "DROP TABLE IF EXISTS $tableName"
        try {
            db.execSQL(sql)
            onCreate(db)
        } catch (e: Exception) {
            LogManager.getInstance().logMessage("更新数据库table失败:${e.message}")
        }
    }

    fun queryWithLimit(limit: Int): List<RecordEntry> {
        val list = mutableListOf<RecordEntry>()
        // Reading readableDatabase opens or creates the file on first use, which is what triggers
        // onCreate or onUpgrade.
        if (readableDatabase == null || !readableDatabase.isOpen) {
            return list
        }
        val columns = arrayOf("id", "data")
        // The only clause is LIMIT, with no WHERE or ORDER BY, so limit 10 gives at most 10 rows
        // in whatever order SQLite returns them.
        readableDatabase.query(tableName, columns, null, null, null, null, null, limit.toString()).use {
            val idColumnIndex = it.getColumnIndex("id")
            val dataColumnIndex = it.getColumnIndex("data")
            // getColumnIndex returns -1 for an unknown column, and in that case an empty list
            // comes back.
            if (idColumnIndex >= 0 && dataColumnIndex >= 0) {
                while (it.moveToNext()) {
                    val key = it.getString(idColumnIndex)
                    val data = it.getString(dataColumnIndex)
                    list.add(RecordEntry(key, data))
                }
            }
            // Returning inside use still closes the cursor before the list is handed back.
            return list
        }
    }

    fun insert(key: String, data: String) {
        val db = writableDatabase ?: return
        val values = ContentValues()
        values.put("id", key)
        values.put("data", data)
        // SQLiteDatabase.insert returns -1 instead of throwing when a row fails, for example on a
        // duplicate id; that result is dropped, so the old row stays.
        db.insert(tableName, null, values)
    }

    fun remove(key: String) {
        if (writableDatabase == null || !writableDatabase.isOpen) {
            return
        }
        val where = "id=?"
        // The key is bound to the ? placeholder rather than spliced into the WHERE text.
        val args = Array(1) { key }
        writableDatabase.delete(tableName, where, args)
    }

}
