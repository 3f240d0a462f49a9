/*
 * Abstract RecyclerView adapter base whose subclasses must return the TransactionHistoryParcelable
 * at a given adapter position.
 */
package com.calvilio.database.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class TransactionHistoryRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract TransactionHistoryParcelable getItem(int position);

}
