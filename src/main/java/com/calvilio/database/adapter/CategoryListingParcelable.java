/*
 * Immutable value holding one category-listing row. It can be built from explicit values, from the
 * current row of a Cursor, or rebuilt from a Parcel. writeToParcel and the Parcel constructor form
 * a matched pair: each field is written and read in the same fixed order, two ints followed by
 * four strings. That pairing lets instances pass between Android components through a Parcel and
 * be recreated by CREATOR.
 */
package com.calvilio.database.adapter;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CategoryListingParcelable implements Parcelable {

    public static final String KEY_categorylisting_PARCELABLE = "categorylistingParcelable";

    /**
     * Every field is final and is set once by whichever constructor runs, so an instance never
     * changes after construction.
     */
    public final int category_listing_idn;
    public final int category_listing_id;
    public final String category_listing_cn_name;
    public final String category_listing_icon_class;
    public final String category_listing_icon_unicode;
    public final String category_listing_en_name;


    public CategoryListingParcelable(int category_listing_idn, int category_listing_id,
                                     String category_listing_cn_name, String category_listing_icon_class,
                                     String category_listing_icon_unicode, String category_listing_en_name) {
        this.category_listing_idn = category_listing_idn;
        this.category_listing_id = category_listing_id;
        this.category_listing_cn_name = category_listing_cn_name;
        this.category_listing_icon_class = category_listing_icon_class;
        this.category_listing_icon_unicode = category_listing_icon_unicode;
        this.category_listing_en_name = category_listing_en_name;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
     * first. Each column is looked up by name, and getColumnIndex returns -1 for an absent name,
     * so the query must expose all six of these names exactly.
     */
    public CategoryListingParcelable(Cursor cursor) {
        this.category_listing_idn = cursor.getInt(cursor.getColumnIndex("_id"));
        this.category_listing_id = cursor.getInt(cursor.getColumnIndex("CategoryListingCATEGORY_LISTING_ID"));
        this.category_listing_cn_name = cursor.getString(cursor.getColumnIndex("CategoryListingCATEGORY_LISTING_CN_NAME"));
        this.category_listing_icon_class = cursor.getString(cursor.getColumnIndex("CategoryListingCATEGORY_LISTING_ICON_CLASS"));
        this.category_listing_icon_unicode = cursor.getString(cursor.getColumnIndex("CategoryListingCATEGORY_LISTING_ICON_UNICODE"));
        this.category_listing_en_name = cursor.getString(cursor.getColumnIndex("CategoryListingCATEGORY_LISTING_EN_NAME"));
    }

    /**
     * Must read in exactly the order writeToParcel writes. The four strings share a type, so a
     * reordering would not fail; it would put values into the wrong fields.
     */
    protected CategoryListingParcelable(Parcel in) {
        this.category_listing_idn = in.readInt();
        this.category_listing_id = in.readInt();
        this.category_listing_cn_name = in.readString();
        this.category_listing_icon_class = in.readString();
        this.category_listing_icon_unicode = in.readString();
        this.category_listing_en_name = in.readString();
    }

    /**
     * Used by the framework to rebuild single instances, and arrays of them, from a Parcel.
     */
    public static final Creator<CategoryListingParcelable> CREATOR = new Creator<CategoryListingParcelable>() {
        @Override
        public CategoryListingParcelable createFromParcel(Parcel in) {
            return new CategoryListingParcelable(in);
        }

        @Override
        public CategoryListingParcelable[] newArray(int size) {
            return new CategoryListingParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category_listing_idn);
        dest.writeInt(category_listing_id);
        dest.writeString(category_listing_cn_name);
        dest.writeString(category_listing_icon_class);
        dest.writeString(category_listing_icon_unicode);
        dest.writeString(category_listing_en_name);
    }
}
