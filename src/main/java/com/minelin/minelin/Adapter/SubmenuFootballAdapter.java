/*
 * Works the same way as the general submenu adapter, but inflates listview_sub_football rows. It
 * binds each CategoryMenuData entry as an image plus title and forwards taps to a
 * SubmenuItemClickListener. mData is shared by reference with whoever supplied it. clear and set
 * mutate or replace it, then trigger a full rebind of visible rows.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.R;
import com.minelin.minelin.SubmenuItemClickListener;
import com.minelin.minelin.models.CategoryMenuData;

import java.util.List;

/**
 * Класс для адаптера подменю футбола
 **/
public class SubmenuFootballAdapter extends RecyclerView.Adapter<SubmenuFootballAdapter.MyMenuHolder> {
    Context context;
    List<CategoryMenuData> mData;
    SubmenuItemClickListener submenuItemClickListener;

    public SubmenuFootballAdapter(Context context,
                          List<CategoryMenuData> mData,
                          SubmenuItemClickListener submenuItemClickListener) {
        this.context = context;
        this.mData = mData;
        this.submenuItemClickListener = submenuItemClickListener;
    }

    /**
     * Очистка коллекции
     **/
    public void clear() {
        // The list is cleared in place, so the caller's list is emptied as well, not just this
        // adapter's view of it.
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Замена коллекции
     **/
    public void set(List<CategoryMenuData> mData) {
        // This swaps in the new list without copying it. Later clear calls empty this new list.
        this.mData = mData;
        notifyDataSetChanged();
    }

    //  onCreateViewHolder() вызывается, когда RecyclerView нуждается
    //  в новом ViewHolder. Этот метод инициализирует объект ViewHolder
    //  с соответствующим макетом для каждого элемента в списке RecyclerView.
    @Override
    public MyMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_sub_football, parent, false);

        return new MyMenuHolder(view);
    }

    //  onBindViewHolder() заключается в привязке данных из определенной
    //  позиции в источнике данных к соответствующему ViewHolder.
    @Override
    public void onBindViewHolder(MyMenuHolder holder, int position) {

        String image = mData.get(position).getImage();

        Glide.with(context).load(image).into(holder.Submenu_image);

        holder.Submenu.setText(mData.get(position).getTitle());

        // An entry with an image hides its title (GONE), and an entry with a null or empty image
        // shows it. Example: image "" shows the title text alone beside an empty image view.
        if (mData.get(position).getImage() == null || mData.get(position).getImage().equals("")) {
            holder.Submenu.setVisibility(View.VISIBLE);
        } else {
            holder.Submenu.setVisibility(View.GONE);
        }

    }

    //  getItemCount() позволяет RecyclerView определить, сколько элементов нужно отобразить.
    @Override
    public int getItemCount() {

        // The list is read directly here, so mData must be non-null whenever RecyclerView asks for
        // the count, including after set.
        return mData.size();

    }

    public class MyMenuHolder extends RecyclerView.ViewHolder {
        private final TextView Submenu;
        private final ImageView Submenu_image;

        public MyMenuHolder(View itemView) {
            super(itemView);
            Submenu = itemView.findViewById(R.id.item_submenu);
            Submenu_image = itemView.findViewById(R.id.item_image);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is taken when the tap happens, so a row reused for another
                    // entry reports that entry. Invalid positions stop here before mData.get.
                    final int position = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, position)) return;

                    submenuItemClickListener.onSubmenuClick(mData.get(position));

                }
            });
        }


    }
}
