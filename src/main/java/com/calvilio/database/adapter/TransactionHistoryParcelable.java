/*
 * Immutable value holding one transaction-history record of sixteen fields: two ints and fourteen
 * strings. An instance is built from explicit values, from the current row of a Cursor, or rebuilt
 * from a Parcel. writeToParcel and the Parcel constructor form a matched pair that must handle the
 * fields in the same fixed order. CREATOR uses that pair so records can travel between Android
 * components. Amounts, rates and dates stay as text throughout; nothing here parses or computes
 * with them.
 */
package com.calvilio.database.adapter;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class TransactionHistoryParcelable implements Parcelable {

    public static final String KEY_transaction_PARCELABLE = "transactionParcelable";

    /**
     * Every field is final and is set once by a constructor. Values that look numeric, such as the
     * total amount and currency rate, are held as String exactly as supplied, so any parsing,
     * rounding or formatting falls to the caller.
     */
    public final int transaction_idn;
    public final int transaction_history_id;
    public final String transaction_history_total_amount;
    public final String transaction_history_type;
    public final String transaction_history_order_id;
    public final String transaction_history_invoice_number;
    public final String transaction_history_reference_no;
    public final String transaction_history_transaction_date;
    public final String transaction_history_currency_code;
    public final String transaction_history_currency_rate;
    public final String transaction_history_remark;
    public final String transaction_history_title;
    public final String transaction_history_wallet;
    public final String transaction_history_logo;
    public final String transaction_history_merchant_type;
    public final String transaction_history_detail;


    /**
     * Takes the values positionally in field order. With fourteen adjacent String parameters, the
     * compiler cannot catch two swapped arguments, so callers must follow the declaration order
     * carefully.
     */
    public TransactionHistoryParcelable(int transaction_idn, int transaction_history_id, String transaction_history_total_amount,
                                        String transaction_history_type, String transaction_history_order_id, String transaction_history_invoice_number,
                                        String transaction_history_reference_no, String transaction_history_transaction_date, String transaction_history_currency_code,
                                        String transaction_history_currency_rate, String transaction_history_remark,
                                        String transaction_history_title, String transaction_history_wallet, String transaction_history_logo,
                                        String transaction_history_merchant_type, String transaction_history_detail) {

        this.transaction_idn = transaction_idn;
        this.transaction_history_id = transaction_history_id;
        this.transaction_history_total_amount = transaction_history_total_amount;
        this.transaction_history_type = transaction_history_type;
        this.transaction_history_order_id = transaction_history_order_id;
        this.transaction_history_invoice_number = transaction_history_invoice_number;
        this.transaction_history_reference_no = transaction_history_reference_no;
        this.transaction_history_transaction_date = transaction_history_transaction_date;
        this.transaction_history_currency_code = transaction_history_currency_code;
        this.transaction_history_currency_rate = transaction_history_currency_rate;
        this.transaction_history_remark = transaction_history_remark;
        this.transaction_history_title = transaction_history_title;
        this.transaction_history_wallet = transaction_history_wallet;
        this.transaction_history_logo = transaction_history_logo;
        this.transaction_history_merchant_type = transaction_history_merchant_type;
        this.transaction_history_detail = transaction_history_detail;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must move it onto a row first. Every
     * column name is TransactionHistory_ followed by the upper-case field name; unlike the other
     * parcelables in this package, these names have an underscore after the prefix, so query
     * aliases must match that spelling exactly. getColumnIndex returns -1 for any absent name, so
     * all sixteen columns must be present.
     */
    public TransactionHistoryParcelable(Cursor cursor) {
        this.transaction_idn = cursor.getInt(cursor.getColumnIndex("_id"));
        this.transaction_history_id = cursor.getInt(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_ID"));
        this.transaction_history_total_amount = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_TOTAL_AMOUNT"));
        this.transaction_history_type = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_TYPE"));
        this.transaction_history_order_id = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_ORDER_ID"));
        this.transaction_history_invoice_number = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_INVOICE_NUMBER"));
        this.transaction_history_reference_no = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_REFERENCE_NO"));
        this.transaction_history_transaction_date = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_TRANSACTION_DATE"));
        this.transaction_history_currency_code = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_CURRENCY_CODE"));
        this.transaction_history_currency_rate = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_CURRENCY_RATE"));
        this.transaction_history_remark = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_REMARK"));
        this.transaction_history_title = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_TITLE"));
        this.transaction_history_wallet = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_WALLET"));
        this.transaction_history_logo = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_LOGO"));
        this.transaction_history_merchant_type = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_MERCHANT_TYPE"));
        this.transaction_history_detail = cursor.getString(cursor.getColumnIndex("TransactionHistory_TRANSACTION_HISTORY_DETAIL"));
    }

    /**
     * The order must mirror writeToParcel field for field, and nothing checks it at run time. For
     * example, if writeToParcel emitted title before remark, a record with remark "r" and title
     * "t" would come back with remark "t" and title "r", and no error would be raised.
     */
    protected TransactionHistoryParcelable(Parcel in) {
        this.transaction_idn = in.readInt();
        this.transaction_history_id = in.readInt();
        this.transaction_history_total_amount = in.readString();
        this.transaction_history_type = in.readString();
        this.transaction_history_order_id = in.readString();
        this.transaction_history_invoice_number = in.readString();
        this.transaction_history_reference_no = in.readString();
        this.transaction_history_transaction_date = in.readString();
        this.transaction_history_currency_code = in.readString();
        this.transaction_history_currency_rate = in.readString();
        this.transaction_history_remark = in.readString();
        this.transaction_history_title = in.readString();
        this.transaction_history_wallet = in.readString();
        this.transaction_history_logo = in.readString();
        this.transaction_history_merchant_type = in.readString();
        this.transaction_history_detail = in.readString();
    }

    /**
     * Used by the framework to rebuild single records, and arrays of them, from a Parcel through
     * the protected constructor.
     */
    public static final Creator<TransactionHistoryParcelable> CREATOR = new Creator<TransactionHistoryParcelable>() {
        @Override
        public TransactionHistoryParcelable createFromParcel(Parcel in) {
            return new TransactionHistoryParcelable(in);
        }

        @Override
        public TransactionHistoryParcelable[] newArray(int size) {
            return new TransactionHistoryParcelable[size];
        }
    };

    /**
     * Returns 0 because the record carries only ints and strings, and holds no file descriptors
     * that would need a content flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the two ints first, then the fourteen strings in declaration order. A null string is
     * accepted by writeString and comes back as null from readString, so absent values survive the
     * round trip. The flags argument is not read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transaction_idn);
        dest.writeInt(transaction_history_id);
        dest.writeString(transaction_history_total_amount);
        dest.writeString(transaction_history_type);
        dest.writeString(transaction_history_order_id);
        dest.writeString(transaction_history_invoice_number);
        dest.writeString(transaction_history_reference_no);
        dest.writeString(transaction_history_transaction_date);
        dest.writeString(transaction_history_currency_code);
        dest.writeString(transaction_history_currency_rate);
        dest.writeString(transaction_history_remark);
        dest.writeString(transaction_history_title);
        dest.writeString(transaction_history_wallet);
        dest.writeString(transaction_history_logo);
        dest.writeString(transaction_history_merchant_type);
        dest.writeString(transaction_history_detail);
    }
}
