/*
 * Unlocks VIP access with a password. On success, the dialog stores "vip" as OPEN in Prefs,
 * notifies its host, and closes. A HomeActivity host gets onActivityResult with result 1 and the
 * dialog's target request code. A VipClickListener host gets onVipClick. On failure, the server's
 * error or message is toasted, a HomeActivity host gets result 0, and the dialog stays open for
 * another try.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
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
import com.minelin.minelin.VipClickListener;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.ui.HomeActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.Map;

public class VipDialog extends AppCompatDialogFragment {
    private EditText vip;
    private Button submitVip;

    /**
     * Captured at creation so the callbacks can still reach the host. getContext returns null once
     * the fragment is detached.
     */
    private Context mContext;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mContext = getContext();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.vip_dialog, null);
        vip = (EditText) view.findViewById(R.id.vip);
        submitVip = (Button) view.findViewById(R.id.submitVip);
        submitVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String password = vip.getText().toString().trim();
                Map<String, String> params = new HashMap<>();
                params.put("password",password);
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> en : params.entrySet()) {
                    if (query.length() > 0) query.append("&");
                    // Uri.encode percent-encodes the password, so characters such as "&" or "="
                    // cannot split the form body. For example, "a&b" is sent as "a%26b".
                    query.append(en.getKey()).append("=").append(Uri.encode(en.getValue()));
                }

                String apiUrl = ApiNetwork.AUTH_VIP;
                HttpClientUtil.postForm(apiUrl, query.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String body) {
                        // The toast needs both the fragment attached and a context.
                        if(isAdded() && mContext != null) {
                            JsonObject json = new Gson().fromJson(body, JsonObject.class);
                            String status = json.get("message").getAsString();
                            Toast.makeText(mContext, status, Toast.LENGTH_SHORT).show();
                        }
                        // Written whether or not the dialog is still attached, and before either
                        // host callback runs, so the flag is already set when the host reacts.
                        Prefs.putString("vip","OPEN");
                        if (mContext instanceof HomeActivity) {
                            ((HomeActivity) mContext).onActivityResult(getTargetRequestCode(), 1, null);
                        }
                        // A host that shows the VIP state (the settings screen) refreshes it.
                        if (mContext instanceof VipClickListener) {
                            ((VipClickListener) mContext).onVipClick();
                        }
                        // Dismisses only when attached. State loss is allowed because the reply
                        // may arrive after the host saved its state.
                        if (isAdded()) dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFailure(int code, String body) {
                        // Used when the body is not JSON or carries neither field.
                        String msg = "เกิดข้อผิดพลาด";
                        if (mContext != null) {
                            try {
                                JsonObject json = new Gson().fromJson(body, JsonObject.class);
                                // An error field takes precedence over message. Parse failures are
                                // swallowed and keep the default.
                                if (json.has("error")) msg = json.get("error").getAsString();
                                else if (json.has("message")) msg = json.get("message").getAsString();
                            } catch (Exception e) { }
                            // Uses the application context, so the toast does not depend on the
                            // activity still being alive.
                            Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                        // The host is told the attempt failed, and the dialog is left open for
                        // another try.
                        if (mContext instanceof HomeActivity) {
                            ((HomeActivity) mContext).onActivityResult(getTargetRequestCode(), 0, null);
                        }
                    }
                });
            }
        });

        builder.setView(view);
        return builder.create();
    }
}
