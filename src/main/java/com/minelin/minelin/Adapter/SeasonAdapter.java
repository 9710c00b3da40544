/*
 * Shows seasons in a RecyclerView as a "SEASON n" title with a Glide-loaded image. While binding,
 * it strips one leading and one trailing double quote from the item's image string and writes the
 * result back into the SeasonData, so later readers of that item, including the click listener,
 * see the stripped value. A click resolves the row's current adapter position and passes the item
 * and that position as a string to the SeasonClickListener.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.R;
import com.minelin.minelin.SeasonClickListener;
import com.minelin.minelin.models.SeasonData;

import java.util.List;

public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.MyVideHolder>{


    SeasonClickListener seasonClickListener;
    Context context;
    List<SeasonData> mData;
    String image;


    public SeasonAdapter(Context context, List<SeasonData> mData, String image, SeasonClickListener seasonClickListener) {
        this.context = context;
        this.mData = mData;
        this.image = image;
        this.seasonClickListener = seasonClickListener;
    }

    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.item_season, parent, false);

        return new MyVideHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {



        // The label is the literal prefix followed by getSeason_num(); a season number of 2 gives
        // "SEASON 2".
        holder.TvTitle.setText("SEASON " + mData.get(position).getSeason_num());


        // strip surrounding quotes from the stored image url
        String image_url = mData.get(position).getImage();
        // The pattern matches a quote at the start or a quote at the end, and replaceAll removes
        // both, so abc wrapped in quotes becomes abc and an unquoted string stays as it is. The
        // next line stores the result, which changes the item in place the first time its row is
        // bound.
        image_url = image_url.replaceAll("^\"|\"$", "");
        mData.get(position).setImage(image_url);

        Log.d("api","image_ep: "+ image_url);


            Glide
                    .with(context)
                    .load(image_url)
                    .placeholder(new ColorDrawable(Color.BLACK))
                    .into(holder.ImgMovie);



    }

    /**
     * Empties the shared list from the front, then sends one range removal that covers the old
     * size; an empty list sends nothing.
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


    public class MyVideHolder extends RecyclerView.ViewHolder{

        private final TextView TvTitle;
        private final ImageView ImgMovie;

        public MyVideHolder(@NonNull View itemView) {
            super(itemView);


            TvTitle = itemView.findViewById(R.id.item_movie_title);
            ImgMovie = itemView.findViewById(R.id.item_movie_img);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }

                    seasonClickListener.onClickSeason(mData.get(index),Integer.toString(index));
                }
            });
        }
    }
}
