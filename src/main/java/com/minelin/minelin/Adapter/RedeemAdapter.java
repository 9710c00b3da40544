package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.R;
import com.minelin.minelin.RedeemClickListener;
import com.minelin.minelin.models.RedeemData;

import java.util.List;

public class RedeemAdapter extends RecyclerView.Adapter<RedeemAdapter.MyVideHolder>{


    private final RedeemClickListener listener;
    Context context;
    private final List<RedeemData> mList;


    public RedeemAdapter(Context context, List<RedeemData> mList, RedeemClickListener listener) {
        this.context = context;
        this.mList = mList;
        this.listener = listener;
    }



    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.listview_package, parent, false);

        return new MyVideHolder(v);
    }

    @Override
        public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {


        String image = mList.get(position).getImage();
        Glide.with(context).load(image).into(holder.itemPackage);
    }


// Return the size of your dataset (invoked by the layout manager)

    @Override
    public int getItemCount() {
        return mList.size();
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MyVideHolder extends RecyclerView.ViewHolder {

        private final ImageView itemPackage;

        public MyVideHolder(@NonNull View itemView) {
            super(itemView);


            itemPackage = itemView.findViewById(R.id.item_package);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mList, index)) {
                        return;
                    }

                    listener.onRedeemClick(mList.get(index));

                }
            });
        }
    }
}
