/*
 * Lists SourceMovieData entries in a RecyclerView, using each source_name as the row text. A click
 * looks up the row's current adapter position and passes both that index and the item to the
 * SoundClickListener, and clearApplications empties the caller's list in place.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.R;
import com.minelin.minelin.SoundClickListener;
import com.minelin.minelin.models.SourceMovieData;

import java.util.List;

public class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.MyVideHolder>{


    SoundClickListener soundClickListener;
    Context context;
    List<SourceMovieData> mData;


    public SoundAdapter(Context context, List<SourceMovieData> mData, SoundClickListener soundClickListener) {
        this.context = context;
        this.mData = mData;
        this.soundClickListener = soundClickListener;
    }

    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.item_sound, parent, false);

        return new MyVideHolder(v);
    }

    @Override
        public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {

        String name = mData.get(position).getSource_name();
        holder.soundTitle.setText(name);

    }

    /**
     * Removing index 0 once per original element clears the list: for size 2 the calls remove the
     * old first element and then the old second one, and one notice covers positions 0 and 1.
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

        private final TextView soundTitle;

        public MyVideHolder(@NonNull View itemView) {
            super(itemView);


            soundTitle = itemView.findViewById(R.id.item_sound);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The index given to the listener is the binding adapter position at click
                    // time, the same value used to fetch the item, and nothing is sent if
                    // ClickPosition.isValid rejects it.
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }

                    soundClickListener.onSoundClick(index,mData.get(index));
                }
            });
        }
    }
}
