/*
 * Shows football matches in a RecyclerView, one item_match row per FootballMatchData in mData.
 * onCreateViewHolder inflates a row, and MyViewHolder looks up its views once and wires the tap.
 * onBindViewHolder fills in the team logos and names, the league, a date and time taken from the
 * match datetime, and a strip of channel logos. A tap maps the holder's current adapter position
 * back to mData and hands that match to the FootballMatchClickListener. getItemCount reads the
 * caller's list directly, so any change to that list must be followed by a notify call on this
 * adapter.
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
import com.minelin.minelin.FootballMatchClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.FootballMatchData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MyViewHolder> {

    FootballMatchClickListener footballMatchClickListener;
    Context context;
    /**
     * Kept by reference, not copied. Both binding and clicks index straight into this list by
     * adapter position.
     */
    List<FootballMatchData> mData;

    public MatchAdapter(Context context, List<FootballMatchData> mData, FootballMatchClickListener footballMatchClickListener) {
        this.context = context;
        this.mData = mData;
        this.footballMatchClickListener = footballMatchClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate layout and return
        View view = LayoutInflater.from(context).inflate(R.layout.item_match, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        //Set home teams image
        String ht_logoUrl = mData.get(position).getHt_logo();
        // The decode size comes from the ImageView's layout params in item_match, and fitCenter
        // keeps the whole logo inside that box. The black placeholder shows while loading, so a
        // recycled row never keeps showing the previous match's logo.
        holder.ImgHtlogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context)
                .load(ht_logoUrl)
                .override(holder.ImgHtlogo.getLayoutParams().width, holder.ImgHtlogo.getLayoutParams().height)
                .fitCenter()
                .placeholder(new ColorDrawable(Color.BLACK))
                .into(holder.ImgHtlogo);

        //Set away teams image
        String at_logoUrl = mData.get(position).getAt_logo();
        // Same steps as the home logo, for the away team's ImageView.
        holder.ImgAtlogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context)
                .load(at_logoUrl)
                .override(holder.ImgAtlogo.getLayoutParams().width, holder.ImgAtlogo.getLayoutParams().height)
                .fitCenter()
                .placeholder(new ColorDrawable(Color.BLACK))
                .into(holder.ImgAtlogo);

        //Set team names
        holder.txtHometeam.setText(mData.get(position).getHometeam());
        holder.txtAwayteam.setText(mData.get(position).getAwayteam());

        //Set league name
        holder.txtLeague.setText(mData.get(position).getLeague());

        //Set date and time
        try {
            // Pattern Z expects a numeric offset such as +0700. A string that does not match makes
            // parse throw, and the catch below logs it and empties this row's date and time.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // The parsed Date is used only for the today test. The shown date and time come from
            // Util, which works on the raw string. No Locale is passed, so the default locale
            // applies, while the offset in the string fixes the instant.
            Date parsed = sourceFormat.parse(mData.get(position).getDatetime());
            String ThaiDate = Util.ThaiDate(mData.get(position).getDatetime());
            // isToday compares against the current day in the device's time zone. For example, a
            // match at 23:30 +0000 is 06:30 the next day on a +0700 device, so it does not count
            // as today there.
            if (DateUtils.isToday(parsed.getTime())) {
                // A fixed label replaces the formatted date for today's matches. The time line
                // below is set the same way in both cases.
                holder.txtDate.setText("วันนี้");
            } else {
                holder.txtDate.setText(ThaiDate);
            }
            holder.txtTime.setText(Util.ThaiTime(mData.get(position).getDatetime()));

        } catch (Exception e) {
            System.out.println(e.getMessage());
            holder.txtDate.setText("");
            holder.txtTime.setText("");
        }

        // Set Channel list
        ArrayList<FootballMatchData.ChannelData> channels = mData.get(position).getChannel();
        // Holders are recycled, so logos from an earlier bind are cleared first, also for a null
        // channel list; without this, each bind would append another set.
        holder.lstChannel.removeAllViews();
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                ImageView channelLogo = new ImageView(context);
                // LayoutParams sizes are in pixels, so each 50 by 50 logo looks smaller on denser
                // screens.
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(50, 50);
                channelLogo.setLayoutParams(imageLayoutParams);
                Glide.with(context)
                        .load(channels.get(i).getLogo())
                        .placeholder(new ColorDrawable(Color.BLACK))
                        .into(channelLogo);
                // After the loop the strip holds exactly channels.size() logos, in list order, and
                // each loads on its own.
                holder.lstChannel.addView(channelLogo);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Inner, non-static class, so the click listener can reach the adapter's mData and
     * footballMatchClickListener.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtHometeam;
        private final TextView txtAwayteam;
        private final TextView txtLeague;
        private final TextView txtDate;
        private final TextView txtTime;
        private final ImageView ImgHtlogo;
        private final ImageView ImgAtlogo;
        private final LinearLayout lstChannel;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            txtHometeam = itemView.findViewById(R.id.hometeam);
            txtAwayteam = itemView.findViewById(R.id.awayteam);
            txtLeague = itemView.findViewById(R.id.league);
            txtDate = itemView.findViewById(R.id.date);
            txtTime = itemView.findViewById(R.id.time);
            ImgHtlogo = itemView.findViewById(R.id.ht_logo);
            ImgAtlogo = itemView.findViewById(R.id.at_logo);
            lstChannel = itemView.findViewById(R.id.lstChannel);

            //handle click
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, not captured at bind, because rows shift
                    // as items change. It can be RecyclerView.NO_POSITION (-1) while a row is
                    // being removed, so the listener runs only when ClickPosition.isValid accepts
                    // it for mData.
                    final int bindingAdapterPosition = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, bindingAdapterPosition)) return;
                    footballMatchClickListener.onFootballMatchClick(mData.get(bindingAdapterPosition));
                }
            });
        }
    }
}
