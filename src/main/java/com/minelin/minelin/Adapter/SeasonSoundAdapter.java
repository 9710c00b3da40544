/*
 * Lists sound names, held as plain strings, in a RecyclerView and marks the one equal to
 * selectedSound. Both binding and clicking strip a leading and trailing double quote before they
 * compare or store a name, so a quoted raw entry matches a selectedSound given without quotes. A
 * click stores the stripped name as the new selectedSound and passes the raw, unstripped entry to
 * the EpisodeClickListener.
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

import java.util.List;

public class SeasonSoundAdapter extends RecyclerView.Adapter<SeasonSoundAdapter.MyVideHolder> {


    EpisodeClickListener soundClickListener;
    Context context;
    List<String> mData;
    String selectedSound;


    public SeasonSoundAdapter(Context context, List<String> mData, String selectedSound, EpisodeClickListener soundClickListener) {
        this.context = context;
        this.mData = mData;
        this.selectedSound = selectedSound;
        this.soundClickListener = soundClickListener;
    }

    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.item_sound_season, parent, false);

        return new MyVideHolder(v);
    }

    @Override
        public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {

        // If mData holds EN wrapped in quotes, data becomes EN, and that value is both shown and
        // compared with selectedSound.
        String data = mData.get(position).replaceAll("^\"|\"$", "");
        holder.SoundTitle.setText(data);
        // highlight and focus the currently selected sound
        if(selectedSound.equals(data)){
            holder.SoundView.setBackgroundResource(R.drawable.button_bg_press);
            holder.SoundView.requestFocus();
        } else {
            // Each row that is not selected gets bg_control set explicitly, because a recycled
            // holder may still carry the pressed background from an earlier bind.
            holder.SoundView.setBackgroundResource(R.drawable.bg_control);
        }

    }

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

        private final TextView SoundTitle;
        private final View SoundView;

        public MyVideHolder(@NonNull View itemView) {
            super(itemView);


            SoundTitle = itemView.findViewById(R.id.item_sound);
            SoundView = itemView.findViewById(R.id.item_sound_bg);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }

                    // selectedSound changes here, but no notify call follows, so the row
                    // backgrounds show the new choice only when the rows are bound again.
                    selectedSound = mData.get(index).replaceAll("^\"|\"$", "");


                    soundClickListener.onClickSound(mData.get(index));
                }
            });
        }
    }
}
