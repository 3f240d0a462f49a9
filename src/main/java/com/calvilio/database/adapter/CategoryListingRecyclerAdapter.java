/*
 * Abstract RecyclerView adapter base whose subclasses must return the CategoryListingParcelable at
 * a given adapter position.
 */
package com.calvilio.database.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class CategoryListingRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract CategoryListingParcelable getItem(int position);

}
