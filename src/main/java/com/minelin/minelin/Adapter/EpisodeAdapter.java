/*
 * Shows one "EP n" button per episode of the current list and highlights the one whose number text
 * equals selectedEpisode, giving it the focus. setItem swaps the list and rebinds every row,
 * keeping the same selectedEpisode, so the highlight follows the episode number into the new list.
 * Each holder's click listener checks its position against the list in use at click time through
 * ClickPosition. It then passes the episode, a null second argument and the whole list to
 * episodeClickListener.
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
 * The episode grid of a season for the chosen sound: one "EP n" button per episode. The episode
 * whose number equals selectedEpisode is highlighted and takes the focus.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.MyViewHolder> {

    Context context;
    ArrayList<EpisodeData> mData;
    /**
     * Matched as text against each episode number: 3 matches "3" but not "03".
     */
    int selectedEpisode;
    EpisodeClickListener episodeClickListener;

    public EpisodeAdapter(Context context, ArrayList<EpisodeData> mData, int selectedEpisode, EpisodeClickListener episodeClickListener) {
        this.context = context;
        this.mData = mData;
        this.selectedEpisode = selectedEpisode;
        this.episodeClickListener = episodeClickListener;
    }

    /** Shows another sound's episode list in place of the current one. */
    public void setItem(ArrayList<EpisodeData> episodes) {
        // Only the reference is replaced; selectedEpisode stays, so an episode with the same
        // number is highlighted in the new list.
        this.mData = episodes;
        // Every row is rebound, because the new list may differ from the old one in both size and
        // content.
        notifyDataSetChanged();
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
        boolean selected = String.valueOf(selectedEpisode).equals(num);
        holder.episode.setSelected(selected);
        // Focus is requested when the selected row is bound, for example when it scrolls into view
        // or after setItem.
        if (selected) holder.episode.requestFocus();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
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
                    // Read at click time against the current mData, which setItem may have
                    // replaced since the row was bound.
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }
                    episodeClickListener.onClickEpisode(mData.get(index), null, mData);
                }
            });
        }
    }
}
