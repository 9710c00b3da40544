/*
 * Shows CategoryMenuData entries in a RecyclerView as a Glide-loaded image, and shows the title
 * text only when the entry has no image. The list can be emptied in place with clear or replaced
 * with set, and both rebind every row. A click resolves the row's current adapter position and
 * passes that entry to the SubmenuItemClickListener.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.R;
import com.minelin.minelin.SubmenuItemClickListener;
import com.minelin.minelin.models.CategoryMenuData;

import java.util.List;

public class Submenu2Adapter extends RecyclerView.Adapter<Submenu2Adapter.MyMenuHolder>{


    Context context;
    List<CategoryMenuData> mData;
    SubmenuItemClickListener submenuItemClickListener;


    public Submenu2Adapter(Context context, List<CategoryMenuData> mData, SubmenuItemClickListener submenuItemClickListener) {
        this.context = context;
        this.mData = mData;
        this.submenuItemClickListener = submenuItemClickListener;
    }
    /**
     * Clears the list object the adapter currently holds, which is the one passed to the
     * constructor or to the last set call.
     */
    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Stores the given reference without copying it, so later changes the caller makes to arr
     * appear here after a notify; a null arr is accepted and counts as zero rows.
     */
    public void set(List<CategoryMenuData> arr){

        mData = arr;
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public MyMenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.listview_sub2, parent, false);

        return new MyMenuHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyMenuHolder holder, int position) {
        // Glide is asked to load the image even when it is null or empty; the visibility check
        // below decides whether the title shows in that case.
        String image = mData.get(position).getImage();
        Glide.with(context).load(image).into(holder.Submenu_image);

        holder.Submenu.setText(mData.get(position).getTitle());

        // show the title text when there is no image
        if(mData.get(position).getImage() == null || mData.get(position).getImage().equals("")){
            holder.Submenu.setVisibility(View.VISIBLE);
        } else {
            holder.Submenu.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // This check is needed because set may have stored null.
        if(mData == null){
            return 0;
        }

        return mData.size();
    }


    public class MyMenuHolder extends RecyclerView.ViewHolder{

        private final TextView Submenu;
        private final ImageView Submenu_image;

        public MyMenuHolder(@NonNull View itemView) {
            super(itemView);


            Submenu = itemView.findViewById(R.id.item_submenu);
            Submenu_image = itemView.findViewById(R.id.item_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }

                    submenuItemClickListener.onSubmenuClick(mData.get(index));
                }
            });
        }
    }

}
