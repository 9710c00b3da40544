/*
 * Lists movies from one year in a five-column grid, loading the first page when the screen is
 * created and appending later pages while the user scrolls down. onCreate reads the year extra,
 * using an empty string if it is absent, shows it as the title and calls loadMovie with the type
 * "movie". The first-page callback parses the results, stores last_page in totalPage, builds the
 * adapter and grid, and then calls loadMore, whose scroll listener requests page 2 onward from the
 * same type and year path. pageNumber, isLoading and totalPage are shared between the two loaders,
 * and tapping an item opens a series or movie detail screen with a poster transition.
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

public class MovieYearActivity extends AppCompatActivity implements MovieItemClickListener {

    /**
     * Assigned only in the first-page callback, so the scroll listener set up in loadMore depends
     * on that callback having run.
     */
    RecyclerView MoviesRV;

    private List<MovieData> movieDataList;

    private TextView title;
    private String year, data_type, _source;

    private final String TAG = "MovieYearActivity";

    private ProgressBar loading;
    private boolean isLoading = false;
    private final boolean requestFocus = false;
    /**
     * pageNumber starts at 1 because loadMovie fetches page one; the other three are refreshed
     * from the layout manager on every scroll.
     */
    private int pageNumber = 1, pastVisibleItems = 0, visibleItemCount = 0, totalItemCount = 0;
    private GridLayoutManager layoutManager;

    /**
     * Number of items still ahead of the visible window at which the next page is requested.
     */
    private final int viewThreshold = 5, previousTotal = 0;
    /**
     * last_page from the first response; it is 0 until that response arrives.
     */
    private int totalPage = 0;

    /**
     * Re-applies the immersive flags whenever the screen becomes visible again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hideNavigationBar();
    }

    /**
     * Sticky immersive mode lets a swipe show the bars briefly before they hide again; the LAYOUT
     * flags keep content from shifting when they appear.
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
        // Hides the status bar and keeps the display on while this screen is active.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();
        setContentView(R.layout.activity_movie_year);

        // Sets up the Prefs library on the default SharedPreferences, named after the package.
        new Prefs.Builder().setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // The default keeps year non-null even without the extra, but getExtras() itself must not
        // be null.
        year = getIntent().getExtras().getString("year", "");

        title = findViewById(R.id.year_title);
        loading = findViewById(R.id.loading);
        title.setText(year);

        loadMovie("movie", year);
    }

    /**
     * The request path is MOVIE_YEAR followed by "<type>/<year>"; the first page is fetched
     * without a page parameter.
     */
    private void loadMovie(String type, String year) {

        HttpClientUtil.get(ApiNetwork.MOVIE_YEAR + type + "/" + year, new HttpClientUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, String error) {
                // A 401 forces logout; other failures are only logged, leaving the grid unbuilt
                // and no scroll listener attached.
                if (statusCode == 401) {
                    Util.forceLogout(MovieYearActivity.this);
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
                        // lookups below work on either form.
                        result = Decrypt.ldecrypt(responseData.get("enc").toString());
                        responseData = new Gson().fromJson(result, JsonObject.class);
                    }
                    JsonObject movieJsonObject = responseData.getAsJsonObject("movie");
                    JsonArray data = movieJsonObject.getAsJsonArray("data");
                    // Stored before the items are read, so loadMore knows the page limit even if
                    // an item fails to parse.
                    totalPage = movieJsonObject.get("last_page").getAsInt();
                    if (data != null) {
                        movieDataList = new ArrayList<>();
                        for (int counter = 0; counter < data.size(); counter++) {
                            JsonObject jsonObject = data.get(counter).getAsJsonObject();
                            Boolean hasTH2 = false;
                            // Matches "TH2" anywhere in the sound array's JSON text; for example
                            // ["TH2"] gives true.
                            if( jsonObject.get("sound").getAsJsonArray().toString().contains("TH2"))
                                hasTH2 = true;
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
                    // After a parse error, the adapter is still built with whatever movieDataList
                    // holds at that point.
                    e.printStackTrace();
                }
                // Grid setup runs after the try, whatever the parse outcome.
                MoviesRV = findViewById(R.id.Rv_Movies);
                MovieAdapter movieAdapter = new MovieAdapter(MovieYearActivity.this, movieDataList, MovieYearActivity.this);
                MoviesRV.setAdapter(movieAdapter);
                layoutManager = new GridLayoutManager(MovieYearActivity.this, 5, RecyclerView.VERTICAL, false);
                MoviesRV.setLayoutManager(layoutManager);
                // Passes the same type and year so later pages come from the same listing as page
                // one.
                loadMore("movie", year);
            }
        });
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

        // The shared element name "poster" must match the target screen's image view for the
        // transition to pair them.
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
     * Starts counting from page 1 because page one is already shown, and clears old listeners so
     * only one loader is attached.
     */
    private void loadMore(String type, String year) {

        pageNumber = 1;
        MoviesRV.clearOnScrollListeners();
        MoviesRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (dy > 0) {
                    // For example, with 30 items, 10 on screen and the first visible at position
                    // 20: 30 − 10 = 20, which is at most 20 + 5 = 25, so the next page is
                    // requested.
                    if (!isLoading && totalItemCount - visibleItemCount <= (pastVisibleItems + viewThreshold)) {
                        pageNumber++;
                        // The incremented page and the totalPage from the first response go to
                        // Util.isPastLastPage, and a request is made only when it returns false.
                        if (!Util.isPastLastPage(pageNumber, totalPage)) {
                            // isLoading holds off further triggers until a callback clears it,
                            // keeping one request in flight at a time.
                            isLoading = true;
                            loading.setVisibility(View.VISIBLE);
                            // The page is always added with "?", since the year path carries no
                            // query of its own.
                            HttpClientUtil.get(ApiNetwork.MOVIE_YEAR + type + "/"  + year + "?page=" + pageNumber, new HttpClientUtil.HttpCallback() {
                                @Override
                                public void onFailure(int statusCode, String error) {
                                    // Logs out on a 401 or when the error text contains the JWT
                                    // message; only the other branch clears isLoading and hides
                                    // the spinner.
                                    if (statusCode == 401 || (error != null && error.contains("missing or malformed jwt"))) {
                                        Util.forceLogout(MovieYearActivity.this);
                                    } else {
                                        Toast.makeText(MovieYearActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                                        isLoading = false;
                                        loading.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onSuccess(String result) {
                                    JSONObject responseData;
                                    try {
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
                                                // Relative image paths get ApiNetwork.DOMAIN in
                                                // front; any value containing "http" is used as is,
                                                // e.g. "a.jpg" becomes DOMAIN + "a.jpg".
                                                String webBaseUrl = ApiNetwork.DOMAIN;
                                                if (jsonObject.getString("image").indexOf("http") != -1) {
                                                    webBaseUrl = "";
                                                }
                                                MovieData movieData = new MovieData(
                                                        jsonObject.getString("id"),
                                                        jsonObject.getString("title"),
                                                        webBaseUrl + jsonObject.getString("image"),
                                                        jsonObject.getString("type"),
                                                        jsonObject.getString("watch_time"),
                                                        "",
                                                        jsonObject.getString("sub_title"),
                                                        jsonObject.getString("poster_tag")
                                                );
                                                ((MovieAdapter) MoviesRV.getAdapter()).addItem(movieData);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A missing key or bad JSON stops the page here; items
                                        // already appended stay.
                                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                                    }
                                    // Reached after success or a caught error, so scrolling can
                                    // trigger the next page again.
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
