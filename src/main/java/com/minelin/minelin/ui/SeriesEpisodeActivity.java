/*
 * Shows the episodes of one series season, grouped by audio track ("sound"), and starts the series
 * player for a chosen episode. onCreate reads the movie, season, episode and artwork extras from
 * the launching intent and shows the title and images. It then calls loadSeason, which fetches the
 * season over HTTP, decrypts the body first when it carries enc, code and xapp fields, and stores
 * one EpisodeData list per sound name in episodesBySound. The sound chosen by the sound_id extra
 * decides which list fills the episode grid, and a given last_time extra starts the player at once
 * to resume. Episode and sound taps arrive through EpisodeClickListener, and the player's result
 * re-marks the current episode.
 */
package com.minelin.minelin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.EpisodeAdapter;
import com.minelin.minelin.Adapter.SeasonSoundAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.EpisodeClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.EpisodeData;
import com.minelin.minelin.models.SourceMovieData;
import com.minelin.minelin.models.api.Season2Response;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeriesEpisodeActivity extends AppCompatActivity implements EpisodeClickListener {

    private static final String TAG = "SeriesEpisodeActivity";

    private String _source;
    private JsonArray data_url;
    private JsonArray dec_url;
    private JsonArray data_name;
    private ImageView posterImageView;
    private ImageView backdropImageView;
    private TextView titleTextView;

    /**
     * Starts as the numeric index string from the sound_id extra and is replaced by a sound name
     * once the season loads; onClickSound and the episodesBySound lookups work with the name form.
     */
    private String selectedSound = "1";

    /**
     * The list shown in the episode grid and bundled for the player; it is the list object held in
     * episodesBySound for the selected sound.
     */
    private ArrayList<EpisodeData> episodes;

    /**
     * Sound names in response order, holding only sounds whose episode list was non-null; a name's
     * position here is what is sent to the player as sound_id.
     */
    private List<String> listSound;

    private String movie_id;
    private String season_id;
    private String season_num;
    private String episode_id;
    private String episode_num;
    /**
     * Resume position from the launching intent; when non-null, loadSeason opens the player
     * directly after the grid is built.
     */
    private String last_time = null;
    private String poster;
    private String backdropurl;
    private String title;
    private final Boolean isBackPress = false;
    private EpisodeAdapter epAdapter;
    private SeasonSoundAdapter soundAdapter;

    RecyclerView EpRV;
    RecyclerView SoundRv;
    
    private List<SourceMovieData> sourceMovieDataList;

    private Season2Response season;

    /**
     * Filled only in loadSeason's success callback; two sounds with the same name leave only the
     * later list.
     */
    private final HashMap<String, ArrayList<EpisodeData>> episodesBySound = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen window that keeps the screen on while this screen is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();

        // Points the Prefs library at the default shared preferences in private mode each time
        // this activity is created.
        new Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        setContentView(R.layout.activity_episode);



        posterImageView = findViewById(R.id.detail_img);
        backdropImageView = findViewById(R.id.background_bg);
        titleTextView = findViewById(R.id.detail_title);

        SoundRv = findViewById(R.id.Rv_sound);
        EpRV = findViewById(R.id.Rv_ep);



        // getExtras() must be non-null, so this activity has to be started with extras; every
        // value is read as a string, and sound_id is later parsed as a decimal index.
        movie_id = getIntent().getExtras().getString("movie_id");
        season_id = getIntent().getExtras().getString("season_id");
        episode_id = getIntent().getExtras().getString("episode_id");
        episode_num = getIntent().getExtras().getString("episode_num");
        last_time = getIntent().getExtras().getString("last_time");
        poster = getIntent().getExtras().getString("poster");
        backdropurl = getIntent().getExtras().getString("backdrop");
        title = getIntent().getExtras().getString("title");

        season_num = getIntent().getExtras().getString("season_num");

        selectedSound = getIntent().getExtras().getString("sound_id");

        // For example title "Show" and season_num "2" display as "Show season 2".
        String season_title = title + " season " + season_num;
        titleTextView.setText(season_title);
        // These images come from the intent; the poster is replaced by the season poster once the
        // response arrives.
        Glide.with(getApplicationContext()).load(poster).into(posterImageView);
        Glide.with(getApplicationContext()).load(backdropurl).into(backdropImageView);


        // The request is asynchronous, so both grids stay empty until the response is handled.
        loadSeason();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Immersive sticky mode: the navigation and status bars are hidden and come back only briefly
     * after an edge swipe.
     */
    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int systemUiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(systemUiVisibilityFlags);
    }

    @Override
    public void onClickEpisode(EpisodeData ep, String sound_id, ArrayList<EpisodeData> episodes) {
        // Starts the player for the tapped episode; episode_total comes from the list passed in,
        // while the bundle carries this.episodes.
        Intent intent = new Intent(getApplicationContext(), PlayerSeriesActivity.class);
        intent.putExtra("movie_id", movie_id);
        intent.putExtra("season_id", ep.getSeason_id());
        intent.putExtra("season_num", season_num);
        intent.putExtra("episode_id", String.valueOf(ep.getId()));
        intent.putExtra("episode_num", ep.getEpisode_num());
        intent.putExtra("episode_total", episodes.size());
        intent.putExtra("sound", selectedSound);
        intent.putExtra("poster", poster);
        // Sends the index of the selected name, e.g. listSound [A, B] with B selected gives "1"; a
        // name not in the list gives "-1".
        intent.putExtra("sound_id", String.valueOf(listSound.indexOf(selectedSound)));
        intent.putExtra("last_time", last_time);
        Bundle bundle = new Bundle();
        bundle.putSerializable("episodes", this.episodes);
        intent.putExtra("BUNDLE", bundle);

        // Request code 0; the player's answer is handled in onActivityResult.
        startActivityForResult(intent,0);
    }

    @Override
    public void onClickSound(String sound) {
        // The sound adapter is rebuilt so the new choice is shown as selected; clearing the
        // adapter first makes the RecyclerView drop its old views.
        this.selectedSound = sound;

        soundAdapter = new SeasonSoundAdapter(this, listSound, selectedSound, this);
        SoundRv.setAdapter(null);
        SoundRv.setAdapter(soundAdapter);
        soundAdapter.notifyDataSetChanged();



        // Episode lists are keyed by sound name, so the chosen sound must match a name from
        // listSound.
        episodes = episodesBySound.get(selectedSound);
        // A name with no entry in the map yields null, which is passed to setItem as is.
        epAdapter.setItem(episodes);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled return or one without data leaves the grid and last_time unchanged.
        if (resultCode == RESULT_OK && data != null) {
            try {
                // Get the required data from the intent
                String id = data.getStringExtra("episode_id");
                data.getStringExtra("last_time");

                // Check if episode ID is valid before parsing
                if (id != null && !id.isEmpty()) {
                    // A non-numeric id such as "abc" throws NumberFormatException, handled by the
                    // first catch below.
                    int episodeId = Integer.parseInt(id);
                    
                    // Update the adapter with the current episode
                    epAdapter = new EpisodeAdapter(this, episodes, episodeId, this);
                    EpRV.setAdapter(null);
                    EpRV.setAdapter(epAdapter);
                    epAdapter.notifyDataSetChanged();
                    
                    // Reset last_time
                    this.last_time = "0";
                } else {
                    Log.e(TAG, "Episode ID is missing from activity result");
                    Toast.makeText(this, "Error: Missing episode information", Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing episode ID: " + e.getMessage(), e);
                Toast.makeText(this, "Error: Invalid episode ID format", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, "Error processing activity result: " + e.getMessage(), e);
                Toast.makeText(this, "Error: Failed to process result", Toast.LENGTH_SHORT).show();
            }
        }
    }



    public void loadSeason() {
        // The season id is appended directly to the base endpoint.
        String url = ApiNetwork.SEASON2_V3 + season_id;
        
        HttpClientUtil.HttpCallback callback = new HttpClientUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // A 401 logs the user out; every other failure is logged and shown as a network
                // error toast.
                if (statusCode == 401) {
                    Util.forceLogout(SeriesEpisodeActivity.this);
                } else {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + errorMessage);
                    Toast.makeText(SeriesEpisodeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(String responseBody) {
                // listSound is rebuilt on each successful response.
                listSound = new ArrayList<>();


                getIntent().getExtras().getString("image");

                // The body is first read as a generic JsonObject so the encrypted wrapper can be
                // detected before mapping to Season2Response.
                JsonObject json = new Gson().fromJson(responseBody, JsonObject.class);
                try {

                    // Check if it's an encrypted response
                    if (json.has("enc") && json.has("code") && json.has("xapp")) {
                        // Gson's toString() returns the element as JSON text, so a string value
                        // reaches ldecrypt with its surrounding quotes.
                        String payload = json.get("enc").toString();
                        // Decrypt the enc content
                        payload = Decrypt.ldecrypt(payload);
                        // Parse the decrypted JSON
                        season = new Gson().fromJson(payload, Season2Response.class);
                    } else {
                        // Try to parse as regular Season2Response
                        season = new Gson().fromJson(responseBody, Season2Response.class);
                    }

                    Glide.with(getApplicationContext()).load(season.getPoster()).into(posterImageView);
                    ArrayList<Season2Response.Sound> sounds = season.getSounds();
                    if (sounds != null && sounds.size() > 0) {
                        
                        for (int i = 0; i < sounds.size(); i++) {
                            String sound = sounds.get(i).getName();
                            ArrayList<Season2Response.Episode> episodes_input = sounds.get(i).getEpisodes();
                            ArrayList<EpisodeData> episodes_object = new ArrayList<>();
                            // A sound whose episode list is null is skipped completely and never
                            // appears in listSound; an empty list is still kept.
                            if (episodes_input != null) {
                                for (int episode_index = 0; episode_index < episodes_input.size(); episode_index++) {
                                    Season2Response.Episode epi = episodes_input.get(episode_index);
                                    EpisodeData episode = new EpisodeData(
                                            epi.getId(),
                                            String.valueOf(epi.getEpisode_id()),
                                            String.valueOf(movie_id),
                                            String.valueOf(season.getId()),
                                            epi.getTitle(),
                                            epi.getDescription(),
                                            epi.getPoster(),
                                            epi.getRelease_date(),
                                            epi.getRating(),
                                            String.valueOf(epi.getRuntime()));

                                    episodes_object.add(episode);
                                }
                                listSound.add(sound);
                                episodesBySound.put(sound, episodes_object);
                            }
                        }




                        // The incoming index picks the sound: with listSound [A, B, C] and
                        // selectedSound "1", 3 > 1 and 3 != 1, so B is chosen; an index of 3 or
                        // more, or a single sound, falls back to A. A null or non-numeric value,
                        // or an empty listSound, throws and ends in the catch below.
                        if (listSound.size() > Integer.parseInt(selectedSound) && listSound.size() != 1) {
                            selectedSound = listSound.get(Integer.parseInt(selectedSound));
                        } else {
                            selectedSound = listSound.get(0);
                        }
                        soundAdapter = new SeasonSoundAdapter(SeriesEpisodeActivity.this, listSound, selectedSound, SeriesEpisodeActivity.this);
                        SoundRv.setAdapter(soundAdapter);
                        // One column per sound, so all sounds sit in a single row.
                        SoundRv.setLayoutManager(new GridLayoutManager(SeriesEpisodeActivity.this, listSound.size(), RecyclerView.VERTICAL, false));

                        if (listSound.size() > 0) {


                            // When the chosen name has no list, a sound named "Soundtrack" is
                            // tried instead.
                            episodes = episodesBySound.get(selectedSound);

                            if (episodes == null) {
                                episodes = episodesBySound.get("Soundtrack");
                            }
                            epAdapter = new EpisodeAdapter(SeriesEpisodeActivity.this, episodes,  episodes.size(), SeriesEpisodeActivity.this);
                            EpRV.setAdapter(epAdapter);
                            // Episodes are laid out six per row.
                            EpRV.setLayoutManager(new GridLayoutManager(SeriesEpisodeActivity.this, 6, RecyclerView.VERTICAL, false));


                        }
                    } else {
                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:401 no episode from api:" + url);
                    }

                    // Runs after both grids are set up, so episodes and listSound are ready for
                    // loadContinueWatch.
                    if (last_time != null && !isBackPress) {

                        loadContinueWatch();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }
            }
        };
        
        // The callback runs when the request completes; nothing after this line waits for it.
        HttpClientUtil.get(url, callback);
    }

    /**
     * Opens the player to resume watching. It is called from inside the try in onSuccess, so an
     * exception thrown here is logged there.
     */
    public void loadContinueWatch() {


        // The list is re-read for the selected sound whenever at least one sound was loaded.
        if (!episodesBySound.isEmpty()){
            episodes = episodesBySound.get(selectedSound);
        }


        Intent intent = new Intent(getApplicationContext(), PlayerSeriesActivity.class);


        intent.putExtra("movie_id", movie_id);
        // Unlike onClickEpisode, the season and episode values come from the launching intent, not
        // from a tapped episode.
        intent.putExtra("season_id", season_id);
        intent.putExtra("season_num", season_num);
        intent.putExtra("episode_id", episode_id);
        intent.putExtra("episode_num", episode_num);
        intent.putExtra("episode_total", episodes.size());
        intent.putExtra("sound", selectedSound);
        intent.putExtra("poster", poster);
        intent.putExtra("sound_id", String.valueOf(listSound.indexOf(selectedSound)));
        intent.putExtra("last_time", last_time);
        Bundle bundle = new Bundle();

        bundle.putSerializable("episodes", this.episodes);
        intent.putExtra("BUNDLE", bundle);
        // Uses the same request code as onClickEpisode, so the player's result is handled the same
        // way.
        startActivityForResult(intent,0);
    }



}
