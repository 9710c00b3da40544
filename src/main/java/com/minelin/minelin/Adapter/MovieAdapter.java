/*
 * Shows movie posters in a RecyclerView backed by a mutable MovieData list. Callers can add,
 * remove, clear or replace items, and each operation sends its own change notification. Each row
 * binds a poster, a title, an optional tag label, and a subtitle marker driven by getIsThaiSub.
 * Holders report clicks and long clicks to the MovieItemClickListener; a click also passes the
 * poster view. For D-pad use, each row that gains focus stamps the adapter-wide lastFocusAt, and
 * held-key direction repeats that arrive sooner than FOCUS_MOVE_GAP_MS after that are consumed,
 * which paces how fast focus travels.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.MovieItemClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.models.MovieData;

import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MyVideHolder> {

    /**
     * Minimum time, in milliseconds, after a row gains focus before an auto-repeated D-pad move is
     * let through.
     */
    private static final long FOCUS_MOVE_GAP_MS = 90L;

    Context context;
    List<MovieData> mData;
    MovieItemClickListener movieItemClickListener;
    /**
     * Shared by every holder: the uptimeMillis of the latest focus gain on any row, or 0 before
     * any row has been focused.
     */
    private long lastFocusAt = 0L;

    public MovieAdapter(Context context, List<MovieData> mData,MovieItemClickListener movieItemClickListener){
        this.context = context;
        this.mData  = mData;
        this.movieItemClickListener = movieItemClickListener;
    }

    @NonNull
    @Override
    public MyVideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate the view and return
        View view = LayoutInflater.from(context).inflate(R.layout.item_movie,parent,false);
        return new MyVideHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyVideHolder holder, int position) {
        //binding data
        String imgUrl = mData.get(position).getImage_url();
        // The black placeholder covers the recycled row until the new poster loads.
        Glide.with(context).load(imgUrl).placeholder(new ColorDrawable(Color.BLACK)).into(holder.ImgMovie);
        holder.TvTitle.setText(mData.get(position).getTitle());
        String tag=mData.get(position).getTag();

        // The tag shows only for a non-null, non-empty string. The GONE branch hides a tag left on
        // a recycled row from an earlier item.
        if(tag!=null && !tag.equals("")) {
            holder.tagTextView.setText(tag);
            holder.tagTextView.setVisibility(View.VISIBLE);
        } else {
            holder.tagTextView.setVisibility(View.GONE);
        }
        // Both branches set visibility, so a reused holder never keeps the previous item's
        // subtitle marker.
        if (mData.get(position).getIsThaiSub()) {
            holder.btnThaiSub.setVisibility(View.VISIBLE);
        } else {
            holder.btnThaiSub.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every item, then sends one range notification. For example, with 5 items, index 0 is
     * removed five times, followed by notifyItemRangeRemoved(0, 5). mData must be mutable. An
     * empty list is left alone and no notification is sent.
     */
    public void clearApplications() {
        int size = this.mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.mData.remove(0);
            }
            this.notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyVideHolder extends RecyclerView.ViewHolder {

        private final TextView TvTitle;
        private final ImageView ImgMovie;
        private final TextView tagTextView;
        private final Button btnThaiSub;

        public MyVideHolder(@NonNull View itemView) {
            super(itemView);

            TvTitle = itemView.findViewById(R.id.item_movie_title);
            ImgMovie = itemView.findViewById(R.id.item_movie_img);
            tagTextView = itemView.findViewById(R.id.tag);
            btnThaiSub=itemView.findViewById(R.id.tagTh);

            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                TvTitle.setSelected(hasFocus);
                if (hasFocus) {
                    // uptimeMillis is monotonic, so changing the wall clock cannot distort the gap
                    // check.
                    lastFocusAt = SystemClock.uptimeMillis();
                }
            });

            // swallow repeated D-pad moves that arrive too soon after focus landed here
            itemView.setOnKeyListener((keyView, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode >= KeyEvent.KEYCODE_DPAD_UP
                    && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT
                    && dropFocusMove(event.getRepeatCount(), SystemClock.uptimeMillis(), lastFocusAt));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time because rows shift. The listener runs only when
                    // ClickPosition.isValid accepts the position for mData.
                    final int bindingAdapterPosition = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, bindingAdapterPosition)) return;
                    movieItemClickListener.onMovieClick(mData.get(bindingAdapterPosition),ImgMovie);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int bindingAdapterPosition = getBindingAdapterPosition();
                    // Returning false leaves a long press on an invalid position unconsumed; true
                    // marks a handled one as consumed.
                    if (!ClickPosition.isValid(mData, bindingAdapterPosition)) return false;
                    movieItemClickListener.onMovieLongClick(mData.get(bindingAdapterPosition));
                    return true;
                }
            });
        }
    }

    /**
     * After the add, the new item's index is size minus one. For example, 3 items become 4, and
     * notifyItemInserted(3) is sent.
     */
    public void addItem(MovieData movieData){
        mData.add(movieData);
        notifyItemInserted(getItemCount() - 1);
    }
    /**
     * Swaps the list reference. From then on, addItem, removeItem and clearApplications change the
     * list the caller passed here.
     */
    public void setItems(List<MovieData> items) {
        this.mData = items;
        notifyDataSetChanged();
    }

    /**
     * Only the first item whose id equals movie_id is removed. The full refresh runs even when
     * nothing matched.
     */
    public void removeItem(String movie_id) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getMovie_id().equals(movie_id)) {
                mData.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * A true result consumes the key event. The key listener calls this only for ACTION_DOWN of
     * the four DPAD_UP to DPAD_RIGHT codes. A first press (repeatCount 0) always passes. For
     * example, repeatCount 3 with now 1040 and lastFocusAt 1000 gives 40 < 90, so the move is
     * swallowed; at now 1100 the gap is 100 and the move goes through.
     */
    static boolean dropFocusMove(int repeatCount, long now, long lastFocusAt) {
        return repeatCount > 0 && now - lastFocusAt < FOCUS_MOVE_GAP_MS;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }
}
