/*
 * Lists TV channels (TvData) as a cover image and title from item_tv rows. A tap opens
 * PlayerTvActivity or shows ExpireDialog, chosen by passing the stored "vip_av" preference to
 * Util.isExpireDate. addItem grows the list one entry at a time, and clearApplications empties it.
 * Both send item-level notifications, so RecyclerView can animate the change instead of rebinding
 * everything. The list passed to the constructor is mutated in place.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.MovieItemClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.dialog.ExpireDialog;
import com.minelin.minelin.models.TvData;
import com.minelin.minelin.ui.HomeActivity;
import com.minelin.minelin.ui.PlayerTvActivity;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;

/**
 * Адаптер списка телевидения
 **/
public class TvAdapter extends RecyclerView.Adapter<TvAdapter.MyVideHolder> {
    Context context;
    List<TvData> mData;
    MovieItemClickListener movieItemClickListener;

    public TvAdapter(Context context, List<TvData> mData) {
        this.context = context;
        this.mData = mData;
    }

    //  onCreateViewHolder() вызывается, когда RecyclerView нуждается
    //  в новом ViewHolder. Этот метод инициализирует объект ViewHolder
    //  с соответствующим макетом для каждого элемента в списке RecyclerView.
    @Override
    public MyVideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tv, parent, false);

        return new MyVideHolder(view);
    }

    //  onBindViewHolder() заключается в привязке данных из определенной
    //  позиции в источнике данных к соответствующему ViewHolder.
    @Override
    public void onBindViewHolder(MyVideHolder holder, int position) {

        String image = mData.get(position).getImage();

        // The black ColorDrawable fills the image view while Glide loads, so a recycled row shows
        // black instead of its previous channel picture.
        Glide.with(context)
                .load(image)
                .placeholder(new ColorDrawable(Color.BLACK))
                .into(holder.ImgMovie);
        holder.TvTitle.setText(mData.get(position).getTitle());


    }

    /**
     * Очистка коллекции
     **/
    public void clearApplications() {
        // The size is captured before the loop because mData shrinks each pass. With 3 items,
        // index 0 is removed three times, then range (0, 3) is reported. An empty list skips the
        // notification entirely.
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

    /**
     * Добавление в коллекцию
     **/
    public void addItem(TvData item) {
        this.mData.add(item);
        // After the append, the new entry is last. With 4 items, getItemCount() - 1 is 3, so only
        // row 3 is announced as inserted.
        this.notifyItemInserted(getItemCount() - 1);
    }

    public class MyVideHolder extends RecyclerView.ViewHolder {
        private final ImageView ImgMovie;

        private final TextView TvTitle;


        public MyVideHolder(View itemView) {
            super(itemView);
            TvTitle = itemView.findViewById(R.id.item_movie_title);
            ImgMovie = itemView.findViewById(R.id.item_movie_img);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    final int position = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, position)) return;
                    // A missing key yields "", which goes to Util.isExpireDate unchanged.
                    String vip_av = Prefs.getString("vip_av", "");
                    // Без действующей подписки вместо плеера показывается диалог
                    if (!Util.isExpireDate(vip_av)) {
                        // The channel's fields travel as extras under the keys source, title,
                        // category_id, image and tv_id. The receiving activity must read the same
                        // names.
                        Intent intent = new Intent(context, PlayerTvActivity.class);
                        intent.putExtra("source", mData.get(position).getSource());
                        intent.putExtra("title", mData.get(position).getTitle());
                        intent.putExtra("category_id", mData.get(position).getCategory_id());
                        intent.putExtra("image", mData.get(position).getImage());
                        intent.putExtra("tv_id", mData.get(position).getId());
                        itemView.getContext().startActivity(intent);
                    } else {
                        // The dialog needs a FragmentManager, which is taken from HomeActivity.
                        // With any other context, the expired branch does nothing on tap.
                        if (context instanceof HomeActivity) {
                            HomeActivity parentActivity = (HomeActivity) context;
                            ExpireDialog expireDialog = new ExpireDialog();
                            expireDialog.show(parentActivity.getSupportFragmentManager(), "ExpireDialog");
                        }
                    }

                }
            });


        }


    }


}
