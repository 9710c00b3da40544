/*
 * Shows the detail screen for one movie whose id, title and poster URL arrive as intent extras,
 * and sends taps on to the player, year, person, genre and other-movie screens. onCreate binds the
 * views and draws the poster and title at once. LoadMovie then fetches the detail and
 * recommendation responses. The detail callback fills the sounds list and then calls LoadHistory,
 * whose result sets last_time and sound_id and opens the resume dialog. Any response may arrive
 * wrapped in an object with enc, code and xapp fields; in that case the enc value goes through
 * Decrypt.ldecrypt and the result is parsed in its place.
 */
package com.minelin.minelin.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.GenresAdapter;
import com.minelin.minelin.Adapter.PersonAdapter;
import com.minelin.minelin.Adapter.PosterAdapter;
import com.minelin.minelin.Adapter.SoundAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.GenresClickListener;
import com.minelin.minelin.MovieItemClickListener;
import com.minelin.minelin.PersonClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.SoundClickListener;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.GenresData;
import com.minelin.minelin.models.MovieData;
import com.minelin.minelin.models.PersonData;
import com.minelin.minelin.models.SourceMovieData;
import com.minelin.minelin.models.api.HistoryResponse;
import com.minelin.minelin.models.api.MovieListResponse;
import com.minelin.minelin.models.api.MovieResponse;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements all four click listener interfaces itself, so it passes itself as the listener to
 * each adapter it builds and receives taps from the sound, person, poster and genre rows.
 */
public class MovieDetailActivity extends AppCompatActivity implements SoundClickListener, PersonClickListener, MovieItemClickListener, GenresClickListener {
    private final String TAG = MovieDetailActivity.class.getSimpleName();

    private TextView titleTextView, scoreTextView, direactor, soundTextView, descriptionTextView, yearTextView, actors, resolution, collection, trailer;
    private ImageView posterImageView, backdropImageView;
    /**
     * ActorRV and recommendRV are looked up inside the network callbacks, not in onCreate, so they
     * stay null until their responses arrive.
     */
    RecyclerView recommendRV, soundRV,genresRV,ActorRV;

    private LinearLayout sec_actor;
    private FrameLayout sec_movie;
    /**
     * Rebuilt from the actor list on each detail response and left null when the response has no
     * actor list. In that case the actor section is hidden, so PersonAdapter is never built from a
     * null list here.
     */
    private List<PersonData> data_persons;
    /**
     * Replaced by a new empty list at the start of each recommendation response, before parsing.
     */
    private List<MovieData> listRecommend;
    private Button favorite;

    /**
     * movie_id, title and image are copied from the intent extras in onCreate and forwarded
     * unchanged to PlayerActivity.
     */
    private String movie_id;
    private String image;
    private String title;
    private String backdrop_url;

    /**
     * Holds two kinds of value. LoadHistory stores a source name looked up by the history's index,
     * while onSoundClick stores the tapped position as text. The resume dialog's continue button
     * sends whichever was written last.
     */
    private String sound_id;

    /**
     * Appended to on every detail response and never cleared. Positions in this list are the
     * indexes that the history's sound_id and the sound_idx extras refer to.
     */
    ArrayList<SourceMovieData> sounds = new ArrayList<>();
    private List<SourceMovieData> sourceMovieDataList;
    /**
     * Resume point taken from history. While it is null or "0", a sound tap plays from the start;
     * otherwise the tap first asks whether to resume.
     */
    private String last_time;
    private String is_enable_subtitle;
    /**
     * Set from the tapped source in onSoundClick and sent as the sound_id extra by that method's
     * dialog buttons.
     */
    private String source_name;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNavigationBar();

        // Initialize Prefs
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // Prefs must already be built here, because the favorite click reads type from it.
        // getExtras() is not null-checked, so the activity must be started with the extras id,
        // title and imgRes, as onMovieClick does.
        movie_id = getIntent().getExtras().getString("id");
        title = getIntent().getExtras().getString("title");
        image = getIntent().getExtras().getString("imgRes");
        setContentView(R.layout.activity_movie_detail);

