/*
 * Stores a local table of transaction-history records in SQLite and offers insert, update, delete
 * and query helpers over it. The constructor names the database file and its version.
 * SQLiteOpenHelper then calls onCreate on first open, which builds the CREATE TABLE text from the
 * column constants, and onUpgrade when the version rises. Every column except _id and the history
 * id is declared as text, so amounts, dates and rates are stored as strings. The write and delete
 * methods open a writable database and close it after one statement, while the Cursor-returning
 * queries leave the cursor for the caller to close.
 */
package com.calvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The suppressed inspection covers the explicit "== true" comparisons on cursor moves in
 * selectByIDN and selectByWhere.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class DB_TransactionHistory extends SQLiteOpenHelper {
    /**
     * Prefix shared by the table name, the database name and every column name except _id, so the
     * table becomes "TransactionHistory_Table" and the file "TransactionHistory_DataBase".
     */
    private static final String DATABASE_TITLE = "TransactionHistory_";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops the table and every
     * stored record before recreating it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = DATABASE_TITLE + "Table";

    /**
     * Идентификаторы полей таблицы
     */
    public static final String FIELD_id = "_id";
    /**
     * Declared INTEGER UNIQUE in onCreate, so a second row with the same history id is rejected
     * and insertData then gets -1 back from SQLiteDatabase.insert.
     */
    public static final String FIELD_TRANSACTION_HISTORY_ID = DATABASE_TITLE + "TRANSACTION_HISTORY_ID";
    /**
     * This and the following column constants become plain text columns through the loop in
     * CreateSQLiteTable; a new column must also be added to the FIELD array in onCreate and to the
     * ContentValues in insertData and updateData.
     */
    public static final String FIELD_TRANSACTION_HISTORY_TOTAL_AMOUNT = DATABASE_TITLE + "TRANSACTION_HISTORY_TOTAL_AMOUNT";
    public static final String FIELD_TRANSACTION_HISTORY_TYPE = DATABASE_TITLE + "TRANSACTION_HISTORY_TYPE";
    public static final String FIELD_TRANSACTION_HISTORY_ORDER_ID = DATABASE_TITLE + "TRANSACTION_HISTORY_ORDER_ID";
    public static final String FIELD_TRANSACTION_HISTORY_INVOICE_NUMBER = DATABASE_TITLE + "TRANSACTION_HISTORY_INVOICE_NUMBER";
    public static final String FIELD_TRANSACTION_HISTORY_TRANSACTION_DATE = DATABASE_TITLE + "TRANSACTION_HISTORY_TRANSACTION_DATE";
    public static final String FIELD_TRANSACTION_HISTORY_REFERENCE_NO = DATABASE_TITLE + "TRANSACTION_HISTORY_REFERENCE_NO";
    public static final String FIELD_TRANSACTION_HISTORY_CURRENCY_CODE = DATABASE_TITLE + "TRANSACTION_HISTORY_CURRENCY_CODE";
    public static final String FIELD_TRANSACTION_HISTORY_CURRENCY_RATE = DATABASE_TITLE + "TRANSACTION_HISTORY_CURRENCY_RATE";
    public static final String FIELD_TRANSACTION_HISTORY_REMARK = DATABASE_TITLE + "TRANSACTION_HISTORY_REMARK";
    public static final String FIELD_TRANSACTION_HISTORY_TITLE = DATABASE_TITLE + "TRANSACTION_HISTORY_TITLE";
    public static final String FIELD_TRANSACTION_HISTORY_WALLET = DATABASE_TITLE + "TRANSACTION_HISTORY_WALLET";
    public static final String FIELD_TRANSACTION_HISTORY_LOGO = DATABASE_TITLE + "TRANSACTION_HISTORY_LOGO";
    public static final String FIELD_TRANSACTION_HISTORY_MERCHANT_TYPE = DATABASE_TITLE + "TRANSACTION_HISTORY_MERCHANT_TYPE";
    public static final String FIELD_TRANSACTION_HISTORY_DETAIL = DATABASE_TITLE + "TRANSACTION_HISTORY_DETAIL";

    /**
     * Наименование базы данных, используемое SQLiteOpenHelper.
     */
    private static final String DATABASE_NAME = DATABASE_TITLE + "DataBase";

    public DB_TransactionHistory(Context context) {
        // The null factory makes SQLiteOpenHelper use default cursors, and the file is only opened
        // on the first getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The order of this array becomes the column order after _id and the history id; the
        // history id is left out here because CreateSQLiteTable adds it separately with an INTEGER
        // UNIQUE type.
        String[] FIELD = {FIELD_TRANSACTION_HISTORY_TOTAL_AMOUNT,
                FIELD_TRANSACTION_HISTORY_TYPE,
                FIELD_TRANSACTION_HISTORY_ORDER_ID,
                FIELD_TRANSACTION_HISTORY_INVOICE_NUMBER,
                FIELD_TRANSACTION_HISTORY_TRANSACTION_DATE,
                FIELD_TRANSACTION_HISTORY_REFERENCE_NO,
                FIELD_TRANSACTION_HISTORY_CURRENCY_CODE,
                FIELD_TRANSACTION_HISTORY_CURRENCY_RATE,
                FIELD_TRANSACTION_HISTORY_REMARK,
                FIELD_TRANSACTION_HISTORY_TITLE,
                FIELD_TRANSACTION_HISTORY_WALLET,
                FIELD_TRANSACTION_HISTORY_LOGO,
                FIELD_TRANSACTION_HISTORY_MERCHANT_TYPE,
                FIELD_TRANSACTION_HISTORY_DETAIL};

        db.execSQL(CreateSQLiteTable(FIELD));
    }

    private String CreateSQLiteTable(String[] FIELD) {
        // Builds the statement by concatenation; with fields {A, B} the text grows to "CREATE
        // TABLE TransactionHistory_Table (_id INTEGER primary key
        // autoincrement,TransactionHistory_TRANSACTION_HISTORY_ID INTEGER UNIQUE,  A text, B
        // text," and the trim and closing parenthesis turn the tail into "B text)".
        String DATABASE_create = "CREATE TABLE " + TABLE_NAME + " (" +
                FIELD_id + " INTEGER primary key autoincrement,";

        DATABASE_create = DATABASE_create + FIELD_TRANSACTION_HISTORY_ID + " INTEGER UNIQUE, ";

        // The cut of the last character that follows relies on this loop running at least once,
        // since it removes the comma appended by the final iteration.
        for (int i = 0; i < FIELD.length; i++) {
            DATABASE_create = DATABASE_create + " " + FIELD[i] + " text,";
        }
        // Убираем последнюю запятую
        DATABASE_create = DATABASE_create.substring(0, DATABASE_create.length() - 1);
        DATABASE_create = DATABASE_create + ")";

        // Возвращаем SQL создания таблицы
        return DATABASE_create;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with all its rows and rebuilds the empty schema, so no record survives a
        // version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


    /*  CRUD */
    public long insertData(int HISTORY_ID,
                           String HISTORY_TOTAL_AMOUNT,
                           String HISTORY_TYPE,
                           String HISTORY_ORDER_ID,
                           String HISTORY_INVOICE_NUMBER,
                           String HISTORY_REFERENCE_NO,
                           String HISTORY_TRANSACTION_DATE,
                           String HISTORY_CURRENCY_CODE,
                           String HISTORY_CURRENCY_RATE,
                           String HISTORY_REMARK,
                           String HISTORY_TITLE,
                           String HISTORY_WALLET,
                           String HISTORY_LOGO,
                           String HISTORY_MERCHANT_TYPE,
                           String HISTORY_DETAIL) {

        // Maps each argument to its column by name, not by position, so the reference number,
        // passed before the transaction date, still lands in its own column. The call opens the
        // database, inserts one row and closes it, returning the new row id or -1 when the insert
        // fails, for example on a duplicate history id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(FIELD_TRANSACTION_HISTORY_ID, HISTORY_ID);
        cv.put(FIELD_TRANSACTION_HISTORY_TOTAL_AMOUNT, HISTORY_TOTAL_AMOUNT);
        cv.put(FIELD_TRANSACTION_HISTORY_TYPE, HISTORY_TYPE);
        cv.put(FIELD_TRANSACTION_HISTORY_ORDER_ID, HISTORY_ORDER_ID);
        cv.put(FIELD_TRANSACTION_HISTORY_INVOICE_NUMBER, HISTORY_INVOICE_NUMBER);
        cv.put(FIELD_TRANSACTION_HISTORY_TRANSACTION_DATE, HISTORY_TRANSACTION_DATE);
        cv.put(FIELD_TRANSACTION_HISTORY_REFERENCE_NO, HISTORY_REFERENCE_NO);
        cv.put(FIELD_TRANSACTION_HISTORY_CURRENCY_CODE, HISTORY_CURRENCY_CODE);
        cv.put(FIELD_TRANSACTION_HISTORY_CURRENCY_RATE, HISTORY_CURRENCY_RATE);
        cv.put(FIELD_TRANSACTION_HISTORY_REMARK, HISTORY_REMARK);
        cv.put(FIELD_TRANSACTION_HISTORY_TITLE, HISTORY_TITLE);
        cv.put(FIELD_TRANSACTION_HISTORY_WALLET, HISTORY_WALLET);
        cv.put(FIELD_TRANSACTION_HISTORY_LOGO, HISTORY_LOGO);
        cv.put(FIELD_TRANSACTION_HISTORY_MERCHANT_TYPE, HISTORY_MERCHANT_TYPE);
        cv.put(FIELD_TRANSACTION_HISTORY_DETAIL, HISTORY_DETAIL);
        // The null nullColumnHack is enough here because cv always holds fifteen entries and is
        // never empty.
        long row = db.insert(TABLE_NAME, null, cv);
        db.close();
        return row;
    }


    public void updateData(int id, int HISTORY_ID,
                           String HISTORY_TOTAL_AMOUNT,
                           String HISTORY_TYPE,
                           String HISTORY_ORDER_ID,
                           String HISTORY_INVOICE_NUMBER,
                           String HISTORY_REFERENCE_NO,
                           String HISTORY_TRANSACTION_DATE,
                           String HISTORY_CURRENCY_CODE,
                           String HISTORY_CURRENCY_RATE,
                           String HISTORY_REMARK,
                           String HISTORY_TITLE,
                           String HISTORY_WALLET,
                           String HISTORY_LOGO,
                           String HISTORY_MERCHANT_TYPE,
                           String HISTORY_DETAIL) {
        // Rewrites every column of the row whose _id equals id, including the history id, taking
        // values in the same argument order as insertData. The number of changed rows is not
        // returned, so a missing id goes unnoticed by the caller.
        SQLiteDatabase db = this.getWritableDatabase();
        String where = FIELD_id + " = ?";
        // The id is bound as a string; SQLite applies the INTEGER affinity of _id to it, so "5"
        // matches the row with _id 5.
        String[] whereValue = {Integer.toString(id)};
        ContentValues cv = new ContentValues();

        cv.put(FIELD_TRANSACTION_HISTORY_ID, HISTORY_ID);
        cv.put(FIELD_TRANSACTION_HISTORY_TOTAL_AMOUNT, HISTORY_TOTAL_AMOUNT);
        cv.put(FIELD_TRANSACTION_HISTORY_TYPE, HISTORY_TYPE);
        cv.put(FIELD_TRANSACTION_HISTORY_ORDER_ID, HISTORY_ORDER_ID);
        cv.put(FIELD_TRANSACTION_HISTORY_INVOICE_NUMBER, HISTORY_INVOICE_NUMBER);
        cv.put(FIELD_TRANSACTION_HISTORY_TRANSACTION_DATE, HISTORY_TRANSACTION_DATE);
        cv.put(FIELD_TRANSACTION_HISTORY_REFERENCE_NO, HISTORY_REFERENCE_NO);
        cv.put(FIELD_TRANSACTION_HISTORY_CURRENCY_CODE, HISTORY_CURRENCY_CODE);
        cv.put(FIELD_TRANSACTION_HISTORY_CURRENCY_RATE, HISTORY_CURRENCY_RATE);
        cv.put(FIELD_TRANSACTION_HISTORY_REMARK, HISTORY_REMARK);
        cv.put(FIELD_TRANSACTION_HISTORY_TITLE, HISTORY_TITLE);
        cv.put(FIELD_TRANSACTION_HISTORY_WALLET, HISTORY_WALLET);
        cv.put(FIELD_TRANSACTION_HISTORY_LOGO, HISTORY_LOGO);
        cv.put(FIELD_TRANSACTION_HISTORY_MERCHANT_TYPE, HISTORY_MERCHANT_TYPE);
        cv.put(FIELD_TRANSACTION_HISTORY_DETAIL, HISTORY_DETAIL);

        db.update(TABLE_NAME, cv, where, whereValue);
        db.close();
    }


    /**
     * Удаляет запись из БД по значению первичного ключа
     *
     * @param id - значение первичного ключа
     */
    public void deleteData(String id) {
        // Removes at most one row, since _id is the primary key; the string is bound as an
        // argument, so only a matching value deletes anything.
        SQLiteDatabase db = this.getWritableDatabase();
        String where = FIELD_id + " = ?";
        String[] whereValue = {id};
        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    /**
     * Удаляет запись из БД по условию
     *
     * @param id - id записи для удаления
     */
    public void deleteData(String field, String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The field name goes into the WHERE text as is, so it must be a real column such as one
        // of the FIELD_ constants, while the value is bound; every row holding that value is
        // removed, not just one.
        String where = field + " = ?";
        String[] whereValue = {id};
        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    /**
     * Удаляет запись из БД по условию
     *
     * @param id - id записи для удаления
     */
    public void deleteData(String field, String id, String field2, String id2) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Both conditions must hold for a row to be deleted, each field paired with the value at
        // the same position in whereValue.
        String where = field + " = ?" + " AND " + field2 + " = ?";
        String[] whereValue = {id, id2};
        db.delete(TABLE_NAME, where, whereValue);
        db.close();
    }

    /**
     * Удаляет записи из БД, первичный ключ которых содержится в перечисленных аргументах метода
     *
     * @param ids - перечисление первичных ключей записей, подлежащих удалению
     */
    public void deleteDataMultiple(String ids) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Turns a comma-separated list into bound arguments with one placeholder each; for "3, 7,
        // 12" the clause becomes "_id IN (?,?,?)" with {"3","7","12"}.
        String[] whereValue = splitValues(ids);
        db.delete(TABLE_NAME, FIELD_id + " IN (" + placeholders(whereValue.length) + ")", whereValue);
        db.close();
    }

    /**
     * Удаляет записи из БД, значение поля field которых содержится в перечисленных аргументах метода
     *
     * @param ids - перечисление значений поля field у записей, подлежащих удалению
     */
    public void deleteDataMultiple(String field, String ids) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereValue = splitValues(ids);
        // Works like the overload above but on a caller-named column; values may be quoted
        // SQL-style, so "'A', 'B'" deletes rows whose field is A or B.
        db.delete(TABLE_NAME, field + " IN (" + placeholders(whereValue.length) + ")", whereValue);
        db.close();
    }

    private static String[] splitValues(String values) {
        // Commas inside quotes still split the text, so a quoted value cannot itself contain a
        // comma; input with no comma yields a single value.
        String[] parts = values.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = unquote(parts[i]);
        }
        return parts;
    }

    private static String unquote(String value) {
        // Trims spaces, then strips one pair of enclosing single quotes and turns doubled quotes
        // back into one, so " 'O''Neil' " becomes O'Neil; a lone quote or an unquoted value comes
        // back only trimmed.
        String v = value.trim();
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            v = v.substring(1, v.length() - 1).replace("''", "'");
        }
        return v;
    }

    /**
     * Produces count question marks joined by commas, for example "?,?,?" for 3; a count of zero
     * gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Удалить все записи из БД
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // The null where clause deletes every row, but the table itself and its autoincrement
        // counter remain.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }


    /**
     * Выбрать все данные
     */
    // с сортировкой по полю FIELD_id
    public Cursor selectAllData() {
        // The database is not closed here because the returned Cursor reads from it, and the
        // caller must close the cursor. Rows come in ascending _id order, which under
        // autoincrement is insertion order.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TABLE_NAME, null, null, null, null, null, FIELD_id);
    }

    // c сортировкой по полю FIELD_id с конца
    public Cursor selectAllDataFromLast() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Newest rows come first, since autoincrement ids only grow.
        return db.query(TABLE_NAME, null, null, null, null, null, FIELD_id + " DESC");
    }

    // с сортировкой по полю
    public Cursor selectAllDataDESC(String field) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The LIMIT is appended to the ORDER BY text, so at most 350 rows return, sorted by the
        // given field descending; since the columns hold text, values compare as strings and "9"
        // sorts above "10".
        return db.query(TABLE_NAME, null, null, null, null, null, field + " DESC " + "LIMIT 350");
    }

    // с сортировкой по полю и условием
    public Cursor selectAllDataDESC(String field, String value, String fieldDESC) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Filters on one bound value and caps the result at 350 through the limit argument of
        // query rather than the ORDER BY text.
        return db.query(TABLE_NAME, null, field + " = ?", new String[]{value}, null, null, fieldDESC + " DESC", "350");
    }

    // с сортировкой по полю и двум условиям
    public Cursor selectAllDataDESC(String field, String value, String field2, String value2, String fieldDESC) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Both equalities must match, and the limit again caps the result at 350 rows.
        return db.query(TABLE_NAME, null, field + " = ?" + " AND " + field2 + " = ?", new String[]{value, value2}, null, null, fieldDESC + " DESC", "350");
    }

    /**
     * Выборка записи по _id
     *
     * @param idn - id записи
     */
    public String selectByIDN(int db_column, int idn) {
        // Returns null when no row has this _id; db_column is a zero-based index over all columns
        // in table order, so 0 is _id, 1 the history id and 2 the total amount.
        String result = null;
        // Запрос
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + FIELD_id + "=" + idn;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        // Walks the rows from last to first, overwriting result each time, so the value kept comes
        // from the first row of the cursor; with a unique _id there is at most one.
        if (cursor.moveToLast() == true)                              // Если есть запись
            do {
                result = cursor.getString(db_column);
            } while (cursor.moveToPrevious() == true);
        // The cursor is closed here, while the readable database stays open for later calls.
        cursor.close();
        // Выходим
        return result;
    }

    /**
     * Выборка записи по условию
     *
     * @param field   поле where
     * @param keyword слово where
     */
    public String selectByWhere(int db_column, String field, String keyword) {
        // Unlike selectByIDN, the key is bound and may match many rows; the value returned comes
        // from the first row the cursor yields, since the loop below runs backward.
        String result = null;
        // Запрос
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + field + "=?";
        // Strips SQL-style quotes so that callers passing either 'value' or value match the same
        // rows.
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{unquote(keyword)});
        if (cursor.moveToLast() == true)                              // Если есть запись
            do {
                result = cursor.getString(db_column);
            } while (cursor.moveToPrevious() == true);
        cursor.close();
        // Выходим
        return result;
    }
}
