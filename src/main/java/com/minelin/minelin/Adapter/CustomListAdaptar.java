package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.minelin.minelin.R;
import com.minelin.minelin.models.MenuData;

import java.util.List;

/**
 * The home screen's side menu: one icon per entry (the icons carry their labels; the title is the
 * content description). Clicks are handled by the ListView's item listener.
 */
public class CustomListAdaptar extends BaseAdapter {

    Context context;
    List<MenuData> mData;

    public CustomListAdaptar(Context context, List<MenuData> mData) {
        this.context = context;
        this.mData = mData;
    }

    @Override
    public int getCount() {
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
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
        ImageView icon = v.findViewById(R.id.item_menu_img);
        icon.setImageResource(mData.get(position).getDrawable());
        icon.setContentDescription(mData.get(position).getTitle());
        return v;
    }
}
