/*
 * Runs the main browse screen, where a side menu picks a content type, two horizontal strips
 * narrow it to a category and subcategory, and MovieRV shows what the server returns: movies,
 * series, TV channels, football or muay matches, or promotions. The fields selType and selCat hold
 * the current type and category, and most loaders install their own adapter and layout manager on
 * MovieRV. loadMore then attaches one scroll listener that fetches later pages, and the
 * loadMoreGeneration counter lets replies for a replaced listing be ignored. Any response that
 * carries enc, code and xapp keys is decrypted before it is parsed. The screen also copies account
 * data into Prefs, checks for a newer APK and offers to download it, and hands voice results to
 * the search box.
 */
package com.minelin.minelin.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.CustomListAdaptar;
import com.minelin.minelin.Adapter.MatchAdapter;
import com.minelin.minelin.Adapter.MovieAdapter;
import com.minelin.minelin.Adapter.MuayAdapter;
import com.minelin.minelin.Adapter.PromotionAdapter;
import com.minelin.minelin.Adapter.Submenu2Adapter;
import com.minelin.minelin.Adapter.SubmenuAdapter;
import com.minelin.minelin.Adapter.SubmenuFootballAdapter;
import com.minelin.minelin.Adapter.TvAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.BuildConfig;
import com.minelin.minelin.EventBus.PackageEvent;
import com.minelin.minelin.EventBus.RemoveHistoryEvent;
import com.minelin.minelin.FootballMatchClickListener;
import com.minelin.minelin.MovieItemClickListener;
import com.minelin.minelin.MuayMatchClickListener;
import com.minelin.minelin.R;
import com.minelin.minelin.SubmenuItemClickListener;
import com.minelin.minelin.Util;
import com.minelin.minelin.dialog.ChannelDialog;
import com.minelin.minelin.dialog.ConfirmRemoveHistoryDialog;
import com.minelin.minelin.dialog.ExpireDialog;
import com.minelin.minelin.dialog.RedeemDialog;
import com.minelin.minelin.dialog.SoundDialog;
import com.minelin.minelin.dialog.TopupDialog;
import com.minelin.minelin.dialog.VipDialog;
import com.minelin.minelin.models.CategoryMenuData;
import com.minelin.minelin.models.FootballMatchData;
import com.minelin.minelin.models.MenuData;
import com.minelin.minelin.models.MovieData;
import com.minelin.minelin.models.PromotionData;
import com.minelin.minelin.models.SourceMovieData;
import com.minelin.minelin.models.TvData;
import com.minelin.minelin.models.api.CategoriesResponse;
import com.minelin.minelin.models.api.FootballMatchResponse;
import com.minelin.minelin.models.api.MovieListResponse;
import com.minelin.minelin.models.api.MovieResponse;
import com.minelin.minelin.models.api.MuayMatchResponse;
import com.minelin.minelin.models.api.PromotionResponse;
import com.minelin.minelin.models.api.TVSResponse;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.network.SpeedTest;
import com.minelin.minelin.vpn.TunnelController;
import com.minelin.minelin.vpn.TunnelProxySelector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapters built in this class receive this activity as their click listener. Movie, football,
 * muay and category clicks therefore all come back to the handlers below, which read selType,
 * selCat and the expiry date kept in Prefs to decide what to load or which screen to open.
 */
public class HomeActivity extends AppCompatActivity implements MovieItemClickListener, FootballMatchClickListener, MuayMatchClickListener, SubmenuItemClickListener {

    private static final String TAG = "HomeActivity";

    /**
     * Request code given to VipDialog as its target code. In onActivityResult this code, like the
     * voice-search code, reaches the shared resultCode check, while any other request code returns
     * early.
     */
    private static final int DIALOGVIP = 2222;
    /**
     * SubmenuRV shows the top-level categories of the current type, and Submenu2RV shows the
     * subcategories of the chosen one. MovieRV is the main content area, and its adapter and
     * layout manager are replaced each time the type or category changes.
     */
    private RecyclerView SubmenuRV, MovieRV, Submenu2RV;
    /**
     * The MovieAdapter that LoadMovie refills with setItems and then reinstalls on MovieRV.
     * LoadAllMovie, the movie menu branch and movie search replace it with a fresh one, and
     * removeHistoryEvent removes rows from whichever instance is current.
     */
    MovieAdapter movieAdapter;

    SubmenuAdapter submenuAdapter;
    Submenu2Adapter submenu2Adapter;
    private List<MuayMatchResponse.Match.Data> listMuayMatch = new ArrayList<>();
    /**
     * Match rows rebuilt by loadFootballMatch on every successful reply and handed to
     * MatchAdapter. onFootballMatchClick later reads the channels of the clicked row.
     */
    private List<FootballMatchData> listFootballMatch = new ArrayList<>();
    /**
     * Second-strip rows made from the subcategories of one category. LoadSubmenu clears and
     * refills the list in place, while LoadSubmenu2 and LoadCategories replace it with a new list.
     */
    private List<CategoryMenuData> listSubMenu2 = new ArrayList<>();

    /**
     * Football leagues taken from football_leagues by LoadCategories. The football menu branch
     * shows this list through SubmenuFootballAdapter.
     */
    private final List<CategoryMenuData> listCategoryFootball = new ArrayList<>();
    private final List<CategoryMenuData> listCategoryMuay = new ArrayList<>();

    private EditText searchEditText;
    private LinearLayout submenu;
    private ImageButton searchButton, continueWatchButton, favoriteButton;
    private GridLayoutManager layoutManager;
    /**
     * Per-type category lists built by LoadCategories. They stay null until the first successful
     * category reply, which is why LoadSubmenu checks the movie and series lists for null before
     * it indexes them.
     */
    private List<CategoryMenuData> listCatgoryMovie;
    private List<CategoryMenuData> listCatgorySeries;
    private List<CategoryMenuData> listCatgoryTV;
    private List<CategoryMenuData> listCatgoryVIP;

    private List<MovieData> lstMovie;
    private List<PromotionData> lstPromotion;
    private List<TvData> lstTv;
    private List<MenuData> listMenu;
    /**
     * The list the first strip currently shows. It points at one of the per-type lists or at the
     * football list, so it changes whenever the type changes.
     */
    private List<CategoryMenuData> listSubMenu;

    /**
     * Set while a page request is in flight, so that further scroll events do not start a second
     * request for the same page. Search also sets it for the length of its request.
     */
    private boolean isLoading = false;
    /**
     * Last page requested for the current listing. loadMore resets it to 1, and each accepted
     * scroll raises it before the request is sent.
     */
    private int pageNumber = 1;
    /**
     * Values read from the layout manager on every scroll event. Both paging listeners share these
     * fields and overwrite them.
     */
    private int pastVisibleItems = 0, visibleItemCount = 0, totalItemCount = 0;
    /**
     * Paging starts once the first visible position plus this margin reaches the number of items
     * not on screen, so the next page is asked for while about six items are still left below.
     */
    private final int viewThreshold = 6;
    /**
     * last_page of the most recent first-page reply, or of a search reply. nextPageToLoad never
     * goes past it, and while it is 0 no paging happens.
     */
    private int totalPage = 0;
    /**
     * Bumped by loadMore and clearLoadMore. Each paging listener captures the value it was created
     * with, and a reply whose captured value no longer matches is ignored.
     */
    private int loadMoreGeneration = 0;

    /**
     * Current content type from the side menu, such as movie, series, tv, football or vip.
     * onSubmenuClick branches on it, search sends it as the type parameter, and loadMore uses it
     * to decide which kind of row a later page adds.
     */
    private String selType = "movie";
    /**
     * Id of the chosen category, kept as text. It is empty after a menu change. The value 320, set
     * by the continue-watch button, enables history removal on long click and a reload in
     * onResume.
     */
    private String selCat = "";
    private boolean isSearch = false;
    private final String textSearch = "";
    /**
     * Display name of the newest build, filled by check_version and shown in the update prompt.
     */
    private String latestVersionName = "";
    /**
     * Drives the promotion auto slide. Menu clicks and onDestroy cancel it.
     */
    private final Timer timer = new Timer();
    private ProgressBar loading;
    /**
     * Download progress dialog. It is null when no download is running, and resetDownload
     * dismisses it and sets it back to null.
     */
    private ProgressDialog mProgressDialog;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Full screen and keep-screen-on are set before the layout is inflated. hideNavigationBar
        // then applies the immersive flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        hideNavigationBar();

        // Prefs must be initialised before any Prefs call. Later calls in this method and every
        // network callback read or write it.
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        // Version check starts early. Its reply only shows a dialog through download_apk, so it
        // does not need the views that are looked up below.
        check_version();
        // Resets the stored type to movie for this launch. Search reads this key to choose between
        // TV and movie parsing, and the favorite branch uses it to build its URL.
        Prefs.putString("type", "movie");

        setContentView(R.layout.activity_home);
        // The tunnel is started before the loaders below send their requests. download_apk later
        // routes its download through the tunnel's proxy selector.
        TunnelController.get().start();
        loadUserInfo();
        MovieRV = findViewById(R.id.Rv_movies);
        SubmenuRV = findViewById(R.id.Rv_submenu);
        Submenu2RV = findViewById(R.id.Rv_submenu2);
        loading = findViewById(R.id.loading);
        searchButton = findViewById(R.id.search_voice_btn);
        searchEditText = findViewById(R.id.search);
        submenu = findViewById(R.id.submenu);
        continueWatchButton = findViewById(R.id.continue_watch_btn);

        favoriteButton = findViewById(R.id.favorite_btn);
        favoriteButton.setVisibility(View.VISIBLE);
        continueWatchButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        searchEditText.setVisibility(View.VISIBLE);

        // Must come before LoadMenuMenuEvent, which reads the language field to choose the top-up
        // image. Without it that field is still null when the menu is built.
        loadLocale();

        //      Load menu event
        LoadMenuMenuEvent();
        // Fetches the category strips asynchronously. Until the reply arrives both strips stay
        // empty.
        LoadCategories();
        MovieRV = findViewById(R.id.Rv_movies);

        // An empty adapter is installed first, so that LoadMovie's setItems has an adapter to fill
        // when its reply arrives.
        lstMovie = new ArrayList<>();
        movieAdapter = new MovieAdapter(this, lstMovie, this);
        MovieRV.setAdapter(movieAdapter);

        // Six-column grid. loadMore casts the layout manager to LinearLayoutManager, which works
        // because this type is a GridLayoutManager and therefore a LinearLayoutManager.
        layoutManager = new TvGridLayoutManager(HomeActivity.this, 6);
        MovieRV.setLayoutManager(layoutManager);
        // The first screen shows fixed category 317 with type movie, the same category the movie
        // menu branch reloads.
        LoadMovie(317, selType);

        Search();
        searchButton.setOnClickListener(v -> VoiceSearch());

