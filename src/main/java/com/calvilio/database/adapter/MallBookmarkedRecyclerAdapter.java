/*
 * Abstract RecyclerView adapter base whose subclasses must return the MallBookmarkedParcelable at
 * a given adapter position.
 */
package com.calvilio.database.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class MallBookmarkedRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract MallBookmarkedParcelable getItem(int position);

}
