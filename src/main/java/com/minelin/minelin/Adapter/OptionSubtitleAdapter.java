/*
 * Lists subtitle options from OptionPlayer titles in item_option_player rows. A tap passes the
 * item's id, sound and type to optionAudioClick on the OptionPlayerSubtitleDialog held as the
 * listener. Each holder keeps its own option view, so binding sets the title through it with no
 * lookup.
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
import com.minelin.minelin.dialog.OptionPlayerSubtitleDialog;
import com.minelin.minelin.models.OptionPlayer;

import java.util.List;

public class OptionSubtitleAdapter extends RecyclerView.Adapter<OptionSubtitleAdapter.MyOptionHolder> {

    Context context;
    List<OptionPlayer> mData;

    OptionPlayerSubtitleDialog mlistener;

    public OptionSubtitleAdapter(Context context, List<OptionPlayer> mData, OptionPlayerSubtitleDialog mlistener) {
        this.context = context;
        this.mData = mData;
        this.mlistener = mlistener;
    }

    @NonNull
    @Override
    public MyOptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate the view and return
        View view = LayoutInflater.from(context).inflate(R.layout.item_option_player, parent, false);
        return new MyOptionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyOptionHolder holder, int position) {
        //binding data
        holder.optionTextView.setText(mData.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyOptionHolder extends RecyclerView.ViewHolder {

        /**
         * Set once per holder in the constructor. Both the bind and the tap listener use it, so
         * each row's text and click stay on that row's own view.
         */
        final TextView optionTextView;

        public MyOptionHolder(@NonNull View itemView) {
            super(itemView);

            optionTextView = itemView.findViewById(R.id.option);

            optionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time because rows can move. The three getters run only after
                    // ClickPosition.isValid accepts the position, and all read one item.
                    final int bindingAdapterPosition = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, bindingAdapterPosition)) return;
                    mlistener.optionAudioClick(
                            mData.get(bindingAdapterPosition).getId(),
                            mData.get(bindingAdapterPosition).getSound(),
                            mData.get(bindingAdapterPosition).getType()
                    );
                }
            });
        }

    }

}
