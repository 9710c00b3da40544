/*
 * Lists audio choices for the player and reports the one the user picks. Options come from a JSON
 * track array in the arguments when it yields at least one track; otherwise they come from the
 * "sound" code. The adapter calls optionAudioClick on this dialog, which posts a PlayerOptionEvent
 * on the default EventBus when the row has a sound value and then dismisses. The pass-through
 * checkbox is only set from the "audio_pass_through" argument.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.Adapter.OptionAdapter;
import com.minelin.minelin.EventBus.PlayerOptionEvent;
import com.minelin.minelin.OptionClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.models.MediaTrack;
import com.minelin.minelin.models.OptionPlayer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionPlayerDialog extends DialogFragment implements OptionClickListener {

    private RecyclerView optionRV;
    /**
     * Rows handed to OptionAdapter; rebuilt from scratch on each onCreateDialog.
     */
    private List<OptionPlayer> lstOption;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        String sound = getArguments().getString("sound");
        String ep_index = getArguments().getString("ep_index");
        String trackJson = getArguments().getString("trackJson");
        boolean audioPassThrough = getArguments().getBoolean("audio_pass_through");
        List<MediaTrack> listTrack = new ArrayList<>();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.option_player, null);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
        builder.setView(view);

        lstOption = new ArrayList();
        // Each element needs id, name, type and isSupport. A JSONException stops the loop but
        // keeps the tracks parsed before it, and those are still used below.
        if(trackJson!=null){
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(trackJson);
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    MediaTrack mediaTrack = new MediaTrack(
                            item.getInt("id"),
                            item.getString("name"),
                            item.getString("type"),
                            item.getBoolean("isSupport")
                    );
                    listTrack.add(mediaTrack);
                }
            } catch (JSONException e) {
                e.printStackTrace();;
            }
        }
        // Without track data, the options come from the sound code
        if(listTrack.size() <= 0){
            // Compares against the literal text "null". Code TS adds two rows (TH then ST), TH and
            // ST add one each, and any other code leaves the list empty.
            if(sound.equals("null")){
                // This row's sound is null, so tapping it posts no event and only dismisses.
                lstOption.add(new OptionPlayer(ep_index,"-", "-", null));
            }else if(sound.equals("TH")){
                lstOption.add(new OptionPlayer(ep_index,"เสียงTHAI", "TH", "TH"));
            }else if(sound.equals("TS")){
                lstOption.add(new OptionPlayer(ep_index,"เสียงTHAI", "TH", "TH"));
                lstOption.add(new OptionPlayer(ep_index,"SoundTrack / ซับTHAI", "ENG", "ST"));
            }else if(sound.equals("ST")){
                lstOption.add(new OptionPlayer(ep_index,"SoundTrack / ซับTHAI", "ENG", "ST"));
            }
        }else{
            for(int i=0; i<listTrack.size(); i++){
                MediaTrack track = listTrack.get(i);
                String name = track.getName();
                    // Rows built from tracks use the track id where the code-based rows use
                    // ep_index, and the track name serves as both the label and the sound value.
                    lstOption.add(new OptionPlayer(String.valueOf(track.getId()),name, track.getType(), track.getName()));
            }
        }

        optionRV = view.findViewById(R.id.rv_option);
        OptionAdapter optionAdapter = new OptionAdapter(getActivity(),lstOption,this);
        optionRV.setAdapter(optionAdapter);
        // One span with vertical orientation lays the options out as a single column.
        optionRV.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));

        CheckBox audioPassThroughCheckBox = view.findViewById(R.id.audioCheckbox);
        audioPassThroughCheckBox.setChecked(audioPassThrough);

        return builder.create();
    }

    @Override
    public void optionAudioClick(String id,String sound, String type) {
        // Rows whose sound is null post no event, but the dialog still closes.
        if(sound != null){
            EventBus.getDefault().post(new PlayerOptionEvent(id,sound));
        }
        dismiss();
    }
}
