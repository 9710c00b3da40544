/*
 * Asks the user to confirm removing one history entry, identified by a movie id passed in through
 * newInstance. On confirm, the dialog posts a RemoveHistoryEvent carrying that id on the default
 * EventBus and closes. The removal itself is left to whichever subscriber handles that event.
 * Cancel only closes the dialog.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.minelin.minelin.EventBus.RemoveHistoryEvent;
import com.minelin.minelin.R;

import org.greenrobot.eventbus.EventBus;

public class ConfirmRemoveHistoryDialog extends AppCompatDialogFragment {
    private final String TAG = "ConfirmDialog";
    private static final String ARG_MOVIE_ID = "movie_id";
    private TextView messageTextView;
    private Button confirmButton;
    private Button cancelButton;
    private String movie_id = "";

    public static ConfirmRemoveHistoryDialog newInstance(String movieId) {
        ConfirmRemoveHistoryDialog dialog = new ConfirmRemoveHistoryDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MOVIE_ID, movieId);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when the dialog was created without
        // newInstance.
        Bundle args = requireArguments();
        // An absent or null id becomes an empty string, and that empty id is still posted if the
        // user confirms.
        movie_id = args.getString(ARG_MOVIE_ID, "");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.confirm_remove_history_dialog, null);
        confirmButton = view.findViewById(R.id.confirm_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted whether or not any subscriber is registered; with none,
                // nothing is removed and the dialog still closes.
                EventBus.getDefault().post(new RemoveHistoryEvent(movie_id));
                dismiss();
            }
        });

        builder.setView(view);
        return builder.create();

    }
}
