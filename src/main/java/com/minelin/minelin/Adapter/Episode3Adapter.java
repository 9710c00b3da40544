/*
 * Shows each episode of mData as an "EP n" row and marks the row whose number text equals
 * episode_num as selected. RecyclerView inflates item_episode in onCreateViewHolder and fills the
 * text and selected state in onBindViewHolder. The holder's click listener reads its position at
 * click time and checks it against mData through ClickPosition. It then hands the episode, a null
 * second argument and the same mData list to episodeClickListener. The list is kept by reference,
 * so changes made to it elsewhere show here.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.EpisodeClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.models.EpisodeData;

import java.util.ArrayList;

/**
 * The series player's episode row: "EP n" per episode, the playing one (episode_num) highlighted.
 * A click hands the episode and the whole list to the player.
 */
public class Episode3Adapter extends RecyclerView.Adapter<Episode3Adapter.MyViewHolder> {

    Context context;
    ArrayList<EpisodeData> mData;
    String episode_num;
    EpisodeClickListener episodeClickListener;

    public Episode3Adapter(Context context, ArrayList<EpisodeData> mData, String episode_num, EpisodeClickListener episodeClickListener) {
        this.context = context;
        this.mData = mData;
        this.episode_num = episode_num;
        this.episodeClickListener = episodeClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        String num = mData.get(position).getEpisode_num();
        holder.episode.setText("EP " + num);
        // num is null-checked, so an episode without a number is never selected; equals compares
        // text, so "01" does not match "1".
        holder.episode.setSelected(num != null && num.equals(episode_num));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView binds no rows instead of throwing.
        return mData == null ? 0 : mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView episode;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            episode = itemView.findViewById(R.id.item_episode);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind, because
                    // one holder is reused for different rows.
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }
                    // The second argument is always null from this adapter, and the listener gets
                    // mData itself, not a copy.
                    episodeClickListener.onClickEpisode(mData.get(index), null, mData);
                }
            });
        }
    }
}
