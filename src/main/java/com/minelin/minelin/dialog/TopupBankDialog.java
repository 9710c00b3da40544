/*
 * Runs a top-up flow in a dialog: it fetches a list of packages and shows them in a grid, and
 * tapping one posts a transfer request whose reply fills a payment form with the amount, account
 * details and an optional QR image. A five-minute CountDownTimer then drives the remaining-time
 * label and polls the transfer by its id. When the server reports the transfer complete, it
 * refreshes the user's point and VIP values into preferences, broadcasts them over EventBus and
 * closes. Every request follows the same pattern: an encrypted envelope is unwrapped first, and a
 * 401 or a "missing or malformed jwt" error forces a logout.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.PackageAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.EventBus.PackageEvent;
import com.minelin.minelin.PackageClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.PackageData;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.ui.SettingActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopupBankDialog extends AppCompatDialogFragment implements PackageClickListener {

    private final String TAG = "TopupBankDialog";
    private ImageView qr;
    private TextView timer,amountView,from_acc_noTextView,from_acc_bankTextView,acc_noTitleTextView;
    private Button closeButton;
    private RecyclerView PackageRV;
    private LinearLayout packageForm,paymentForm;
    private TextView qr_detailView;
    private ImageView pplogo;
    /**
     * selectPackage is the package id from the last click, and amount is the price string from the
     * transfer reply, shown in the payment form.
     */
    String selectPackage,amount;
    /**
     * Only one timer is kept: it is replaced when a new transfer starts and cancelled on close, on
     * completion, in onDestroy and in onDetach, so no ticks keep polling after the dialog is gone.
     */
    private CountDownTimer cTimer;
    /**
     * This is the "id" from the transfer reply, and getTransfer uses it each time it polls, so it
     * must be set before the timer starts.
     */
    String transferId;
    /**
     * This is true from the moment a transfer POST is sent until either callback runs, and
     * onPackageClick ignores taps while it is set, so one request is sent at a time.
     */
    private boolean transferInFlight;
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.topup_bank_dialog,null);
        qr = v.findViewById(R.id.qr);
        timer = v.findViewById(R.id.timer);
        amountView = v.findViewById(R.id.amount);
        closeButton = v.findViewById(R.id.submitTm);
        PackageRV = v.findViewById(R.id.Rv_topup_package);
        packageForm = v.findViewById(R.id.package_form);
        paymentForm = v.findViewById(R.id.payment_form);
        qr_detailView = v.findViewById(R.id.qr_detail);
        pplogo = v.findViewById(R.id.tm_logo);
        from_acc_noTextView = v.findViewById(R.id.acc_no);
        from_acc_bankTextView = v.findViewById(R.id.acc_bank);
        acc_noTitleTextView = v.findViewById(R.id.acc_notitle);

        // The views are bound first because the package callback writes into PackageRV; the
        // request is asynchronous and fills the grid after the dialog is built.
        getPackage();

        // This cancels the countdown without clearing the field; onDestroy and onDetach later
        // cancel and null it again.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                packageForm.setVisibility(View.GONE);
                if (cTimer != null) {
                    cTimer.cancel();
                };
                dismiss();
            }
        });
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is sized as a fraction of the screen, for example 1080x2400 px gives 810x2280
        // px, and this is set in onResume because the window exists only once the dialog is shown.
        final int width = (int)(getResources().getDisplayMetrics().widthPixels*0.75);
        final int height = (int)(getResources().getDisplayMetrics().heightPixels*0.95);

        getDialog()
                .getWindow()
                .setLayout(width, height);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cTimer != null) {
            cTimer.cancel();
            cTimer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (cTimer != null) {
            cTimer.cancel();
            cTimer = null;
        }
    }

    @Override
    public void onPackageClick(PackageData item, String selectPackage) {
        // A tap made while a transfer POST is pending is dropped without queuing, and
        // selectPackage keeps its earlier value.
        if (transferInFlight) {
            return;
        }
        this.selectPackage = selectPackage;
        postTransfer(selectPackage);
    }

    public void getTransfer(String id){
        // This polls one transfer by appending its id to the submit endpoint, and it is called
        // from the countdown's ticks.
        HttpClientUtil.get(ApiNetwork.SUBMIT_TRANSFER + "/"+id, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject decodedObject = new JSONObject(response);
                    // A reply holding "enc", "code" and "xapp" is treated as an encrypted
                    // envelope: the "enc" text is decrypted and parsed again as the real body, and
                    // any other reply is used as it is.
                    if (decodedObject.has("enc") && decodedObject.has("code") && decodedObject.has("xapp")){
                        String decryptRespone = Decrypt.ldecrypt(decodedObject.getString("enc"));
                        decodedObject = new JSONObject(decryptRespone);
                    }
                    JSONObject data = decodedObject.getJSONObject("data");
                    // Only "complete" acts; any other status is ignored until the next poll. A
                    // parse error is only printed, so a bad reply stops nothing.
                    if (data.getString("status").equals("complete")){
                        if (cTimer != null) {
                            cTimer.cancel();
                        };
                        updateVip();
                        if (isAdded()){
                            Toast.makeText(getActivity(), "เติมแพคเกจเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
                            dismissAllowingStateLoss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int responseCode, String error) {
                // An expired or missing token ends the session, and any other failure shows the
                // raw error text only if the fragment is still attached.
                if (responseCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                    Util.forceLogout(getActivity());
                    return;
                }
                if (isAdded() && getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public void getPackage(){
        HttpClientUtil.get(ApiNetwork.PACKAGE_LIST, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // A reply that arrives after the dialog is closed is dropped, because the adapter
                // and the views need an attached activity.
                if (!isAdded()) return;
                List<PackageData> dataList = new ArrayList<>();
                try {
                    JSONObject decodedObject = new JSONObject(response);
                    if (decodedObject.has("enc") && decodedObject.has("code") && decodedObject.has("xapp")){
                        String decryptRespone = Decrypt.ldecrypt(decodedObject.getString("enc"));
                        decodedObject = new JSONObject(decryptRespone);
                    }
                    // Each item must have id, title_point, price_point and image as strings. If
                    // any one is missing, getString throws, the catch takes it and the grid stays
                    // empty.
                    JSONArray data = decodedObject.getJSONArray("package");
                    Log.d("API","onSuccess: "+data);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);

                        PackageData packageData = new PackageData(
                                jsonObject.getString("id"),
                                jsonObject.getString("title_point"),
                                jsonObject.getString("price_point"),
                                jsonObject.getString("image")
                        );

                        dataList.add(packageData);
                    }
                    // The dialog passes itself as the click listener, so a tap on a package
                    // reaches onPackageClick.
                    PackageAdapter adapter = new PackageAdapter(getActivity(), dataList, TopupBankDialog.this);
                    PackageRV.setAdapter(adapter);
                    // The grid has three columns and scrolls vertically.
                    PackageRV.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));

                    // This listener only logs, and since it returns false the touch is not
                    // consumed and scrolling and item clicks still work.
                    PackageRV.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            Log.d("TEST","TOUCH");
                            return false;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int responseCode, String error) {
                if (responseCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                    Util.forceLogout(getActivity());
                } else if (responseCode == 403) {
                    try {
                        JSONObject errorJson = new JSONObject(error);
                        if (errorJson.has("enc") && errorJson.has("code") && errorJson.has("xapp")){
                            String decryptRespone = Decrypt.ldecrypt(errorJson.getString("enc"));
                            errorJson = new JSONObject(decryptRespone);
                        }
                        if (errorJson.has("error") && isAdded()){
                            Toast.makeText(getActivity(), errorJson.getString("error"), Toast.LENGTH_SHORT).show();
                            dismissAllowingStateLoss();
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else {
                    // Every other code, and a 401 that was not matched, is logged with the current
                    // source position and a fixed tag, then shown as a generic network error.
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(), "Network Error!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    public void postTransfer(String selectPackage){
        Map<String, String> formParams = new HashMap<>();
        formParams.put("package", selectPackage);
        // With one entry the body is "package=<id>", the value appended as given; the separator
        // logic would only matter with more parameters.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        // The flag is set before the asynchronous call, so a second tap that comes in before the
        // reply is ignored.
        transferInFlight = true;
        HttpClientUtil.postForm(ApiNetwork.SUBMIT_TRANSFER, sb.toString(), new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                transferInFlight = false;
                // The flag is cleared before the attachment check, so a reply that comes after
                // closing still unblocks the flag.
                if (!isAdded() || getActivity() == null) return;
                try{
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                    JsonObject data = jsonObject.getAsJsonObject("data");

                    String userid = data.get("user_id").getAsString();
                    String package_id = data.get("package_id").getAsString();
                    // The gets on data throw if a field is missing, and the catch then shows the
                    // generic error, leaving the package form visible.
                    amount = data.get("amount").getAsString();
                    transferId = data.get("id").getAsString();
                    String status = data.get("status").getAsString();
                    JsonObject transferBank = data.get("transfer_bank").getAsJsonObject();

                    String account_number = Util.jsonString(transferBank, "acc_no");
                    String account_name = Util.jsonString(transferBank, "acc_name");
                    String account_bank = Util.jsonString(transferBank, "bank");
                    String promptpay = Util.jsonString(transferBank,"promptpay");

                    String from_account_number = Util.jsonString(data, "from_acc_no");
                    String from_account_bank = Util.jsonString(data, "from_bank");
                    String qr_string = Util.jsonString(data, "qr_string");
                    amountView.setText(amount+" บาท");

                    // A non-empty promptpay value selects the QR layout: it shows bank, account
                    // number and name, then loads the image from the QR endpoint with qr_string
                    // appended. An empty value hides the QR and its logo and shows only the
                    // account name.
                    if(!promptpay.equals("")){
                        String qr_detail = "โอนเงินเข้าบัญชี "+account_bank.toUpperCase()+" "+account_number+" "+account_name;
                        qr_detailView.setText(qr_detail);
                        String qr_url = ApiNetwork.QRCODE_V2+qr_string;
                        Glide.with(TopupBankDialog.this).load(qr_url).into(qr);
                        pplogo.setVisibility(View.VISIBLE);
                        qr.setVisibility(View.VISIBLE);
                    }else{
                        String qr_detail = "โอนเงินเข้าบัญชี "+account_name;
                        qr_detailView.setText(qr_detail);
                        pplogo.setVisibility(View.GONE);
                        qr.setVisibility(View.GONE);
                    }

                    // A source account is shown only when from_acc_no is non-empty, with a title
                    // naming its bank in upper case; otherwise the number, bank and title are all
                    // hidden.
                    if(!from_account_number.equals("")){
                        from_acc_noTextView.setText(from_account_number);
                        from_acc_bankTextView.setText(from_account_bank);
                        from_acc_noTextView.setVisibility(View.VISIBLE);
                        String from_acc_noTitle = "โอนเงินจากบัญชี "+from_account_bank.toUpperCase()+" เท่านั้น!!";
                        acc_noTitleTextView.setText(from_acc_noTitle);
                        acc_noTitleTextView.setVisibility(View.VISIBLE);
                    }else{
                        from_acc_noTextView.setVisibility(View.GONE);
                        from_acc_bankTextView.setVisibility(View.GONE);
                        acc_noTitleTextView.setVisibility(View.GONE);

                    }
                    // Any earlier countdown is cancelled before a new one starts, so two timers
                    // never poll at once.
                    if (cTimer != null) {
                        cTimer.cancel();
                    };
                    // 5 minute countdown, ticking every second; polls the transfer status while running
                    cTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // The timer can outlive the fragment's window, so each tick checks
                            // that it is attached and that the activity is alive; if not, it
                            // cancels itself and touches no views.
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                                cancel();
                                return;
                            }
                            // For example, 299000 ms left gives 299000/60000 = 4 minutes and
                            // 299000/1000 % 60 = 59 seconds, shown as "4:59". The seconds are not
                            // zero-padded, so 5 seconds shows as "4:5".
                            long minutes = millisUntilFinished / (60 * 1000) % 60;
                            long seconds = millisUntilFinished / 1000 % 60;
                            timer.setText("เหลือเวลา: " + minutes + ":" + seconds + " นาที");
                            // Polling runs when the seconds value is 0, 11, 22, 33, 44 or 55, so
                            // about six status requests go out per minute of countdown.
                            if (seconds % 11 == 0){
                                getTransfer(transferId);
                            }
                        }

                        public void onFinish() {
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                                return;
                            }
                            // Calling dismiss after the state is saved throws
                            // IllegalStateException; it is caught and logged so the timer's end
                            // cannot crash the app.
                            try {
                                dismiss();
                            } catch (IllegalStateException e) {
                                Log.w(TAG, "Cannot dismiss dialog: " + e.getMessage());
                            }
                        }
                    }.start();
                    // The view switches from package selection to payment only after every field
                    // has been filled without error.
                    packageForm.setVisibility(View.GONE);
                    paymentForm.setVisibility(View.VISIBLE);
                } catch (Exception jsone){
                    Log.d("JSON",String.valueOf(jsone.getMessage()));
                    Toast.makeText(getActivity(), getString(R.string.unknow_error) , Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int responseCode, String error) {
                // The flag is cleared first so the user can pick a package again after any
                // failure, including one that forces a logout.
                transferInFlight = false;
                if (responseCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                    Util.forceLogout(getActivity());
                    return;
                }
                // The error body must be JSON with an "error" string; if not, the catch shows the
                // generic error instead.
                try {
                    Gson gson = new Gson();
                    JsonObject e = gson.fromJson(error, JsonObject.class);
                    String loginMsg = e.get("error").getAsString();
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(), loginMsg, Toast.LENGTH_SHORT).show();
                    }
                    // A 402 also opens SettingActivity and closes the dialog after the message is
                    // shown.
                    if (responseCode == 402 && isAdded()){
                        Intent intent = new Intent(getActivity(), SettingActivity.class);
                        startActivity(intent);
                        dismissAllowingStateLoss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.unknow_error) , Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void updateVip(){
        // Once payment is complete, this re-reads the account state so that other screens see the
        // new balance.
        HttpClientUtil.get(ApiNetwork.AUTH_CHECK, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                String point = jsonObject.get("point").getAsString();
                String vip_av = jsonObject.get("vip_movie").getAsString();
                String vip_movie = jsonObject.get("vip_movie").getAsString();
                String vip_tv = jsonObject.get("vip_tv").getAsString();
                // The values are written to shared preferences by key, and subscribers are told
                // through a PackageEvent posted on the default EventBus.
                Prefs.putString("point", point);
                Prefs.putString("vip_av", vip_av);
                Prefs.putString("vip_movie", vip_movie);
                Prefs.putString("vip_tv", vip_tv);
                Prefs.edit();
                EventBus.getDefault().post(new PackageEvent(vip_movie, vip_tv, vip_av));
            }

            @Override
            public void onFailure(int responseCode, String error) {
                // This failure handling matches getTransfer: the same logout rule applies, and
                // otherwise a network error toast is shown only while the fragment is attached.
                if (responseCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                    Util.forceLogout(getActivity());
                    return;
                }
                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                if (isAdded() && getActivity() != null) {
                    Toast.makeText(getContext(), "Network Error!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