        titleTextView = findViewById(R.id.detail_title);
        posterImageView = findViewById(R.id.detail_img);
        sec_actor = findViewById(R.id.sec_actor);
        sec_movie = findViewById(R.id.sec_movie);
        favorite = findViewById(R.id.detail_button_favorite);
        direactor = findViewById(R.id.detail_director);
        actors = findViewById(R.id.detail_actors);
        yearTextView = findViewById(R.id.detail_year);
        descriptionTextView = findViewById(R.id.detail_description);
        backdropImageView = findViewById(R.id.background_bg);
        soundTextView = findViewById(R.id.detail_sound);
        scoreTextView = findViewById(R.id.detail_score);
        soundRV = findViewById(R.id.Rv_ep);
        genresRV = findViewById(R.id.genres_layout);

        // The poster comes straight from the intent URL, over a black placeholder, before any
        // network reply. Nothing later in this class reloads it from the detail response.
        Glide.with(getApplicationContext()).load(image)
                .placeholder(new ColorDrawable(Color.BLACK))
                .into(posterImageView);

        titleTextView.setText(title);

        // Toggles the favorite on the server. The icon follows the reply message, not a local
        // flag.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the same id extra that onCreate stored in movie_id.
                String id = getIntent().getStringExtra("id");
                Map<String, String> params = new HashMap<>();
                params.put("id", id);
                // Falls back to "movie" when no type has been saved in Prefs.
                params.put("type", Prefs.getString("type", "movie"));

