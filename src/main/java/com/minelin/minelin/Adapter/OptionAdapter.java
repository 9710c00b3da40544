/*
 * Lists player options from OptionPlayer titles in a RecyclerView of item_option_player rows. A
 * tap on an option's text passes that item's id, sound and type to optionAudioClick on the
 * OptionPlayerDialog held as the listener. Binding sets only the title text.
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
import com.minelin.minelin.dialog.OptionPlayerDialog;
import com.minelin.minelin.models.OptionPlayer;

import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.MyOptionHolder> {

    /**
     * Adapter-level field that every holder constructor reassigns, so it points at the option view
     * of the most recently created holder.
     */
    TextView optionTextView;
    Context context;
    List<OptionPlayer> mData;

    OptionPlayerDialog mlistener;

    public OptionAdapter(Context context, List<OptionPlayer> mData, OptionPlayerDialog mlistener) {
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
        TextView optionText = holder.itemView.findViewById(R.id.option);
        optionText.setText(mData.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyOptionHolder extends RecyclerView.ViewHolder {

        public MyOptionHolder(@NonNull View itemView) {
            super(itemView);

            optionTextView = itemView.findViewById(R.id.option);

            // The listener is attached to the view just found, inside this holder, so it stays
            // with this row even after the field is reassigned.
            optionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time. The id, sound and type are fetched only after
                    // ClickPosition.isValid accepts the position, and all three come from the same
                    // item.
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
