/*
 * Shows two pickers for the player, one for subtitles and one for audio, built from the
 * "trackJson" and "audioJson" arguments. Subtitle tracks named "Unknown" are dropped, and an "off"
 * row with id -1 is always appended to the subtitle list. Audio tracks named "Unknown" stay in the
 * list under an "off" label. Both lists use OptionSubtitleAdapter with this dialog as the
 * listener. optionAudioClick routes on the row type, posting an audio event or a subtitle event on
 * the default EventBus, and then dismisses.
 */
package com.minelin.minelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.Adapter.OptionSubtitleAdapter;
import com.minelin.minelin.EventBus.PlayerOptionEvent;
import com.minelin.minelin.EventBus.PlayerOptionSubtitleEvent;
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

public class OptionPlayerSubtitleDialog extends DialogFragment implements OptionClickListener {


    private RecyclerView optionRV;
    private RecyclerView audioRV;
    private List<OptionPlayer> lstOption;
    private List<OptionPlayer> lstAudio;

    /**
     * Last chosen ids, written only in optionAudioClick just before the dialog dismisses.
     */
    private int soundId= 0;
    private int subtitleId= 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.option_player_subtitle_dialog, null);
        builder.setView(view);

        String trackJson = getArguments().getString("trackJson");
        String audioJson = getArguments().getString("audioJson");
        lstAudio = new ArrayList();
        lstOption = new ArrayList();

        if(trackJson!=null){
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(trackJson);
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                  String name = item.getString("name");
                    // Subtitle tracks named "Unknown" are skipped entirely, unlike audio tracks
                    // below, which are kept and renamed.
                    if (name.equals("Unknown") ){
                        continue;
                    }
                    MediaTrack mediaTrack = new MediaTrack(
                    item.getInt("id"),
                    name,
                    item.getString("type"),
                    item.getBoolean("isSupport")
                    );
                    name = mediaTrack.getName();

                    lstOption.add(new OptionPlayer(String.valueOf(mediaTrack.getId()),name, mediaTrack.getType(), mediaTrack.getName()));
                }
            } catch (JSONException e) {
                // A parse error stops the loop, keeping only the subtitle rows read so far.
                e.printStackTrace();;
            }
        }

        if(audioJson!=null){
            JSONArray jsonArray2 = null;
            try {
                jsonArray2 = new JSONArray(audioJson);
                for(int i = 0; i < jsonArray2.length(); i++) {
                    JSONObject item = jsonArray2.getJSONObject(i);
                    String name = item.getString("name");
                    if (name.equals("Unknown") ){
                        // Only the displayed name and sound value change; the track keeps its id
                        // and type, so its routing in optionAudioClick is unchanged.
                        name = "ปิด";
                    }
                    MediaTrack mediaTrack = new MediaTrack(
                            item.getInt("id"),
                            name,
                            item.getString("type"),
                            item.getBoolean("isSupport")
                    );
                    name = mediaTrack.getName();
                    lstAudio.add(new OptionPlayer(String.valueOf(mediaTrack.getId()),name, mediaTrack.getType(), mediaTrack.getName()));
                }
            } catch (JSONException e) {
                e.printStackTrace();;
            }
        }


        // Added after parsing, so this row is always last, even when trackJson is null or fails to
        // parse. Its type "subtitle" routes it to the subtitle event with id -1 and sound "OFF".
        lstOption.add(new OptionPlayer("-1","ปิด", "subtitle", "OFF"));
        optionRV = view.findViewById(R.id.rv_option);
        OptionSubtitleAdapter optionAdapter = new OptionSubtitleAdapter(getActivity(),lstOption,this);
        optionRV.setAdapter(optionAdapter);
        optionRV.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));

        audioRV = view.findViewById(R.id.rv_option_audio);
        OptionSubtitleAdapter optionAudioAdapter = new OptionSubtitleAdapter(getActivity(),lstAudio,this);
        audioRV.setAdapter(optionAudioAdapter);
        audioRV.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));

        return builder.create();
    }

    @Override
    public void optionAudioClick(String id,String sound, String type) {
        // Exact, case-sensitive match: only a type of "audio" posts a PlayerOptionEvent, and every
        // other type, including the off row's "subtitle", posts a PlayerOptionSubtitleEvent.
        if (type.equals("audio")) {
            // Ids come from getInt or the fixed "-1", so they parse as integers here.
            soundId = Integer.parseInt(id);
            EventBus.getDefault().post(new PlayerOptionEvent(id, sound));

        } else {
            subtitleId = Integer.parseInt(id);
            EventBus.getDefault().post(new PlayerOptionSubtitleEvent(id, sound));
        }
        dismiss();
    }







}
