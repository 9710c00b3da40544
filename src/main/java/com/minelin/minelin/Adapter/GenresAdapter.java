/*
 * Lists genres with each one's name and image, loaded through Glide. RecyclerView inflates
 * item_genres per holder and fills the text and image on each bind. The holder's click listener
 * checks the clicked position against mData through ClickPosition. It then gives the listener the
 * position, the genre at that position and this holder's ImageView. The list is kept by reference
 * and must not be null, since getItemCount reads its size directly.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.GenresClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.models.GenresData;

import java.util.List;

/**
 * The genre row of a detail page: each genre's image and name. A click passes the position, the
 * genre and its image view to the listener.
 */
public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.MyViewHolder> {

    Context context;
    List<GenresData> mData;
    GenresClickListener genresClickListener;

    public GenresAdapter(Context context, List<GenresData> mData, GenresClickListener genresClickListener) {
        this.context = context;
        this.mData = mData;
        this.genresClickListener = genresClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_genres, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.name.setText(mData.get(position).getName());
        // A black placeholder shows while the image loads, so a recycled row never shows the
        // previous genre's picture in the meantime. into() on the same view replaces any earlier
        // request for it.
        Glide.with(context).load(mData.get(position).getImage()).placeholder(new ColorDrawable(Color.BLACK)).into(holder.imgGenres);
    }

    @Override
    public int getItemCount() {
        // mData must be non-null here; an empty list shows no rows.
        return mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final ImageView imgGenres;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_genres_title);
            imgGenres = itemView.findViewById(R.id.item_genres_img);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, because holders are reused for other positions and a
                    // bound position may be stale.
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }
                    // imgGenres is this holder's own view, so the listener gets the exact image
                    // that was clicked.
                    genresClickListener.onGenresClick(index, mData.get(index), imgGenres);
                }
            });
        }
    }
}
