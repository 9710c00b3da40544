/*
 * Submits a TrueMoney code. The dialog shows a logo loaded with Glide, posts the trimmed entry as
 * a form field, and toasts the server's message on both success and failure. After a success
 * reply, updateVip fetches the account status again and caches it in Prefs, so the point and VIP
 * values shown elsewhere can pick up the top-up. The dialog stays open after submitting, so
 * another code can be entered.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bumptech.glide.Glide;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.Map;

public class TopupTrueDialog extends AppCompatDialogFragment {
    private EditText pincode;
    private Button submitPincode;
    private ImageView tmPackageImageView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.topup_tm_dialog, null);

        pincode = (EditText) view.findViewById(R.id.tm);
        submitPincode = view.findViewById(R.id.submitTm);
        tmPackageImageView = view.findViewById(R.id.tm_logo);
        // Glide.with(this) ties the image load to this fragment's lifecycle, so the request is
        // dropped when the fragment is destroyed.
        Glide.with(this).load("https://cdn.videoapp.example/assets/images/package/truemoney.jpg").into(tmPackageImageView);

        submitPincode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed entry is sent even when empty. The server's reply decides what
                // message the user sees.
                String tmp_pass = pincode.getText().toString().trim();

                Map<String, String> params = new HashMap<>();
                params.put("tmp_pass", tmp_pass);

                // With the single entry the body is "tmp_pass=" followed by the entered text.
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> en : params.entrySet()) {
                    if (query.length() > 0) query.append("&");
                    query.append(en.getKey()).append("=").append(en.getValue());
                }
                String apiUrl = ApiNetwork.SUBMIT_TOPUP;
                HttpClientUtil.postForm(apiUrl, query.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String body) {
                        JsonObject json = new Gson().fromJson(body, JsonObject.class);
                        // The toast needs an attached fragment, but the status refresh below runs
                        // regardless.
                        if (isAdded()) {
                            // Uses a long toast, unlike the short one in the PIN code dialog.
                            Toast.makeText(getContext(), json.get("message").getAsString(), Toast.LENGTH_LONG).show();
                        }
                        updateVip();
                    }

                    @Override
                    public void onFailure(int code, String body) {
                        if (!isAdded()) return;
                        // The body may not be JSON, may be empty, or may lack a message. Gson then
                        // throws or yields null, the get call fails, and the catch shows the fixed
                        // message instead.
                        try {
                            JsonObject json = new Gson().fromJson(body, JsonObject.class);
                            Toast.makeText(getContext(), json.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show();
                        }
                        // The raw failure body is logged after the toast for every failed submit,
                        // whatever its content.
                        Log.d("api", "onFailure: " + body);
                    }
                });
            }
        });
        builder.setView(view);

        return builder.create();
    }

    /**
     * Reads point and the VIP fields from the auth-check reply and writes them as strings into
     * Prefs, overwriting earlier values.
     */
    public void updateVip() {
        String apiUrl = ApiNetwork.AUTH_CHECK;
        HttpClientUtil.get(apiUrl, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // Every read field must exist. A missing key makes get return null, so the
                // following getAsString throws inside this callback.
                JsonObject json = new Gson().fromJson(body, JsonObject.class);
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
                // Only the failure toast needs the fragment attached.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
