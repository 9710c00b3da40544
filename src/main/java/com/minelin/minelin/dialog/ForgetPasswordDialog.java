/*
 * Runs a two-request password reset inside an alert dialog. onCreateDialog binds every view field
 * before forgetEvent installs the two click listeners, which read those fields. The OTP button
 * posts the mobile number and writes the returned reference into the otpRef label. The reset
 * button reads that label back, so the label is the only link between the two requests. Only a
 * successful reset closes the dialog.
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

/**
 * Two-step password reset: first request an OTP for the number typed into the mobile field, then
 * submit the OTP, its reference and the new password. Every network callback first checks
 * isAdded() and getContext(), because a response can arrive after the dialog is gone, when
 * getContext() is null and views must not be touched.
 */
public class ForgetPasswordDialog extends AppCompatDialogFragment
{
    /**
     * Read as the phone number by both requests, so whatever is typed here is sent as "mobile".
     */
    private EditText mobile;
    private EditText otp;
    private EditText password;
    private EditText passwordConfirm;
    private ProgressBar loading;
    private Button submitOtp;
    private Button submitForget;
    /**
     * Starts empty and is filled only by a successful OTP response; the reset request sends its
     * text as "otp_ref".
     */
    private TextView otpRef;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.forgetpassword_dialog,null);

        mobile = view.findViewById(R.id.email_forget);
        otp = view.findViewById(R.id.otp);
        password = view.findViewById(R.id.password_register);
        passwordConfirm = view.findViewById(R.id.passwordConfirm_register);
        loading = view.findViewById(R.id.loading);
        submitOtp = view.findViewById(R.id.submit_otp);
        submitForget = view.findViewById(R.id.submit_reset_password);
        otpRef = view.findViewById(R.id.otp_ref);
        // Must run after the findViewById calls above, because the listeners it installs use these
        // fields.
        forgetEvent();
        builder.setView(view);

        return builder.create();
    }

    private void forgetEvent(){
        submitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both OTP callbacks hide the spinner again once the dialog is still added.
                loading.setVisibility(View.VISIBLE);
                // The trimmed text of the mobile field is what gets sent as the mobile number.
                GetOtp(mobile.getText().toString().trim());
            }

            private void GetOtp(String phone){
                // Disabled while the request is in flight so repeated taps send only one OTP
                // request; both callbacks enable it again.
                submitOtp.setEnabled(false);

                JsonObject body = new JsonObject();
                body.addProperty("mobile", phone);
                body.addProperty("action", "RESET_PASSWORD");
                String otpUrl = ApiNetwork.AUTH_OTP;
                HttpClientUtil.post(otpUrl, body.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String result) {

                        if(!isAdded() || getContext() == null){
                            return;
                        }
                        Gson gson = new Gson();
                        JsonObject JSObj = gson.fromJson(result,JsonObject.class);
                        // JsonElement.toString() on a string value keeps the JSON quotes, so a
                        // reference ABC arrives here as "ABC" and the next line strips the quote
                        // characters before display.
                        String quotedOtpRef = JSObj.get("otp_ref").toString();
                        otpRef.setText(quotedOtpRef.replace("\"",""));

                        submitOtp.setEnabled(true);
                        loading.setVisibility(View.GONE);
                    }



                    @Override
                    public void onFailure(int statusCode, String error) {
                        if(!isAdded() || getContext() == null){
                            return;
                        }
                        // The failure body may not be JSON or may lack "message"; any exception
                        // while reading it falls back to the fixed retry toast in the catch.
                        try{
                            Gson gson = new Gson();
                            JsonObject JSObj = gson.fromJson(error, JsonObject.class);
                            String message = JSObj.get("message").getAsString();
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                        }catch (Exception e){
                            Toast.makeText(getContext(), "เกิดข้อผิดพลาด ลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after either toast, so the button always comes back once the dialog
                        // is still shown.
                        submitOtp.setEnabled(true);
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        });

        submitForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value is trimmed, so a field holding only spaces counts as empty in the
                // checks below.
                String phoneNumber = mobile.getText().toString().trim();
                String validationCode = otp.getText().toString().trim();
               // Empty if no OTP has been requested yet; the checks below do not look at this
               // value.
               String reference = otpRef.getText().toString().trim();
                String passwordText = password.getText().toString().trim();
                String passwordConfirmText = passwordConfirm.getText().toString().trim();


                // The mismatch check runs first. Passwords "abc" and "abd" give the mismatch toast
                // even when the mobile field is empty. Two empty passwords match, so the
                // empty-field check below catches them.
                if(!passwordText.equals(passwordConfirmText)){
                    Toast toast = Toast.makeText(getContext().getApplicationContext(), "รหัสผ่านไม่ตรงกัน", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if(phoneNumber.isEmpty() || validationCode.isEmpty() || passwordText.isEmpty()){
                    Toast toast = Toast.makeText(getContext().getApplicationContext(), "กรุณากรอกข้อมูลให้ครบ", Toast.LENGTH_SHORT);
                    toast.show();
                }else {
                    // The spinner is hidden only by the request callbacks, so the validation
                    // toasts above leave it untouched.
                    loading.setVisibility(View.VISIBLE);

                    ResetSubmit(phoneNumber, validationCode, reference, passwordText, passwordConfirmText);
                }

            }

            private void ResetSubmit(String phone, String code, String reference, String pass, String passConf){
                loading.setVisibility(View.VISIBLE);
                // Blocks repeated submits until a callback enables the button again.
                submitForget.setEnabled(false);

                JsonObject body = new JsonObject();
                body.addProperty("mobile", phone);
                body.addProperty("otp", code);
                body.addProperty("otp_ref", reference);
                body.addProperty("password", pass);
                // The confirmation equals the password here, because onClick only calls this
                // method after the equality check passes.
                body.addProperty("password_confirmation", passConf);
                body.addProperty("action", "RESET_PASSWORD");

                String url = ApiNetwork.RESET_PASSWORD;
                HttpClientUtil.post(url, body.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if(!isAdded() || getContext() == null){
                            return;
                        }

                        // The spinner and button are restored before parsing, so they are back
                        // even if reading the message fails.
                        loading.setVisibility(View.GONE);
                        submitForget.setEnabled(true);


                        Gson gson = new Gson();
                        JsonObject JSObj = gson.fromJson(result, JsonObject.class);
                        String message = JSObj.get("message").getAsString();

                        // The application context keeps the toast on screen after dismiss() on the
                        // next line closes the dialog.
                        Toast.makeText(getContext().getApplicationContext(),message,Toast.LENGTH_LONG).show();
                        dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        if(!isAdded() || getContext() == null){
                            return;
                        }
                        loading.setVisibility(View.GONE);
                        submitForget.setEnabled(true);

                        // Branches on substrings of the raw body. A body such as
                        // {"error":"x","message":"y"} contains "error" and gets the generic toast.
                        // Only bodies that contain "message" but not "error" have their message
                        // shown.
                        if(error.contains("error")) {
                            Toast.makeText(getContext(), "Network Error!", Toast.LENGTH_SHORT).show();
                        }
                        else if(error.contains("message")){
                            try{
                                Gson gson = new Gson();
                                JsonObject JSObj = gson.fromJson(error, JsonObject.class);
                                String message = JSObj.get("message").getAsString();

                                Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                            }catch (Exception e){
                                Toast.makeText(getContext().getApplicationContext(), "Network Error!", Toast.LENGTH_SHORT).show();
                            }

                        }else {
                            Toast.makeText(getContext().getApplicationContext(), "Network Error!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }


        });
    }

}
