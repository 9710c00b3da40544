/*
 * Shows TvData entries as images only, using item_tv_player rows. Each tap is reported to a
 * TvPlayerItemClickListener with both the entry and its adapter position. The adapter itself
 * decides nothing on tap, and the listener chooses what happens. clearApplications empties the
 * shared list from the front and reports one removed range, so RecyclerView can animate the
 * removal.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.R;
import com.minelin.minelin.TvPlayerItemClickListener;
import com.minelin.minelin.models.TvData;

import java.util.List;

public class TvPlayerAdapter extends RecyclerView.Adapter<TvPlayerAdapter.MyVideHolder> {
    Context context;
    List<TvData> mData;
    TvPlayerItemClickListener tvItemClickListener;
    private final int selectedItem = -1;

    private static final int VIEW_TYPE_PADDING = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    public TvPlayerAdapter(Context context, List<TvData> mData, TvPlayerItemClickListener tvItemClickListener) {
        this.context = context;
        this.mData = mData;
        this.tvItemClickListener = tvItemClickListener;
    }

    //  onCreateViewHolder() вызывается, когда RecyclerView нуждается
    //  в новом ViewHolder. Этот метод инициализирует объект ViewHolder
    //  с соответствующим макетом для каждого элемента в списке RecyclerView.
    @Override
    public MyVideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tv_player, parent, false);

        return new MyVideHolder(view);
    }

    //  onBindViewHolder() заключается в привязке данных из определенной
    //  позиции в источнике данных к соответствующему ViewHolder.
    @Override
    public void onBindViewHolder(MyVideHolder holder, int position) {

        String image = mData.get(position).getImage();

        // Only the image is bound, because these rows carry no title view. Glide is given no
        // placeholder here.
        Glide.with(context).load(image).into(holder.ImgMovie);


    }

    /**
     * Очистка коллекции
     **/
    public void clearApplications() {
        // The count is taken once before removal because the list shrinks as it goes. With 2
        // items, index 0 is removed twice and range (0, 2) is reported.
        int size = this.mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.mData.remove(0);
            }
            this.notifyItemRangeRemoved(0, size);
        }
    }

    //  getItemCount() позволяет RecyclerView определить, сколько элементов нужно отобразить.
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyVideHolder extends RecyclerView.ViewHolder {
        private final ImageView ImgMovie;


        public MyVideHolder(final View itemView) {
            super(itemView);
            ImgMovie = itemView.findViewById(R.id.item_movie_img);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read when the tap happens and passed along with the entry.
                    // The listener then knows which row was tapped without searching the list.
                    final int position = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, position)) return;
                    tvItemClickListener.onTvPlayerClick(mData.get(position), position);

                }
            });


        }


    }


}
