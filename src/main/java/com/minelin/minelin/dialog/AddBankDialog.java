/*
 * Collects an account holder name, an account number and a bank choice, checks them locally, and
 * posts them as JSON to the add-bank endpoint. The spinner listener keeps bank_id in step with the
 * selected entry, and addBank reads that field when the button is pressed. On an accepted reply,
 * the returned id and name and the entered fields are written to Prefs. The host activity is then
 * finished and started again with its own intent.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

public class AddBankDialog extends AppCompatDialogFragment implements AdapterView.OnItemSelectedListener{

    private EditText bankAccountEditText;
    private EditText accountNameEditText;
    private Spinner bankSpinner;
    private Button addBankButton;
    private String accountName;
    private String bankAccount;
    private String bank;
    /**
     * Numeric bank code sent to the server. It is 0 for the placeholder first entry, and addBank
     * refuses to submit while it stays 0; as an int field it also starts at 0 before any
     * selection.
     */
    private int bank_id;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container for the
        // view.
        View view = inflater.inflate(R.layout.dialog_add_bank, null);
        builder.setView(view);
        // Initialize the UI elements
        bankAccountEditText = view.findViewById(R.id.add_bank_account);
        accountNameEditText = view.findViewById(R.id.add_bank_name);
        bankSpinner = view.findViewById(R.id.add_bank_spinner);
        addBankButton = view.findViewById(R.id.add_bank_button);

        addBankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBank(v);
            }
        });

        // Set up the spinner for banks
        String[] bankOptions = {"เลือกธนาคาร", "กรุงเทพ", "กสิกรไทย", "กรุงไทย", "ไทยพานิชย์", "ซิตี้แบงค์", "CIMB", "UOB", "กรุงศรีอยุธยา", "ออมสิน", "ธนาคารอาคารสงเคราะห์", "ธกส", "อิสลาม", "ทิสโก้", "เกียรตินาคิน", "ICBC", "ไทยเครดิต", "LH", "ทหารไทย"};
        // The order of this array must match the if-chain in onItemSelected, which gives each
        // label its index as bank_id; for example "CIMB" sits at index 6 and maps to 6.
        ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, bankOptions);
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bankSpinner.setAdapter(bankAdapter);
        bankSpinner.setOnItemSelectedListener(this);

        return builder.create();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Maps the label back to a code by string comparison. A label missing from the chain
        // leaves bank_id at whatever value it held before.
        bank = adapterView.getItemAtPosition(position).toString();
        if (bank.equals("เลือกธนาคาร")) {
            bank_id = 0;
        } else if (bank.equals("กรุงเทพ")) {
            bank_id = 1;
        } else if (bank.equals("กสิกรไทย")) {
            bank_id = 2;
        } else if (bank.equals("กรุงไทย")) {
            bank_id = 3;
        } else if (bank.equals("ไทยพานิชย์")) {
            bank_id = 4;
        } else if (bank.equals("ซิตี้แบงค์")) {
            bank_id = 5;
        } else if (bank.equals("CIMB")) {
            bank_id = 6;
        } else if (bank.equals("UOB")) {
            bank_id = 7;
        } else if (bank.equals("กรุงศรีอยุธยา")) {
            bank_id = 8;
        } else if (bank.equals("ออมสิน")) {
            bank_id = 9;
        } else if (bank.equals("ธนาคารอาคารสงเคราะห์")) {
            bank_id = 10;
        } else if (bank.equals("ธกส")) {
            bank_id = 11;
        } else if (bank.equals("อิสลาม")) {
            bank_id = 12;
        } else if (bank.equals("ทิสโก้")) {
            bank_id = 13;
        } else if (bank.equals("เกียรตินาคิน")) {
            bank_id = 14;
        } else if (bank.equals("ICBC")) {
            bank_id = 15;
        } else if (bank.equals("ไทยเครดิต")) {
            bank_id = 16;
        } else if (bank.equals("LH")) {
            bank_id = 17;
        } else if (bank.equals("ทหารไทย")) {
            bank_id = 18;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // When the spinner reports no selection, the code falls back to bank code 1, not to the
        // placeholder value 0.
        bank_id = 1;
    }

    /**
     * Validation runs in a fixed order and stops at the first failure with a toast: both fields
     * filled, name made of exactly two space-separated parts, account number digits only, and a
     * bank chosen.
     */
    public void addBank(@NonNull View view) {
        accountName = accountNameEditText.getText().toString();
        bankAccount = bankAccountEditText.getText().toString();

        if (accountName.isEmpty() || bankAccount.isEmpty()) {
            Toast.makeText(getContext(), "กรุณากรอก ชื่อ และเลขบัญชี", Toast.LENGTH_SHORT).show();
            return;
        }

        // Splitting on a single space means "A  B" (two spaces) yields three parts, one of them
        // empty, and is rejected. A trailing space is dropped by split, so "A B " still passes.
        String[] nameCheck = accountName.split(" ");
        if (nameCheck.length != 2) {
            Toast.makeText(getContext(), "กรอกชื่อ เว้นวรรค และนามสกุลเท่านั้น", Toast.LENGTH_SHORT).show();
            return;
        }

        // The pattern accepts only ASCII digits, 10 to 12 of them inclusive, so "0123456789"
        // passes and "123-456-7890" fails.
        if (!bankAccount.matches("^[0-9]{10,12}$")) {
            Toast.makeText(getContext(), "กรอกเลขบัญชี 10 หรือ 12 หลัก", Toast.LENGTH_SHORT).show();
            return;
        }

        if (bank_id == 0) {
            Toast.makeText(getContext(), "กรุณาเลือกธนาคาร", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("account_name", accountName);
        jsonObject.addProperty("account_no", bankAccount);
        // bank_id goes out as a JSON number; the other two properties go out as strings.
        jsonObject.addProperty("bank_id", bank_id);

        // The reply may arrive after the dialog has been detached, so each branch checks isAdded
        // before using the context or dismissing.
        HttpClientUtil.post(ApiNetwork.ADD_BANK, jsonObject.toString(), new HttpClientUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, String message) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Add bank fail", Toast.LENGTH_SHORT).show();
                // dismissAllowingStateLoss lets the dismiss go through even if the activity has
                // already saved its state when the reply arrives.
                dismissAllowingStateLoss();
            }

            @Override
            public void onSuccess(String result) {
                // A reply counts as success only when it has a data object with non-null id and
                // name. A data object lacking either one leads to the fail toast.
                JsonObject jsonObject = new Gson().fromJson(result, JsonObject.class);
                if (jsonObject.has("data")) {
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    if (data.has("id") && data.has("name") && !data.get("id").isJsonNull() && !data.get("name").isJsonNull()) {
                        int bankID = data.get("id").getAsInt();
                        String bankName = data.get("name").getAsString();
                        // These writes happen before the isAdded check, so Prefs are updated even
                        // when the dialog has since been detached.
                        Prefs.putString("bank_ac_id", String.valueOf(bankID));
                        Prefs.putString("bank", bankName);
                        Prefs.putString("account_name", accountNameEditText.getText().toString().trim());
                        Prefs.putString("account_no", bankAccountEditText.getText().toString().trim());
                        if (!isAdded()) return;
                        // The current intent is captured before finish so that the same screen can
                        // be started again right after.
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                        Toast.makeText(getContext(), "Add bank success", Toast.LENGTH_SHORT).show();
                        dismissAllowingStateLoss();
                    } else {
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), "Add bank fail", Toast.LENGTH_SHORT).show();
                        dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

}
