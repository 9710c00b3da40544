/*
 * Lists OptionData entries as buttons in a RecyclerView, each labelled with the option's title.
 * Clicking a row looks up its current adapter position and forwards that option's id and title to
 * the ReportErrorClickListener.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.R;
import com.minelin.minelin.ReportErrorClickListener;
import com.minelin.minelin.models.OptionData;

import java.util.List;

public class ReportErrorAdapter extends RecyclerView.Adapter<ReportErrorAdapter.MyOptionHolder>{


    ReportErrorClickListener mlistener;
    Context context;
    List<OptionData> mData;


    public ReportErrorAdapter(Context context, List<OptionData> mData, ReportErrorClickListener mlistener) {
        this.context = context;
        this.mData = mData;
        this.mlistener = mlistener;
    }

    @NonNull
    @Override
    public MyOptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.item_report_error, parent, false);

        return new MyOptionHolder(v);
    }

    /**
     * Only the label is set at bind time; the id is read from mData when a click happens.
     */
    @Override
    public void onBindViewHolder(@NonNull MyOptionHolder holder, int position) {

        holder.report_btn.setText(mData.get(position).getTitle());

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    public class MyOptionHolder extends RecyclerView.ViewHolder{

        private final Button report_btn;

        public MyOptionHolder(@NonNull View itemView) {
            super(itemView);


            report_btn = itemView.findViewById(R.id.report_btn);

            // The listener is set on the whole row view once per holder, not on each bind, so it
            // has to read the position on every click instead of capturing it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If ClickPosition.isValid rejects this position, the click returns without
                    // calling the listener.
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }

                    mlistener.reportErrorClick(mData.get(index).getId(), mData.get(index).getTitle());
                }
            });

        }
    }

}
