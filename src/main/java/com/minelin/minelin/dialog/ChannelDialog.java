/*
 * Displays a list of TvData channels in a single-column vertical grid inside a dialog. newInstance
 * stores the list as a parcelable array in the arguments. onCreateDialog reads it back and hands
 * it to TvAdapter, which decides what each row shows.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.Adapter.TvAdapter;
import com.minelin.minelin.R;
import com.minelin.minelin.models.TvData;

import java.util.ArrayList;

public class ChannelDialog extends AppCompatDialogFragment {
    private static final String ARG_TVS = "tvs";
    private RecyclerView channelRecyclerView;

    // Use "tvs" as key with an ArrayList to specify the channels
    public static ChannelDialog newInstance(ArrayList<TvData> tvs) {
        ChannelDialog dialog = new ChannelDialog();
        Bundle args = new Bundle();
        // Storing the list as parcelables in the arguments lets it be restored when the fragment
        // is recreated.
        args.putParcelableArrayList(ARG_TVS, tvs);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_channel, null);
        builder.setView(view);

        channelRecyclerView = view.findViewById(R.id.RV_Channel);

        // If there are no arguments or no list under the key, the recycler view gets neither an
        // adapter nor a layout manager and the dialog shows empty.
        ArrayList<TvData> channels = null;
        if (getArguments() != null) {
            channels = getArguments().getParcelableArrayList(ARG_TVS);
        }

        if (channels != null) {
            TvAdapter tvAdapter = new TvAdapter(getActivity(), channels);
            channelRecyclerView.setAdapter(tvAdapter);
            // A span count of 1 makes the grid lay items out as a plain vertical list.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
            channelRecyclerView.setLayoutManager(gridLayoutManager);
        }

        return builder.create();
    }


}
