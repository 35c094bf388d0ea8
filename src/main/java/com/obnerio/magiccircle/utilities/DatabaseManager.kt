/*
 * Stores AppData records in one SQLite table inside mc.db, keyed by a text id. onCreate builds the
 * table the first time the database is opened, and onUpgrade does nothing, so the schema stays at
 * version 1. Each accessor catches its own exceptions, logs them under the tag "DB" and reports
 * failure as null or false instead of throwing.
 */
package com.obnerio.magiccircle.utilities

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.obnerio.magiccircle.model.AppData

class DatabaseManager(context : Context) : SQLiteOpenHelper(context, "mc.db", null, 1) {

    private val AppTableName = "tbl_app"
    private val AppIndex = "id"
    private val AppPackageName = "package_name"


    override fun onCreate(db: SQLiteDatabase?) {
        createAppTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }


    private fun createAppTable(db: SQLiteDatabase?) {
        // The id column is the primary key, so a second row with the same id is rejected when it
        // is inserted.
        val sql = "CREATE TABLE if not exists " + AppTableName + "(" +
                AppIndex + " text PRIMARY KEY, " +
                AppPackageName + " text" + ")"
        db?.execSQL(sql)
    }


    internal fun getAllAppData() : Array<AppData>? {
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase?.query(AppTableName, null, null,
                null, null, null, null) ?: return null

            val appList = ArrayList<AppData>()
            // An empty table gives an empty array, not null; null means the query threw.
            if(cursor.moveToFirst()) {
                // Column positions are looked up once, before the loop, and reused for every row.
                val iIndex = cursor.getColumnIndex(AppIndex)
                val iPackageName = cursor.getColumnIndex(AppPackageName)
                do {
                    val index = cursor.getString(iIndex)
                    val packageName = cursor.getString(iPackageName)
                    appList.add(AppData(index, packageName))
                }while (cursor.moveToNext())
            }
            // Returning here still runs the finally block, so the cursor is closed on success as
            // well as on failure.
            return appList.toTypedArray()
        }catch(ex:Exception) {
            Log.e("DB", "Failed to get all app due to $ex.")
        }finally {
            cursor?.close()
        }

        // This is reached only after an exception was caught and logged.
        return null
    }


    internal fun updateAppData(id: String, packageName: String) : Boolean {
        try {
            val contentValues = ContentValues()
            contentValues.put(AppPackageName, packageName)
            // An id with no row changes nothing and returns false.
            return writableDatabase.update(AppTableName, contentValues, "$AppIndex = ?", arrayOf(id)) > 0
        }catch(ex: Exception) {
            Log.e("DB", "Failed to update package name due to $ex.")
        }

        return false
    }


    internal fun addAppData(id: String, packageName: String) : Boolean {
        try {
            val contentValues = ContentValues()
            contentValues.put(AppPackageName, packageName)
            contentValues.put(AppIndex, id)
            // SQLiteDatabase.insert returns -1 on failure, such as a duplicate id, rather than
            // throwing.
            return writableDatabase.insert(AppTableName, null, contentValues) != -1L
        }catch(ex:Exception) {
            Log.e("DB", "Failed to add package name due to $ex.")
        }

        return false
    }


    internal fun deleteData(id: String) : Boolean {
        try {
            // This returns true even when no row matched the id, unlike updateAppData, which
            // returns false in that case.
            writableDatabase.delete(AppTableName, "$AppIndex = ?", arrayOf(id))
            return true
        }catch(ex: Exception) {
            Log.e("DB","Failed to delete $id due to $ex.")
        }

        return false
    }


    internal fun deleteAll() : Boolean {
        try {
            // An empty where clause counts as no clause, so every row in the table is deleted.
            writableDatabase.delete(AppTableName, "", null)
            return true
        }catch(ex: Exception) {
            Log.e("DB","Failed to delete all due to $ex.")
        }

        return false
    }
}
