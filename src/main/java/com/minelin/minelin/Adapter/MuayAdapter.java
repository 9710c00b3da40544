/*
 * Lists bouts from MuayMatchResponse.Match.Data in a RecyclerView, one item_muay row each. A row
 * shows the red and blue names, a date and time taken from start_time, and a strip of channel
 * logos. MyViewHolder looks up its views once and sends each tap, mapped through the current
 * adapter position, to the MuayMatchClickListener. The date and channel handling follow the same
 * steps as MatchAdapter.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.MuayMatchClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.api.MuayMatchResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MuayAdapter extends RecyclerView.Adapter<MuayAdapter.MyViewHolder> {

    MuayMatchClickListener muayMatchClickListener;
    Context context;
    /**
     * Kept by reference; bind and click positions index straight into it.
     */
    List<MuayMatchResponse.Match.Data> mData;

    public MuayAdapter(Context context, List<MuayMatchResponse.Match.Data> mData, MuayMatchClickListener muayMatchClickListener) {
        this.context = context;
        this.mData = mData;
        this.muayMatchClickListener = muayMatchClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate layout and return
        View view = LayoutInflater.from(context).inflate(R.layout.item_muay, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        //Set fighter names
        String red_name = mData.get(position).getRed_name();
        String blue_name = mData.get(position).getBlue_name();
        holder.txtRedName.setText(red_name);
        holder.txtBlueName.setText(blue_name);

        //Set date and time
        try {
            // start_time must carry a numeric offset such as +0700 to match pattern Z. Otherwise
            // parse throws and the catch logs it and empties this holder's date and time text.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // The Date is used only for the today test. Util formats the raw start_time string for
            // display, and the default locale applies because no Locale is passed.
            Date parsed = sourceFormat.parse(mData.get(position).getStart_time());
            String ThaiDate = Util.ThaiDate(mData.get(position).getStart_time());
            // The test uses the device's time zone. For example, 23:30 +0000 is 06:30 the next day
            // on a +0700 device, so it is not today there.
            if (DateUtils.isToday(parsed.getTime())) {
                holder.txtDate.setText("วันนี้");
            } else {
                holder.txtDate.setText(ThaiDate);
            }
            holder.txtTime.setText(Util.ThaiTime(mData.get(position).getStart_time()));

        } catch (Exception e) {
            System.out.println(e.getMessage());
            holder.txtDate.setText("");
            holder.txtTime.setText("");
        }

        // Set Channel list
        ArrayList<MuayMatchResponse.Match.Data.Channel> channels = mData.get(position).getChannels();
        // Clears logos left on the recycled holder from an earlier bind before adding new ones,
        // also when channels is null.
        holder.lstChannel.removeAllViews();
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                ImageView channelLogo = new ImageView(context);
                // Sizes are in pixels, so the 50 by 50 logo's physical size depends on screen
                // density.
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(50, 50);
                channelLogo.setLayoutParams(imageLayoutParams);
                Glide.with(context)
                        .load(channels.get(i).getLogo())
                        .placeholder(new ColorDrawable(Color.BLACK))
                        .into(channelLogo);
                holder.lstChannel.addView(channelLogo);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtRedName;
        private final TextView txtRedSurname;
        private final TextView txtBlueName;
        private final TextView txtDate;
        private final TextView txtTime;
        private final TextView txtBlueSurname;
        private final LinearLayout lstChannel;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            txtRedName = itemView.findViewById(R.id.redname);
            txtRedSurname = itemView.findViewById(R.id.redsurname);
            txtBlueName = itemView.findViewById(R.id.bluename);
            txtDate = itemView.findViewById(R.id.date);
            txtTime = itemView.findViewById(R.id.time);
            txtBlueSurname = itemView.findViewById(R.id.bluesurname);
            lstChannel = itemView.findViewById(R.id.lstChannel);

            //handle click
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time. It can be NO_POSITION (-1) during removal, so the listener
                    // runs only when ClickPosition.isValid accepts it.
                    final int bindingAdapterPosition = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, bindingAdapterPosition)) return;
                    muayMatchClickListener.onMuayMatchClick(mData.get(bindingAdapterPosition));
                }
            });
        }
    }
}
