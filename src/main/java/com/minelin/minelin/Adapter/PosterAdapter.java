/*
 * Shows MovieData posters in a RecyclerView, loading each image_url through Glide behind a black
 * placeholder. The list passed in is kept by reference: addItem appends to it and
 * clearApplications empties it, and each sends a matching item notice so RecyclerView updates only
 * the changed rows. A click resolves the holder's current adapter position and passes the item and
 * its poster view to the MovieItemClickListener.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.MovieItemClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.models.MovieData;

import java.util.List;

public class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.MyVideHolder>{


    Context context;
    List<MovieData> mData;
    MovieItemClickListener movieItemClickListener;


    public PosterAdapter(Context context, List<MovieData> mData, MovieItemClickListener movieItemClickListener) {
        this.context = context;
        this.mData = mData;
        this.movieItemClickListener = movieItemClickListener;
    }

    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.item_poster, parent, false);

        return new MyVideHolder(v);
    }

    @Override
        public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {

        String image = mData.get(position).getImage_url();
        Glide.with(context).load(image).placeholder(new ColorDrawable(Color.BLACK)).into(holder.ImgMovie);

    }

    /**
     * Removes index 0 once per original element, then reports one removal of positions 0 to size -
     * 1; with size 0 no notice is sent.
     */
    public void clearApplications() {
        int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }
            this.notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Appends at the end, so the new position is getItemCount() - 1: a list of 4 grows to 5 and
     * position 4 is reported as inserted.
     */
    public void addItem(MovieData data) {
        mData.add(data);
        notifyItemInserted(getItemCount() - 1);
    }

    public class MyVideHolder extends RecyclerView.ViewHolder{

        private final ImageView ImgMovie;

        public MyVideHolder(@NonNull View itemView) {
            super(itemView);


            ImgMovie = itemView.findViewById(R.id.item_movie_img);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the binding adapter at click time, and the click is
                    // ignored unless ClickPosition.isValid accepts it for mData.
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }

                    movieItemClickListener.onMovieClick(mData.get(index),ImgMovie);
                }
            });
        }
    }
}
