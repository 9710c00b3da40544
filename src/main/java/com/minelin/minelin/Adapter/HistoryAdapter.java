/*
 * Lists top-ups in a ListView, reusing a recycled row when one is given and inflating item_history
 * otherwise. Each row shows the amount followed by the Thai currency word, plus the created_at
 * text unchanged. Items are looked up by position in the list given to the constructor, and each
 * item's id is its position.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minelin.minelin.R;
import com.minelin.minelin.models.HistoryData;

import java.util.List;

/**
 * The settings screen's top-up history: the amount and the already formatted date of each top-up.
 */
public class HistoryAdapter extends BaseAdapter {

    Context context;
    List<HistoryData> mData;

    public HistoryAdapter(Context context, List<HistoryData> mData) {
        this.context = context;
        this.mData = mData;
    }

    @Override
    public int getCount() {
        // The list must be non-null; its size is the number of rows shown.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled rather than inflated again; both text views are set on every
        // call, so no old values remain.
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
        ((TextView) v.findViewById(R.id.history_amount)).setText(mData.get(position).getAmount() + " บาท");
        ((TextView) v.findViewById(R.id.history_date)).setText(mData.get(position).getCreated_at());
        return v;
    }
}
