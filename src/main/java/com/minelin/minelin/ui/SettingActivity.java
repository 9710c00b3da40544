/*
 * Settings screen that shows the signed-in user's name, member-since date, linked bank account,
 * VIP state and top-up history, and lets the user change language, passwords, bank account, the
 * VPN toggle and log out. Most displayed values come from the Prefs store, which onCreate builds
 * before any read. The saved locale is applied before the layout is inflated, and the history
 * request starts before the views are looked up. Server replies may be wrapped: when the JSON
 * holds "enc", "code" and "xapp", the "enc" value is passed to Decrypt.ldecrypt and the result is
 * parsed in place of the body. The bank keys "bank", "account_no", "account_name" and "bank_ac_id"
 * and the "vip" key are read here and cleared by the delete and VIP-toggle paths.
 */
package com.minelin.minelin.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.HistoryAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.VipClickListener;
import com.minelin.minelin.dialog.AddBankDialog;
import com.minelin.minelin.dialog.VipDialog;
import com.minelin.minelin.models.HistoryData;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.vpn.TunnelController;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements VipClickListener so the VIP dialog can ask this screen to refresh its VIP button
 * label through onVipClick.
 */
public class SettingActivity extends AppCompatActivity implements VipClickListener {
    /**
     * Kept as fields because network callbacks, the VIP listener and onResume change their text
     * and visibility after onCreate has returned.
     */
    private Button add_bank, del_bank, change_language, vip, logout;
    private TextView bank, bank_account, bank_name;
    private LinearLayout history_layout;
    private ListView history_listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the first Prefs.getString in this method, since every later read goes
        // through this store, named after the package.
        new Prefs.Builder().setContext(this).setMode(MODE_PRIVATE).setPrefsName(getPackageName()).setUseDefaultSharedPreference(true).build();
        // Runs before setContentView so the layout is inflated with the saved language's
        // resources; it reads the separate "Settings" preferences file, not Prefs.
        loadLocale();
        loadHistory();
        setContentView(R.layout.activity_setting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.hideNavigationBar();

        // The label is "VIP " plus the stored value, so with no "vip" key the button reads "VIP
        // CLOSE".
        String vip_text = "VIP " + Prefs.getString("vip", "CLOSE");

        add_bank = findViewById(R.id.add_bank);
        del_bank = findViewById(R.id.del_bank);

        TextView username = findViewById(R.id.username);
        username.setText(Prefs.getString("username", ""));

        TextView member_since = findViewById(R.id.member_since);
        String mLanguage = Prefs.getString("My_Lang", "");
        String created_at = Prefs.getString("created_at", "");

        bank = findViewById(R.id.bank);
        bank_account = findViewById(R.id.bank_account);
        bank_name = findViewById(R.id.bank_name);

        bank.setText(Prefs.getString("bank", ""));
        bank_account.setText(Prefs.getString("account_no", ""));
        bank_name.setText(Prefs.getString("account_name", ""));

        // An empty stored bank name means no account is linked; each branch leaves exactly one of
        // add_bank and del_bank visible, matching the three detail views.
        if (Prefs.getString("bank", "").equals("")) {
            bank.setVisibility(View.GONE);
            bank_account.setVisibility(View.GONE);
            bank_name.setVisibility(View.GONE);
            add_bank.setVisibility(View.VISIBLE);
            del_bank.setVisibility(View.GONE);
        } else {
            bank.setVisibility(View.VISIBLE);
            bank_account.setVisibility(View.VISIBLE);
            bank_name.setVisibility(View.VISIBLE);
            add_bank.setVisibility(View.GONE);
            del_bank.setVisibility(View.VISIBLE);
        }

        // Uses the language saved in Prefs by setLocale, so Thai gets the Buddhist-era long form
        // and every other value gets the English short form.
        member_since.setText(memberSince(created_at, mLanguage));

        vip = (Button) findViewById(R.id.vip);
        vip.setText(vip_text);
        vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact value "OPEN" counts as on; turning off removes the key so every
                // later read falls back to "CLOSE", while any other state opens VipDialog.
                if (Prefs.getString("vip", "CLOSE").equals("OPEN")) {

                    Prefs.remove("vip");
                    Toast.makeText(getApplicationContext(), "ปิดเรียบร้อย", Toast.LENGTH_SHORT).show();
                    vip.setText("VIP CLOSE");
                } else {
                    openVip();
                }
            }
        });

        change_language = findViewById(R.id.change_language);
        change_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeLangeuageDialog();
            }
        });

        logout = findViewById(R.id.logout);

        // The checkbox starts from the controller's current state, and each click pushes the new
        // checked state back to TunnelController.
        CheckBox vpnToggle = findViewById(R.id.vpn_toggle);
        vpnToggle.setChecked(TunnelController.get().isEnabled());
        vpnToggle.setOnClickListener(view -> {
            TunnelController.get().setEnabled(vpnToggle.isChecked());
        });

        history_layout = findViewById(R.id.history);
        history_listview = findViewById(R.id.list_history);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Success and failure both clear the session, start MainActivity and finish this
                // screen, so the local logout happens whatever the server replies; only success
                // shows the toast.
                HttpClientUtil.get(ApiNetwork.AUTH_LOGOUT, new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Toast.makeText(getApplicationContext(), "ออกจากระบบ", Toast.LENGTH_SHORT).show();
                        Util.clearSession();
                        Intent backMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(backMainIntent);
                        finish();
                    }

                    @Override
                    public void onFailure(int responseCode, String error) {
                        Util.clearSession();
                        Intent backMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(backMainIntent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Takes a View so it can act as a click handler; the dialog is shown under the tag
     * "addBankDialog" in the support fragment manager.
     */
    public void onAddBank(View view) {
        AddBankDialog addBankDialog = new AddBankDialog();
        addBankDialog.show(getSupportFragmentManager(), "addBankDialog");
    }

    /**
     * The dialog is dismissed as soon as OK is pressed, before the server answers; the result
     * appears later as a toast from changePassword.
     */
    public void onChangePasswordClick(View view) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialogView).create();

        dialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText oldpass = dialogView.findViewById(R.id.oldpassword);
                EditText newpass = dialogView.findViewById(R.id.newpassword);
                changePassword(oldpass.getText().toString(), newpass.getText().toString());
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public void onDelBank(View view) {
        // Deletes by appending the stored "bank_ac_id" to the bank endpoint path.
        HttpClientUtil.delete(ApiNetwork.ADD_BANK + "/" + Prefs.getString("bank_ac_id", ""), new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String dec = response;
                    // Only a reply carrying all three keys is decrypted; otherwise the raw body is
                    // parsed directly for "message".
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String enc = jsonObject.getString("enc");
                        dec = Decrypt.ldecrypt(enc);
                    }
                    JSONObject dataObject = new JSONObject(dec);
                    Toast.makeText(getApplicationContext(), dataObject.getString("message"), Toast.LENGTH_SHORT).show();
                    // These keys are cleared only after the message parsed, so a malformed reply
                    // jumps to the catch and leaves both Prefs and the views unchanged.
                    Prefs.remove("bank_ac_id");
                    Prefs.remove("bank");
                    Prefs.remove("account_no");
                    Prefs.remove("account_name");

                    // Puts the views back in the same state onCreate uses when no bank is stored.
                    bank.setVisibility(View.GONE);
                    bank_account.setVisibility(View.GONE);
                    bank_name.setVisibility(View.GONE);
                    add_bank.setVisibility(View.VISIBLE);
                    del_bank.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int responseCode, String error) {
                Toast.makeText(getApplicationContext(), "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reuses the password dialog layout, appends " VIP" to its title text and sends through
     * changePasswordVIP instead.
     */
    public void onChangePasswordVIPClick(View view) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(title.getText().toString() + " VIP");

        final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialogView).create();

        dialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText oldpass = dialogView.findViewById(R.id.oldpassword);
                EditText newpass = dialogView.findViewById(R.id.newpassword);
                changePasswordVIP(oldpass.getText().toString(), newpass.getText().toString());
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void showChangeLangeuageDialog() {
        // Array positions must match the index checks in the click handler below.
        final String[] listItems = {"ภาษาไทย", "English", "Chinese", "Vietnam","Kambodia"};
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingActivity.this);
        mBuilder.setTitle("Choose Language...");
        // -1 means no item starts checked; index 0 maps to "th", 1 to "en", 2 to "zh", 3 to "vi"
        // and 4 to "kh", and recreate rebuilds the screen so onCreate reapplies the choice.
        mBuilder.setSingleChoiceItems(listItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    setLocale("th");
                    recreate();
                } else if (which == 1) {
                    setLocale("en");
                    recreate();
                } else if (which == 2) {
                    setLocale("zh");
                    recreate();
                } else if (which == 3) {
                    setLocale("vi");
                    recreate();
                } else if (which == 4) {
                    setLocale("kh");
                    recreate();
                }

                dialog.dismiss();
            }
        });

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Sets the JVM default locale, updates the base context's resource configuration, and saves
     * the code twice: Prefs feeds memberSince in onCreate, the "Settings" file feeds loadLocale.
     */
    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        Prefs.putString("My_Lang", lang);
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        editor.apply();
    }

    /**
     * Goes through setLocale, so each call also writes the loaded value back to both stores.
     */
    public void loadLocale() {
        SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        String language = preferences.getString("My_Lang", "");
        setLocale(language);
    }

    private void openVip() {
        VipDialog vipDialog = new VipDialog();
        vipDialog.show(getSupportFragmentManager(), "vipDialog");
    }

    /**
     * Immersive-sticky mode hides the navigation and status bars; onResume applies it again when
     * the screen returns.
     */
    private void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    @Override
    public void onResume() {
        super.onResume();
        this.hideNavigationBar();

        // Rereads "vip" so the label reflects any change made while another screen or dialog was
        // in front.
        String vip_text = "VIP " + Prefs.getString("vip", "CLOSE");
        vip = (Button) findViewById(R.id.vip);
        vip.setText(vip_text);
    }

    @Override
    public void onVipClick() {
        vip.setText("VIP " + Prefs.getString("vip", "CLOSE"));
    }

    /**
     * Fills the history list from the top-up endpoint; only a wrapped reply is handled, and a
     * plain body leaves the list untouched.
     */
    private void loadHistory() {
        HttpClientUtil.get(ApiNetwork.TOPUP_HISTORY, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String enc = jsonObject.getString("enc");
                        String decrypt = Decrypt.ldecrypt(enc);
                        JSONArray dataArray = new JSONArray(decrypt);

                        ArrayList<HistoryData> historyDataList = new ArrayList<>();
                        // Each array element must provide "tmpay_price" and "created_at"; the date
                        // is reformatted into the "dd MMM yy HH:mm" display string stored in
                        // HistoryData.
                        for (int i = 0; i < dataArray.length(); ++i) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            String tmpay_price = dataObject.getString("tmpay_price");
                            String created_at = dataObject.getString("created_at");
                            // Formatters use the default locale, which setLocale may have changed,
                            // so month names follow the chosen language.
                            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                            SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yy HH:mm");
                            // A parse failure on any entry throws out of the loop into the catch,
                            // so no adapter is set and none of the rows are shown.
                            Date date = serverFormat.parse(created_at);

                            historyDataList.add(new HistoryData(tmpay_price, displayFormat.format(date)));
                        }

                        HistoryAdapter historyAdapter = new HistoryAdapter(getApplicationContext(), historyDataList);
                        history_listview.setAdapter(historyAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int responseCode, String error) {
                // A 401 triggers Util.forceLogout; the error toast is shown for every failure
                // code, including 401.
                if (responseCode == 401) {
                    Util.forceLogout(SettingActivity.this);
                }
                Toast.makeText(getApplicationContext(), "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Thai shows the Buddhist-era year (+543) with the full month name
    static String memberSince(String createdAt, String language) {
        // Missing input yields an empty label rather than an exception.
        if (createdAt == null || createdAt.isEmpty()) return "";
        try {
            // ZonedDateTime.parse needs an ISO-8601 string with an offset or zone; any other form
            // throws and the catch returns "".
            ZonedDateTime date = ZonedDateTime.parse(createdAt);
            if ("th".equals(language)) {
                return date
                    .withYear(date.getYear() + 543)
                    .format(DateTimeFormatter.ofPattern("dd MMMM yyyy",
                        new Locale("th")));
            }
            // Every language other than "th", including an empty one, gets the English short month
            // and the Gregorian year.
            return date.format(
                DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale("en")));
        } catch (Exception e) {
            return "";
        }
    }

    // field1=<value1>&field2=<value2>, values URL-encoded
    static String passwordForm(String field1, String value1,
                               String field2, String value2) {
        // Field names are used as given and only values are encoded; for example passwordForm("a",
        // "x y", "b", "p&q") gives "a=x+y&b=p%26q".
        try {
            return field1 + "=" + URLEncoder.encode(value1, "UTF-8") +
                "&" + field2 + "=" + URLEncoder.encode(value2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);   // UTF-8 is always supported
        }
    }

    private void changePassword(String oldPassword, String newPassword) {
        // The new password is sent under the field name "confirmpassword" next to "oldpassword".
        HttpClientUtil.postForm(ApiNetwork.AUTH_CHANGE_PASS, passwordForm("oldpassword", oldPassword, "confirmpassword", newPassword), new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String dec = response;
                    String message = "";
                    // The toast shows the "message" from either the decrypted or the plain body; a
                    // missing key or bad JSON is caught and only printed, so no toast appears.
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String enc = jsonObject.getString("enc");
                        dec = Decrypt.ldecrypt(enc);
                        JSONObject dataObject = new JSONObject(dec);
                        message = dataObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int responseCode, String error) {
                // A 401 forces logout before the generic error toast; the inner try makes sure a
                // toast is attempted even if that step throws.
                try {
                    if (responseCode == 401) {
                        Util.forceLogout(SettingActivity.this);
                    }
                    Toast.makeText(getApplicationContext(), R.string.unknow_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.unknow_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same flow as changePassword but against the VIP endpoint, with the fields
     * "oldsecretpassword" and "newsecretpassword".
     */
    private void changePasswordVIP(String oldPassword, String newPassword) {
        HttpClientUtil.postForm(ApiNetwork.AUTH_CHANGE_PASS_VIP, passwordForm("oldsecretpassword", oldPassword, "newsecretpassword", newPassword), new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String dec = response;
                    String message = "";
                    // Reply handling matches changePassword: decrypted or plain "message" is
                    // shown, and parse errors are printed without a toast.
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String enc = jsonObject.getString("enc");
                        dec = Decrypt.ldecrypt(enc);
                        JSONObject dataObject = new JSONObject(dec);
                        message = dataObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int responseCode, String error) {
                try {
                    // Failure handling matches changePassword: 401 forces logout, then the generic
                    // unknown-error toast is shown.
                    if (responseCode == 401) {
                        Util.forceLogout(SettingActivity.this);
                    }
                    Toast.makeText(getApplicationContext(), R.string.unknow_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.unknow_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
