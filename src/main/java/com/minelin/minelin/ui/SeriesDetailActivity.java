/*
 * Shows one series' detail screen and sends the user on to its seasons, cast, genres or a resume
 * point. onCreate binds the views, sets up the preference store, reads the launching intent's
 * extras, shows the passed poster and title, and wires the favorite button to a form POST whose
 * reply sets its icon. Each onStart fetches the series by id, unwraps an encrypted envelope when
 * one is present, fills the screen and the season list, then calls LoadHistory. LoadHistory
 * fetches viewing history and may open a resume dialog. The history fields it fills (last_time,
 * sound_id, season_id, episode_num) and seriesResponse are read later by the season click and the
 * dialog, so those rely on the series request having succeeded first.
 */
package com.minelin.minelin.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.GenresAdapter;
import com.minelin.minelin.Adapter.PersonAdapter;
import com.minelin.minelin.Adapter.SeasonAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.GenresClickListener;
import com.minelin.minelin.MovieItemClickListener;
import com.minelin.minelin.PersonClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.SeasonClickListener;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.GenresData;
import com.minelin.minelin.models.MovieData;
import com.minelin.minelin.models.PersonData;
import com.minelin.minelin.models.SeasonData;
import com.minelin.minelin.models.api.HistoryResponse;
import com.minelin.minelin.models.api.SeasonResponse;
import com.minelin.minelin.models.api.SeriesResponse;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to the season, person and genre adapters it builds, so taps on their items come
 * back to the on...Click methods below.
 */
public class SeriesDetailActivity extends AppCompatActivity implements SeasonClickListener, MovieItemClickListener, PersonClickListener, GenresClickListener {

    private static final String TAG = "SeriesDetailActivity";
    private ImageView posterImageView;
    private TextView titleTextView, genres, description, score, year, sound;
    /**
     * EpRV shows the series' seasons as a horizontal list; genresRV shows the genres that carry an
     * image.
     */
    RecyclerView EpRV, genresRV;
    private RecyclerView actorRV;
    private ImageView backdropImageView;
    private Button _favorite ;
    /**
     * Set only by a successful parse in onStart and null until then. onClickSeason and LoadHistory
     * both read it, and both run only after it is set, because the season list and the history
     * call exist only inside the non-null branch.
     */
    private SeriesResponse seriesResponse;

    /**
     * Content type read from preferences, defaulting to movie, and sent with the favorite toggle.
     */
    private String data_type ;
    private String data_movie_id ;
    private String season_num;
    /**
     * Caches the series backdrop URL for the resume dialog and for onMovieClick.
     */
    private String data_backdrop;
    /**
     * season_id, episode_num, sound_id and last_time are filled by LoadHistory. episode_num and
     * sound_id start from intent extras and are overwritten when history returns.
     */
    private String season_id;
    private String episode_num;
    private List<SeasonData> seasonList;
    private String episode_id;
    private String data_sound;
    private String sound_id;
    /**
     * Resume position from history. It is set to null when the user picks start over or cancels
     * the dialog, so a later season tap forwards no resume time.
     */
    private String last_time;
    private String poster;
    private String data_title;
    private String movie_id;
    /**
     * Cast section, made visible only once an actor list arrives.
     */
    private LinearLayout actorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNavigationBar();
        setContentView(R.layout.activity_series_detail);

        posterImageView = findViewById(R.id.detail_img);
        titleTextView = findViewById(R.id.detail_title);
        _favorite = findViewById(R.id.detail_button_favorite);
        EpRV = findViewById(R.id.Rv_ep);
        description = findViewById(R.id.detail_description);
        score = findViewById(R.id.detail_score);
        year = findViewById(R.id.detail_year);
        sound = findViewById(R.id.detail_sound);
        genres = findViewById(R.id.genres);

        backdropImageView = findViewById(R.id.background_bg);
        actorView = findViewById(R.id.sec_actor);
        actorRV = findViewById(R.id.Rv_Actor);
        genresRV = findViewById(R.id.Rv_genres);

