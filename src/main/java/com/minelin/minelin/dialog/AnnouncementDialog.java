/*
 * Shows a title and a message passed in through newInstance, with a single button that closes it.
 * The text travels in the fragment arguments, not in fields set by the caller, so it survives the
 * fragment being recreated. onCreateDialog reads the text back each time it builds the view.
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

import com.minelin.minelin.R;

public class AnnouncementDialog extends AppCompatDialogFragment {
    private final String TAG = "ConfirmDialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private TextView titleTextView;
    private TextView messageTextView;
    private String title = "";
    private String message = "";
    private Button okButton;

    /**
     * Instances should come from this factory, because onCreateDialog calls requireArguments,
     * which throws if arguments were never set.
     */
    public static AnnouncementDialog newInstance(String title, String message) {
        AnnouncementDialog dialog = new AnnouncementDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so a null title or message passed to newInstance shows as empty text.
        title = args.getString(ARG_TITLE, "");
        message = args.getString(ARG_MESSAGE, "");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_announcement, null);
        okButton = view.findViewById(R.id.confirm_button);
        titleTextView = view.findViewById(R.id.title);
        messageTextView = view.findViewById(R.id.message);

        titleTextView.setText(title);
        messageTextView.setText(message);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setView(view);
        return builder.create();

    }
}
