/*
 * Shows one genre as a five-column grid of titles, fetched from the genre endpoint and extended
 * page by page while the user scrolls down. onCreate reads the genre id, name, poster and type
 * from the launching intent, then loadMovie fetches the first page. It also records the last page
 * number and builds the adapter and layout manager. loadMore then installs a scroll listener that
 * requests further pages and appends their items to that adapter. Tapping an item opens a series
 * or movie detail screen with a shared poster transition.
 */
package com.minelin.minelin.ui;

import android.app.ActivityOptions;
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

public class MovieGenresActivity extends AppCompatActivity implements MovieItemClickListener {
    private final String TAG = MovieGenresActivity.class.getSimpleName();
    private List<MovieData> movieDataList;
    RecyclerView MoviesRV;
    private TextView title;
    private ImageView poster;
    private int genres_id;
    private GridLayoutManager layoutManager;
    private String data_type;
    /**
     * Set while a page request is in flight, so further scroll events don't start a second request
     * for the same or next page.
     */
    private boolean isLoading = false;
    private final boolean requestFocus = false;
    private int pageNumber = 1;
    private ProgressBar loading;
    /**
     * The next three counters are refreshed from the layout manager on each scroll event and feed
     * the near-bottom check.
     */
    private int pastVisibleItems = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    /**
     * Number of items from the end at which the next page is requested.
     */
    private final int viewThreshold = 5;
    private String source;
    private final int previousTotal = 0;
    /**
     * Taken from "last_page" of the first response and compared against pageNumber before each
     * further request.
     */
    private int totalPage = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplied on every start, since the hidden navigation bar can reappear after the
        // activity returns to the foreground.
        hideNavigationBar();
    }

    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY keeps the bars hidden after a swipe briefly reveals them, and the
        // LAYOUT flags keep the content laid out as if the bars were absent.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();
        
        setContentView(R.layout.activity_movie_genres);

        // Configures the Prefs library to use the package-named preferences file in private mode.
        new Prefs.Builder()
                .setContext(this)
                .setMode(MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // The launching intent must carry extras, or getExtras() returns null; "genres_id",
        // "genres_title", "genres_image" and "type" are read from them.
        genres_id = getIntent().getExtras().getInt("genres_id");
        String genres_name = getIntent().getExtras().getString("genres_title");
        String genres_poster = getIntent().getExtras().getString("genres_image");
        data_type = getIntent().getExtras().getString("type");

        title = findViewById(R.id.genres_title);
        poster = findViewById(R.id.genres_poster);
        loading = findViewById(R.id.loading);

        title.setText(genres_name);
        Glide.with(getApplicationContext())
                .load(genres_poster)
                .into(poster);
        loadMovie(genres_id, data_type);
    }

    private void loadMovie(int genresId, String type) {
        // Requests the first page without a page parameter; later pages go through genrePageUrl.
        HttpClientUtil.get(ApiNetwork.MOVIE_GENRE + genresId + "?type=" + type, new HttpClientUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // A 401 response forces a logout and skips the log line.
                if (statusCode == 401) {
                    Util.forceLogout(MovieGenresActivity.this);
                    return;
                }
                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + errorMessage);
            }

            @Override
            public void onSuccess(String response) {
                JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                try {
                    // A response carrying "enc", "code" and "xapp" is treated as wrapped: its
                    // "enc" value goes through Decrypt.ldecrypt and the result is parsed again.
                    // Otherwise the response itself is used.
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String decryptedValue = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                        jsonObject = new Gson().fromJson(decryptedValue, JsonObject.class);
                    }

                    JsonObject movieJsonObject = jsonObject.getAsJsonObject("movie");
                    JsonArray movieResults = movieJsonObject.getAsJsonArray("data");
                    // The page count must be read here, because the scroll listener stops
                    // requesting once pageNumber passes it.
                    totalPage = movieJsonObject.get("last_page").getAsInt();

                    if (movieResults != null) {
                        movieDataList = new ArrayList<>();
                        for (int i = 0; i < movieResults.size(); i++) {
                            JsonObject movieItem = movieResults.get(i).getAsJsonObject();

                            // The whole sound array is turned into JSON text and matched by
                            // substring, so "TH2" anywhere in it sets the Thai-sub flag.
                            String sound = movieItem.get("sound").getAsJsonArray().toString();
                            Boolean hasTH2 = false;
                            if (sound.contains("TH2")){
                                hasTH2 = true;
                            }

                            // The first page builds items with the six-argument MovieData
                            // constructor that carries the TH2 flag.
                            movieDataList.add(new MovieData(movieItem.get("id").getAsString(), movieItem.get("title").getAsString(), movieItem.get("image").getAsString(), movieItem.get("type").getAsString(), movieItem.get("poster_tag").getAsString(),hasTH2));
                        }
                    }

                } catch (Exception e) {
                    // A parse failure is only printed, and execution continues to the adapter
                    // setup below.
                    e.printStackTrace();
                }

                // The adapter and layout manager are created only after the first response, and
                // layoutManager must exist before loadMore because its listener reads from it.
                MoviesRV = findViewById(R.id.Rv_Movies);
                MovieAdapter adapter = new MovieAdapter(MovieGenresActivity.this, movieDataList, MovieGenresActivity.this);
                MoviesRV.setAdapter(adapter);
                // Vertical grid with five items per row.
                layoutManager = new GridLayoutManager(MovieGenresActivity.this, 5, RecyclerView.VERTICAL, false);
                MoviesRV.setLayoutManager(layoutManager);
                loadMore(genres_id);

            }
        });
    }

    @Override
    public void onMovieClick(MovieData movieData, ImageView movieImageView) {
        String type = movieData.getType();
        Intent intent;
        // Series items also pass season, episode and sound ids to the series screen; other types
        // get only image, id and title.
        if (type.equals("series")) {
            intent = new Intent(this, SeriesDetailActivity.class);
            intent.putExtra("imgRes", movieData.getImage_url());
            intent.putExtra("id", movieData.getMovie_id());
            intent.putExtra("title", movieData.getTitle());
            intent.putExtra("season_id", movieData.getSeason_id());
            intent.putExtra("season_num", movieData.getSeason_no());
            intent.putExtra("episode_id", movieData.getEp_id());
            intent.putExtra("sound_id", movieData.getSound_id());

        } else {
            intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("imgRes", movieData.getImage_url());
            intent.putExtra("id", movieData.getMovie_id());
            intent.putExtra("title", movieData.getTitle());
        }

        // Shares the tapped poster view under the transition name "poster" with the detail screen.
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(MovieGenresActivity.this, movieImageView, "poster");

        if (options != null) {
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    static String genrePageUrl(int genresId, String type, int pageNumber) {
        // For example, genresId 12, type "movie" and page 3 give MOVIE_GENRE +
        // "12?type=movie&page=3".
        return ApiNetwork.MOVIE_GENRE + genresId + "?type=" + type
                + "&page=" + pageNumber;
    }

    private void loadMore(int genres_id) {
        // Paging restarts at page 1, and old scroll listeners are cleared so repeated calls don't
        // stack duplicate listeners.
        pageNumber = 1;
        MoviesRV.clearOnScrollListeners();
        MoviesRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls can trigger a fetch.
                if (dy > 0) {
                    if (isLoading) return;
                    // The fetch starts near the end of the list: with 20 items, 10 visible and the
                    // first visible at position 5, 20 − 10 = 10 ≤ 5 + 5, so the next page is
                    // requested.
                    if ((totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        // pageNumber is incremented before the check, so it keeps rising on later
                        // scrolls even when no request is sent.
                        pageNumber++;
                        // The request is sent only when Util.isPastLastPage(pageNumber, totalPage)
                        // returns false.
                        if (!Util.isPastLastPage(pageNumber, totalPage)) {
                            isLoading = true;
                            HttpClientUtil.get(genrePageUrl(genres_id, data_type, pageNumber), new HttpClientUtil.HttpCallback() {
                                @Override
                                public void onFailure(int statusCode, String errorMessage) {
                                    if (statusCode == 401) {
                                        Util.forceLogout(MovieGenresActivity.this);
                                        return;
                                    }
                                    // Other failures show a toast and clear isLoading, so the next
                                    // scroll can retry.
                                    Toast.makeText(MovieGenresActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                                    isLoading = false;
                                }

                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                                            String decryptedValue = Decrypt.ldecrypt(jsonObject.getString("enc"));
                                            jsonObject = new JSONObject(decryptedValue);
                                        }

                                        JSONArray movieArray = jsonObject.getJSONObject("movie").getJSONArray("data");
                                        if (movieArray != null) {
                                            for (int i = 0; i < movieArray.length(); i++) {
                                                JSONObject movieItem = movieArray.getJSONObject(i);
                                                // An "image" value containing "http" anywhere is
                                                // used as is. Otherwise it is prefixed with
                                                // ApiNetwork.DOMAIN, for example "/img/a.jpg"
                                                // becomes DOMAIN + "/img/a.jpg".
                                                int strPosition = movieItem.getString("image").indexOf("http");
                                                String imageUrl = ApiNetwork.DOMAIN + movieItem.getString("image");
                                                if (strPosition != -1) {
                                                    imageUrl = movieItem.getString("image");
                                                }
                                                // Later pages use the eight-argument MovieData
                                                // constructor with "watch_time", an empty string and
                                                // "sub_title", and compute no TH2 flag.
                                                MovieData movieData = new MovieData(movieItem.getString("id"), movieItem.getString("title"), imageUrl, movieItem.getString("type"), movieItem.getString("watch_time"), "", movieItem.getString("sub_title"), movieItem.getString("poster_tag"));
                                                // Each item is appended straight to the adapter
                                                // built in loadMovie, so that adapter must be a
                                                // MovieAdapter.
                                                MovieAdapter movieAdapter = (MovieAdapter) MoviesRV.getAdapter();
                                                movieAdapter.addItem(movieData);
                                            }
                                        }

                                    } catch (Exception e) {
                                        // Parse errors are logged, and the steps below still clear
                                        // isLoading so paging can continue.
                                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                                    }
                                    isLoading = false;
                                    // Hides the loading indicator once the page has been handled,
                                    // whether or not parsing succeeded.
                                    loading.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onMovieLongClick(MovieData movieData) {
    }
}