        // Configures the Prefs library to use the default shared preferences before any
        // Prefs.getString call; the favorite handler and onMovieClick also read through it.
        new Prefs.Builder()
                .setContext(this)
                .setMode(MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        data_type = Prefs.getString("type", "movie") ;


        // Requires the launching intent to carry extras, since a null getExtras() here would
        // throw. movie_id and data_movie_id both come from the same id extra.
        poster = getIntent().getExtras().getString("imgRes");
        movie_id = getIntent().getExtras().getString("id");
        episode_id = getIntent().getExtras().getString("episode_id") ;
        episode_num = getIntent().getExtras().getString("episode_num") ;
        sound_id = getIntent().getExtras().getString("sound_id") ;
        data_sound = getIntent().getExtras().getString("sound") ;
        season_num = getIntent().getExtras().getString("season_num") ;
        data_title = getIntent().getExtras().getString("title") ;
        data_movie_id = getIntent().getExtras().getString("id") ;
        // Shows the caller's poster URL right away, before the series request completes.
        Glide.with(getApplicationContext())
                .load(poster)
                .into(posterImageView);
        titleTextView.setText(data_title);
        _favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the series id and content type as a form body. The server reply decides
                // the icon, so the button keeps no local favorite state.
                HttpClientUtil.postForm(
                        ApiNetwork.MOVIE_FAVORITE,
                        "id=" + getIntent().getStringExtra("id") + "&type=" + Prefs.getString("type", data_type),
                        new HttpClientUtil.HttpCallback() {
                            @Override
                            public void onSuccess(String response) {
                                JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                                try {
                                    // Responses may arrive wrapped in an encrypted envelope
                                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                                        String decryptedJson = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                                        jsonObject = new Gson().fromJson(decryptedJson, JsonObject.class);
                                    }
                                    // The reply message, not a flag, picks the icon. One fixed
                                    // message sets the bordered icon and another sets the filled
                                    // one. Any other text leaves the icon unchanged but is still
                                    // shown as a toast. A missing message field throws into the
                                    // catch, so nothing is shown.
                                    String message = jsonObject.get("message").getAsString();
                                    if (message.equals("ลบออกสำเร็จ")) {
                                        _favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite_border, 0, 0, 0);
                                    } else if (message.equals("เพิ่มหนังโปรดสำเร็จ")) {
                                        _favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite, 0, 0, 0);
                                    }
                                    Toast.makeText(getApplicationContext(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + ex.getMessage());
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, String error) {
                                // A 401 ends the session through Util.forceLogout and skips the
                                // error toast.
                                if (statusCode == 401) {
                                    Util.forceLogout(SeriesDetailActivity.this);
                                    return;
                                }
                                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                                Toast.makeText(SeriesDetailActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        });
    }

    @Override
    protected void onStart() {
        // Runs each time the activity becomes visible, including on return from an episode screen.
        // The series request, the screen refresh and the history check, with its possible dialog,
        // therefore repeat each time.
        super.onStart();

        HttpClientUtil.get(
                ApiNetwork.SERIES_BY_ID + data_movie_id,
                new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Rebuilt on every response so that repeated onStart calls don't duplicate
                        // seasons.
                        seasonList = new ArrayList<>();
                        String poster = getIntent().getExtras().getString("imgRes");
                        JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                        try {
                            // Uses the same envelope test as the favorite handler. Only when enc,
                            // code and xapp are all present is enc decrypted and parsed; otherwise
                            // the raw body is parsed. A parse failure is logged and leaves
                            // seriesResponse as it was, which is null on the first run.
                            if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                                String decryptedJson = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                                seriesResponse = new Gson().fromJson(decryptedJson, SeriesResponse.class);
                            } else {
                                seriesResponse = new Gson().fromJson(response, SeriesResponse.class);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                        }

                        if (seriesResponse != null) {
                            // History is requested only once series data exists, because its
                            // handler matches the history against seriesResponse's seasons.
                            LoadHistory(movie_id);
                            data_backdrop = seriesResponse.getBackdrop();
                            if (seriesResponse.getBackdrop() != null) {
                                // The 1920x1080 SimpleTarget asks Glide for the backdrop at that
                                // size and hands the drawable straight to the background view.
                                Glide.with(getApplicationContext()).load(seriesResponse.getBackdrop())
                                        .into(new SimpleTarget<Drawable>(1920, 1080) {
                                            @Override
                                            public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
                                                backdropImageView.setImageDrawable(resource);
                                            }
                                        });
                            }
                            if (seriesResponse.getIs_favorite()) {
                                _favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite, 0, 0, 0);
                            } else {
                                _favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite_border, 0, 0, 0);
                            }


                             year.setText(seriesResponse.getYear());
                            score.setText(String.valueOf(seriesResponse.getRating()));
                            // The audio-language line uses only the first season's sounds; a null
                            // or empty seasons list leaves the label untouched.
                            if (seriesResponse.getSeasons() != null) {
                                if (seriesResponse.getSeasons().size() > 0) {
                                    ArrayList<String> sounds = seriesResponse.getSeasons().get(0).getSounds();
                                    sound.setText(soundsText(sounds));
                                }
                            }
                            description.setText(Html.fromHtml(seriesResponse.getDescription()));
                            // Only genres with a non-empty image become entries. For example,
                            // three genres where one has an empty image give two entries.
                            if (seriesResponse.getGenres() != null) {
                                ArrayList<GenresData> dataArrayList = new ArrayList<>();

                                for (int i = 0; i < seriesResponse.getGenres().size(); i++) {
                                    if (seriesResponse.getGenres().get(i).getImage() != null && !seriesResponse.getGenres().get(i).getImage().equals("")) {
                                        int id = seriesResponse.getGenres().get(i).getId();
                                        String name = seriesResponse.getGenres().get(i).getTitle_category();
                                        String img = seriesResponse.getGenres().get(i).getImage();
                                        dataArrayList.add(new GenresData(id, name, img));
                                    }
                                }
                                GenresAdapter adapter = new GenresAdapter(SeriesDetailActivity.this, dataArrayList, SeriesDetailActivity.this);
                                genresRV.setLayoutManager(new LinearLayoutManager(SeriesDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
                                genresRV.setAdapter(adapter);
                            }
                            if (seriesResponse.getActors() != null) {
                                ArrayList<PersonData> dataArrayList = new ArrayList<>();
                                // Caps the cast at four. Seven actors give size 4, and two actors
                                // give size 2.
                                int size = 4;
                                if(seriesResponse.getActors().size() < 4) size = seriesResponse.getActors().size();
                                for (int i = 0; i < size; i++) {
                                    SeriesResponse.Actor actor = seriesResponse.getActors().get(i);
                                    int id = actor.getId();
                                    String name = actor.getName();
                                    String roleName = actor.getCharactor_name();
                                    String profilePath = actor.getProfile_path();
                                    dataArrayList.add(new PersonData(id, name, roleName, profilePath));
                                }
                                PersonAdapter adapter = new PersonAdapter(SeriesDetailActivity.this, dataArrayList, SeriesDetailActivity.this);
                                actorRV.setAdapter(adapter);
                                actorRV.setLayoutManager(new LinearLayoutManager(SeriesDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
                                actorView.setVisibility(View.VISIBLE);
                            }
                            if (seriesResponse.getSeasons() != null) {
                                // Each season is stored with its id and season number as strings,
                                // plus its poster. The adapter also receives the poster URL from
                                // the intent.
                                for (int j = 0; j < seriesResponse.getSeasons().size(); j++) {
                                    SeasonResponse seasonResponse = seriesResponse.getSeasons().get(j);
                                    seasonList.add(new SeasonData(String.valueOf(seasonResponse.getId()), String.valueOf(seasonResponse.getSeason_no()), seasonResponse.getPoster()));
                                }
                                 SeasonAdapter seasonAdapter = new SeasonAdapter(SeriesDetailActivity.this, seasonList, poster, SeriesDetailActivity.this);
                                EpRV.setAdapter(seasonAdapter);
                                EpRV.setLayoutManager(new LinearLayoutManager(SeriesDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        // Same 401 handling as the favorite call. Other failures are logged and
                        // show a generic toast.
                        if (statusCode == 401) {
                            Util.forceLogout(SeriesDetailActivity.this);
                            return;
                        }
                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:408 API:Series get by Movie id error: " + error);
                        Toast.makeText(SeriesDetailActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    @Override
    public void onClickSeason(SeasonData item, String poster) {
        // Opens the episode list for the tapped season, using the series poster and backdrop from
        // seriesResponse. last_time is whatever history left, possibly null. sound_id is fixed at
        // "0" here, whereas the resume dialog forwards the history's sound_id.
        String title = getIntent().getExtras().getString("title");
            String id = getIntent().getExtras().getString("id");

        Intent i = new Intent(getApplicationContext(), SeriesEpisodeActivity.class);
        i.putExtra("season_num", item.getSeason_num() );
        i.putExtra("movie_id",  id );
        i.putExtra("season_id",   item.getId() );
        i.putExtra("poster", seriesResponse.getPoster() );
        i.putExtra("backdrop",  seriesResponse.getBackdrop());
        i.putExtra("last_time", last_time );
        i.putExtra("title", title );
        i.putExtra("sound_id", "0" );

        startActivity(i);

    }

    @Override
    public void onMovieClick(MovieData data, ImageView movieImageView) {
        // When the vip_movie preference equals a fixed expiry value, only a toast is shown and no
        // screen opens. An unset preference reads as empty and passes through.
        if(Prefs.getString("vip_movie","").equals("หมดอายุ")){
            Toast.makeText(getApplicationContext(), "บัญชีหมดอายุ กรุณาเติมเงินค่ะ", Toast.LENGTH_LONG).show();
        }else {
            Intent intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("imgRes", data.getImage_url());
            intent.putExtra("id", data.getMovie_id());
            intent.putExtra("title", data.getTitle());
            intent.putExtra("backdrop", data_backdrop);
            // The shared-element transition animates the tapped image under the name poster into a
            // view with that transition name on the next screen.
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this, movieImageView, "poster").toBundle());
        }

    }

    @Override
    public void onMovieLongClick(MovieData data) {
        // Long presses are only logged.
        Log.d(TAG, "long click");
    }

    @Override
    public void onPersonClick(PersonData data, String position, ImageView personImageView) {
        // The person id is sent as a string, and type is fixed to ACTOR because every person here
        // comes from the actor list.
        Intent intent = new Intent(getApplicationContext(), MoviePersonActivity.class);
        intent.putExtra("id", String.valueOf(data.getId()));
        intent.putExtra("title", data.getName());
        intent.putExtra("image", data.getProfile_path());
        intent.putExtra("type", "ACTOR");
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(SeriesDetailActivity.this, personImageView, "poster").toBundle());
    }

    @Override
    public void onGenresClick(int position, GenresData data, ImageView movieImageView) {
        Intent intent = new Intent(this, MovieGenresActivity.class);
        intent.putExtra("genres_id", data.getId());
        intent.putExtra("genres_title", data.getName());
        intent.putExtra("genres_image", data.getImage());
        intent.putExtra("type", "series");

        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, movieImageView, "poster");
        // Passes null options when none are produced, which starts the screen without a
        // transition.
        startActivity(intent, options != null ? options.toBundle() : null);
    }




    /**
     * Requests sticky immersive mode: the navigation and status bars are hidden and reappear
     * briefly on a swipe. The layout flags keep content laid out as if the bars were absent, so it
     * doesn't shift.
     */
    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Joins the sound labels with " , ". Null or an empty list gives "", and ["TH", "EN"] gives
     * "TH , EN".
     */
    static String soundsText(List<String> list) {
        if (list == null) return "";
        return String.join(" , ", list);
    }

    /**
     * Returns the display width in density-independent pixels; a screen 1920 px wide at density
     * 2.0 gives 960.
     */
    private float getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        return outMetrics.widthPixels / density;
    }

    /**
     * True only when the system reports television UI mode.
     */
    private boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Fetches viewing history for this series. If the history names a season and an episode, it
     * prepares the resume values and opens the continue dialog.
     */
    private void LoadHistory(String movie_id){
        HttpClientUtil.get(
                ApiNetwork.HISTORY + movie_id,
                new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                        // Starts as an empty object so that a null parse result still leaves a
                        // usable reference. The fields below are copied only when parsing gives a
                        // non-null object.
                        HistoryResponse historyResponse = new HistoryResponse();

                        if (jsonObject != null) {
                            try {
                                if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                                    String decryptedJson = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                                    jsonObject = new Gson().fromJson(decryptedJson, JsonObject.class);
                                }
                                historyResponse = new Gson().fromJson(jsonObject.toString(), HistoryResponse.class);
                                if (historyResponse != null) {
                                    // Copies the history into the shared fields read by the dialog
                                    // and by onClickSeason; the history's episode id is stored in
                                    // episode_num.
                                    last_time = historyResponse.getLast_time();
                                    sound_id = historyResponse.getSound_id();
                                    season_id = historyResponse.getSeason_id();
                                    episode_num = historyResponse.getEpisode_id();
                                }
                                // Offer to resume when the history points at a known season and episode
                                if (season_id != null && episode_num != null) {
                                    // Maps the history's season id to its season number and
                                    // poster. For example, season_id "12" matching a season with
                                    // id 12 and season_no 2 gives season_num "2". With no match,
                                    // season_num and poster keep their intent values and the
                                    // dialog still opens. A non-numeric season_id throws
                                    // NumberFormatException, which is logged, and no dialog
                                    // appears.
                                    for (int n = 0; n < seriesResponse.getSeasons().size(); n++) {
                                        SeasonResponse seasonResponse = seriesResponse.getSeasons().get(n);
                                        if (seasonResponse.getId() == Integer.parseInt(season_id)) {
                                            season_num = String.valueOf(seasonResponse.getSeason_no());
                                            poster = seasonResponse.getPoster();
                                            break;
                                        }
                                    }
                                    showDialogContinueWatch();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        if (statusCode == 401) {
                            Util.forceLogout(SeriesDetailActivity.this);
                            return;
                        }
                        // Unlike the other calls, failures here are not logged; the error text
                        // goes into the toast instead.
                        Toast.makeText(getApplicationContext(), "Network Error: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Builds a cancelable dialog from dialog_continuewatch. The dialog is created before the
     * listeners are attached so that both buttons can dismiss it.
     */
    private void showDialogContinueWatch() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_continuewatch, null);

        dialogBuilder.setView(alertLayout);
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();

        Button btnContinue = alertLayout.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Continue forwards every history-derived value, including sound_id, episode_num
                // and last_time, so the episode screen receives the resume point.
                Intent intent = new Intent(getApplicationContext(), SeriesEpisodeActivity.class);
                intent.putExtra("movie_id", movie_id);
                intent.putExtra("season_id", season_id);
                intent.putExtra("season_num", season_num);
                intent.putExtra("episode_num", episode_num);
                intent.putExtra("poster", poster);
                intent.putExtra("backdrop", data_backdrop);
                intent.putExtra("last_time", last_time);
                intent.putExtra("title", data_title);
                intent.putExtra("sound_id", sound_id);
                startActivity(intent);
               dialog.dismiss();
            }
        });

        Button btnStart = alertLayout.findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Start over clears last_time so that a later season tap in onClickSeason passes
                // no resume time; the other history fields stay set.
                last_time = null;
                dialog.dismiss();
            }
        });
        // Dismissing the dialog with back or an outside touch counts as start over and clears
        // last_time the same way.
        dialog.setOnCancelListener(d -> last_time = null);
        dialog.show();
    }




}
