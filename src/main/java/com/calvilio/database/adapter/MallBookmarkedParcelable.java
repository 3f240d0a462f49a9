/*
 * Immutable value holding one bookmarked-mall row. It can be built from explicit values, from the
 * current row of a Cursor, or rebuilt from a Parcel. writeToParcel and the Parcel constructor must
 * stay in step: both handle two ints followed by five strings in declaration order. CREATOR uses
 * that pairing to recreate instances after they cross component boundaries inside a Parcel.
 */
package com.calvilio.database.adapter;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MallBookmarkedParcelable implements Parcelable {

    public static final String KEY_mallbookmarked_PARCELABLE = "mallbookmarkedParcelable";

    /**
     * Every field is final and assigned once in a constructor, so a built instance cannot be
     * altered.
     */
    public final int mall_bookmarked_idn;
    public final int mall_bookmarked_id;
    public final String mall_bookmarked_url;
    public final String mall_bookmarked_logo;
    public final String mall_bookmarked_company_name;
    public final String mall_bookmarked_bookmarked;
    public final String mall_bookmarked_mall_category;


    /**
     * Arguments are taken positionally in field order. Five adjacent String parameters mean that
     * two swapped arguments would still compile.
     */
    public MallBookmarkedParcelable (int mall_bookmarked_idn, int mall_bookmarked_id, String mall_bookmarked_url,
                                     String mall_bookmarked_logo, String mall_bookmarked_company_name, String mall_bookmarked_bookmarked,
                                     String mall_bookmarked_mall_category) {
        this.mall_bookmarked_idn = mall_bookmarked_idn;
        this.mall_bookmarked_id = mall_bookmarked_id;
        this.mall_bookmarked_url = mall_bookmarked_url;
        this.mall_bookmarked_logo = mall_bookmarked_logo;
        this.mall_bookmarked_company_name = mall_bookmarked_company_name;
        this.mall_bookmarked_bookmarked = mall_bookmarked_bookmarked;
        this.mall_bookmarked_mall_category = mall_bookmarked_mall_category;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must position it first. Columns are
     * found by name with the MallBookmarked prefix, and getColumnIndex returns -1 when a name is
     * missing, so the query must supply all seven names exactly as spelled here.
     */
    public MallBookmarkedParcelable(Cursor cursor) {
        this.mall_bookmarked_idn = cursor.getInt(cursor.getColumnIndex("_id"));
        this.mall_bookmarked_id = cursor.getInt(cursor.getColumnIndex("MallBookmarkedMALL_BOOKMARKED_ID"));
        this.mall_bookmarked_url = cursor.getString(cursor.getColumnIndex("MallBookmarkedMALL_BOOKMARKED_URL"));
        this.mall_bookmarked_logo = cursor.getString(cursor.getColumnIndex("MallBookmarkedMALL_BOOKMARKED_LOGO"));
        this.mall_bookmarked_company_name = cursor.getString(cursor.getColumnIndex("MallBookmarkedMALL_BOOKMARKED_COMPANY_NAME"));
        this.mall_bookmarked_bookmarked = cursor.getString(cursor.getColumnIndex("MallBookmarkedMALL_BOOKMARKED_BOOKMARKED"));
        this.mall_bookmarked_mall_category = cursor.getString(cursor.getColumnIndex("MallBookmarkedMALL_BOOKMARKED_MALL_CATEGORY"));
    }

    /**
     * Must read fields in the same order writeToParcel writes them. Because the five strings share
     * a type, a mismatch would not throw; it would silently move values between fields.
     */
    protected MallBookmarkedParcelable(Parcel in) {
        this.mall_bookmarked_idn = in.readInt();
        this.mall_bookmarked_id = in.readInt();
        this.mall_bookmarked_url = in.readString();
        this.mall_bookmarked_logo = in.readString();
        this.mall_bookmarked_company_name = in.readString();
        this.mall_bookmarked_bookmarked = in.readString();
        this.mall_bookmarked_mall_category = in.readString();
    }

    /**
     * Lets the framework recreate single instances, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<MallBookmarkedParcelable> CREATOR = new Parcelable.Creator<MallBookmarkedParcelable>() {
        @Override
        public MallBookmarkedParcelable createFromParcel(Parcel in) {
            return new MallBookmarkedParcelable(in);
        }

        @Override
        public MallBookmarkedParcelable[] newArray(int size) {
            return new MallBookmarkedParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is not read, so the output is the same for every call.
        dest.writeInt(mall_bookmarked_idn);
        dest.writeInt(mall_bookmarked_id);
        dest.writeString(mall_bookmarked_url);
        dest.writeString(mall_bookmarked_logo);
        dest.writeString(mall_bookmarked_company_name);
        dest.writeString(mall_bookmarked_bookmarked);
        dest.writeString(mall_bookmarked_mall_category);
    }
}
