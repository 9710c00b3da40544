/*
 * Shows PersonData rows in a RecyclerView, each with a name, a character name and a circle-cropped
 * profile image loaded by Glide. The adapter keeps a reference to the caller's list, so
 * clearApplications empties that same list, and getItemCount reads its current size. Each holder
 * sets its own click handler, which looks up the row's current adapter position and passes the
 * item, that position as a string and the image view to the PersonClickListener.
 */
package com.minelin.minelin.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.minelin.minelin.PersonClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.models.PersonData;

import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.MyViewHolder>{


    Context context;
    List<PersonData> mData;
    PersonClickListener personClickListener;


    public PersonAdapter(Context context, List<PersonData> mData, PersonClickListener personClickListener) {
        this.context = context;
        this.mData = mData;
        this.personClickListener = personClickListener;
    }

    /**
     * Inflates item_person without attaching it to the parent, because RecyclerView attaches the
     * row itself.
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(context);
        v = mInflater.inflate(R.layout.item_person, parent, false);

        return new MyViewHolder(v);
    }

    /**
     * Reads both texts from the item at position, and a black placeholder fills the image view
     * while Glide fetches profile_path.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        holder.name.setText(mData.get(position).getName());
        holder.character.setText(mData.get(position).getCharacter_name());

        String image = mData.get(position).getProfile_path();
        Glide.with(context).load(image).placeholder(new ColorDrawable(Color.BLACK)).apply(RequestOptions.circleCropTransform()).into(holder.imgPerson);

    }

    /**
     * Removes the head element once per original element, so a list of 3 loses index 0 three
     * times, and then one notice covers positions 0 to 2; an empty list sends no notice.
     */
    public void clearApplications() {
        int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }
            this.notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{

        private final TextView name;
        private final TextView character;
        private final ImageView imgPerson;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            character = itemView.findViewById(R.id.character);
            imgPerson = itemView.findViewById(R.id.imgPerson);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read when the click happens rather than captured at bind
                    // time, so a row shifted by later inserts or removals still reports its
                    // current item; clicks that ClickPosition.isValid rejects are dropped.
                    int index = getBindingAdapterPosition();
                    if (!ClickPosition.isValid(mData, index)) {
                        return;
                    }

                    personClickListener.onPersonClick(mData.get(index),Integer.toString(index),imgPerson);
                }
            });
        }
    }
}
