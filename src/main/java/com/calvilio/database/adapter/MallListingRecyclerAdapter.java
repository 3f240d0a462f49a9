/*
 * Abstract RecyclerView adapter base whose subclasses return the MallListingParcelable at a given
 * position.
 */
package com.calvilio.database.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class MallListingRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract MallListingParcelable getItem(int position);
}
