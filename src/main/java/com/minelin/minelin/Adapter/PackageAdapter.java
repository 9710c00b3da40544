/*
 * Shows package images from a PackageData list in a RecyclerView and reports a tapped package,
 * with its id, to the PackageClickListener. updateVip is separate from binding. It requests
 * ApiNetwork.AUTH_CHECK through HttpClientUtil and, on success, stores the user's point and VIP
 * values from the JSON reply in Prefs. On failure it only shows a toast.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.PackageClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.models.PackageData;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.MyVideHolder> {

    Context context;
    List<PackageData> mData;
    PackageClickListener packageClickListener;

    public PackageAdapter(Context context, List<PackageData> mData,PackageClickListener packageClickListener){
        this.context = context;
        this.mData  = mData;
        this.packageClickListener = packageClickListener;
    }

    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate the view and return
        View view = LayoutInflater.from(context).inflate(R.layout.listview_package,parent,false);
        return new MyVideHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {
        //binding data
        String imageUrl = mData.get(position).getImage();
        // Logs the image URL at debug level under the tag API on every bind, including rebinds of
        // recycled rows.
        Log.d("API", "url: "+mData.get(position).getImage());
        Glide.with(context).load(imageUrl).into(holder.itemPackage);

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyVideHolder extends RecyclerView.ViewHolder {

        private final ImageView itemPackage;

        public MyVideHolder(@NonNull View itemView) {
            super(itemView);

            itemPackage = itemView.findViewById(R.id.item_package);
            //handle click
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time. The listener runs only when ClickPosition.isValid accepts
                    // the position for mData.
                    final int bindingAdapterPosition = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, bindingAdapterPosition)) return;
                    // The id is passed both inside the PackageData and as its own argument.
                    String Id = mData.get(bindingAdapterPosition).getId();
                    packageClickListener.onPackageClick(mData.get(bindingAdapterPosition), Id);
                }
            });

        }

    }

    public void updateVip() {
        HttpClientUtil.get(ApiNetwork.AUTH_CHECK, new HttpClientUtil.HttpCallback() {
            @Override
            public void onFailure(int code, String errorMessage) {
                // Every failure shows the same short ERROR toast; the code and errorMessage are
                // not shown.
                Toast.makeText(context,"ERROR",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                Gson g = new Gson();
                // JsonObject.get returns null for a missing key, so the getAsString calls below
                // throw unless point, vip_movie and vip_tv are all present.
                JsonObject obj = g.fromJson(response, JsonObject.class);
                String userPoint = obj.get("point").getAsString();
                String vipAv = obj.get("vip_movie").getAsString();
                String vipMovie = obj.get("vip_movie").getAsString();
                String vipTv = obj.get("vip_tv").getAsString();

                // Each value is stored as a string under its own Prefs key, so readers must parse
                // point and the VIP fields themselves.
                Prefs.putString("point", userPoint);
                Prefs.putString("vip_av",vipAv);
                Prefs.putString("vip_movie",vipMovie);
                Prefs.putString("vip_tv",vipTv);
                Prefs.edit();
            }
        });
    }

}
