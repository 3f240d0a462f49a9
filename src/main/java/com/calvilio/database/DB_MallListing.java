/*
 * Stores mall listing rows in a local SQLite table whose rows carry an autoincrement _id, a unique
 * integer mall ID and five text columns: URL, logo, company name, bookmarked value and category.
 * SQLiteOpenHelper drives the schema: onCreate builds the table from CreateSQLiteTable, and a
 * raised DATABASE_VERSION makes onUpgrade drop and rebuild it. Each write opens the writable
 * database, runs one statement and closes it again. Cursor-returning selects leave the cursor open
 * for the caller, whereas selectByIDN and selectByWhere pull out one column value and close their
 * cursor before returning.
 */
package com.calvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_MallListing extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "MallListing" + "DataBase";
    private static final String DATABASE_TITLE = "MallListing";
    private static final String TABLE_NAME = "MallListing" + "_Table";

    private static final int DATABASE_VERSION = 1;        // The version number must be incremented one level higher whenever Table Schema changes.

    public DB_MallListing(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //테이블 생성
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The order of this array fixes the column order after _id and the mall ID, which is the
        // order the integer db_column index in selectByIDN and selectByWhere depends on.
        String[] FIELD = {FIELD_MALL_LISTING_URL, FIELD_MALL_LISTING_LOGO, FIELD_MALL_LISTING_COMPANY_NAME, FIELD_MALL_LISTING_BOOKMARKED, FIELD_MALL_LISTING_MALL_CATEGORY};
        db.execSQL( CreateSQLiteTable( FIELD ) );        // create tables

    }

    //테이블 쿼리 작성 ******
    private String CreateSQLiteTable( String[] FIELD ) {
        String query = "" ;
        query = "CREATE TABLE " + TABLE_NAME + " (" +
                FIELD_id + " INTEGER primary key autoincrement," +
                FIELD_MALL_LISTING_ID + " INTEGER UNIQUE, ";        // unique index : FIELD_MALL_LISTING_ID
        for (int i = 0 ; i < FIELD.length ; i++) {
            query += " " + FIELD[i] + " text," ;
        }

        // Removing the last character drops the trailing comma written by the final loop step, so
        // appending the parenthesis gives SQL such as "... MallListingMALL_LISTING_MALL_CATEGORY
        // text)".
        query = query.substring(0, query.length() - 1);
        query += ")" ;

        return query ;
    }

    /**
     * SQLiteOpenHelper calls this when the file's stored version is below DATABASE_VERSION;
     * because the table is dropped and rebuilt, every saved listing is erased by the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delete and create tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // re-create
        onCreate(db);
    }

    // Create field names (Database Columns) : unique => FIELD_MALL_LISTING_ID
    public static final String FIELD_id = "_id"; // A field name of all tables
    /**
     * Each name is DATABASE_TITLE joined to a suffix with no separator, so the stored column is
     * MallListingMALL_LISTING_ID; methods taking a field string expect these full names.
     */
    public static final String FIELD_MALL_LISTING_ID = DATABASE_TITLE + "MALL_LISTING_ID";
    public static final String FIELD_MALL_LISTING_URL = DATABASE_TITLE + "MALL_LISTING_URL";
    public static final String FIELD_MALL_LISTING_LOGO = DATABASE_TITLE + "MALL_LISTING_LOGO";
public static final String FIELD_MALL_LISTING_COMPANY_NAME = DATABASE_TITLE + "MALL_LISTING_COMPANY_NAME";
public static final String FIELD_MALL_LISTING_BOOKMARKED = DATABASE_TITLE + "MALL_LISTING_BOOKMARKED";
public static final String FIELD_MALL_LISTING_MALL_CATEGORY = DATABASE_TITLE + "MALL_LISTING_MALL_CATEGORY";

    /* CRUD (Create, Read, Update, Delete) Operation */
    /** CRUD : Insert operation */
    public long insertData( int MALL_LISTING_ID, String MALL_LISTING_URL, String MALL_LISTING_LOGO, String MALL_LISTING_COMPANY_NAME, String MALL_LISTING_BOOKMARKED, String LISTING_MALL_CATEGORY ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put( FIELD_MALL_LISTING_ID, MALL_LISTING_ID );        // unique index : FIELD_MALL_LISTING_ID
        cv.put( FIELD_MALL_LISTING_URL, MALL_LISTING_URL );
cv.put( FIELD_MALL_LISTING_LOGO, MALL_LISTING_LOGO );
cv.put( FIELD_MALL_LISTING_COMPANY_NAME, MALL_LISTING_COMPANY_NAME );
cv.put( FIELD_MALL_LISTING_BOOKMARKED, MALL_LISTING_BOOKMARKED );
cv.put( FIELD_MALL_LISTING_MALL_CATEGORY, LISTING_MALL_CATEGORY );
        // A repeated MALL_LISTING_ID violates the UNIQUE column, so insert returns -1 and adds
        // nothing; on success it returns the new _id.
        long idx = db.insert(TABLE_NAME, null, cv);
        db.close();
        return idx ;
    }

    /** CRUD : Update operation */
    public void updateData(int id, int MALL_LISTING_ID, String MALL_LISTING_URL, String MALL_LISTING_LOGO, String MALL_LISTING_COMPANY_NAME, String MALL_LISTING_BOOKMARKED, String LISTING_MALL_CATEGORY)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = FIELD_id + " = ?" ;
        // The _id is turned into a bound string; all six data columns are replaced, so passing
        // null for a string clears that column.
        String[] whereValue = { Integer.toString(id) };
        ContentValues cv = new ContentValues();
        cv.put( FIELD_MALL_LISTING_ID, MALL_LISTING_ID );        // unique index : FIELD_MALL_LISTING_ID
        cv.put( FIELD_MALL_LISTING_URL, MALL_LISTING_URL );
