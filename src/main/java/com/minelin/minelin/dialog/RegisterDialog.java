/*
 * Runs a two-step sign-up in a dialog. The user first asks for a one-time code by phone number,
 * then submits that code with a password to create the account. Both buttons post a JSON body
 * through HttpClientUtil and handle the reply in callbacks that toggle the spinner and show
 * toasts. The OTP reference from the first request is kept only as the text of the otpRef label.
 * The second request reads it back from there, so registration sends whatever that label holds at
 * tap time.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class RegisterDialog extends AppCompatDialogFragment {

    private EditText username, otp, password, passwordConfirm;
    private TextView otpRef;
    private Button submitRegister, submitOtp;
    private ProgressBar loading;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.register_dialog, null);

        username = view.findViewById(R.id.email_register);
        otp = view.findViewById(R.id.otp);
        otpRef = view.findViewById(R.id.otpRef);
        password = view.findViewById(R.id.password_register);
        passwordConfirm = view.findViewById(R.id.passwordConfirm_register);
        submitRegister = view.findViewById(R.id.submitForget);
        submitOtp = view.findViewById(R.id.submitOtp);
        loading = view.findViewById(R.id.loading);

        // Listeners are attached only after every findViewById above, since both click handlers
        // use these view fields directly.
        RegisterEvent();

        builder.setView(view);

        return builder.create();
    }

    private void RegisterEvent() {
        submitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loading.setVisibility(View.VISIBLE);

                String mobile = username.getText().toString().trim();

                // Only an entry of exactly 10 characters after trimming requests a code. For
                // example, 9 characters or an empty box shows the toast and hides the spinner
                // again. The characters are not checked to be digits.
                if (mobile.length() == 10) {
                    GetOtp(mobile);
                } else {
                    Toast.makeText(getContext().getApplicationContext(), "กรุณาใส่เบอร์มือถือ", Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);
                }
            }

            private void GetOtp(String mobile) {
                // Stays disabled until either callback turns it back on, so repeated taps cannot
                // start another OTP request while one is pending.
                submitOtp.setEnabled(false);

                com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
                jsonObject.addProperty("mobile", mobile);

                HttpClientUtil.post(ApiNetwork.AUTH_OTP, jsonObject.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        // Skips all UI work once the fragment is no longer attached, since
                        // getContext() then returns null.
                        if (isAdded() && getContext() != null) {
                            JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                            // toString() on a JsonElement gives its JSON form, so a string value
                            // AB12 comes back as "AB12" with quotes, and the replace below strips
                            // them to AB12.
                            String stringOtpRef = jsonObject.get("otp_ref").toString();
                            otpRef.setText(stringOtpRef.replace("\"", ""));
                            submitOtp.setEnabled(true);
                            loading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody) {
                        if (isAdded() && getContext() != null) {
                            // A body that is not JSON, or has no "message" key, ends in the catch
                            // and shows the generic toast instead.
                            try {
                                JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                                String stringMessage = jsonObject.get("message").getAsString();
                                Toast.makeText(getContext(), stringMessage, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(getContext(), "เกิดข้อผิดพลาด ลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
                            }
                            // Runs after either toast, so the button and spinner are restored
                            // whatever the body held.
                            submitOtp.setEnabled(true);
                            loading.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        submitRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loading.setVisibility(View.VISIBLE);

                String mobile = username.getText().toString().trim();
                String otpString = otp.getText().toString().trim();
                // Reads the reference that the OTP success callback put in the label. If no code
                // was requested, whatever the label currently holds is sent.
                String otpRefString = otpRef.getText().toString();
                // The email value is read from the same username box as mobile, so both carry the
                // same trimmed text.
                String emailString = username.getText().toString().trim();
                String passwordString = password.getText().toString().trim();
                String passwordConString = passwordConfirm.getText().toString().trim();

                // The checks run in order: an empty phone or password first, then the password
                // match. For example, password abc with confirmation abd shows the mismatch toast.
                // The OTP and its reference are not checked here and go to the server as they are.
                if (mobile.isEmpty() || passwordString.isEmpty()) {
                    Toast.makeText(getContext().getApplicationContext(), "กรุณากรอกข้อมูลให้ครบ", Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);
                } else if (passwordString.equals(passwordConString)) {
                    Register(mobile, otpString, otpRefString, passwordString, emailString);
                } else {
                    Toast.makeText(getContext().getApplicationContext(), "รหัสผ่านไม่ตรงกัน", Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);
                }
            }

            private void Register(String mobile, String otpString, String otpRefString, String passwordString, String emailString) {
                loading.setVisibility(View.VISIBLE);
                // Stays disabled until a callback turns it back on, which blocks a second
                // submission while the first is pending.
                submitRegister.setEnabled(false);

                com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
                jsonObject.addProperty("username", mobile);
                jsonObject.addProperty("password", passwordString);
                jsonObject.addProperty("otp", otpString);
                jsonObject.addProperty("otp_ref", otpRefString);
                jsonObject.addProperty("email", emailString);

                HttpClientUtil.post(ApiNetwork.AUTH_REGISTER, jsonObject.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        if (isAdded() && getContext() != null) {
                            loading.setVisibility(View.GONE);
                            submitRegister.setEnabled(true);
                            JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                            // The toast text is the value under the success key, read as a string.
                            String message = jsonObject.get("success").getAsString();
                            Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody) {
                        if (isAdded() && getContext() != null) {
                            loading.setVisibility(View.GONE);
                            submitRegister.setEnabled(true);
                            // As in the OTP failure path, a body that does not parse or lacks a
                            // message key falls through to the generic toast.
                            try {
                                JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                                String message = jsonObject.get("message").getAsString();
                                Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(getContext().getApplicationContext(), "เกิดข้อผิดพลาด ลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }
}
