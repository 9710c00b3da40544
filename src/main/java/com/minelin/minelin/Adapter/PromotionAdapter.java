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
import com.minelin.minelin.R;
import com.minelin.minelin.models.PromotionData;

import java.util.List;

public class PromotionAdapter extends RecyclerView.Adapter<PromotionAdapter.MyVideHolder>{


    Context context;
    List<PromotionData> mData;
    String image;


    public PromotionAdapter(Context context, List<PromotionData> mData) {
        this.context = context;
        this.mData = mData;

    }

    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.item_promotion, parent, false);

        return new MyVideHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {

        String image = mData.get(position).getImage_url();
        Glide.with(context).load(image).placeholder(new ColorDrawable(Color.BLACK)).into(holder.ImagePromotion);

    }


// Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }


// Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
   public class MyVideHolder extends RecyclerView.ViewHolder{

    private final ImageView ImagePromotion;

    public MyVideHolder(@NonNull View itemView) {
        super(itemView);


        ImagePromotion = itemView.findViewById(R.id.item_promotion_img);

    }
}
}
