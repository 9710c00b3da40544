/*
 * Tells the user their package has expired and offers two buttons. Cancel closes the dialog. The
 * other button closes it and, when the host is a HomeActivity, calls that activity's openDialog.
 * The title comes from a string resource while the message text is fixed in code.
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
import com.minelin.minelin.ui.HomeActivity;

public class ExpireDialog extends AppCompatDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_expire, null);
        TextView title = view.findViewById(R.id.title);
        TextView message = view.findViewById(R.id.message);
        Button btnTopup = view.findViewById(R.id.btn_topup);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        title.setText(getString(R.string.error_expire));
        message.setText("แพ็คเกจของคุณหมดอายุแล้ว กรุณาเติมเงินเพื่อรับชมต่อ");
        btnTopup.setOnClickListener(v -> {
            // dismiss removes the fragment through a transaction that runs later, so getActivity
            // still returns the host inside this handler.
            dismiss();
            // With any other host activity, this button only closes the dialog.
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).openDialog();
            }
        });
        btnCancel.setOnClickListener(v -> {
            dismiss();
        });
        builder.setView(view);
        return builder.create();
    }
}
