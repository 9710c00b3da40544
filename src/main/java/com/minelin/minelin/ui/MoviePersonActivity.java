/*
 * Shows the titles linked to one person in a five-column grid, loading the first page when the
 * screen is created and further pages as the user scrolls down. onCreate reads the title, image,
 * id and type extras, fills the header and calls loadMovie, which sends a request only when the
 * type is "ACTOR". The first-page callback parses the response, stores last_page in totalPage,
 * builds the adapter and grid, then calls loadMore to attach a scroll listener. That listener
 * shares pageNumber, isLoading and totalPage with the first load and appends each later page
 * through the adapter's addItem. Tapping an item opens a series or movie detail screen with a
 * shared-element poster transition.
 */
package com.minelin.minelin.ui;

import android.app.ActivityOptions;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.MovieAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.MovieItemClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.Util;
import com.minelin.minelin.models.MovieData;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviePersonActivity extends AppCompatActivity implements MovieItemClickListener {

    /**
     * Assigned only inside the first-page success callback, so loadMore and its listener can only
     * run after that callback has set it.
     */
    RecyclerView MoviesRV;

    private List<MovieData> movieDataList;
    private ImageView poster;

    private TextView title;
    private String data_type, _source;

    private final String TAG = "MoviePersonActivity";

    private ProgressBar loading;
    private String personId;
    private boolean isLoading = false;
    /**
     * pageNumber is the last page requested and starts at 1 because loadMovie fetches page one;
     * the other three are refreshed from the layout manager on every scroll event.
     */
    private int pageNumber = 1, pastVisibleItems = 0, visibleItemCount = 0, totalItemCount = 0;
    private GridLayoutManager layoutManager;

    /**
     * Number of items still ahead of the visible window at which the next page is requested.
     */
    private final int viewThreshold = 6, previousTotal = 0;
    /**
     * last_page from the first response; it stays 0 until that response is parsed, and it caps the
     * pages loadMore will request.
     */
    private int totalPage = 0;

    /**
     * Re-applies the immersive flags each time the screen becomes visible, so they hold again
     * after returning from a detail screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hideNavigationBar();
    }

    /**
     * Sticky immersive mode lets a swipe show the bars briefly before they hide again; the two
     * LAYOUT flags lay content out as if the bars were gone, so it does not jump when they appear.
     */
    private void hideNavigationBar() {
        this.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar at window level and keeps the display awake while this screen is
        // showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();
        setContentView(R.layout.activity_movie_person);

        // Sets up the Prefs library on the default SharedPreferences, named after the package, in
        // private mode.
        new Prefs.Builder().setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // getExtras() is dereferenced directly, so the launching intent must carry extras; "type"
        // must be non-null, because loadMovie calls equals on it.
        String titleText = getIntent().getExtras().getString("title");
        String imageUrl = getIntent().getExtras().getString("image");
        personId = getIntent().getExtras().getString("id");
        data_type = getIntent().getExtras().getString("type");

        poster = findViewById(R.id.detail_img);
        // Glide is given the application context, so the image request is not tied to this
        // activity's lifecycle.
        Glide.with(getApplicationContext()).load(imageUrl).into(poster);


        title = findViewById(R.id.detail_title);
        title.setText(titleText);

        loading = findViewById(R.id.loading);
        loadMovie();
    }

    /**
     * Builds the person URL only for the type "ACTOR"; for any other type url stays null, no
     * request is sent, and the grid and scroll listener are never set up.
     */
    private void loadMovie() {
        String url = null;
        if (data_type.equals("ACTOR")) {
            url = ApiNetwork.MOVIE_ACTOR_V3 + personId;
        }

        if (url != null) {
            HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
                @Override
                public void onFailure(int statusCode, String error) {
                    // A 401 hands off to Util.forceLogout; any other failure is only logged, so
                    // the grid is never built and no further pages are requested.
                    if (statusCode == 401) {
                        Util.forceLogout(MoviePersonActivity.this);
                    } else {
                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    JsonObject responseData = new Gson().fromJson(result, JsonObject.class);
                    try {
                        // encrypted responses carry the real payload in "enc"
                        if (responseData.has("enc") && responseData.has("code") && responseData.has("xapp")) {
                            // The decrypted text is parsed again and replaces responseData, so the
                            // lookups below read the same "movie" shape from either form of the
                            // response.
                            result = Decrypt.ldecrypt(responseData.get("enc").toString());
                            responseData = new Gson().fromJson(result, JsonObject.class);
                        }
                        JsonObject movieJsonObject = responseData.getAsJsonObject("movie");
                        JsonArray data = movieJsonObject.getAsJsonArray("data");
                        // Saved before the items are read, so the page limit is known even if one
                        // item later fails to parse.
                        totalPage = movieJsonObject.get("last_page").getAsInt();
                        if (data != null) {
                            movieDataList = new ArrayList<>();
                            for (int counter = 0; counter < data.size(); counter++) {
                                JsonObject jsonObject = data.get(counter).getAsJsonObject();
                                Boolean hasTH2 = false;
                                // The sound array is matched as JSON text, so any entry containing
                                // "TH2" counts; for example ["EN","TH2"] gives true and ["EN"]
                                // gives false.
                                if( jsonObject.get("sound").getAsJsonArray().toString().contains("TH2"))
                                    hasTH2 = true;
                                // The six-argument MovieData form is used for first-page items;
                                // later pages use the eight-argument form with watch_time,
                                // category and sub_title.
                                movieDataList.add(new MovieData(
                                        jsonObject.get("id").getAsString(),
                                        jsonObject.get("title").getAsString(),
                                        jsonObject.get("image").getAsString(),
                                        jsonObject.get("type").getAsString(),
                                        jsonObject.get("poster_tag").getAsString(),
                                        hasTH2
                                ));
                            }
                        }
                    } catch (Exception e) {
                        // Parsing errors are caught here, so the adapter below still gets
                        // movieDataList as it stands: the entries added before the error, or the
                        // previous value if the error came before the list was created.
                        e.printStackTrace();
                    }
                    // Grid setup sits outside the try, so it runs whether or not parsing
                    // succeeded.
                    MoviesRV = findViewById(R.id.Rv_Movies);
                    MovieAdapter movieAdapter = new MovieAdapter(MoviePersonActivity.this, movieDataList, MoviePersonActivity.this);
                    MoviesRV.setAdapter(movieAdapter);
                    // Five columns in a vertical grid; the scroll listener reads positions from
                    // this same layoutManager field.
                    layoutManager = new GridLayoutManager(MoviePersonActivity.this, 5, RecyclerView.VERTICAL, false);
                    MoviesRV.setLayoutManager(layoutManager);
                    // Pages after the first reuse the same person URL; the category 0 becomes the
                    // string "0" in each appended MovieData.
                    loadMore(ApiNetwork.MOVIE_ACTOR_V3 + personId, 0);
                }
            });

        }
    }

    @Override
    public void onMovieClick(MovieData movieData, ImageView moviePoster) {
        Intent intent;
        if( movieData.getType().equals("series") ){
            intent = new Intent(this, SeriesDetailActivity.class);
            intent.putExtra("imgRes", movieData.getImage_url());
            intent.putExtra("id", movieData.getMovie_id());
            intent.putExtra("title",movieData.getTitle());
            intent.putExtra("season_id", movieData.getSeason_id());
            intent.putExtra("season_num", movieData.getSeason_no());
            intent.putExtra("episode_id", movieData.getEp_id());
            intent.putExtra("sound_id", movieData.getSound_id());
        }else{
            intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("imgRes", movieData.getImage_url());
            intent.putExtra("id", movieData.getMovie_id());
            intent.putExtra("title",movieData.getTitle());
        }

        // The shared element is named "poster", so the detail screen's image view needs that same
        // transition name for the animation to pair them.
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, moviePoster, "poster");
        startActivity(intent, options != null ? options.toBundle() : null);
    }

    /**
     * Long presses are accepted but do nothing.
     */
    @Override
    public void onMovieLongClick(MovieData movieData) {

    }
    /**
     * Resets pageNumber to 1 because page one is already shown, and removes old scroll listeners
     * so repeated calls do not stack duplicate loaders.
     */
    private void loadMore(String api, int cat_id) {
        pageNumber = 1;
        MoviesRV.clearOnScrollListeners();

        MoviesRV.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    // For example, with 40 items, 15 on screen and the first visible at position
                    // 20: 40 − 15 = 25, which is at most 20 + 6 = 26, so the next page is
                    // requested.
                    if (!isLoading && totalItemCount - visibleItemCount <= (pastVisibleItems + viewThreshold)) {
                        // The counter goes up before the limit check, so once totalPage is reached
                        // each later trigger still raises pageNumber while no request is made.
                        pageNumber++;
                        if (pageNumber <= totalPage) {
                            // isLoading blocks further triggers until the callback clears it,
                            // which keeps one page request in flight at a time.
                            isLoading = true;
                            loading.setVisibility(View.VISIBLE);
                            String url = "";
                            // Picks the separator from the base URL: a "?" after position 0
                            // appends "&page=N", otherwise "?page=N" is used; with page 2 and no
                            // query the suffix is "?page=2".
                            if (api.indexOf("?") > 0) url = api + "&page=" + pageNumber;
                            else url = api + "?page=" + pageNumber;
                            HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
                                @Override
                                public void onFailure(int statusCode, String error) {
                                    // Any failure hides the spinner, but isLoading is reset only
                                    // on the non-401 branch, which sends the user to
                                    // Util.forceLogout.
                                    if (statusCode == 401) {
                                        Util.forceLogout(MoviePersonActivity.this);
                                    } else {
                                        Toast.makeText(MoviePersonActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                                        isLoading = false;
                                    }
                                    loading.setVisibility(View.GONE);
                                }

                                @Override
                                public void onSuccess(String result) {
                                    JSONObject responseData;
                                    try {
                                        // Later pages are parsed with org.json, whose getString
                                        // fails on missing keys and so ends the loop through the
                                        // catch below.
                                        responseData = new JSONObject(result);
                                        if (responseData.has("enc") && responseData.has("code") && responseData.has("xapp")) {
                                            result = Decrypt.ldecrypt(responseData.getString("enc"));
                                            responseData = new JSONObject(result);
                                        }
                                        JSONObject movieJsonObject = responseData.getJSONObject("movie");
                                        JSONArray data = movieJsonObject.getJSONArray("data");
                                        if (data != null) {
                                            for (int counter = 0; counter < data.length(); counter++) {
                                                JSONObject jsonObject = data.getJSONObject(counter);
                                                String imageUrl = jsonObject.getString("image");
                                                // An image value without "http" anywhere is treated
                                                // as a relative path and gets a fixed asset prefix.
                                                if (imageUrl.indexOf("http") == -1) {
                                                    imageUrl = "https://s3.moviehub.example/assets/" +
                                                            jsonObject.getString("image");
                                                }
                                                MovieData movieData = new MovieData(
                                                        jsonObject.getString("id"),
                                                        jsonObject.getString("title"),
                                                        imageUrl,
                                                        jsonObject.getString("type"),
                                                        jsonObject.getString("watch_time"),
                                                        String.valueOf(cat_id),
                                                        jsonObject.getString("sub_title"),
                                                        jsonObject.getString("poster_tag")
                                                );
                                                ((MovieAdapter) MoviesRV.getAdapter()).addItem(movieData);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Items appended before the failing entry stay in the
                                        // grid; the rest of that page is skipped.
                                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                                    }
                                    // Reached after success or a caught parse error, so the next
                                    // scroll can request another page.
                                    isLoading = false;
                                    loading.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }
        });
    }
}
