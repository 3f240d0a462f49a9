/*
 * Immutable value holding one mall-listing row. It can be built from explicit values, from the
 * current row of a Cursor, or rebuilt from a Parcel. writeToParcel and the Parcel constructor must
 * agree on order: two ints followed by five strings, in declaration order. CREATOR relies on that
 * agreement to recreate instances carried in a Parcel between Android components.
 */
package com.calvilio.database.adapter;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MallListingParcelable implements Parcelable {

    public static final String KEY_malllisting_PARCELABLE = "malllistingParcelable";

    /**
     * Every field is final and assigned once by a constructor, so an instance is fixed after
     * construction.
     */
    public final int mall_listing_idn;
    public final int mall_listing_id;
    public final String mall_listing_url;
    public final String mall_listing_logo;
    public final String mall_listing_company_name;
    public final String mall_listing_bookmarked;
    public final String mall_listing_mall_category;


    public MallListingParcelable(int mall_listing_idn, int mall_listing_id, String mall_listing_url,
                                 String mall_listing_logo, String mall_listing_company_name, String mall_listing_bookmarked,
                                 String mall_listing_mall_category) {
        this.mall_listing_idn = mall_listing_idn;
        this.mall_listing_id = mall_listing_id;
        this.mall_listing_url = mall_listing_url;
        this.mall_listing_logo = mall_listing_logo;
        this.mall_listing_company_name = mall_listing_company_name;
        this.mall_listing_bookmarked = mall_listing_bookmarked;
        this.mall_listing_mall_category = mall_listing_mall_category;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must position it first. Columns are
     * found by name with the MallListing prefix, and getColumnIndex returns -1 when a name is
     * absent, so the query must supply all seven names exactly.
     */
    public MallListingParcelable(Cursor cursor) {
        this.mall_listing_idn = cursor.getInt(cursor.getColumnIndex("_id"));
        this.mall_listing_id = cursor.getInt(cursor.getColumnIndex("MallListingMALL_LISTING_ID"));
        this.mall_listing_url = cursor.getString(cursor.getColumnIndex("MallListingMALL_LISTING_URL"));
        this.mall_listing_logo = cursor.getString(cursor.getColumnIndex("MallListingMALL_LISTING_LOGO"));
        this.mall_listing_company_name = cursor.getString(cursor.getColumnIndex("MallListingMALL_LISTING_COMPANY_NAME"));
        this.mall_listing_bookmarked = cursor.getString(cursor.getColumnIndex("MallListingMALL_LISTING_BOOKMARKED"));
        this.mall_listing_mall_category = cursor.getString(cursor.getColumnIndex("MallListingMALL_LISTING_MALL_CATEGORY"));
    }

    /**
     * Reads in the same order writeToParcel writes. Since five fields are strings, a mismatch
     * would not throw; it would swap values between fields.
     */
    protected MallListingParcelable(Parcel in) {
        this.mall_listing_idn = in.readInt();
        this.mall_listing_id = in.readInt();
        this.mall_listing_url = in.readString();
        this.mall_listing_logo = in.readString();
        this.mall_listing_company_name = in.readString();
        this.mall_listing_bookmarked = in.readString();
        this.mall_listing_mall_category = in.readString();
    }

    /**
     * Lets the framework recreate single instances, and arrays of them, from a Parcel.
     */
    public static final Creator<MallListingParcelable> CREATOR = new Creator<MallListingParcelable>() {
        @Override
        public MallListingParcelable createFromParcel(Parcel in) {
            return new MallListingParcelable(in);
        }

        @Override
        public MallListingParcelable[] newArray(int size) {
            return new MallListingParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is not read, so the output is the same for every call.
        dest.writeInt(mall_listing_idn);
        dest.writeInt(mall_listing_id);
        dest.writeString(mall_listing_url);
        dest.writeString(mall_listing_logo);
        dest.writeString(mall_listing_company_name);
        dest.writeString(mall_listing_bookmarked);
        dest.writeString(mall_listing_mall_category);
    }
}
