/*
 * Lets the user spend points on packages. Opening the dialog shows the balance stored in Prefs
 * under "point" and fetches the package list, which may arrive in an encrypted wrapper. A redeem
 * click compares that stored balance with the package price before posting a request. After a
 * successful redeem, updateVip reloads account status, broadcasts a PackageEvent, saves the new
 * balance to Prefs and refreshes the label. For every request, a 401 or a body mentioning a
 * missing or malformed JWT forces a logout; other failures are logged and shown as a toast when
 * the dialog is still added.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.RedeemAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.EventBus.PackageEvent;
import com.minelin.minelin.R;
import com.minelin.minelin.RedeemClickListener;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.RedeemData;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RedeemDialog extends AppCompatDialogFragment implements RedeemClickListener {
    private RecyclerView PackageRV;
    private final String TAG = "PackageDialog";
    private TextView point;
    private ImageView tm;
    private ImageView bank;
    private ImageView pincode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.package_dialog, null);
        builder.setView(view);

        PackageRV = view.findViewById(R.id.Rv_package);
        point = view.findViewById(R.id.point);

        // Shows the balance cached in Prefs, defaulting to "0", rather than one fetched from the
        // server.
        point.setText("POINT คงเหลือ: "+ Prefs.getString("point","0"));

        String packageUrl = ApiNetwork.PACKAGE_POINT_LIST;
        HttpClientUtil.get(packageUrl, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if(!isAdded()){
                    return;
                }
                try{

                    JSONObject jsonObject = new JSONObject(result);
                    // Encrypted responses carry the real payload in "enc"
                    if(jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")){
                        String output = Decrypt.ldecrypt(jsonObject.getString("enc"));
                        jsonObject = new JSONObject(output);
                    }
                    Gson gson = new Gson();
                    // The "package" array is turned back into text and mapped by Gson. A missing
                    // key or bad JSON lands in the catch below, and the list then stays without an
                    // adapter.
                    RedeemData[] data = gson.fromJson(jsonObject.get("package").toString(), RedeemData[].class);
                    RedeemAdapter redeemAdapter = new RedeemAdapter(getActivity(),Arrays.asList(data),RedeemDialog.this);
                    PackageRV.setAdapter(redeemAdapter);
                    PackageRV.setLayoutManager(new GridLayoutManager(getActivity(),1,GridLayoutManager.VERTICAL,false));
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, String error) {
                // This check runs before the isAdded test, so a forced logout is attempted even
                // when the dialog has already closed.
                if (statusCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                    Util.forceLogout(getActivity());
                } else {
                    // Element 0 of a fresh Throwable's stack trace is this method, so the logged
                    // line number is that of this statement.
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                    if(!isAdded() || getActivity() == null){
                        return;
                    }
                    Toast.makeText(getActivity(),"Network Error!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        return  builder.create();
    }

    @Override
    public void onRedeemClick(RedeemData redeemData) {
        // The cached balance is parsed as an int and compared with the price. A balance of "50"
        // against a price of 80 gives the toast and sends nothing, while 80 against 80 goes ahead.
        if(Integer.parseInt(Prefs.getString("point", "0")) < redeemData.getPrice_point()){
            if(isAdded() && getContext() != null){
                Toast.makeText(getContext(), "คุณมี Point ไม่เพียงพอ", Toast.LENGTH_SHORT).show();
            }

        }else {
            JsonObject body = new JsonObject();
            // The package id is held as a string and sent as an integer.
            body.addProperty("package_id", Integer.parseInt(redeemData.getId()));
            body.addProperty("recipient_name", "");
            body.addProperty("recipient_tel", "");
            body.addProperty("recipient_address", "");

            String payUrl = ApiNetwork.REDEEM_REQUEST;
            HttpClientUtil.post(payUrl, body.toString(), new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String result) {

                    if(isAdded() && getContext() != null){
                        Gson gson = new Gson();
                        JsonObject JSObj = gson.fromJson(result, JsonObject.class);
                        String data = JSObj.get("message").getAsString();

                        Toast.makeText(getContext(), data, Toast.LENGTH_SHORT).show();
                    }

                    // Called whether or not the dialog is still added. dismissAllowingStateLoss
                    // avoids the exception a plain dismiss throws after the host's state has been
                    // saved.
                    updateVip();

                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    if (statusCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                        Util.forceLogout(getActivity());
                    } else {
                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                        if(!isAdded() || getActivity() == null){
                            return;
                        }
                        Toast.makeText(getActivity(),"Network Error!",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    public void updateVip() {
        String url = ApiNetwork.AUTH_CHECK;
        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                JsonObject data = gson.fromJson(result, JsonObject.class);

                // Every field read here must be present, because getAsString is called on the
                // result of get.
                final String point = data.get("point").getAsString();
                final String vipMovie = data.get("vip_movie").getAsString();
                final String vipMovies = data.get("vip_movie").getAsString();
                final String vipTV = data.get("vip_tv").getAsString();

                // The first and third constructor arguments both hold the "vip_movie" value.
                EventBus.getDefault().post(new PackageEvent(vipMovies, vipTV, vipMovie));

                // Stores the new balance that later onRedeemClick checks and the next opening of
                // this dialog read.
                Prefs.putString("point",point);
                Prefs.edit();

                // Writes to the label directly, without an isAdded check.
                updatePoint(point);
            }

            @Override
            public void onFailure(int statusCode, String error) {
                if (statusCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                    Util.forceLogout(getActivity());
                } else {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                    if(!isAdded() || getActivity() == null){
                        return;
                    }
                    Toast.makeText(getActivity(),"Network Error!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the same label text as onCreateDialog, so only the number changes.
     */
    public void updatePoint(String pointUpdate){
        point.setText("POINT คงเหลือ: "+ pointUpdate);
    }
}