                // Build the form data
                StringBuilder postData = new StringBuilder();
                // Joins the entries as key=value pairs separated by &, with values appended as
                // they are. For example, id 42 and type movie give id=42&type=movie or
                // type=movie&id=42, because HashMap iteration order is unspecified.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (postData.length() > 0) {
                        postData.append("&");
                    }
                    postData.append(param.getKey());
                    postData.append("=");
                    postData.append(param.getValue());
                }

                HttpClientUtil.postForm(ApiNetwork.MOVIE_FAVORITE, postData.toString(), new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);

                            if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                                String decryptedJson = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                                jsonObject = new Gson().fromJson(decryptedJson, JsonObject.class);
                            }

                            // This section is responsible for the main favorite list action.
                            Toast.makeText(getApplicationContext(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                            // The icon changes only when the message exactly equals one of the two
                            // strings below. Any other message is still shown in the toast but
                            // leaves the icon as it was.
                            String message_show=jsonObject.get("message").getAsString();

                            if(message_show.equals("ลบออกสำเร็จ")){// remove from list favorite
                                favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite_border, 0, 0, 0);
                            }else if(message_show.equals("เพิ่มหนังโปรดสำเร็จ")){// add to list favorite
                                favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite, 0, 0, 0);
                            }

                        }catch (Exception e) {
                                // A reply with no message field makes get return null, so
                                // getAsString throws and control lands here. No toast is shown and
                                // the icon does not change.
                                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:" + 400 + " " + e.getMessage());
                            }
                    }

                    @Override
                    public void onFailure(int responseCode, String errorMessage) {
                        // Only 401 gets a reaction, a forced logout. Other failures give the user
                        // no feedback.
                        if (responseCode == 401) {
                            Util.forceLogout(MovieDetailActivity.this);
                        }
                    }
                });

            }

        });

        // Opens MovieYearActivity with whatever text the year view currently shows. The detail
        // response fills that text from getYear.
        yearTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year=yearTextView.getText().toString();
                Intent intent = new Intent(MovieDetailActivity.this, MovieYearActivity.class);
                intent.putExtra("year", year);
                startActivity(intent);
            }
        });
        // Applies the immersive flags again after the content view and listeners are in place.
        hideNavigationBar();
        // Loads the detail, recommendation and, through the detail callback, history data for the
        // id taken from the intent.
        LoadMovie(movie_id);


    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * SYSTEM_UI_FLAG_IMMERSIVE_STICKY lets a swipe from the screen edge show the bars for a
     * moment. They hide again on their own without these flags being cleared.
     */
    private void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                // Hide the navigation bar buttons
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                // Hide the status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN

                // Let the content extend under the status bar with a stable layout
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onSoundClick(int position, SourceMovieData sourceMovieData) {
        // position is the index in sounds, stored as text; for example, tapping the second source
        // gives "1". This overwrites any source name that LoadHistory put in sound_id.
        sound_id = String.valueOf(position);
        source_name=sourceMovieData.getSource_name();
        // check dialog continute watch
        if (last_time != null && !last_time.equals("0")) {
            // Reached only when history gave a resume point other than "0" and the history dialog
            // was not closed with start over or cancel. This dialog reuses dialog_continuewatch.
            // Unlike showDialogContinueWatch, its start button opens the player, and cancelling it
            // keeps last_time.
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(MovieDetailActivity.this);
            View mView = getLayoutInflater().inflate(R.layout.dialog_continuewatch, null);
            mBuilder.setView(mView);
            mBuilder.setCancelable(true);
            final AlertDialog dialog = mBuilder.create();
            Button btn_continute = mView.findViewById(R.id.btn_continue);
            btn_continute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent new_intent = new Intent(getApplicationContext(), PlayerActivity.class);
                    new_intent.putExtra("id", movie_id);
                    new_intent.putExtra("image", image);
                    new_intent.putExtra("title", title);
                    new_intent.putExtra("is_enable_subtitle", is_enable_subtitle);
                    // The sound_id extra carries the source name, and sound_idx carries the
                    // position text set above.
                    new_intent.putExtra("sound_id", source_name);
                    new_intent.putExtra("sound_idx", (sound_id));
                    new_intent.putExtra("last_time", last_time);
                    startActivity(new_intent);
                    dialog.dismiss();
                }
            });
            // Starts the same player intent as continue but without last_time, so playback begins
            // at the start. last_time itself is kept for later taps.
            Button btn_start = mView.findViewById(R.id.btn_start);
            btn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent new_intent = new Intent(getApplicationContext(), PlayerActivity.class);
                    new_intent.putExtra("id", movie_id);
                    new_intent.putExtra("image", image);
                    new_intent.putExtra("title", title);
                    new_intent.putExtra("is_enable_subtitle", is_enable_subtitle);
                    new_intent.putExtra("sound_id", source_name);
                    new_intent.putExtra("sound_idx", (sound_id));
                    startActivity(new_intent);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // play movie from start
            Intent new_intent = new Intent(getApplicationContext(), PlayerActivity.class);
            // No resume point, so the player opens directly with the tapped source's name and
            // position.
            new_intent.putExtra("id", movie_id);
            new_intent.putExtra("image", image);
            new_intent.putExtra("title", title);
            new_intent.putExtra("is_enable_subtitle", is_enable_subtitle);
            new_intent.putExtra("sound_id", sourceMovieData.getSource_name());
            new_intent.putExtra("sound_idx", (String.valueOf(position)));
            startActivity(new_intent);
        }
    }

    /**
     * Opens MoviePersonActivity for the tapped actor, with type ACTOR and the numeric id converted
     * to text. The tapped image is animated as the shared element "poster".
     */
    @Override
    public void onPersonClick(PersonData personData, String position, ImageView imageView) {
        Intent intent = new Intent(getApplicationContext(), MoviePersonActivity.class);
        intent.putExtra("id", String.valueOf(personData.getId()));
        intent.putExtra("title", personData.getName());
        intent.putExtra("image", personData.getProfile_path());
        intent.putExtra("type", "ACTOR");

        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, imageView, "poster");
        startActivity(intent, options != null ? options.toBundle() : null);
    }

    /**
     * Opens another instance of this activity for the tapped recommendation. onCreate reads only
     * id, title and imgRes, so the watch_time extra is not used by this screen.
     */
    @Override
    public void onMovieClick(MovieData movieData, ImageView imageView) {
        Intent intent = new Intent(MovieDetailActivity.this, MovieDetailActivity.class);
        intent.putExtra("imgRes", movieData.getImage_url());
        intent.putExtra("id", movieData.getMovie_id());
        intent.putExtra("title", movieData.getTitle());
        intent.putExtra("watch_time", movieData.getLast_time());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, imageView, "poster");
        startActivity(intent, options != null ? options.toBundle() : null);
    }

    /**
     * Long presses on recommended posters are ignored.
     */
    @Override
    public void onMovieLongClick(MovieData movieData) {}

    /**
     * Starts three requests. The detail and recommend requests run independently of each other,
     * and the history request is sent only once the detail response has filled the sounds list,
     * which the history step reads.
     */
    private void LoadMovie(String movie_id) {
        String[] headers = new String[]{
                "X-Requested-With", "XMLHttpRequest",
                "Authorization", "Bearer " + Prefs.getString("token", ""),
                "X-App", "1",
                "X-Type", "app",
                "User-Agent", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
        };
        // Send a GET request
        HttpClientUtil.get(ApiNetwork.MOVIE_DETAIL_BY_ID_V3 + movie_id, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // The raw body is parsed before the try, and the unwrap and mapping happen inside
                // it.
                JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                // Starts as an empty MovieResponse, so if unwrapping or mapping fails, the code
                // below still runs against default values instead of null.
                MovieResponse movieResponse = new MovieResponse();
                try {
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String decryptedJson = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                        jsonObject = new Gson().fromJson(decryptedJson, JsonObject.class);
                    }
                    movieResponse = new Gson().fromJson(jsonObject.toString(), MovieResponse.class);
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:" + 400 + " " + e.getMessage());
                }

                try {
                    // movie source [s1,s2,s3]
                    if (movieResponse.getName() != null) {
                        // Each source name becomes one row, passed as both the second and third
                        // constructor argument after an empty first. For example, names TH and EN
                        // add rows at positions 0 and 1.
                        for (int i = 0; i < movieResponse.getName().size(); i++) {
                            String source = movieResponse.getName().get(i);
                            sounds.add(new SourceMovieData("", source, source));
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:" + 401 + " movie_id:" + movie_id + " wrong data:" + ex.getMessage());
                }
                // The adapter is installed even when no sources were added. Focus is requested so
                // the sound row is focused first.
                SoundAdapter adapter = new SoundAdapter(MovieDetailActivity.this, sounds, MovieDetailActivity.this);
                soundRV.setAdapter(adapter);
                soundRV.setLayoutManager(new LinearLayoutManager(MovieDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
                soundRV.scrollToPosition(0);
                soundRV.requestFocus();

                // Actor data is copied into PersonData here, but it is shown only by the actor
                // section check further down.
                ArrayList<MovieResponse.Actor> data_actors = movieResponse.getActor_list();

                if (data_actors != null) {
                    data_persons = new ArrayList<>();
                    for (int i = 0; i < data_actors.size(); i++) {
                        MovieResponse.Actor actor = data_actors.get(i);
                        String photo_url = actor.getProfile_path();
                        data_persons.add(new PersonData(actor.getId(), actor.getName(),actor.getCharactor_name(), photo_url));
                    }
                }

                // Set backdrop image
                 if(movieResponse.getBackdrop_path()!=null) {
                     // The backdrop URL is kept in a field as well as loaded.
                     backdrop_url=movieResponse.getBackdrop_path();
                     // The SimpleTarget fixes the decode size at 1920 by 1080 instead of the
                     // view's measured size, and the result is set on the view directly.
                     Glide.with(getApplicationContext()).load(movieResponse.getBackdrop_path()).into
                             (new SimpleTarget<Drawable>(1920, 1080) {
                                 @Override
                                 public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                     backdropImageView.setImageDrawable(resource);
                                 }
                             });
                 }


                if (movieResponse.getGenres() != null) {
                    ArrayList<GenresData> listGenres = new ArrayList<>();
                    for (int i = 0; i < movieResponse.getGenres().size(); i++) {
                        // Keeps only genres that have a non-empty image. For example, three genres
                        // where one has image "" give the adapter two entries.
                        if ((movieResponse.getGenres().get(i).getImage() != null) && !(movieResponse.getGenres().get(i).getImage().equals(""))) {
                            int id = movieResponse.getGenres().get(i).getId();
                            String genreTitle=movieResponse.getGenres().get(i).getTitle_category();
                            String genreImage=movieResponse.getGenres().get(i).getImage();
                            listGenres.add(new GenresData(id, genreTitle, genreImage));
                        }
                    }

                    GenresAdapter genresAdapter = new GenresAdapter(MovieDetailActivity.this, listGenres, MovieDetailActivity.this);
                    genresRV.setLayoutManager(new LinearLayoutManager(MovieDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
                    genresRV.setAdapter(genresAdapter);
                }

                // Text fields are filled straight from the response, so a failed mapping leaves
                // them at the empty response's defaults.
                descriptionTextView.setText(movieResponse.getDescription());
                scoreTextView.setText(String.valueOf(movieResponse.getScore()));
                yearTextView.setText(movieResponse.getYear());

                // Update the favorite checkbox to reflect the current state (checked or unchecked)
                if (movieResponse.getIs_favorite() != null) {
                    // A null is_favorite shows the border icon, the same as false.
                    if(movieResponse.getIs_favorite()){
                        favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite, 0, 0, 0);
                    } else {
                        favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite_border, 0, 0, 0);
                    }
                } else {
                    favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_favorite_border, 0, 0, 0);
                }

                // The actor section is shown only for a non-empty list. Otherwise it is hidden and
                // collapsed to zero size so it takes no room. data_persons is non-null inside this
                // branch because the same list was non-null above.
                if ((movieResponse.getActor_list() != null) && (movieResponse.getActor_list().size()>0)) {
                    sec_actor.setVisibility(View.VISIBLE);
                    sec_actor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ActorRV = findViewById(R.id.Rv_Actor);
                    PersonAdapter personAdapter = new PersonAdapter(MovieDetailActivity.this, data_persons, MovieDetailActivity.this);
                    ActorRV.setAdapter(personAdapter);
                    ActorRV.setLayoutManager(new LinearLayoutManager(MovieDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));
                } else {
                    sec_actor.setVisibility(View.GONE);
                    sec_actor.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
                // History is requested only from here, after sounds is filled. A failed detail
                // request never reaches this call, so last_time stays null.
                LoadHistory(movie_id);
            }

            @Override
            public void onFailure(int responseCode, String errorMessage) {
                // 401 forces a logout and skips the toast; any other failure shows the error
                // message.
                if (responseCode == 401) {
                    Util.forceLogout(MovieDetailActivity.this);
                    return;
                }
                Toast.makeText(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });


        // Runs alongside the detail request and touches none of its state, so either may finish
        // first.
        HttpClientUtil.get(ApiNetwork.MOVIE_RECOMMEND_V3 + movie_id, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // If parsing fails partway, the movies added so far stay in the list and the
                // adapter below is still installed, possibly with no items.
                listRecommend = new ArrayList<>();
                try {
                    JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);

                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String decryptedJson = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                        jsonObject = new Gson().fromJson(decryptedJson, JsonObject.class);
                    }

                    MovieListResponse results = new Gson().fromJson(jsonObject.toString(), MovieListResponse.class);
                    // The movie list sits under getMovie().getData(). A missing level throws and
                    // is caught below.
                    ArrayList<MovieListResponse.Movie.Data> data = results.getMovie().getData();

                    for (int i = 0; i < data.size(); i++) {
                        // Each recommendation is tagged with type movie, and its id is converted
                        // to text. A sound value containing TH2 sets the final flag to true.
                        MovieListResponse.Movie.Data d = data.get(i);

                        // A movie without a sound value counts as one without TH2.
                        MovieData movie = new MovieData(String.valueOf(d.getId()), d.getTitle(), d.getImage(), "movie", d.getPoster_tag(), d.getSound() != null && d.getSound().contains("TH2"));
                        listRecommend.add(movie);

                    }

                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:" + 400 + " " + e.getMessage());
                }

                // The recommendation row is installed on every success, including after a parse
                // error.
                recommendRV=findViewById(R.id.Rv_Recommend);
                PosterAdapter posterAdapter = new PosterAdapter(MovieDetailActivity.this, listRecommend, MovieDetailActivity.this);
                recommendRV.setAdapter(posterAdapter);
                recommendRV.setLayoutManager(new LinearLayoutManager(MovieDetailActivity.this,LinearLayoutManager.HORIZONTAL,false));
            }

            @Override
            public void onFailure(int responseCode, String errorMessage) {
                if (responseCode == 401) {
                    Util.forceLogout(MovieDetailActivity.this);
                    return;
                } else {
                    Log.d("api", "ERROR !! " + errorMessage);
                    // Non-401 failures show the code and message together, for example 500
                    // followed by the server text.
                    Toast.makeText(getApplicationContext(), responseCode + ":" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Fetches the saved watch position for this movie. It must run after sounds is filled, because
     * the stored index is looked up in that list.
     */
    private void LoadHistory(String movieId) {
        String[] headers = new String[]{
                "X-Requested-With", "XMLHttpRequest",
                "Authorization", "Bearer " + Prefs.getString("token", ""),
                "X-App", "1",
                "X-Type", "app",
                "User-Agent", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
        };
        HttpClientUtil.get(ApiNetwork.HISTORY + movieId, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                HistoryResponse result = new HistoryResponse();
                // Gson returns null for an empty body, so an empty history reply leaves last_time
                // and sound_id unchanged and shows no dialog.
                if (jsonObject != null) {
                    try {
                        if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                            String decryptedJson = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                            jsonObject = new Gson().fromJson(decryptedJson, JsonObject.class);
                        }

                        result = new Gson().fromJson(jsonObject.toString(), HistoryResponse.class);
                        if (result != null) {
                            last_time = result.getLast_time();
                            try {
                                // Maps the stored index to a source name. For example, "1" with
                                // sources TH and EN gives "EN". A value that is out of range, not
                                // a number or null throws and leaves sound_id as "".
                                sound_id = sounds.get(Integer.parseInt(result.getSound_id())).getSource_name();
                            } catch (Exception ex) {
                                sound_id = "";
                                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:" + 400 + " " + ex.getMessage());
                            }
                            // The dialog opens for any parsed history without checking last_time,
                            // and it receives the index text as stored rather than the looked-up
                            // name.
                            showDialogContinueWatch(result.getSound_id());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:" + 400 + " " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, String errorMessage) {
                if (responseCode == 401) {
                    Util.forceLogout(MovieDetailActivity.this);
                    return;
                }
                Toast.makeText(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true when PackageManager has information for the given package name, and false when
     * it throws NameNotFoundException.
     */
    private boolean isPlayerInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Gives the same result as isPlayerInstalled, holding the PackageManager in a local variable
     * first.
     */
    private boolean isPlayerInstalledOr(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens MovieGenresActivity for the tapped genre with type movie. The id, name and image are
     * passed as extras, and the tapped image is the shared element "poster".
     */
    @Override
    public void onGenresClick(int position, GenresData genresData, ImageView imageView) {
        Intent intent = new Intent(this, MovieGenresActivity.class);
        intent.putExtra("genres_id", genresData.getId());
        intent.putExtra("genres_title", genresData.getName());
        intent.putExtra("genres_image", genresData.getImage());
        intent.putExtra("type", "movie");

        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, imageView, "poster");
        startActivity(intent, options != null ? options.toBundle() : null);
    }

    /**
     * Offers to resume from the saved point. Continue passes the source name, its position in the
     * list (the history's sound_id, as sound_idx) and last_time. Start over and cancel both clear
     * last_time, so the next sound click plays from the beginning.
     */
    private void showDialogContinueWatch(String sound_idx) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(MovieDetailActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_continuewatch, null);
        mBuilder.setView(mView);
        mBuilder.setCancelable(true);
        final AlertDialog dialog = mBuilder.create();
        Button btn_continute = mView.findViewById(R.id.btn_continue);
        btn_continute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent new_intent = new Intent(getApplicationContext(), PlayerActivity.class);
                new_intent.putExtra("id", movie_id);
                new_intent.putExtra("image", image);
                new_intent.putExtra("title", title);
                new_intent.putExtra("is_enable_subtitle", is_enable_subtitle);
                // Sends the source name from history, unless a sound tap has since replaced
                // sound_id with a position.
                new_intent.putExtra("sound_id", sound_id);
                new_intent.putExtra("sound_idx", sound_idx);
                new_intent.putExtra("last_time", last_time);
                startActivity(new_intent);
                dialog.dismiss();
            }
        });
        Button btn_start = mView.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog and does not open the player; the user then picks a
                // source, and onSoundClick plays it from the beginning.
                last_time = null;
                dialog.dismiss();
            }
        });

        // Set the OnCancelListener for the dialog
        dialog.setOnCancelListener(dialogInterface -> {
            // Fires for a back press or a tap outside because the dialog is cancelable. The
            // dismiss calls in the buttons do not trigger it, which is why start over clears
            // last_time itself.
            last_time = null;
        });

        // Shown on each history response, so a second detail load would open another dialog.
        dialog.show();
    }
}
