/*
 * Redeems a PIN code. The trimmed entry is posted as a form, the server's message is toasted, and
 * then updateVip fetches the account status again and caches it in Prefs, so point and VIP values
 * reflect the redemption. A 401 reply logs the user out and closes the dialog. Other failures show
 * the server's message, or a fixed fallback when there is none. The dialog stays open after a
 * successful redemption.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.Map;

public class TopupPincodeDialog extends AppCompatDialogFragment {
    private EditText pincode;
    private Button submitPincode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.topup_pincode_dialog, null);

        pincode = (EditText) view.findViewById(R.id.pincode);
        submitPincode = view.findViewById(R.id.submitPincode);

        submitPincode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is trimmed of outer spaces, and an empty entry is still sent.
                final String pincode_ = pincode.getText().toString().trim();

                Map<String, String> params = new HashMap<>();
                params.put("pincode", pincode_);

                // Joins the entries as key=value pairs separated by "&". With the single entry
                // this gives "pincode=" followed by the code.
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> en : params.entrySet()) {
                    if (query.length() > 0) query.append("&");
                    query.append(en.getKey()).append("=").append(en.getValue());
                }
                String apiUrl = ApiNetwork.SUBMIT_PINCODE;

                HttpClientUtil.postForm(apiUrl, query.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String body) {
                        JsonObject json = new Gson().fromJson(body, JsonObject.class);
                        // Only the toast needs the fragment attached. updateVip is still called
                        // when the dialog is gone, so the cached status refreshes either way.
                        if (isAdded()) {
                            Toast.makeText(getContext(), json.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                        // Called after every success reply, whatever message the server returned.
                        updateVip();
                    }

                    @Override
                    public void onFailure(int code, String body) {
                        if (!isAdded()) return;
                        // A 401 clears the session through forceLogout. dismissAllowingStateLoss
                        // is used because the reply may come after the host saved its state.
                        if (code == 401) {
                            Util.forceLogout(getActivity());
                            dismissAllowingStateLoss();
                            return;
                        }
                        // apiMessage may give null, and then the fixed message is shown.
                        String msg = Util.apiMessage(body);
                        Toast.makeText(getContext(), msg != null ? msg : "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        builder.setView(view);

        return builder.create();
    }

    /**
     * Refreshes the cached account status from the auth-check endpoint and stores the values as
     * strings under four Prefs keys.
     */
    public void updateVip() {
        String apiUrl = ApiNetwork.AUTH_CHECK;

        HttpClientUtil.get(apiUrl, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                JsonObject json = new Gson().fromJson(body, JsonObject.class);
                // Each field must be present in the reply. A missing one makes get return null,
                // and the getAsString call then throws.
                String point = json.get("point").getAsString();
                String vip_av = json.get("vip_movie").getAsString();
                String vip_movie = json.get("vip_movie").getAsString();
                String vip_tv = json.get("vip_tv").getAsString();
                Prefs.putString("point", point);
                Prefs.putString("vip_av", vip_av);
                Prefs.putString("vip_movie", vip_movie);
                Prefs.putString("vip_tv", vip_tv);
                Prefs.edit();
            }

            @Override
            public void onFailure(int code, String body) {
                // The success path touches no views, so only this toast path checks that the
                // fragment is attached.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
