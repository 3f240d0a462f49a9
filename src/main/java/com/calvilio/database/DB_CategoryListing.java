/*
 * Stores category listing rows in a local SQLite database named CategoryListingDataBase, in a
 * single table CategoryListing_Table. Each row has an auto-increment _id, a unique integer
 * category id, and four text columns for the Chinese name, icon class, icon unicode and English
 * name, all named with the "CategoryListing" prefix. Every write method opens the writable
 * database and closes it before returning, while the select methods return open cursors that the
 * caller must close. The two selectBy methods read a single column by index and return it as a
 * string, or null when no row matches.
 */
package com.calvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_CategoryListing extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TITLE = "CategoryListing";
    private static final String DATABASE_NAME = DATABASE_TITLE + "DataBase";
    private static final String TABLE_NAME =  DATABASE_TITLE + "_Table";

    public static final String FIELD_id = "_id";
    /**
     * Every column except _id gets the title as a prefix, so this column is named
     * "CategoryListingCATEGORY_LISTING_ID".
     */
    public static final String FIELD_CATEGORY_LISTING_ID = DATABASE_TITLE+"CATEGORY_LISTING_ID";
    public static final String FIELD_CATEGORY_LISTING_CN_NAME = DATABASE_TITLE+"CATEGORY_LISTING_CN_NAME";
    public static final String FIELD_CATEGORY_LISTING_ICON_CLASS = DATABASE_TITLE+"CATEGORY_LISTING_ICON_CLASS";
    public static final String FIELD_CATEGORY_LISTING_ICON_UNICODE = DATABASE_TITLE+"CATEGORY_LISTING_ICON_UNICODE";
    public static final String FIELD_CATEGORY_LISTING_EN_NAME = DATABASE_TITLE+"CATEGORY_LISTING_EN_NAME";

    public DB_CategoryListing(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This order fixes the column indices used by SELECT *: 0 _id, 1 category id, 2 Chinese
        // name, 3 icon class, 4 icon unicode and 5 English name.
        String[] FIELD = { FIELD_CATEGORY_LISTING_CN_NAME, FIELD_CATEGORY_LISTING_ICON_CLASS, FIELD_CATEGORY_LISTING_ICON_UNICODE, FIELD_CATEGORY_LISTING_EN_NAME };
        db.execSQL(CreateSQLiteTable(FIELD));
    }

    private String CreateSQLiteTable(String[] FIELD){
        // The UNIQUE constraint allows at most one row for each category id.
        String SQLiteTable = "CREATE TABLE "+ TABLE_NAME +" ("+FIELD_id+" INTEGER primary key autoincrement,"+FIELD_CATEGORY_LISTING_ID+" INTEGER UNIQUE, ";

        for(int i=0; i<FIELD.length; i++){
            SQLiteTable += " "+FIELD[i]+" text,";
        }

        // Each loop pass ends with a comma, so the final one is cut off before the closing
        // parenthesis; with fields {A, B} the tail "A text, B text," becomes "A text, B text)".
        SQLiteTable = SQLiteTable.substring(0, SQLiteTable.length()-1);
        SQLiteTable += ")";

        return SQLiteTable;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so stored rows do not survive
        // an upgrade.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    public long insertData(int CATEGORY_LISTING_ID, String CATEGORY_LISTING_CN_NAME, String CATEGORY_LISTING_ICON_CLASS, String CATEGORY_LISTING_ICON_UNICODE, String CATEGORY_LISTING_EN_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_CATEGORY_LISTING_ID, CATEGORY_LISTING_ID);
        cv.put(FIELD_CATEGORY_LISTING_CN_NAME, CATEGORY_LISTING_CN_NAME);
        cv.put(FIELD_CATEGORY_LISTING_ICON_CLASS, CATEGORY_LISTING_ICON_CLASS);
        cv.put(FIELD_CATEGORY_LISTING_ICON_UNICODE, CATEGORY_LISTING_ICON_UNICODE);
        cv.put(FIELD_CATEGORY_LISTING_EN_NAME, CATEGORY_LISTING_EN_NAME);

        // insert returns the new row id, or -1 on failure, for example when the category id
        // already exists.
        long row = db.insert(TABLE_NAME, null, cv);
        db.close();

        return row;
    }

    public void updateData(int id, int CATEGORY_LISTING_ID, String CATEGORY_LISTING_CN_NAME, String CATEGORY_LISTING_ICON_CLASS, String CATEGORY_LISTING_ICON_UNICODE, String CATEGORY_LISTING_EN_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Rows are matched by the local _id, not by the category id.
        String where = FIELD_id + " = ?";
        String[] whereValue = { Integer.toString(id) };

        ContentValues cv = new ContentValues();
        cv.put(FIELD_CATEGORY_LISTING_ID, CATEGORY_LISTING_ID);
        cv.put(FIELD_CATEGORY_LISTING_CN_NAME, CATEGORY_LISTING_CN_NAME);
        cv.put(FIELD_CATEGORY_LISTING_ICON_CLASS, CATEGORY_LISTING_ICON_CLASS);
        cv.put(FIELD_CATEGORY_LISTING_ICON_UNICODE, CATEGORY_LISTING_ICON_UNICODE);
        cv.put(FIELD_CATEGORY_LISTING_EN_NAME, CATEGORY_LISTING_EN_NAME);

        db.update(TABLE_NAME, cv, where, whereValue);
        db.close();
    }

    public void deleteData(String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String where = FIELD_id + " = ?";
        String[] whereValue = { id };

        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    public void deleteData(String field, String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The column name is concatenated into the clause, and only the value is bound as a
        // parameter.
        String where = field + " = ?";
        String[] whereValue = { id };

        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    public void deleteData(String field1, String value1, String field2, String value2) {
        SQLiteDatabase db = this.getWritableDatabase();

        String where = field1 + " = ? AND "+ field2 + " = ?";
        String[] whereValue = { value1, value2 };

        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    public void deleteDataMultiple(String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        // id must be a comma-separated list placed inside IN, so "3,7,9" deletes the rows whose
        // _id is 3, 7 or 9.
        db.execSQL(String.format("DELETE FROM " + TABLE_NAME + " WHERE "+FIELD_id+" IN (%s);", id));
        db.close();
    }

    public void deleteDataMultiple(String field, String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(String.format("DELETE FROM " + TABLE_NAME + " WHERE "+field+" IN (%s);", id));
        db.close();
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();

        // A null where clause deletes every row; with AUTOINCREMENT, new rows still receive _id
        // values above those already used.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    public Cursor selectAllData() {
        SQLiteDatabase db = this.getReadableDatabase();

        // Returns every row in ascending _id order; the database is left open for the cursor.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, FIELD_id);

        return cursor;
    }

    public Cursor selectAllDataFromLast() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, FIELD_id+" DESC");

        return cursor;
    }

    public Cursor selectAllDataDESC(String FIELD_DESC) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The limit is appended to the ORDER BY text, so at most 350 rows are returned, highest
        // value first.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, FIELD_DESC+" DESC LIMIT 350");

        return cursor;
    }

    public Cursor selectAllDataDESC(String field, String value, String FIELD_DESC) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The same 350-row limit is passed as the separate limit argument here.
        Cursor cursor = db.query(TABLE_NAME, null, field+" = ?", new String[]{ value }, null, null, FIELD_DESC+" DESC", "350");

        return cursor;
    }

    public Cursor selectAllDataDESC(String field1, String value1, String field2, String value2, String FIELD_DESC) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, field1+" = ? AND "+field2+" = ?", new String[]{ value1, value2 }, null, null, FIELD_DESC+" DESC", "350");

        return cursor;
    }

    public String selectByIDN(int db_column, int idn) {
        String result = null;

        // idn is an int and _id is the primary key, so at most one row can match.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE "+FIELD_id+"=" + idn;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);

        // Walking from the last row back to the first leaves the first row's value in result;
        // db_column uses the index order listed in onCreate.
        if (cursor.moveToLast()) {
            do {
                result = cursor.getString(db_column);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return result;
    }

    public String selectByWhere(int db_column, String field, String keyword) {
        String result = null;

        // keyword is bound as a parameter; with several matches the first row in cursor order wins.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE "+field+"=?";
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{ keyword });

        if (cursor.moveToLast()) {
            do {
                result = cursor.getString(db_column);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return result;
    }

}