        Util.announcementEvent(HomeActivity.this);
    }

    @Override
    public void onStart() {
        // Registers before the screen becomes visible, so memberUpdateEvent and removeHistoryEvent
        // receive posts only between onStart and onStop.
        EventBus.getDefault().register(this);
        super.onStart();
        hideNavigationBar();
    }

    @Override
    protected void onStop() {
        loadLocale();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * On every return the menu is rebuilt, so its labels follow a language change, and the account
     * data is refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideNavigationBar();
        loadLocale();
        LoadMenuMenuEvent();
        loadUserInfo();

        // When the continue-watch list is showing, it is fetched again so the grid matches the
        // list as it is now.
        if (selCat.equals("320")) {
            LoadMovie(320, null);
        }

    }

    @Override
    public void onDestroy() {
        //      Set user is not access vip menu
        Prefs.putString("vip", "CLOSE");
        // Stops the promotion slide task so it cannot run after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onMovieLongClick(MovieData movieData) {

        // Long clicks only act in the continue-watch list. The removal itself runs in
        // removeHistoryEvent once a RemoveHistoryEvent is posted.
        if (selCat.equals("320")) {
            ConfirmRemoveHistoryDialog dialog = ConfirmRemoveHistoryDialog.newInstance(movieData.getMovie_id());
            dialog.show(getSupportFragmentManager(), "ConfirmDialog");
        }
    }

    @Override
    public void onSubmenuClick(CategoryMenuData category) {
        isSearch = false;
        selCat = String.valueOf(category.getId());
        // Movie and series categories carry subcategories, so the second strip is rebuilt from the
        // clicked category before its content loads.
        if (selType.equals("movie") || selType.equals("series")) {

            LoadSubmenu2(category);
        }
        // TV loads the channels of the category. Football clears the second strip and loads the
        // matches of the league. Every other type, including subcategory ids, goes through
        // LoadMovie with the current selType.
        if (selType.equals("tv")) {
            LoadTv(String.valueOf(category.getId()));
        } else if (selType.equals("football")) {
            submenu2Adapter.clear();
            loadFootballMatch(String.valueOf(category.getId()));
        } else {
            LoadMovie(category.getId(), selType);
        }
    }

    /**
     * Language read from the "Settings" preference file by loadLocale. It stays null until
     * loadLocale first runs.
     */
    String language;

    /**
     * The field keeps the value that was stored in "Settings", but the locale applied comes from
     * Prefs, and setLocale then writes that Prefs value into "Settings". For example, with Prefs
     * holding th and "Settings" holding en, this call leaves the field at en and applies th, and
     * the next call reads th.
     */
    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        language = prefs.getString("My_Lang", "");
        setLocale(Prefs.getString("My_Lang", ""));

        Log.d("loadlocale", "loadLocale: " + language);
    }

    /**
     * Sets both the JVM default locale and the base context's resource configuration, so later
     * getString calls return text in that language. The code is then saved back under My_Lang.
     */
    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        editor.apply();
    }

    public void loadUserInfo() {
        String url = ApiNetwork.USER;

        // Profile request. On success it copies points, VIP dates, id, first bank account and
        // creation time into Prefs and announces the dates through a PackageEvent.
        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {

                Gson gsonBuilder = new Gson();
                JsonObject jsonObject = gsonBuilder.fromJson(data, JsonObject.class);

                String point = jsonObject.get("point").getAsString();
                // vip_av and vip_movie are both read from the same "vip" field, so they always
                // hold the same date. vip_tv comes from its own field.
                String vip_av = jsonObject.get("vip").getAsString();
                String vip_movie = jsonObject.get("vip").getAsString();
                String vip_tv = jsonObject.get("vip_tv").getAsString();

                String userid = jsonObject.get("id").getAsString();

                // Only the first bank account is kept. A missing nested key throws inside the try,
                // and the catch keeps the rest of the profile being saved.
                JsonArray bankAccArray = jsonObject.get("bank_accounts").getAsJsonArray();
                if (bankAccArray.size() > 0) {
                    try {

                        Prefs.putString("bank_ac_id", bankAccArray.get(0).getAsJsonObject().get("id").getAsString());
                        Prefs.putString("bank", bankAccArray.get(0).getAsJsonObject().get("bank").getAsJsonObject().get("name_th").getAsString());
                        Prefs.putString("account_name", bankAccArray.get(0).getAsJsonObject().get("account_name").getAsString());
                        Prefs.putString("account_no", bankAccArray.get(0).getAsJsonObject().get("account_no").getAsString());

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Prefs.putString("bank", "");
                    Prefs.putString("account_name", "");
                    Prefs.putString("account_no", "");
                }


                // created_at is optional. When it is absent an empty string is stored.
                String create_at = "";
                if (jsonObject.get("created_at") != null) {
                    create_at = jsonObject.get("created_at").getAsString();
                }

                // Turns the three timestamps into plain dates in Bangkok time. If one conversion
                // throws, the values after it keep their raw text.
                try {
                    vip_av = parseIsoDateToBangkok(vip_av);
                    vip_movie = parseIsoDateToBangkok(vip_movie);
                    vip_tv = parseIsoDateToBangkok(vip_tv);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The default EventBus post calls memberUpdateEvent on this same thread, while the
                // activity is registered. That handler writes the three dates to Prefs itself
                // before Setinfo reads them, so posting before the Prefs writes below still shows
                // current dates.
                EventBus.getDefault().post(new PackageEvent(vip_movie, vip_tv, vip_av));

                Prefs.putString("point", point);
                Prefs.putString("vip_av", vip_av);
                Prefs.putString("vip_movie", vip_movie);
                Prefs.putString("vip_tv", vip_tv);
                Prefs.putString("userid", userid);
                Prefs.putString("created_at", create_at);

                Prefs.edit();
            }

            @Override
            public void onFailure(int code, String message) {
                // A 401 logs the user out. Other failures leave the values already stored in Prefs
                // unchanged.
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                }
            }
        });

    }

    /**
     * Parses ISO 8601 date to Bangkok timezone, returns date as yyyy-MM-dd
     */
    private static String parseIsoDateToBangkok(String isoDate) {
        // Null, text shorter than the ten characters of a yyyy-MM-dd date, and year 0001 values
        // all give an empty string.
        if (isoDate == null || isoDate.length() < 10 || isoDate.startsWith("0001")) {
            return "";
        }
        try {
            // ISO 8601 format handling
            String normalizedDate = isoDate.replace("Z", "+0000");
            // Handle +07:00 format
            normalizedDate = normalizedDate.replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
            // Input with fractional seconds does not match the pattern. It throws ParseException
            // and falls back to the first ten characters below.
            Date date = sdf.parse(normalizedDate);
            // Convert to Bangkok timezone (Asia/Bangkok)
            java.text.SimpleDateFormat bangkokSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            // Bangkok is seven hours ahead of UTC, so a 20:00 UTC time gives the next calendar
            // day's date.
            bangkokSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Bangkok"));
            return bangkokSdf.format(date);
        } catch (java.text.ParseException e) {
            // Fallback: extract date portion directly
            return isoDate.substring(0, 10);
        }
    }

    public void openDialog() {
        TopupDialog dialog = new TopupDialog();
        dialog.show(getSupportFragmentManager(), "TopupDialog");
    }

    /**
     * Shown by the click handlers when the vip_av date has expired, in place of opening any
     * content.
     */
    private void showExpiredDialog() {
        ExpireDialog dialog = new ExpireDialog();
        dialog.show(getSupportFragmentManager(), "ExpireDialog");
    }

    public void packageDialog() {
        RedeemDialog dialog = new RedeemDialog();
        dialog.show(getSupportFragmentManager(), "packageDialog");
    }

    /**
     * Builds the eight fixed menu entries, in order, and installs the item click and long-click
     * handlers. The top-up entry uses a Thai-specific image only when language is th, so
     * loadLocale must have run first.
     */
    private void LoadMenuMenuEvent() {

        listMenu = new ArrayList<>();
        listMenu.add(new MenuData(getString(R.string.movie), "movie", R.drawable.menu_movie));
        listMenu.add(new MenuData(getString(R.string.series), "series", R.drawable.menu_series));
        listMenu.add(new MenuData(getString(R.string.tv), "tv", R.drawable.menu_tv));
        listMenu.add(new MenuData(getString(R.string.football), "football", R.drawable.menu_football));
        listMenu.add(new MenuData(getString(R.string.vip_menu), "vip", R.drawable.menu_vip));

        if (language.equals("th")) {
            listMenu.add(new MenuData(getString(R.string.topup), "topup", R.drawable.menu_topup_th));
        } else {
            listMenu.add(new MenuData(getString(R.string.topup), "topup", R.drawable.menu_topup));
        }

        listMenu.add(new MenuData(getString(R.string.setting), "setting", R.drawable.menu_setting));
        listMenu.add(new MenuData(getString(R.string.logout), "logout", R.drawable.menu_logout));


        CustomListAdaptar customListAdaptar = new CustomListAdaptar(HomeActivity.this, listMenu);
        ListView listView = findViewById(R.id.listMenu);
        listView.setAdapter(customListAdaptar);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setFocusable(true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Each click shows the spinner, forgets the current category and search state, and
            // stops the promotion slide before it branches on the entry's type.
            loading.setVisibility(View.VISIBLE);
            String type = listMenu.get(position).getType();

            SubmenuRV.setVisibility(View.VISIBLE);

            selCat = "";
            isSearch = false;
            timer.cancel();
            if (type.equals("movie")) {
                Prefs.putString("type", "movie");
                selType = "movie";
                // The second strip may still hold subcategories from another type, so it is
                // emptied before the new strip is built.
                if (submenu2Adapter != null) {
                    submenu2Adapter.clear();
                }

                LoadSubmenu("movie", 0);
                // A fresh adapter and grid are installed, because the previous type may have left
                // a TvAdapter, MatchAdapter or PromotionAdapter on MovieRV.
                lstMovie = new ArrayList<>();
                movieAdapter = new MovieAdapter(HomeActivity.this, lstMovie, HomeActivity.this);
                MovieRV.setAdapter(movieAdapter);

                layoutManager = new TvGridLayoutManager(HomeActivity.this, 6);
                MovieRV.setLayoutManager(layoutManager);
                LoadMovie(317, selType);
                searchEditText.setHint("Search movie");
            } else if (type.equals("series")) {
                Prefs.putString("type", "series");
                selType = "series";
                if (submenu2Adapter != null) {
                    submenu2Adapter.clear();
                }
                // The series branch keeps the existing movieAdapter. LoadMovie reinstalls it on
                // MovieRV once category 362 arrives.
                LoadSubmenu("series", 0);
                LoadMovie(362, selType);
                searchEditText.setHint("Search series");
            } else if (type.equals("tv")) {
                Prefs.putString("type", "tv");
                selType = "tv";
                LoadSubmenu("tv", 0);
                LoadTv();
            } else if (type.equals("football")) {
                Prefs.putString("type", "football");
                selType = "football";


                // Football uses its own strip adapter over the league list, then loads matches
                // with category id "0".
                listSubMenu = listCategoryFootball;
                SubmenuFootballAdapter submenuFootballAdapter = new SubmenuFootballAdapter(HomeActivity.this, listSubMenu, HomeActivity.this);
                if (submenu2Adapter != null) {
                    submenu2Adapter.clear();
                }
                SubmenuRV.setAdapter(submenuFootballAdapter);
                loadFootballMatch("0");


            } else if (type.equals("muay")) {
                Prefs.putString("type", "muay");
                selType = "muay";

                listSubMenu = listCategoryMuay;
                submenuAdapter = new SubmenuAdapter(HomeActivity.this, listSubMenu, HomeActivity.this);
                if (submenu2Adapter != null) {
                    submenu2Adapter.clear();
                }
                SubmenuRV.setAdapter(submenuAdapter);
                loadMuayMatch();


            } else if (type.equals("karaoke")) {
                Prefs.putString("type", "karaoke");
                selType = "karaoke";
                submenu2Adapter.clear();
                LoadSubmenu("karaoke", 0);
                LoadAllMovie(selType);

            } else if (type.equals("promotion")) {
                Prefs.putString("type", "promotion");
                selType = "promotion";
                listSubMenu = new ArrayList<>();

                submenuAdapter = new SubmenuAdapter(HomeActivity.this, listSubMenu, HomeActivity.this);
                SubmenuRV.setAdapter(submenuAdapter);
                if (submenu2Adapter != null) {
                    submenu2Adapter.clear();
                }
                loadPromotion();

            } else if (type.equals("vip")) {

                Prefs.putString("type", "vip");

                // While the VIP flag is CLOSE, only VipDialog is shown. Once the flag is OPEN, the
                // VIP categories and fixed category 246 are loaded with request type av, while
                // selType becomes vip.
                if (Prefs.getString("vip", "CLOSE").equals("CLOSE")) {
                    Bundle bundle = new Bundle();
                    VipDialog dialog = new VipDialog();
                    dialog.setTargetFragment(null, DIALOGVIP);
                    dialog.show(getSupportFragmentManager(), "vipDialog");
                } else {
                    selType = "vip";
                    LoadSubmenu("vip", 0);
                    LoadMovie(246, "av");
                }


            } else if (type.equals("topup")) {
                openDialog();
            } else if (type.equals("package")) {
                packageDialog();
            } else if (type.equals("favorite")) {
                // Favorites follow the type stored in Prefs, which each type branch updates, so
                // they match the last type opened.
                String type_favorite = Prefs.getString("type", "movie");
                LoadFavorite(type_favorite);
            } else if (type.equals("setting")) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
            } else if (type.equals("search")) {
                searchEditText.requestFocus();
                // Forces the soft keyboard open for the search box.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else if (type.equals("logout")) {
                Util.logout(HomeActivity.this);
            }
            loading.setVisibility(View.GONE);

        });
        // A long press on the VIP entry while VIP is OPEN closes it again and switches back to the
        // newest movies listing.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            String type = listMenu.get(position).getType();

            if (type.equals("vip")) {

                if (Prefs.getString("vip", "CLOSE").equals("OPEN")) {
                    Prefs.putString("vip", "CLOSE");
                    Toast.makeText(getApplicationContext(), getString(R.string.vip_disable), Toast.LENGTH_LONG).show();
                    Prefs.putString("type", "movie");
                    selType = "movie";
                    LoadSubmenu("movie", 0);

                    LoadAllMovie(selType);
                    searchEditText.setHint("Search movie");
                }
            }
            // Returning false leaves the long press unconsumed, so the list's default long-press
            // handling still runs.
            return false;
        });
    }

    /**
     * Rebuilds the first strip for a type and, for movies, the second strip from the subcategories
     * of the category at index. Every call in the shown code passes index 0.
     */
    private void LoadSubmenu(String type, int index) {

        if (type.equals("movie")) {
            listSubMenu = listCatgoryMovie;
            listSubMenu2.clear();
            // The size and null checks guard the index. With no categories yet, or none at that
            // index, the second strip is left as it is.
            if (listSubMenu != null && listSubMenu.size() > index && listSubMenu.get(index).getSub_category() != null) {
                ArrayList<CategoryMenuData.SubCategory> subcat = listSubMenu.get(index).getSub_category();

                for (int i = 0; i < subcat.size(); i++) {
                    CategoryMenuData.SubCategory subcat_item = subcat.get(i);
                    listSubMenu2.add(new CategoryMenuData(subcat_item.getId(), subcat_item.getTitle(), subcat_item.getImage(), null));
                }
                submenu2Adapter = new Submenu2Adapter(this, listSubMenu2, HomeActivity.this);
                Submenu2RV.setAdapter(submenu2Adapter);
                Submenu2RV.invalidate();
            }

            submenuAdapter = new SubmenuAdapter(this, listSubMenu, this);

            SubmenuRV.setAdapter(submenuAdapter);
            SubmenuRV.invalidate();
        } else if (type.equals("series")) {

            listSubMenu = listCatgorySeries;
            listSubMenu2.clear();
            if (listSubMenu != null && listSubMenu.size() > index && listSubMenu.get(index).getSub_category() != null) {
                ArrayList<CategoryMenuData.SubCategory> subcat = listSubMenu.get(index).getSub_category();

                for (int i = 0; i < subcat.size(); i++) {
                    CategoryMenuData.SubCategory subcat_item = subcat.get(i);
                    listSubMenu2.add(new CategoryMenuData(subcat_item.getId(), subcat_item.getTitle(), subcat_item.getImage(), null));
                }
            }
            submenuAdapter = new SubmenuAdapter(this, listSubMenu, this);
            SubmenuRV.setAdapter(submenuAdapter);
            SubmenuRV.invalidate();
        } else if (type.equals("tv")) {

            // TV categories have no subcategories, so the second strip is emptied.
            submenuAdapter = new SubmenuAdapter(this, listCatgoryTV, this);
            SubmenuRV.setAdapter(submenuAdapter);
            SubmenuRV.invalidate();

            if (submenu2Adapter != null) {
                submenu2Adapter.clear();
            }
        } else if (type.equals("vip")) {

            // The VIP branch refills the existing strip adapter instead of creating one, so
            // submenuAdapter must already exist, from LoadCategories or an earlier branch.
            listSubMenu = listCatgoryVIP;
            if (listSubMenu != null && listSubMenu.size() > 0) {
                submenuAdapter.set(listSubMenu);
            }
        }
    }

    /**
     * Always replaces the second strip with a new adapter. When the category has no subcategories
     * the strip ends up empty and focus is moved back to the first strip.
     */
    private void LoadSubmenu2(CategoryMenuData category) {

        listSubMenu2 = new ArrayList<>();
        if (category.getSub_category() != null) {

            for (int i = 0; i < category.getSub_category().size(); i++) {
                CategoryMenuData.SubCategory subcat = category.getSub_category().get(i);

                listSubMenu2.add(new CategoryMenuData(subcat.getId(), subcat.getTitle(), subcat.getImage(), null));

            }
        } else {
            SubmenuRV.requestFocus();
        }

        submenu2Adapter = new Submenu2Adapter(this, listSubMenu2, this);
        Submenu2RV.setAdapter(submenu2Adapter);
        Submenu2RV.invalidate();

    }

    private void hideNavigationBar() {
        // Sticky immersive mode lets the bars reappear briefly on a swipe and hide again. The
        // flags are applied again in onStart and onResume because they do not survive leaving the
        // activity.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
    }

    private void LoadFavorite() {

        // Loads category 321 directly, the same id the favorite button passes to LoadMovie. Items
        // are not paged.
        String url = ApiNetwork.DOMAIN + "api/v3/category/movies/321";

        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {

                List<MovieData> lstFav = new ArrayList<>();
                loading.setVisibility(View.GONE);
                // Any body that contains the text message or error anywhere is treated as a
                // failure and shown raw in a toast. The single | evaluates both checks but gives
                // the same result as ||.
                if (data.contains("message") | data.contains("error")) {
                    Toast.makeText(HomeActivity.this, data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {

                    JSONObject mainObjects = new JSONObject(data);
                    JSONArray movies = mainObjects.getJSONArray("movie");

                    if (movies != null) {
                        for (int i = 0; i < movies.length(); i++) {
                            JSONObject object = movies.getJSONObject(i);

                            // An image value that contains http is used as it is, and any other
                            // value gets the CDN asset prefix.
                            int httpIndex = object.getString("image").indexOf("http");
                            String image = "https://cdn.media-app.example/assets" + object.getString("image");
                            if (httpIndex != -1) {
                                image = object.getString("image");
                            }
                            Log.d("movie", "onSuccess: " + httpIndex);
                            Log.d("movie", "onSuccess: " + image);
                            // getString returns the JSON text even when sound is an array, so
                            // contains finds TH2 inside a value such as ["TH","TH2"].
                            String sound = object.getString("sound");
                            Boolean is_th2 = false;
                            if (sound.contains("TH2")) {
                                is_th2 = true;
                            }

                            lstFav.add(new MovieData(object.getString("id"), object.getString("title"), image, object.getString("type"), object.getString("poster_tag"), is_th2));

                        }
                    }


                    MovieRV = findViewById(R.id.Rv_movies);

                    // The list is shown through a local adapter, so the movieAdapter field still
                    // points at the previous adapter.
                    MovieAdapter movieAdapter = new MovieAdapter(HomeActivity.this, lstFav, HomeActivity.this);
                    MovieRV.setAdapter(movieAdapter);

                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 6));


                } catch (JSONException e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
                Log.d("api", "onFailure: " + message);
            }
        });
    }

    public void onFavClick(View view) {
        // Opening favorites through LoadMovie with no type parameter marks the screen as category
        // 321.
        selCat = "321";
        LoadMovie(321, null);
    }

    public void onContinueWatchClick(View view) {
        // Category 320 switches on continue-watch behaviour: history removal on long click and a
        // reload in onResume.
        selCat = "320";
        LoadMovie(320, null);
    }

    private void LoadFavorite(String type) {

        // The favorite list is chosen by content type, for example MOVIE_FAVORITE/series.
        String url = ApiNetwork.MOVIE_FAVORITE + "/" + type;
        Log.d("url", "LoadFavorite: " + url);

        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {

                List<MovieData> lstFav = new ArrayList<>();
                loading.setVisibility(View.GONE);
                if (data.contains("message") | data.contains("error")) {
                    Toast.makeText(HomeActivity.this, data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {

                    JSONObject mainObjects = new JSONObject(data);
                    JSONArray movies = mainObjects.getJSONArray("movie");

                    if (movies != null) {
                        for (int i = 0; i < movies.length(); i++) {
                            JSONObject object = movies.getJSONObject(i);

                            int httpIndex = object.getString("image").indexOf("http");
                            String image = "https://cdn.media-app.example/assets" + object.getString("image");
                            if (httpIndex != -1) {
                                image = object.getString("image");
                            }
                            Log.d("movie", "onSuccess: " + httpIndex);
                            Log.d("movie", "onSuccess: " + image);
                            String sound = object.getString("sound");
                            Boolean is_th2 = false;
                            if (sound.contains("TH2")) {
                                is_th2 = true;
                            }

                            lstFav.add(new MovieData(object.getString("id"), object.getString("title"), image, object.getString("type"), object.getString("poster_tag"), is_th2));

                        }
                    }


                    MovieRV = findViewById(R.id.Rv_movies);

                    MovieAdapter movieAdapter = new MovieAdapter(HomeActivity.this, lstFav, HomeActivity.this);
                    MovieRV.setAdapter(movieAdapter);

                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 6));


                } catch (JSONException e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
                Log.d("api", "onFailure: " + message);
            }
        });
    }

    private void LoadCategories() {
        // The spinner is shown here, but the success path below does not hide it. Later loaders
        // and menu clicks change its visibility.
        loading.setVisibility(View.VISIBLE);

        String url = ApiNetwork.CATEGORY_V3;
        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                if (data.contains("message") | data.contains("error")) {
                    return;
                }

                try {

                    JSONObject mainObjects = new JSONObject(data);
                    // All three keys must be present before enc is decrypted and the decrypted
                    // text replaces the whole object. A plain reply is parsed as it is.
                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }

                    Gson gson = new Gson();
                    CategoriesResponse categoriesResponse = gson.fromJson(mainObjects.toString(), CategoriesResponse.class);

                    listCatgoryMovie = new ArrayList<>();
                    listCatgorySeries = new ArrayList<>();
                    listCatgoryTV = new ArrayList<>();
                    listCatgoryVIP = new ArrayList<>();

                    // Movie and series categories keep their subcategories, while TV and VIP
                    // categories are flat. The vip and football_leagues arrays may be absent,
                    // which is why they are checked for null.
                    List<String> categoryFootballs = new ArrayList<>();
                    for (int i = 0; i < categoriesResponse.movie.size(); i++) {
                        CategoriesResponse.Movie movie = categoriesResponse.movie.get(i);
                        ArrayList<CategoryMenuData.SubCategory> subcategories = new ArrayList<>();
                        if (movie.getSub_category() != null && movie.getSub_category().size() > 0) {
                            for (int j = 0; j < movie.getSub_category().size(); j++) {
                                CategoriesResponse.Movie.Category objSubcat = movie.getSub_category().get(j);
                                subcategories.add(new CategoryMenuData.SubCategory(objSubcat.getId(), objSubcat.getTitle(), objSubcat.getImage()));
                            }
                        }
                        listCatgoryMovie.add(new CategoryMenuData(movie.getId(), movie.getTitle(), movie.getImage(), subcategories));
                    }

                    for (int i = 0; i < categoriesResponse.series.size(); i++) {
                        CategoriesResponse.Movie series = categoriesResponse.series.get(i);
                        ArrayList<CategoryMenuData.SubCategory> subcategories = new ArrayList<>();
                        if (series.getSub_category() != null && series.getSub_category().size() > 0) {
                            for (int j = 0; j < series.getSub_category().size(); j++) {
                                CategoriesResponse.Movie.Category objSubcat = series.getSub_category().get(j);
                                subcategories.add(new CategoryMenuData.SubCategory(objSubcat.getId(), objSubcat.getTitle(), objSubcat.getImage()));
                            }
                        }
                        listCatgorySeries.add(new CategoryMenuData(series.getId(), series.getTitle(), series.getImage(), subcategories));

                    }

                    for (int i = 0; i < categoriesResponse.tv.size(); i++) {
                        CategoriesResponse.Movie tv = categoriesResponse.tv.get(i);
                        listCatgoryTV.add(new CategoryMenuData(tv.getId(), tv.getTitle(), tv.getImage(), null));

                    }
                    if (categoriesResponse.vip != null) {
                        for (int i = 0; i < categoriesResponse.vip.size(); i++) {
                            CategoriesResponse.Movie vip = categoriesResponse.vip.get(i);
                            listCatgoryVIP.add(new CategoryMenuData(vip.getId(), vip.getTitle(), vip.getImage(), null));

                        }
                    }

                    if (categoriesResponse.football_leagues != null) {
                        for (int i = 0; i < categoriesResponse.football_leagues.size(); i++) {
                            CategoriesResponse.Movie football_league = categoriesResponse.football_leagues.get(i);
                            // League categories are appended to the final football list each time
                            // this reply succeeds.
                            listCategoryFootball.add(new CategoryMenuData(football_league.getId(), football_league.getTitle(), football_league.getImage(), null));

                        }
                    }


                    // The strips are filled for the type that is current when the reply arrives.
                    // An empty movie or series list makes get(0) throw, which lands in the catch
                    // and leaves both strips without adapters.
                    if (selType.equals("movie")) {
                        listSubMenu = listCatgoryMovie;

                        listSubMenu2 = new ArrayList<>();
                        if (listSubMenu.get(0).getSub_category() != null) {
                            ArrayList<CategoryMenuData.SubCategory> subcat = listSubMenu.get(0).getSub_category();

                            for (int i = 0; i < subcat.size(); i++) {
                                CategoryMenuData.SubCategory subcat_item = subcat.get(i);
                                listSubMenu2.add(new CategoryMenuData(subcat_item.getId(), subcat_item.getTitle(), subcat_item.getImage(), null));
                            }
                        }
                    } else if (selType.equals("series")) {
                        listSubMenu = listCatgorySeries;
                        listSubMenu2 = new ArrayList<>();
                        if (listSubMenu.get(0).getSub_category() != null) {
                            ArrayList<CategoryMenuData.SubCategory> subcat = listSubMenu.get(0).getSub_category();

                            for (int i = 0; i < subcat.size(); i++) {
                                CategoryMenuData.SubCategory subcat_item = subcat.get(i);
                                listSubMenu2.add(new CategoryMenuData(subcat_item.getId(), subcat_item.getTitle(), subcat_item.getImage(), null));
                            }
                        }
                    } else if (selType.equals("vip")) {
                        listSubMenu = listCatgoryVIP;
                        listSubMenu2 = new ArrayList<>();
                    }


                    // Both strips get horizontal layouts here. Later calls to LoadSubmenu and
                    // LoadSubmenu2 only swap their adapters.
                    submenuAdapter = new SubmenuAdapter(HomeActivity.this, listSubMenu, HomeActivity.this);
                    SubmenuRV.setAdapter(submenuAdapter);
                    SubmenuRV.setLayoutManager(new LinearLayoutManager(HomeActivity.this, LinearLayoutManager.HORIZONTAL, false));

                    submenu2Adapter = new Submenu2Adapter(HomeActivity.this, listSubMenu2, HomeActivity.this);
                    Submenu2RV.setAdapter(submenu2Adapter);

                    Submenu2RV.setLayoutManager(new LinearLayoutManager(HomeActivity.this, LinearLayoutManager.HORIZONTAL, false));

                } catch (Exception ex) {
                    // Errors are logged with code 405 when the exception class comes from
                    // javax.crypto, meaning decryption failed, and with 400 for every other parse
                    // problem.
                    if (ex.getClass().toString().contains("javax.crypto")) {
                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:405 " + ex.getMessage());
                    } else {
                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + ex.getMessage());
                    }
                }
            }
            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                }
            }
        });

    }

    /**
     * Loads one continue-watch page, shows it in a fresh grid through a local adapter, and then
     * attaches the continue-watch paging listener.
     */
    private void LoadContinueWatch(int pageNumber) {
        // Every row is tagged with the stored type instead of a type taken from the response.
        String type = Prefs.getString("type", "movie");
        String url = ApiNetwork.CATEGORY_CONTINUE + pageNumber;
        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                List<MovieData> movieItems = new ArrayList<>();
                loading.setVisibility(View.GONE);
                if (data.contains("message") | data.contains("error")) {
                    Toast.makeText(HomeActivity.this, data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {

                    JSONObject mainObjects = new JSONObject(data);
                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }
                    JSONObject objMovie = mainObjects.getJSONObject("movie");
                    JSONArray movies = objMovie.getJSONArray("data");

                    if (movies != null) {
                        for (int i = 0; i < movies.length(); i++) {
                            JSONObject object = movies.getJSONObject(i);

                            String image = object.getString("image");

                            if (!image.contains("http")) {
                                image = "https://cdn.media-app.example/assets" + object.getString("image");

                            }

                            String movieid = object.getString("id");
                            String movietitle = object.getString("title");
                            String lastTime = object.getString("last_time");
                            String subTitle = object.getString("sub_title");
                            String posterTag = object.getString("poster_tag");


                            movieItems.add(new MovieData(movieid, movietitle, image, type, lastTime, subTitle, posterTag));

                        }
                    }


                    MovieRV = findViewById(R.id.Rv_movies);

                    MovieAdapter movieAdapter = new MovieAdapter(HomeActivity.this, movieItems, HomeActivity.this);
                    MovieRV.setAdapter(movieAdapter);

                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 6));

                    // loadMoreContinue adds its listener without removing the ones loadMore may
                    // have attached.
                    loadMoreContinue();
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
                Log.d("api", "onFailure: " + message);
            }
        });
    }

    /**
     * Loads the first page of a category into the shared movieAdapter and starts paging for it. A
     * null type leaves the ?type= parameter off the URL.
     */
    private void LoadMovie(int category_id, String type) {

        loading.setVisibility(View.VISIBLE);

        String api;
        if (type != null) {
            api = ApiNetwork.DOMAIN + "api/v3/category/movies/" + category_id + "?type=" + type;
        } else {
            api = ApiNetwork.DOMAIN + "api/v3/category/movies/" + category_id;
        }

        HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                List<MovieData> movieItems = new ArrayList<>();
                loading.setVisibility(View.GONE);

                try {
                    JSONObject mainObjects = new JSONObject(data);
                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }


                    Gson gson = new Gson();
                    MovieListResponse movieListResponse = gson.fromJson(mainObjects.toString(), MovieListResponse.class);
                    MovieListResponse.Movie movies = movieListResponse.getMovie();
                    // totalPage is stored before loadMore attaches its listener, so the first
                    // scroll already knows where paging stops.
                    totalPage = movies.getLast_page();
                    ArrayList<MovieListResponse.Movie.Data> lstData = movies.getData();

                    if (lstData != null) {
                        for (int i = 0; i < lstData.size(); i++) {
                            MovieListResponse.Movie.Data movie = lstData.get(i);

                            String watchTime;
                            // watch_time may be missing, and the resulting exception is turned
                            // into an empty string instead of dropping the row.
                            try {
                                watchTime = movie.getWatch_time().toString();
                            } catch (Exception ex) {
                                watchTime = "";
                            }

                            ArrayList<String> sounds = movie.getSound();
                            Boolean is_th2 = false;
                            if (sounds != null) {

                                if (sounds.contains("TH2")) {
                                    is_th2 = true;
                                }
                            }

                            // A relative image path gets the CDN prefix joined with a slash, while
                            // full URLs are kept as they are.
                            String image = movie.getImage();
                            if (image.indexOf("http") == -1) {
                                image = "https://cdn.media-app.example/assets/" + movie.getImage();
                            }

                            // First-page rows carry season, episode, sound and watch-time data,
                            // and the category id is stored as cat_id so onMovieClick and
                            // SeriesDetailActivity can use it.
                            MovieData movieData = new MovieData(String.valueOf(movie.getId()), movie.getTitle(), image, movie.getType(), movie.getLast_time(), movie.getSeason_id(), movie.getEpisode_id(), String.valueOf(category_id), watchTime, movie.getSound_id(), movie.getSeason_no(), movie.getSound_idx(), movie.getPoster_tag(), is_th2);

                            movieItems.add(movieData);
                        }
                    }

                    // setItems replaces the shared adapter's rows. The adapter is then reinstalled
                    // with a six-column grid, because a TV, match or promotion listing may have
                    // replaced both.
                    movieAdapter.setItems(movieItems);

                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 6));
                    MovieRV.setAdapter(movieAdapter);
                    // Later pages reuse this URL. For example, movies/317?type=movie already
                    // contains a ?, so page 2 is requested as movies/317?type=movie&page=2.
                    loadMore(api, category_id);
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }


            }

            @Override
            public void onFailure(int code, String message) {
                loading.setVisibility(View.GONE);
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the newest items of a type through a fresh adapter and grid, then pages the same URL
     * with category id 0.
     */
    private void LoadAllMovie(String type) {

        loading.setVisibility(View.VISIBLE);

        String api = ApiNetwork.CATEGORY_ALL_MOVIE_V3 + type + "/new";
        HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                List<MovieData> movieItems = new ArrayList<>();
                loading.setVisibility(View.GONE);

                try {
                    JSONObject mainObjects = new JSONObject(data);
                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }


                    Gson gson = new Gson();
                    MovieListResponse movieListResponse = gson.fromJson(mainObjects.toString(), MovieListResponse.class);
                    MovieListResponse.Movie movies = movieListResponse.getMovie();
                    totalPage = movies.getLast_page();
                    ArrayList<MovieListResponse.Movie.Data> lstData = movies.getData();

                    if (lstData != null) {
                        for (int i = 0; i < lstData.size(); i++) {
                            MovieListResponse.Movie.Data movie = lstData.get(i);


                            ArrayList<String> sounds = movie.getSound();
                            Boolean is_th2 = false;
                            if (sounds != null) {

                                if (sounds.contains("TH2")) {
                                    is_th2 = true;
                                }
                            }

                            String image = movie.getImage();
                            if (image.indexOf("http") == -1) {
                                image = "https://cdn.media-app.example/assets/" + movie.getImage();
                            }
                            // These rows pass null where LoadMovie's short constructor calls pass
                            // a poster tag.
                            movieItems.add(new MovieData(String.valueOf(movie.getId()), movie.getTitle(), image, movie.getType(), null, is_th2));
                        }
                    }


                    MovieRV = findViewById(R.id.Rv_movies);

                    movieAdapter = new MovieAdapter(HomeActivity.this, movieItems, HomeActivity.this);
                    MovieRV.setAdapter(movieAdapter);

                    layoutManager = new TvGridLayoutManager(HomeActivity.this, 6);
                    MovieRV.setLayoutManager(layoutManager);
                    loadMore(api, 0);
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }


            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                }
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used for listings that are not paged. Removing the listeners stops scroll paging, raising
     * the generation makes replies already in flight be ignored, and clearing isLoading lets the
     * next paged listing start.
     */
    private void clearLoadMore() {
        MovieRV.clearOnScrollListeners();
        loadMoreGeneration++;
        isLoading = false;
    }

    private void loadMore(String api, int cat_id) {
        // Reset state for the fresh load.
        pageNumber = 1;
        // Clearing isLoading and removing the old listeners means a request still running for the
        // previous listing cannot block or feed this one.
        isLoading = false;

        // Bump generation so pending callbacks from a previous category are ignored.
        final int generation = ++loadMoreGeneration;

        MovieRV.clearOnScrollListeners();

        MovieRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds for every layout manager installed in this class, since the grids
                // are GridLayoutManager subclasses and the match lists are LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // dy > 0 ensures we only trigger while scrolling down
                if (dy <= 0) return;

                // A positive result is the page to fetch. It is -1 while a request is running, on
                // the last page, for an empty list, or when the end is not yet near.
                final int nextPage = nextPageToLoad(isLoading, pageNumber, totalPage, visibleItemCount, totalItemCount, pastVisibleItems, viewThreshold);
                if (nextPage <= 0) return;

                // The page number and loading flag are updated before the request is sent, so
                // scroll events that arrive while it runs return early.
                pageNumber = nextPage;
                isLoading = true;
                loading.setVisibility(View.VISIBLE);
                String url;
                if (api.indexOf("?") > 0) {
                    url = api + "&page=" + pageNumber;
                } else {
                    url = api + "?page=" + pageNumber;
                }
                HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // generation was captured when this listener was created. When another
                        // listing has started since then, the reply neither adds rows nor clears
                        // the spinner or flag of the new listing.
                        if (generation != loadMoreGeneration) return; // stale response — category changed
                        try {
                            JSONObject mainObjects = new JSONObject(data);
                            if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                                String enc = mainObjects.getString("enc");

                                String dec = Decrypt.ldecrypt(enc);
                                mainObjects = new JSONObject(dec);
                            }

                            JSONObject objMovie = mainObjects.getJSONObject("movie");
                            JSONArray movies = objMovie.getJSONArray("data");
                            if (movies != null) {
                                for (int i = 0; i < movies.length(); i++) {
                                    JSONObject object = movies.getJSONObject(i);

                                    String image = object.getString("image");

                                    if (image.indexOf("http") == -1) {
                                        image = "https://cdn.media-app.example/assets/" + object.getString("image");
                                    }
                                    // The row type follows selType at the time of the reply. The
                                    // cast assumes MovieRV still holds the matching adapter: a
                                    // TvAdapter for tv and a MovieAdapter otherwise. Football
                                    // replies add nothing.
                                    if (selType.equals("tv")) {
                                        TvData td = new TvData(object.getString("id"), object.getString("title"), object.getString("category"), image, "");
                                        ((TvAdapter) MovieRV.getAdapter()).addItem(td);
                                    } else if (!selType.equals("football")) {

                                        MovieData md;
                                        // Later-page rows are built from eight string fields,
                                        // including watch_time and sub_title, and keep the
                                        // category id passed to loadMore.
                                        md = new MovieData(
                                                object.getString("id"),
                                                object.getString("title"),
                                                image,
                                                object.getString("type"),
                                                object.getString("watch_time"),
                                                String.valueOf(cat_id),
                                                object.getString("sub_title"),
                                                object.getString("poster_tag")
                                        );

                                        // VIP rows get the sound id Play, which the player uses
                                        // when they are opened.
                                        if (selType.equals("vip")) {
                                            md.setSound_id("Play");
                                        }

                                        ((MovieAdapter) MovieRV.getAdapter()).addItem(md);
                                    }

                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                        }


                        // The flag is cleared even after a parse error, so the next scroll can try
                        // again.
                        isLoading = false;
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (generation != loadMoreGeneration) return; // stale response — category changed
                        // After a 401 the user is logged out and isLoading stays set. Any other
                        // error shows a toast and clears isLoading so scrolling retries.
                        if (code == 401) {
                            Util.forceLogout(HomeActivity.this);
                        } else {
                            Toast.makeText(HomeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                            isLoading = false;
                        }
                        loading.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    private void loadMoreContinue() {

        // load further continue-watch pages while scrolling down near the end
        MovieRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // Example: with 30 items, 12 visible and the first visible at 14, 30 - 12 = 18 is
                // not more than 14 + 6 = 20, so the next page is requested.
                if (dy > 0) {
                    if (!isLoading)
                        if ((totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                            isLoading = true;
                            loading.setVisibility(View.VISIBLE);
                            // The page number goes up before the reply arrives. Pages past
                            // last_page are requested but their rows are ignored by the check
                            // below.
                            pageNumber++;

                            Log.d("recyclerView", "load more");
                            String api = ApiNetwork.CATEGORY_CONTINUE + pageNumber;
                            HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
                                @Override
                                public void onSuccess(String data) {
                                    // Unlike loadMore, an error-looking body resets the loading
                                    // state here, so scrolling can try again.
                                    if (data.contains("message") | data.contains("error")) {
                                        isLoading = false;
                                        loading.setVisibility(View.GONE);
                                        return;
                                    }
                                    try {
                                        JSONObject mainObjects = new JSONObject(data);
                                        if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                                            String enc = mainObjects.getString("enc");

                                            String dec = Decrypt.ldecrypt(enc);
                                            mainObjects = new JSONObject(dec);
                                        }

                                        JSONObject objMovie = mainObjects.getJSONObject("movie");
                                        JSONArray movies = objMovie.getJSONArray("data");

                                        int last_page = objMovie.getInt("last_page");
                                        // Rows are added only while the requested page is within
                                        // last_page. There is no generation check here, so a late
                                        // reply adds to whatever MovieAdapter is installed then.
                                        if (movies != null && pageNumber <= last_page) {
                                            for (int i = 0; i < movies.length(); i++) {
                                                JSONObject object = movies.getJSONObject(i);

                                                String image = object.getString("image");

                                                if (image.indexOf("http") == -1) {
                                                    image = "https://cdn.media-app.example/assets/" + object.getString("image");
                                                }
                                                String sound = object.getString("sound");
                                                Boolean is_th2 = false;
                                                if (sound.contains("TH2")) {
                                                    is_th2 = true;
                                                }
                                                // Continue-watch rows from later pages are always
                                                // typed movie, whatever the stored type.
                                                MovieData md = new MovieData(object.getString("id"), object.getString("title"), image, "movie", object.getString("poster_tag"), is_th2);
                                                ((MovieAdapter) MovieRV.getAdapter()).addItem(md);

                                            }
                                        }


                                    } catch (Exception e) {
                                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                                    }


                                    isLoading = false;
                                    loading.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    if (code == 401) {
                                        Util.forceLogout(HomeActivity.this);
                                    } else {
                                        Toast.makeText(HomeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                                    }
                                    isLoading = false;
                                    loading.setVisibility(View.GONE);
                                }
                            });
                        }
                }
            }
        });
    }

    /**
     * Loads the first page of all channels, 25 per page, into a five-column grid, then pages with
     * the same URL.
     */
    private void LoadTv() {
        loading.setVisibility(View.VISIBLE);

        // The URL already contains ?perPage=25, so loadMore adds &page=N to it.
        String url = ApiNetwork.TV_V3 + "?perPage=25";

        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                List<TvData> lstChannel = new ArrayList<>();
                loading.setVisibility(View.GONE);
                // An error-looking body is only logged, so the previous listing stays on screen.
                if (data == null || data.contains("message") | data.contains("error")) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 no response");
                    return;
                }
                try {

                    JSONObject mainObjects = new JSONObject(data);
                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }

                    // getString returns the nested movie object as JSON text, which Gson then maps
                    // to the paged channel model.
                    String movieJson = mainObjects.getString("movie");

                    Gson gson = new Gson();
                    MovieListResponse.Movie channels = gson.fromJson(movieJson, MovieListResponse.Movie.class);

                    ArrayList<MovieListResponse.Movie.Data> lstData = channels.getData();

                    for (int i = 0; i < lstData.size(); i++) {
                        MovieListResponse.Movie.Data channel = lstData.get(i);

                        // Channels whose image is not a full URL get a fixed placeholder logo
                        // instead of a prefixed path.
                        String image = "https://cdn.tv-app.example/images/tv/logo.png";
                        if (channel.getImage().indexOf("http") != -1) {
                            image = channel.getImage();
                        }
                        lstChannel.add(new TvData(String.valueOf(channel.getId()), channel.getTitle(), channel.getCategory(), image, null));
                    }


                    MovieRV = findViewById(R.id.Rv_movies);

                    TvAdapter tvAdapter = new TvAdapter(HomeActivity.this, lstChannel);
                    MovieRV.setAdapter(tvAdapter);

                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 5));

                    // totalPage must be set before loadMore runs, so that paging stops at the last
                    // channel page.
                    totalPage = channels.getLast_page();
                    loadMore(url, 0);
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }


            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                } else {
                    Toast.makeText(HomeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                }
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the channels of one category. The list is not paged, so clearLoadMore runs once the
     * request has been sent.
     */
    private void LoadTv(String category_id) {
        String api = ApiNetwork.TV_BY_CAT + category_id;


        loading.setVisibility(View.VISIBLE);

        HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                List<TvData> lstChannel = new ArrayList<>();
                loading.setVisibility(View.GONE);
                if (data == null || data.contains("message") | data.contains("error")) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 no response");
                    return;
                }
                try {

                    // The body may be an encrypted array, an object with a data array, or a bare
                    // array. If the body is not a JSON object, the JSONException falls back to
                    // parsing it as an array.
                    JSONArray channels;
                    try {
                        JSONObject mainObjects = new JSONObject(data);

                        if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                            String enc = mainObjects.getString("enc");

                            String dec = Decrypt.ldecrypt(enc);
                            channels = new JSONArray(dec);
                        } else {

                            if (mainObjects.has("data")) {
                                channels = mainObjects.getJSONArray("data");
                            } else {
                                channels = new JSONArray(data);
                            }

                        }
                    } catch (JSONException jex) {
                        channels = new JSONArray(data);
                    }


                    for (int i = 0; i < channels.length(); i++) {
                        // Each channel is turned back into JSON text and mapped by Gson to
                        // TVSResponse.
                        TVSResponse channel = new Gson().fromJson(channels.getString(i), TVSResponse.class);

                        String image = "https://cdn.tv-app.example/images/tv/logo.png";
                        if (channel.getImage().indexOf("http") != -1) {
                            image = channel.getImage();
                        }

                        // Channels take their category id from the argument rather than from the
                        // response.
                        lstChannel.add(new TvData(String.valueOf(channel.getId()), channel.getTitle(), category_id, image, null));
                    }


                    MovieRV = findViewById(R.id.Rv_movies);

                    TvAdapter tvAdapter = new TvAdapter(HomeActivity.this, lstChannel);
                    MovieRV.setAdapter(tvAdapter);

                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 5));


                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }


            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                } else {
                    Toast.makeText(HomeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                }
                loading.setVisibility(View.GONE);
            }
        });
        clearLoadMore();
    }

    /**
     * Loads the matches of one league into a vertical list. Paging is not cleared, but while
     * selType is football any later-page reply adds nothing.
     */
    public void loadFootballMatch(String category_id) {

        String api = ApiNetwork.FOOTBALL_MATCH_BY_LEAGUE + category_id;


        loading.setVisibility(View.VISIBLE);
        HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {

                try {
                    Gson gson = new Gson();

                    JSONObject mainObjects = new JSONObject(data);

                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }

                    FootballMatchResponse footballMatchResponse = gson.fromJson(mainObjects.toString(), FootballMatchResponse.class);
                    listFootballMatch = new ArrayList<>();
                    ArrayList<FootballMatchResponse.Match.Data> lstData = footballMatchResponse.match.getData();

                    for (int i = 0; i < lstData.size(); i++) {
                        FootballMatchResponse.Match.Data match = lstData.get(i);


                        ArrayList<FootballMatchData.ChannelData> lstChannelMatch = new ArrayList<>();
                        if (match.getChannel() != null) {
                            for (int j = 0; j < match.getChannel().size(); j++) {
                                FootballMatchResponse.Match.Data.Channel channel = match.getChannel().get(j);
                                // Channel entries with id 0 are dropped, so a match can end up
                                // with no playable channel.
                                if (channel.getChannel_id() != 0) {
                                    lstChannelMatch.add(new FootballMatchData.ChannelData(channel.getChannel_id(), channel.getName(), channel.getCode(), channel.getS(), channel.getLogo(), channel.getCategory()));
                                }
                            }
                        }
                        listFootballMatch.add(new FootballMatchData(String.valueOf(match.getId()), match.getMatchname(), match.getHometeam(), match.getHt_logo(), match.getAwayteam(), match.getAt_logo(), match.getLeague(), match.getLeague_image(), match.getDatetime(), lstChannelMatch));
                    }


                    // The match adapter receives this activity, so match clicks come back to
                    // onFootballMatchClick.
                    MatchAdapter matchAdapter = new MatchAdapter(HomeActivity.this, listFootballMatch, HomeActivity.this);
                    MovieRV.setAdapter(matchAdapter);
                    MovieRV.setLayoutManager(new LinearLayoutManager(HomeActivity.this, LinearLayoutManager.VERTICAL, false));
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }

                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int code, String message) {

                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                } else {
                    Toast.makeText(HomeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                }
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads all muay matches into a two-column grid. A parse error is shown to the user as a toast
     * with the exception message.
     */
    public void loadMuayMatch() {

        String api = ApiNetwork.MUAY_MATCH_BY_LEAGUE;


        loading.setVisibility(View.VISIBLE);
        HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {

                try {

                    Gson gson = new Gson();
                    JSONObject mainObjects = new JSONObject(data);

                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }

                    MuayMatchResponse muayMatchResponse = gson.fromJson(mainObjects.toString(), MuayMatchResponse.class);
                    listMuayMatch = muayMatchResponse.match.getData();


                    MuayAdapter adapter = new MuayAdapter(HomeActivity.this, listMuayMatch, HomeActivity.this);
                    MovieRV.setAdapter(adapter);
                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 2));

                } catch (Exception e) {
                    Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                loading.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(int code, String message) {

                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                } else {
                    Toast.makeText(HomeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                }
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same as loadMuayMatch(), but appends a filter to the URL and shows a vertical list. Parse
     * errors are only logged.
     */
    public void loadMuayMatch(String filter) {

        String api = ApiNetwork.MUAY_MATCH_BY_LEAGUE + filter;


        loading.setVisibility(View.VISIBLE);
        HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {

                try {

                    Gson gson = new Gson();
                    JSONObject mainObjects = new JSONObject(data);

                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }

                    MuayMatchResponse muayMatchResponse = gson.fromJson(mainObjects.toString(), MuayMatchResponse.class);
                    listMuayMatch = muayMatchResponse.match.getData();


                    MuayAdapter adapter = new MuayAdapter(HomeActivity.this, listMuayMatch, HomeActivity.this);
                    MovieRV.setAdapter(adapter);
                    MovieRV.setLayoutManager(new LinearLayoutManager(HomeActivity.this, LinearLayoutManager.VERTICAL, false));

                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }

                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int code, String message) {

                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                } else {
                    Toast.makeText(HomeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                }
                loading.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Loads promotions into a horizontal list and, when there is at least one, starts the
     * one-second auto slide on the shared timer.
     */
    public void loadPromotion() {
        String url = ApiNetwork.PROMOTION;

        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                lstPromotion = new ArrayList<>();

                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(data, JsonObject.class);

                try {
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {

                        // Unlike the JSONObject paths, enc is read through the Gson element's
                        // toString.
                        String enc = jsonObject.get("enc").toString();
                        String dec = Decrypt.ldecrypt(enc);
                        jsonObject = gson.fromJson(dec, JsonObject.class);

                    }

                    PromotionResponse promotionResponses = gson.fromJson(jsonObject.toString(), PromotionResponse.class);

                    if (promotionResponses != null) {
                        ArrayList<PromotionResponse.Promotion> promotions = promotionResponses.getPromotions();
                        for (int i = 0; i < promotions.size(); i++) {
                            PromotionResponse.Promotion promotion = promotions.get(i);
                            int id = promotion.getId();
                            String title = promotion.getTitle();
                            String path = promotion.getImage_url();

                            lstPromotion.add(new PromotionData(id, title, path));
                        }

                        // With an empty promotion list nothing is installed and no slide task is
                        // scheduled, so the previous content stays.
                        if (lstPromotion != null && lstPromotion.size() > 0) {
                            PromotionAdapter adapter = new PromotionAdapter(HomeActivity.this, lstPromotion);
                            MovieRV.setAdapter(adapter);

                            MovieRV.setLayoutManager(new LinearLayoutManager(HomeActivity.this, LinearLayoutManager.HORIZONTAL, false));

                            // start auto slide
                            timer.schedule(new TimerTask() {
                                int i = 0;

                                @Override
                                public void run() {
                                    // The position wraps through the list. With three promotions
                                    // the slide goes 0, 1, 2, 0, 1 and so on, one step each
                                    // second.
                                    MovieRV.scrollToPosition(i % lstPromotion.size());
                                    i++;
                                }
                            }, 1000L, 1000L);
                        }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + ex.getMessage());
                }

            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                // On a failure other than 401 the promotion list is reset to empty and the screen
                // is left as it is.
                lstPromotion = new ArrayList<>();
            }
        });


    }

    /**
     * Looks up the sound tracks of an av item. With exactly one track the player opens directly,
     * with several SoundDialog lets the user choose, and with none a not-found toast is shown.
     */
    private void loadMovieDetail(String movie_id, String image_url, String title) {

        String url = ApiNetwork.MOVIE_DETAIL_BY_ID_V3 + movie_id;

        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(data, JsonObject.class);
                // If decryption or parsing fails, the empty instance created here is kept and the
                // item ends in the not-found branch below.
                MovieResponse movieResponse = new MovieResponse();
                try {
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {

                        String enc = jsonObject.get("enc").toString();

                        String dec = Decrypt.ldecrypt(enc);
                        jsonObject = gson.fromJson(dec, JsonObject.class);
                    }
                    movieResponse = gson.fromJson(jsonObject.toString(), MovieResponse.class);
                } catch (Exception ex) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + ex.getMessage());
                }

                ArrayList<SourceMovieData> lstSound = new ArrayList<>();

                try {
                    if (movieResponse.getName() != null) {

                        for (int i = 0; i < movieResponse.getName().size(); i++) {
                            String sound_name = movieResponse.getName().get(i);
                            // Each track name is used as both the name and the source name of the
                            // choice.
                            lstSound.add(new SourceMovieData("", sound_name, sound_name));
                        }

                        if (lstSound.size() == 1) {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, PlayerActivity.class);
                            intent.putExtra("id", movie_id);
                            intent.putExtra("image", image_url);
                            intent.putExtra("title", title);
                            intent.putExtra("sound_id", lstSound.get(0).getSource_name());
                            startActivity(intent);
                        } else {
                            SoundDialog dialog = SoundDialog.newInstance(lstSound, movie_id, title, image_url);
                            dialog.show(getSupportFragmentManager(), "sound dialog");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_filenotfound), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + ex.getMessage());
                }


            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                Toast.makeText(getApplicationContext(), code + ":" + message, Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Fills the header with the user name, the VIP expiry date plus its remaining days, and a
     * download speed measured on each call.
     */
    public void Setinfo() {
        TextView speedText = findViewById(R.id.speed);
        TextView usernameText = findViewById(R.id.username);

        TextView vipAV = findViewById(R.id.expire);
        String vip_av = Prefs.getString("vip_av", "");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        Date curr = null;
        long diff = 0;
        try {
            // Both dates are parsed from yyyy-MM-dd text, so both are midnight in the device zone
            // and the difference is a whole number of days.
            date = dateFormat.parse(vip_av);
            String currentTime = dateFormat.format(new Date());
            curr = dateFormat.parse(currentTime);
            diff = date.getTime() - curr.getTime();

            // The day of expiry still counts. Expiry three days after today shows 4, tomorrow
            // shows 2, and today shows 1.
            diff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1;


        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Past dates clamp to 0. An unparsable or empty vip_av throws before diff is set, so it
        // also shows 0.
        if (diff < 0) {
            diff = 0;
        }

        usernameText.setText(Prefs.getString("username", ""));

        vipAV.setText(Prefs.getString("vip_av", "")
                + "(" + diff
                + " " + getResources().getString(R.string.days)
                + ")");


        // Results arrive outside the UI thread, so each callback posts its work with runOnUiThread
        // before it touches the view. Both the measured speed and an error are reported to the
        // server.
        SpeedTest.testDownloadSpeed("https://speed.tv-app.example/assets/test/3MB.ts",
                new SpeedTest.SpeedCallback() {
                    @Override
                    public void onResult(double speedMbps) {
                        runOnUiThread(() -> {
                            Log.d("SpeedTest", "Download speed: " + String.format("%.2f Mbps", speedMbps));
                            String speedMessage = String.format("%.2f Mbps", speedMbps);
                            speedText.setText("Speed: " + speedMessage);
                            sendSpeedTestResultToServer(speedMessage);
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        runOnUiThread(() -> {
                            Log.e("SpeedTest", "Error: " + e.getMessage());
                            sendSpeedTestResultToServer("Error: " + e.getMessage());
                        });
                    }
                });

    }

    /**
     * Send speed test result to server using applog API
     */
    private void sendSpeedTestResultToServer(String speedMessage) {
        // Builds an applog entry with app and device versions, tagged speedtest, and posts it.
        // Failures are only logged and do not reach the user.
        try {
            // Prepare JSON object for the applog request
            JsonObject appLog = new JsonObject();
            appLog.addProperty("app_version", BuildConfig.VERSION_NAME);
            appLog.addProperty("device_version", "Android " + Build.VERSION.RELEASE);
            appLog.addProperty("activity", "speedtest");
            appLog.addProperty("line_number", 1823);
            appLog.addProperty("code", "200");
            appLog.addProperty("message", speedMessage);

            Log.d("APPLOG", "Sending speedtest result: " + appLog.toString());

            // Send POST request to applog endpoint
            String applogUrl = ApiNetwork.APPLOG;

            HttpClientUtil.post(applogUrl, appLog.toString(), new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    Log.d("APPLOG", "Speedtest result sent successfully: " + data);
                }

                @Override
                public void onFailure(int code, String message) {
                    Log.e("APPLOG", "Failed to send speedtest result. Status: " + code + ", Error: " + message);
                }
            });

        } catch (Exception e) {
            Log.e("APPLOG", "Error sending speedtest result: " + e.getMessage(), e);
        }
    }

    @Override
    public void onMovieClick(MovieData movieData, ImageView imageView) {
        // Every content click is refused with the expiry dialog once vip_av has expired.
        if (Util.isExpireDate(Prefs.getString("vip_av", ""))) {
            showExpiredDialog();
            return;
        }

        // An item whose cat_id is 5 opens a listing instead of content: its movie id is passed to
        // LoadMovie as a category id.
        if (movieData.getCat_id() != null && movieData.getCat_id().equals("5")) {
            LoadMovie(Integer.valueOf(movieData.getMovie_id()), "movie");
        } else if (movieData.getType() != null && movieData.getType().equals("series")) {


            Intent intent = new Intent(this, SeriesDetailActivity.class);
            intent.putExtra("imgRes", movieData.getImage_url());
            intent.putExtra("id", movieData.getMovie_id());
            intent.putExtra("title", movieData.getTitle());
            // Series details receive the current category, which is 320 when opened from continue
            // watching.
            intent.putExtra("catId", selCat);
            // The clicked poster is the shared element, and the detail screen must use the
            // transition name poster for the animation to match.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(HomeActivity.this, imageView, "poster");
            startActivity(intent, options.toBundle());
        } else if (movieData.getType() != null && movieData.getType().equals("karaoke")) {


            Intent intent = new Intent(this, PlayerKaraokeActivity.class);
            intent.putExtra("image", movieData.getImage_url());
            intent.putExtra("id", movieData.getMovie_id());
            intent.putExtra("title", movieData.getTitle());

            // Karaoke items open their own player with fixed sound and type values and no
            // transition.
            intent.putExtra("sound_id", "Karaoke");
            intent.putExtra("type", "karaoke");
            startActivity(intent, null);
        } else if (movieData.getType() != null && movieData.getType().equals("movie")) {
            Intent intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("imgRes", movieData.getImage_url());
            intent.putExtra("id", movieData.getMovie_id());
            intent.putExtra("title", movieData.getTitle());

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(HomeActivity.this, imageView, "poster");
            startActivity(intent, options.toBundle());
        } else if (movieData.getType() != null && movieData.getType().equals("av")) {
            // av items go through loadMovieDetail, which chooses between direct play and a sound
            // dialog.
            loadMovieDetail(movieData.getMovie_id(), movieData.getImage_url(), movieData.getTitle());
        } else {
            // Items without a known type do nothing except log an error.
            Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:401 movie id " + movieData.getMovie_id() + " type is null");
        }


    }


    public void Search() {
        searchEditText = findViewById(R.id.search);

        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // IME search and done actions arrive with a null event. A hardware or synthetic Enter
            // only counts on key down, so the key up of the same press does not send a second
            // request.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                isLoading = true;
                loading.setVisibility(View.VISIBLE);
                // The query carries the current selType and the keyword, escaped with Uri.encode.
                // The text is read here, so clearing the box right after the request is sent does
                // not change it.
                String api = ApiNetwork.MOVIE_SEARCH_V3 + "?type=" + selType + "&keyword=" + Uri.encode(searchEditText.getText().toString());

                HttpClientUtil.get(api, new HttpClientUtil.HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        Log.d("api", "onSuccess: " + data);

                        List<MovieData> searchResults = new ArrayList<>();
                        isLoading = false;
                        loading.setVisibility(View.GONE);
                        if (data.contains("message") | data.contains("error")) {
                            Log.d("api", "onSuccess: " + data);
                            return;
                        }

                        try {
                            JSONObject mainObjects = new JSONObject(data);

                            if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                                String enc = mainObjects.getString("enc");

                                String dec = Decrypt.ldecrypt(enc);
                                mainObjects = new JSONObject(dec);
                            }
                            Log.d("api", "onSuccess: " + data);
                            JSONObject objMovie = mainObjects.getJSONObject("movie");
                            JSONArray lstData = objMovie.getJSONArray("data");
                            // Search replies set their own paging limit and restart at page 1
                            // before any rows are shown.
                            totalPage = objMovie.getInt("last_page");
                            pageNumber = 1;

                            if (lstData != null && lstData.length() > 0) {
                                // The stored type picks the parser. If no type is stored, the
                                // default tv treats the reply as channels.
                                if (Prefs.getString("type", "tv").equals("tv")) {
                                    Log.d("TV", "onSuccess: " + data);
                                    lstTv = new ArrayList<>();
                                    for (int i = 0; i < lstData.length(); i++) {
                                        JSONObject object = lstData.getJSONObject(i);

                                        int httpIndex = object.getString("image").indexOf("http");
                                        // Search images that are not full URLs are prefixed with
                                        // the API domain instead of the CDN prefix used by the
                                        // other loaders.
                                        String image = ApiNetwork.DOMAIN + object.getString("image");
                                        if (httpIndex != -1) {
                                            image = object.getString("image");
                                        }
                                        Log.d("movie", "onSuccess: " + httpIndex);
                                        Log.d("movie", "onSuccess: " + image);
                                        lstTv.add(new TvData(object.getString("id"), object.getString("title"), object.getString("category"), image, object.getString("url2")));

                                    }

                                    MovieRV = findViewById(R.id.Rv_movies);

                                    TvAdapter tvAdapter = new TvAdapter(HomeActivity.this, lstTv);
                                    MovieRV.setAdapter(tvAdapter);

                                    MovieRV.setLayoutManager(new TvGridLayoutManager(HomeActivity.this, 5));

                                    // Channel search results are not paged, so any earlier paging
                                    // listener is removed and its pending replies are ignored.
                                    clearLoadMore();
                                } else {

                                    for (int i = 0; i < lstData.length(); i++) {
                                        JSONObject object = lstData.getJSONObject(i);

                                        int httpIndex = object.getString("image").indexOf("http");
                                        String image = ApiNetwork.DOMAIN + object.getString("image");
                                        if (httpIndex != -1) {
                                            image = object.getString("image");
                                        }
                                        Log.d("movie", "onSuccess: " + httpIndex);
                                        Log.d("movie", "onSuccess: " + image);
                                        String sound = object.getString("sound");
                                        Boolean is_th2 = false;
                                        if (sound.contains("TH2")) {
                                            is_th2 = true;
                                        }

                                        searchResults.add(new MovieData(object.getString("id"), object.getString("title"), image, object.getString("type"), object.getString("poster_tag"), is_th2));

                                    }

                                    MovieRV = findViewById(R.id.Rv_movies);

                                    movieAdapter = new MovieAdapter(HomeActivity.this, searchResults, HomeActivity.this);
                                    MovieRV.setAdapter(movieAdapter);

                                    layoutManager = new TvGridLayoutManager(HomeActivity.this, 6);
                                    MovieRV.setLayoutManager(layoutManager);


                                    // Movie search results page the same query URL, which already
                                    // contains a ?, so pages are added as &page=N.
                                    loadMore(api, 0);
                                }
                            } else {
                                // An empty result list only shows a toast, so the previous listing
                                // stays on screen.
                                Toast.makeText(HomeActivity.this, "ไม่พบหนังที่ค้นหา", Toast.LENGTH_SHORT).show();
                            }

                            searchEditText.clearFocus();


                        } catch (Exception e) {
                            Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (code == 401) {
                            Util.forceLogout(HomeActivity.this);
                        }

                        isLoading = false;
                        loading.setVisibility(View.GONE);
                    }
                });
                // After a search is sent the box is cleared and the keyboard is toggled, and
                // returning true consumes the action.
                searchEditText.clearFocus();
                searchEditText.getText().clear();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            }
            // Any other editor action or key also clears the box, then returns false so normal
            // handling continues.
            searchEditText.clearFocus();
            searchEditText.getText().clear();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            return false;
        });
    }

    /**
     * Called on the posting thread whenever a PackageEvent arrives while the activity is
     * registered. Each call also runs Setinfo, so every successful loadUserInfo in that window
     * starts another speed test and report.
     */
    @Subscribe
    public void memberUpdateEvent(PackageEvent packageEvent) {
        Prefs.putString("vip_av", packageEvent.getVip_av());
        Prefs.putString("vip_movie", packageEvent.getVip_movie());
        Prefs.putString("vip_tv", packageEvent.getVip_tv());
        Prefs.edit();
        Setinfo();
    }

    @Subscribe
    public void removeHistoryEvent(RemoveHistoryEvent event) {
        // The history entry is removed on the server first. The grid row is removed only after the
        // delete succeeds.
        String url = ApiNetwork.HISTORY + event.getMovie_id();

        HttpClientUtil.delete(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                // removeItem works on the current movieAdapter field, which holds the
                // continue-watch rows when they came through LoadMovie.
                movieAdapter.removeItem(event.getMovie_id());
                Toast.makeText(getApplicationContext(), getString(R.string.remove_history_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.remove_history_fail), Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void check_version() {
        String url = ApiNetwork.DOWNLOAD_APK_INFO;
        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                try {

                    JSONObject mainObjects = new JSONObject(data);
                    if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                        String enc = mainObjects.getString("enc");

                        String dec = Decrypt.ldecrypt(enc);
                        mainObjects = new JSONObject(dec);
                    }

                    // The numeric code to compare comes from the latestVersion key and the display
                    // name from latestVersionCode. Only a code that Util.isUpdateAvailable accepts
                    // against the build's code leads to the download prompt.
                    int latestVersionCode = mainObjects.getInt("latestVersion");
                    latestVersionName = mainObjects.getString("latestVersionCode");

                    if (Util.isUpdateAvailable(BuildConfig.VERSION_CODE, latestVersionCode)) {
                        String apk_path = mainObjects.getString("url");
                        download_apk(apk_path);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (code == 401) {
                    Util.forceLogout(HomeActivity.this);
                    return;
                }
                Toast.makeText(getApplicationContext(), "Version check error", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks whether to update. On confirm it streams the APK into app-specific storage while
     * showing progress, then hands the file to ApkInstaller.
     */
    public void download_apk(String urlPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        // The prompt cannot be dismissed by back or an outside tap, so only one of its two buttons
        // closes it.
        builder.setCancelable(false);
        builder.setTitle(R.string.update_message);
        builder.setMessage(getString(R.string.update_message_3) + " " + BuildConfig.VERSION_NAME + " " + getString(R.string.update_message_4) + " " + latestVersionName + "\n" + getString(R.string.update_message_2));
        builder.setPositiveButton(getString(R.string.update), (dialog, which) -> {
            String filePath = apkPath(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name));
            // Without external app storage there is no path to write to, so the download is not
            // started.
            if (filePath == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
                return;
            }
            mProgressDialog = new ProgressDialog(HomeActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            Log.d("download", "download_apk: " + urlPath);

            // A new client is built for each download and uses the tunnel's proxy selector. Its
            // callbacks run outside the UI thread, so each one posts its UI work with
            // runOnUiThread.
            OkHttpClient client = new OkHttpClient.Builder().proxySelector(TunnelProxySelector.get()).build();
            Request request = new Request.Builder().url(urlPath).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        resetDownload();
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Download failed: " + response.code(), Toast.LENGTH_LONG).show();
                        });
                        return;
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Response body is null", Toast.LENGTH_LONG).show();
                        });
                        return;
                    }

                    // The content length is -1 when the server does not send one. downloadPercent
                    // then returns -1 and the dialog never moves.
                    long fileSize = body.contentLength();
                    InputStream is = body.byteStream();
                    File file = new File(filePath);

                    // Closing body also closes the stream read below, and the output file is
                    // closed even when a write fails.
                    try (body; FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        long downloaded = 0;
                        int bytesRead;
                        int prevPercent = -1;

                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            downloaded += bytesRead;

                            int percent = downloadPercent(downloaded, fileSize);
                            // The UI is updated only when the whole percent changes. For example,
                            // a 3 MB file read in 4096-byte chunks takes about 768 reads but posts
                            // at most 101 updates.
                            if (percent >= 0 && percent != prevPercent) {
                                prevPercent = percent;
                                // The dialog may already be gone by the time this runs, so the
                                // null check skips the update.
                                runOnUiThread(() -> {
                                    if (mProgressDialog != null) mProgressDialog.setProgress(percent);
                                });
                            }
                        }

                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_LONG).show();
                            // Installation starts only after the dialog is dismissed and the file
                            // has been fully written and closed.
                            ApkInstaller.installApplication(getApplication(), filePath);
                        });

                    } catch (IOException writeError) {
                        runOnUiThread(() -> {
                            resetDownload();
                            Toast.makeText(getApplicationContext(), ApkInstaller.downloadErrorMessage(writeError), Toast.LENGTH_LONG).show();
                        });
                    }
                }
            });
        });
        // Cancel only closes the prompt, and the same check runs again on the next launch.
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        });
        builder.create().show();
    }

    void resetDownload() {
        // Dismissing while the activity is finishing or destroyed is skipped. An
        // IllegalArgumentException from a window that is no longer attached is ignored.
        if (mProgressDialog != null
                && mProgressDialog.isShowing()
                && !isFinishing()
                && !isDestroyed()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Always nulled, so progress posts still queued after a reset do nothing.
        mProgressDialog = null;
    }

    /** Pure: app-specific storage path for the APK, null when storage is unavailable. */
    @Nullable
    static String apkPath(@Nullable File downloadDir, String appName) {
        if (downloadDir == null) return null;
        // For example, a downloads directory dir and app name App give dir/App.apk, so each
        // download overwrites the same file.
        return downloadDir.getPath() + "/" + appName + ".apk";
    }

    /** Pure: 0..100 progress, or -1 when the total length is unknown (<= 0); callers must not update/post. */
    static int downloadPercent(long downloaded, long fileSize) {
        if (fileSize <= 0) return -1;
        // The multiplication is done in long before dividing, so large files keep their precision.
        // For example, 1,500,000 of 3,000,000 bytes gives 50, and any byte count that reaches the
        // total gives 100.
        return (int) (downloaded * 100 / fileSize);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The TV voice-assist key opens the same recognizer as the search button, and the key is
        // still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
            VoiceSearch();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Asks the system recognizer for free-form speech in the current default locale. Its result
     * comes back to onActivityResult under request code 1111.
     */
    private void VoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            startActivityForResult(intent, 1111);
        } catch (ActivityNotFoundException activityNotFound) {
            // With no recognizer installed, a view intent for a store listing opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.google.android.googlequicksearchbox")));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1111: {
                // Only a successful result with data is used, and the first transcription is
                // taken.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // First fill the search bar so the user can see what
                    // was actually transcribed
                    searchEditText.setText(result.get(0));
                    // Then simulate an "ENTER" press, so that the Search
                    // begins
                    KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    // The synthetic Enter reaches the search box's editor listener with a key-down
                    // event, which sends the search and clears the box.
                    searchEditText.dispatchKeyEvent(event);
                    // The text is set again because the search listener cleared it, so the user
                    // can still see what was recognised.
                    searchEditText.setText(result.get(0));
                }
                break;
            }
            case DIALOGVIP: {
                break;
            }
            // Unknown request codes stop here. Only the voice and VIP codes reach the resultCode
            // check below.
            default:
                return;
        }

        // resultCode 1 equals Activity.RESULT_FIRST_USER. It switches to the newest av listing and
        // the VIP categories, and selType becomes av.
        if (resultCode == 1) {
            selType = "av";
            LoadAllMovie(selType);
            LoadSubmenu("vip", 0);
        }

    }

    @Override
    public void onFootballMatchClick(FootballMatchData matchData) {
        // Expired accounts get the expiry dialog instead of any stream.
        if (Util.isExpireDate(Prefs.getString("vip_av", ""))) {
            showExpiredDialog();
            return;
        }
        ArrayList<TvData> lstChannel = new ArrayList<>();
        // Each match channel becomes a TvData whose last field is the channel code.
        for (int i = 0; i < matchData.getChannel().size(); i++) {
            FootballMatchData.ChannelData channelData = matchData.getChannel().get(i);
            lstChannel.add(new TvData(String.valueOf(channelData.getId()), channelData.getName(), channelData.getCategory_id(), channelData.getLogo(), channelData.getCode()));
        }
        // Several channels open ChannelDialog, and one channel starts the TV player tagged
        // football. A match with no channels does nothing.
        if (lstChannel.size() > 1) {

            ChannelDialog dialog = ChannelDialog.newInstance(lstChannel);
            dialog.show(getSupportFragmentManager(), "ChannelDialog");

        } else if (lstChannel.size() == 1) {
            TvData tvData = lstChannel.get(0);
            Context context = getApplicationContext();
            Intent intent = new Intent(context, PlayerTvActivity.class);
            intent.putExtra("title", tvData.getTitle());
            intent.putExtra("category_id", tvData.getCategory_id());
            intent.putExtra("image", tvData.getImage());
            intent.putExtra("tv_id", tvData.getId());
            intent.putExtra("menu", "football");

            startActivity(intent);
        }
    }

    @Override
    public void onMuayMatchClick(MuayMatchResponse.Match.Data match) {
        if (Util.isExpireDate(Prefs.getString("vip_av", ""))) {
            showExpiredDialog();
            return;
        }

        // Only a match with exactly one channel starts the player, with category id 1 and menu
        // muay. Other counts do nothing.
        if (match.getChannels().size() == 1) {
            MuayMatchResponse.Match.Data.Channel channel = match.getChannels().get(0);

            Context context = getApplicationContext();
            Intent intent = new Intent(context, PlayerTvActivity.class);
            intent.putExtra("title", channel.getName());
            intent.putExtra("category_id", "1");
            intent.putExtra("image", channel.getLogo());
            intent.putExtra("tv_id", String.valueOf(channel.getChannel_id()));
            intent.putExtra("menu", "muay");

            startActivity(intent);
        }

    }

    /**
     * Static and free of side effects, so the paging rule can be tested without views. It returns
     * the next page number, or -1 when nothing should load.
     */
    static int nextPageToLoad(boolean isLoading, int currentPage, int lastPage, int visibleItems, int totalItems, int firstVisibleItem, int threshold) {
        // Nothing loads while a request runs, for an empty list, or on the last page. With
        // lastPage still 0, currentPage 1 is never below it, so paging stays off.
        if (!isLoading && totalItems != 0 && currentPage < lastPage) {
            // Example with threshold 6 and 24 items, 12 of them visible: a first visible position
            // of 5 gives 12 > 11, so -1, while position 6 gives 12 <= 12, so currentPage + 1.
            if (totalItems - visibleItems > firstVisibleItem + threshold) {
                return -1;
            }
            return currentPage + 1;
        }
        return -1;
    }

}