cv.put( FIELD_MALL_LISTING_LOGO, MALL_LISTING_LOGO );
cv.put( FIELD_MALL_LISTING_COMPANY_NAME, MALL_LISTING_COMPANY_NAME );
cv.put( FIELD_MALL_LISTING_BOOKMARKED, MALL_LISTING_BOOKMARKED );
cv.put( FIELD_MALL_LISTING_MALL_CATEGORY, LISTING_MALL_CATEGORY );
        db.update(TABLE_NAME, cv, where, whereValue);

        db.close();
    }

    /** update - FIELD_id */
    public void updateData(int id, String field, String data) {

        SQLiteDatabase db = this.getWritableDatabase();
        String where = FIELD_id + " = ?" ;
        String[] whereValue = { Integer.toString(id) };
        ContentValues cv = new ContentValues();
        cv.put( field, data );
        db.update(TABLE_NAME, cv, where, whereValue);
        db.close();
    }

    /**
     * update - Custom
     */
    public void updateData(String update_field, String id, String field, String data) {

        SQLiteDatabase db = this.getWritableDatabase();
        // update_field goes into the SQL text as a column name and id is bound, so all rows with
        // that column value change; for example, the category column with "shoes" rewrites field
        // on every listing in that category.
        String where = update_field + " = ?" ;
        String[] whereValue = { id };
        ContentValues cv = new ContentValues();
        cv.put( field, data );
        db.update(TABLE_NAME, cv, where, whereValue);
        db.close();
    }

    /** CRUD : Delete operation */
    /** delete - FIELD_id */
    public void deleteData(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete from table where FIELD_id = id ;
        String where = FIELD_id + " = ?" ;
        String[] whereValue = { id };
        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    /** delete - Custom */
    public void deleteData( String field, String id ) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = field + " = ?" ;
        String[] whereValue = { id };
        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    /** delete - two Custom */
    public void deleteData( String field, String id , String field_1, String id_1 ) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = field + " = ? AND " + field_1 + " = ?" ;
        String[] whereValue = { id, id_1 };
        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    /** delete - multiple rows by a comma separated list */
    public void deleteDataMultiple( String id ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // id is formatted straight into the SQL rather than bound, so it must be a ready
        // comma-separated list such as "2,4", giving DELETE FROM MallListing_Table WHERE _id IN
        // (2,4);
        db.execSQL( String.format("DELETE FROM "+ TABLE_NAME + " WHERE " + FIELD_id + " IN (%s);" , id ) );
        db.close();
    }
    public void deleteDataMultiple( String field, String id ) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL( String.format("DELETE FROM "+ TABLE_NAME + " WHERE " + field + " IN (%s);" , id ) );
        db.close();
    }

    /** delete - Table data all delete */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete( TABLE_NAME, null,null);
        db.close();
    }

    /** CRUD : Select operation */
    /** select operation - ASC */
    public Cursor selectAllData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Orders by _id ascending, which with autoincrement keys is the order the rows were
        // inserted; the returned Cursor stays open until the caller closes it.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, FIELD_id);
        return cursor;
    }
    public Cursor selectAllData(String field, String value) {
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf on a null String yields the text "null", so the filter then compares
        // against that literal instead of testing for NULL.
        Cursor cursor = db.query(TABLE_NAME, null, field + " = ?", new String[]{ String.valueOf(value) }, null, null, FIELD_id );
        return cursor;
    }

    /** select operation - DESC */
    public Cursor selectAllDataFromLast() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null,null, null, null, null, FIELD_id + " DESC");
        return cursor;
    }

    /** select operation - DESC LIMIT 350 */
    public Cursor selectAllDataDESC(String field) {
        SQLiteDatabase db = this.getReadableDatabase();
        // LIMIT 350 rides inside the orderBy string, so SQLite receives ORDER BY field DESC LIMIT
        // 350 and returns at most 350 rows, largest first.
        Cursor cursor = db.query(TABLE_NAME, null,null, null, null, null, field + " DESC LIMIT 350");
        return cursor;
    }
    public Cursor selectAllDataDESC(String field, String value, String fieldDESC) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, field + " = ?", new String[]{ String.valueOf(value) }, null, null, fieldDESC + " DESC" , "350" );
        return cursor;
    }
    public Cursor selectAllDataDESC(String field, String value, String field2, String value2, String fieldDESC) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, field + " = ? AND " + field2 + " = ?", new String[]{ String.valueOf(value), String.valueOf(value2) }, null, null, fieldDESC + " DESC" , "350" );
        return cursor;
    }

    /** select operation - select by idn and column name */
    public String selectByIDN( int db_column, int idn ) {
        String result = null;
        // The int idn is concatenated into the query, so the test is numeric; db_column is the
        // 0-based position in the SELECT * row, from 0 for _id up to 6 for the category.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + FIELD_id + "=" + idn;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        // The backward walk ends on the first row, so result holds that row's value; with _id
        // unique there is at most one row, and null comes back when there is none.
        if (cursor.moveToLast()) {
            do {
                result = cursor.getString( db_column );
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return result;
    }
    public String selectByWhere( int db_column, String field, String keyword ) {
        String result = null;
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + field + "=?" ;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{ keyword });
        // When several rows share the keyword, the value returned comes from the first row the
        // cursor yields.
        if (cursor.moveToLast()) {
            do {
                result = cursor.getString( db_column );
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return result;
    }
}
