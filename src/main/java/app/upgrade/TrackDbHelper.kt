package app.upgrade

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The recorded track points: one row per fix time (`date`, ms), the point's JSON in `data`, and
 * `state` 0 while it waits for the upload.
 */
class TrackDbHelper(context: Context) : SQLiteOpenHelper(context, "track.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE track (date INTEGER UNIQUE, data TEXT, state INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
