/*
 * Lets the user pick an audio source for a movie and opens the player with that choice.
 * newInstance packs the sources and movie details into the fragment arguments. onCreateDialog
 * unpacks them and lists the sources, and a tap on a row starts PlayerActivity and closes the
 * dialog.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.Adapter.SoundAdapter;
import com.minelin.minelin.R;
import com.minelin.minelin.models.SourceMovieData;
import com.minelin.minelin.ui.PlayerActivity;

import java.util.ArrayList;

public class SoundDialog extends AppCompatDialogFragment {

    private static final String ARG_SOURCES = "sources";
    private static final String ARG_MOVIE_ID = "movie_id";
    private static final String ARG_MOVIE_TITLE = "movie_title";
    private static final String ARG_MOVIE_IMAGE = "movie_image";

    private RecyclerView soundRecyclerView;
    private ArrayList<SourceMovieData> sources;
    private String movie_id, movie_title, movie_image;

    /**
     * Keeping the values in arguments rather than fields preserves them across fragment
     * re-creation, because the framework restores the Bundle. Each SourceMovieData must be
     * serializable for putSerializable to write the list.
     */
    public static SoundDialog newInstance(ArrayList<SourceMovieData> sources, String movieId, String movieTitle, String movieImage) {
        SoundDialog fragment = new SoundDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SOURCES, sources);
        args.putString(ARG_MOVIE_ID, movieId);
        args.putString(ARG_MOVIE_TITLE, movieTitle);
        args.putString(ARG_MOVIE_IMAGE, movieImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException if the dialog was created without
        // newInstance or setArguments.
        Bundle args = requireArguments();
        sources = (ArrayList<SourceMovieData>) args.getSerializable(ARG_SOURCES);
        movie_id = args.getString(ARG_MOVIE_ID);
        movie_title = args.getString(ARG_MOVIE_TITLE);
        movie_image = args.getString(ARG_MOVIE_IMAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_sound, null);

        builder.setView(view);

        soundRecyclerView = view.findViewById(R.id.RV_Channel);

        // With no sources the RecyclerView gets no adapter, so the dialog opens empty.
        if (sources != null) {
            SoundAdapter soundAdapter = new SoundAdapter(getActivity(), sources, this::onItemClick);
            soundRecyclerView.setAdapter(soundAdapter);
            soundRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));

            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
            soundRecyclerView.addItemDecoration(itemDecoration);
        }

        return builder.create();
    }

    /**
     * The position is not used. The player receives the movie fields from the arguments plus the
     * chosen source's name as sound_id.
     */
    private void onItemClick(int position, SourceMovieData data) {
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("id", movie_id);
        intent.putExtra("image", movie_image);
        intent.putExtra("title", movie_title);
        intent.putExtra("sound_id", data.getSource_name());
        startActivity(intent);
        // Closes the picker after starting the player, so it is not left showing when the user
        // returns.
        dismiss();
    }
}
