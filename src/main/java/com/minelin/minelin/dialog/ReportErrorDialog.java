/*
 * Shows a fixed list of five problem reasons for a title and posts a report to the server when one
 * is tapped, closing the dialog on success. The ids come from the fragment's arguments. These must
 * be set before the dialog is created, because getArguments() is used without a null check. The
 * adapter calls back into reportErrorClick with the chosen option's id and title.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.Adapter.ReportErrorAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.ReportErrorClickListener;
import com.minelin.minelin.models.OptionData;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ReportErrorDialog extends AppCompatDialogFragment implements ReportErrorClickListener {

    private RecyclerView ReportRv;
    private String movie_id, season_id, episode_id;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.report_error_dialog, null);

        builder.setView(view);

        ReportRv = view.findViewById(R.id.Rv_report);
        movie_id = getArguments().getString("movie_id");
        season_id = getArguments().getString("season_id");
        episode_id = getArguments().getString("episode_id");

        List<OptionData> optionDataList = new ArrayList<>();
        optionDataList.add(new OptionData("1", "เสียงไม่ตรง", ""));
        optionDataList.add(new OptionData("2", "ซับไม่ตรง", ""));
        optionDataList.add(new OptionData("3", "ไฟล์ไม่มี", ""));
        optionDataList.add(new OptionData("4", "ภาพกระตุก", ""));
        optionDataList.add(new OptionData("5", "ไฟล์ไม่ตรงกับตอน", ""));

        ReportErrorAdapter reportErrorAdapter = new ReportErrorAdapter(getActivity(), optionDataList, this);
        ReportRv.setAdapter(reportErrorAdapter);
        // A one-column vertical grid, which lays the options out like a plain vertical list.
        ReportRv.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void reportErrorClick(String id, String title) {
        Log.d("report", "report click:" + title);

        com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
        jsonObject.addProperty("movie_id", movie_id);
        // The reason sent is the option's display title, not its id, and the comment is always an
        // empty string.
        jsonObject.addProperty("reason", title);
        jsonObject.addProperty("comment", "");

        HttpClientUtil.post(ApiNetwork.REPORT_PROBLEM, jsonObject.toString(), new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String responseBody) {
                JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                String message = jsonObject.get("message").getAsString();

                // Toasts and closes only when the reply's message equals success and the fragment
                // is still attached. Any other message leaves the dialog open with no feedback.
                if (message.equals("success") && isAdded()) {
                    Toast.makeText(getContext(), "รับเรื่องแล้วค่ะ", Toast.LENGTH_SHORT).show();
                    // dismissAllowingStateLoss closes the dialog even if the activity has already
                    // saved its state, where plain dismiss() would throw.
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // A failed request is only logged, and the dialog stays open so another reason can
                // be tapped.
                Log.d("ReportErrorDialog", errorMessage);
            }
        });
    }
}
