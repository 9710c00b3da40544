/*
 * Builds the top-up method picker, a dialog with PIN code, TrueMoney and bank transfer buttons
 * whose state comes from a payment-info request started while the dialog is created. The request
 * callback fills isBankTransfer and bank_close_period, and openBank reads both later, so a bank
 * tap before the reply arrives finds the period null and only shows the closed toast. PIN code and
 * TrueMoney taps open their own dialogs with no further check. Bank taps are gated on the transfer
 * flag and a daily closed time window.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalTime;

public class TopupDialog extends AppCompatDialogFragment {
    private ImageView pincode;
    private ImageView tm;
    private ImageView bank;
    private TextView outofservice;

    /**
     * Set from the server's transfer flag. It stays 0 until the reply arrives or if the request
     * fails.
     */
    private int isBankTransfer = 0;
    /**
     * Start and end of the daily bank closure as one string. It stays null until payment info
     * loads.
     */
    private String bank_close_period;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.topup_dialog, null);
        builder.setView(view);

        pincode = view.findViewById(R.id.pincode);
        tm = view.findViewById(R.id.truemoney);
        bank = view.findViewById(R.id.bank);
        outofservice = view.findViewById(R.id.outofservice);

        pincode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPincode();
            }
        });
        tm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTruemoney();
            }
        });
        bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBank();
            }
        });
        // Runs asynchronously, so the dialog is shown first and its buttons change once the reply
        // is parsed.
        loadPaymentInfo();

        return builder.create();
    }

    private void openPincode() {
        new TopupPincodeDialog().show(getFragmentManager(), "PINCODE");
    }

    private void openTruemoney() {
        new TopupTrueDialog().show(getFragmentManager(), "TRUEMONEY");
    }

    private void openBank() {
        // A null or empty period covers both "not loaded yet" and "no period sent". Either way the
        // closed toast is shown, even when transfer is enabled.
        if(bank_close_period != null && !bank_close_period.equals("")) {
            // close period holds a start time at 0..5 and an end time at 6..11 (HH:mm each)
            String start_time = bank_close_period.substring(0,5);
            // The string must hold at least 11 characters, or substring throws. The character at
            // index 5 is skipped.
            String end_time = bank_close_period.substring(6,11);
            // The image only switches to the open drawable when the flag is 1, but this check
            // treats any non-zero value as enabled.
            if(isBankTransfer == 0) {
                Toast.makeText(getActivity(), "ปิดให้บริการชั่วคราว", Toast.LENGTH_SHORT).show();
            } else {
                LocalTime now = LocalTime.now();
                LocalTime from = LocalTime.parse(start_time);
                LocalTime till = LocalTime.parse(end_time);
                // Both bounds are exclusive: if the start is 22:00, a tap at exactly 22:00 still
                // opens the bank dialog. A start later than the end is a period across midnight.
                if(from.isAfter(till) ? now.isAfter(from) || now.isBefore(till) : now.isAfter(from) && now.isBefore(till)) {
                    // Example: a period of 22:00 to 06:00 wraps midnight. A tap at 23:30 is after
                    // 22:00 and lands here. A tap at 12:00 is neither after 22:00 nor before
                    // 06:00, so it opens the bank dialog.
                    Toast.makeText(getActivity(), "ปิดให้บริการชั่วคราวระหว่างเวลา " + bank_close_period, Toast.LENGTH_SHORT).show();
                } else {
                    new TopupBankDialog().show(getFragmentManager(), "BANK");
                }
            }
        }
        else{
            Toast.makeText(getActivity(), "ปิดให้บริการชั่วคราว", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadPaymentInfo() {
        HttpClientUtil.get(ApiNetwork.PAYMENT_INFO, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // The reply can arrive after the dialog is dismissed. Without this check the later
                // view and getResources calls would run on a detached fragment.
                if (!isAdded() || getActivity() == null) return;

                JsonObject json = new Gson().fromJson(body, JsonObject.class);

                // the response may come wrapped in an encrypted envelope
                try {
                    // Only a reply carrying all three keys is treated as an envelope. Its
                    // decrypted text replaces json, and the plain fields are then read from that
                    // text.
                    if (json.has("enc") && json.has("code") && json.has("xapp")) {
                        String decryptedJson = Decrypt.ldecrypt(json.get("enc").toString());
                        json = new Gson().fromJson(decryptedJson, JsonObject.class);
                    }
                } catch (Exception e) {
                    // If decryption or parsing throws, json keeps the envelope and the reads below
                    // run on it.
                    e.printStackTrace();
                }

                // Expects close_period to be an object with a string transfer field.
                bank_close_period = json.get("close_period").getAsJsonObject().get("transfer").getAsString();

                if (json.get("pin_code").getAsInt() == 1) {
                    pincode.setVisibility(View.VISIBLE);
                }
                if (json.get("true_money").getAsInt() == 1) {
                    tm.setVisibility(View.VISIBLE);
                }
                isBankTransfer = json.get("transfer").getAsInt();
                if (isBankTransfer == 1) {
                    bank.setImageDrawable(getResources().getDrawable(R.drawable.bank));
                } else {
                    bank.setImageDrawable(getResources().getDrawable(R.drawable.bank_close));
                }
                // The out-of-service label appears only when all three flags are exactly 0.
                if (json.get("pin_code").getAsInt() == 0 && json.get("true_money").getAsInt() == 0 && json.get("transfer").getAsInt() == 0) {
                    outofservice.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int code, String body) {
                if (!isAdded() || getActivity() == null) return;
                // After a failure, isBankTransfer stays 0 and the period stays null, so bank taps
                // show the closed toast.
                Toast.makeText(getActivity(), "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
