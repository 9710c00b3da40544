/*
 * Plays one episode of a series in a full-screen ExoPlayer screen and lets the viewer move between
 * episodes of the same season. Each episode change, and each onStart, asks the stream endpoint for
 * a URL through playStream, which hands it to play. play reads default audio and subtitle indices
 * from the URL's query, and the player listener applies them when the player first reaches READY.
 * While a stream plays, a timer-driven keepalive reports the position, and onStop saves a resume
 * time that the next playStream uses. EventBus events from the option dialog switch tracks, and
 * the episode list comes either from the launching intent or from a season request.
 */
package com.minelin.minelin.ui;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTrackNameProvider;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.Episode3Adapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.EpisodeClickListener;
import com.minelin.minelin.EventBus.PlayerOptionEvent;
import com.minelin.minelin.EventBus.PlayerOptionSubtitleEvent;
import com.minelin.minelin.R;
import com.minelin.minelin.dialog.OptionPlayerSubtitleDialog;
import com.minelin.minelin.dialog.ReportErrorDialog;
import com.minelin.minelin.exoplayer.CustomOkHttpDataSourceFactory;
import com.minelin.minelin.exoplayer.Util;
import com.minelin.minelin.exoplayer.WebvttTimestampFixDataSource;
import com.minelin.minelin.models.EpisodeData;
import com.minelin.minelin.models.MediaTrack;
import com.minelin.minelin.models.api.SeasonResponse;
import com.minelin.minelin.models.api.StreamResponse;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Acts as the EpisodeClickListener handed to Episode3Adapter, so taps in the horizontal episode
 * list arrive in onClickEpisode.
 */
public class PlayerSeriesActivity extends AppCompatActivity implements EpisodeClickListener {


    /**
     * Built once in initializePlayer and set to null in releasePlayer; the lifecycle, key and
     * timer code check for null before using it.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * Shared between the player, the subtitle/audio option dialog path and the Util track helpers,
     * so track reads and changes all go through this one selector.
     */
    private DefaultTrackSelector trackSelector;
    private DefaultDataSource.Factory dataSourceFactory;
    private boolean isFullScreen = false;
    private boolean isSetDefaultSubtitle;
    private ImageView playImageView;
    private ImageView posterImageView;
    /**
     * episode_num holds the current episode as a decimal string; prev, next, auto-advance and
     * episode taps all parse or overwrite it, and the title and list follow it.
     */
    private String season_id, season_num, episode_id, movie_id, sound, sound_id, poster,episode_num;
    /**
     * default_sound_id and default_sub_id are parsed from the stream URL query in play;
     * episode_total is the upper bound for next and auto-advance.
     */
    private int default_sound_id, default_sub_id, episode_total;
    /**
     * Subtitle text size in pixels, persisted under the subtitleSize preference.
     */
    private int subtitleSize;
    /**
     * Resume point in seconds as text; null, empty or "0" means start at the beginning. It comes
     * from the intent, is rewritten in onStop and is reset to "0" after each play.
     */
    private String last_time = "0";
    private StreamResponse stream;
    private String streamurl;
    private RecyclerView epRV;
    private ArrayList<EpisodeData> episodes;
    private TextView titleTextView;
    private ProgressBar loading;
    private boolean isBackground = false;
    private int isEnableSubtitle = 0;
    OptionPlayerSubtitleDialog optionPlayerSubtitleDialog;
    ReportErrorDialog reportErrorDialog;
    /**
     * Cleared by play for every new stream and set once the listener has applied the default
     * tracks, so defaults are applied at most once per stream.
     */
    private boolean defaultTracksApplied = false;
    /**
     * Keepalive timer; replaced on every play and cancelled in onStop and onDestroy.
     */
    Timer timer;

    private static final String TAG = "PlayerSeriesActivity";
    /**
     * Snapshot of item index and position taken on each key press and in releasePlayer.
     */
    private int currentWindow = 0;
    private final long currentPosition = 0;
    private long playbackPosition = 0;

    // === Buffer monitor ===
    private final Handler bufferLogHandler = new Handler(Looper.getMainLooper());
    /**
     * Logs the seconds buffered ahead once per second. It reposts itself only while player is
     * non-null, so the chain ends after releasePlayer, which also removes any pending post.
     */
    private final Runnable bufferLogger = new Runnable() {
        @Override public void run() {
            if (player != null) {
                // Example: 45,300 ms buffered logs 45.3 s, while the position is truncated to
                // whole seconds.
                double secs = player.getTotalBufferedDuration() / 1000.0;
                long pos = player.getCurrentPosition() / 1000;
                android.util.Log.d("BUFFER_CHECK",
                    "buffered ahead = " + secs + " s  (pos=" + pos + "s)");
                bufferLogHandler.postDelayed(this, 1000);
            }
        }
    };


    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and keeps the display awake for the whole time this window is
        // shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideNavigationBar();

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("BUNDLE");
        season_id = intent.getStringExtra("season_id");
        season_num = intent.getStringExtra("season_num");
        episode_id = intent.getStringExtra("episode_id");
        episode_num = intent.getStringExtra("episode_num");
        episode_total = intent.getIntExtra("episode_total",0);
        movie_id = intent.getStringExtra("movie_id");
        sound = intent.getStringExtra("sound");
        sound_id = intent.getStringExtra("sound_id");
        last_time = intent.getStringExtra("last_time");
        poster = intent.getStringExtra("poster");
        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_player_series);
        playerView = findViewById(R.id.playerview);
        loading = findViewById(R.id.loading);
        epRV = findViewById(R.id.EpRV);
        titleTextView = findViewById(R.id.title_play);
        posterImageView = findViewById(R.id.cover);

        playImageView = findViewById(R.id.exo_play_pause);
        // Gives the play/pause control first focus so D-pad navigation starts there.
        playImageView.requestFocus();

        titleTextView.setText("Season " + season_num + " EP." + episode_num);
        Glide.with(this).load(poster).placeholder(new ColorDrawable(Color.BLACK)).into(posterImageView);

        // Initialize Prefs with the correct context and settings
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        // Read after Prefs is built and before initializePlayer, which applies this size to the
        // subtitle view; 60 px when nothing was saved.
        subtitleSize = Prefs.getInt("subtitleSize",60);
        initializePlayer();
        // Adds the listener to player, so it must follow initializePlayer.
        ExoplayerEvent();

        // An episode list passed in the BUNDLE extra is shown at once; without it loadSeason
        // fetches the season and fills the same RecyclerView when the request succeeds.
        if(bundle != null){
            // Use the Bundle getSerializable method to get
            // the Serializable data with the help of key.
            episodes = (ArrayList<EpisodeData>) bundle.getSerializable("episodes");
            Episode3Adapter episode3Adapter = new Episode3Adapter(PlayerSeriesActivity.this, episodes,episode_num, this);
            epRV.setAdapter(episode3Adapter);
            epRV.setLayoutManager(new LinearLayoutManager(PlayerSeriesActivity.this, LinearLayoutManager.HORIZONTAL, false));
        }else{
            //get episodes response
            loadSeason();
        }

        isFullScreen = Prefs.getBoolean("fullscreen",false);
        ((CheckBox) findViewById(R.id.fullscreenCheckbox)).setChecked(isFullScreen);
        // ZOOM fills the view and crops the video; FIT shows the whole frame with bars. The saved
        // choice is restored here.
        playerView.setResizeMode(isFullScreen ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs on every start, so returning from the background fetches a fresh stream URL and
        // resumes at the last_time saved in onStop.
        playStream(movie_id,season_id,episode_num,sound);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if(player != null){
            player.setPlayWhenReady(false);
            player.getPlaybackState();
            // Stores the resume point for the next playStream; VodPlayback.resumeLastTime derives
            // it from the previous value, the item count and the content position.
            last_time = VodPlayback.resumeLastTime(last_time, player.getMediaItemCount(),
                    player.getContentPosition());
        }
        // Cancels the keepalive while stopped; the next play starts it again.
        keepalive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
         if(player != null){
         // Only sets playWhenReady, so a prepared player continues from where it paused.
         startPlayer();
         }
        isBackground = true;
    }


    @Override
    public void onPause() {
        super.onPause();
       // Pauses only when actually playing; a buffering or idle player is left as is.
       if(player != null && player.isPlaying()){
            pausePlayer();
        }
        isBackground = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling timer in onDestroy: " + e.getMessage());
        }
        // Runs after the timer is cancelled, so no keepalive tick reads the player while it is
        // being released.
        releasePlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(player == null){
            return super.onKeyDown(keyCode, event);
        }

        // Taken before the switch because the forward keys seek relative to this position.
        currentWindow = player.getCurrentWindowIndex();
        playbackPosition = player.getCurrentPosition();

        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // The first BACK press only hides visible controls; a press with controls hidden
                // returns the result and closes.
                if(playerView.isControllerFullyVisible()){
                    playerView.hideController();
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("episode_id",episode_num);
                    // Position in whole seconds, e.g. 95,432 ms gives "95"; the episode_id extra
                    // carries episode_num.
                    returnIntent.putExtra("last_time",String.valueOf(player.getContentPosition()/1000));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                return true;


            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_ESCAPE:
                playerView.showController();
                return true;


            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                playerView.showController();
                // Moves one second forward in the current item, e.g. from 30,000 ms to 31,000 ms.
                player.seekTo(currentWindow, playbackPosition + 1000);
                return true;


            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // These keys are consumed with no action, so the system does not handle them
                // either.
                return true;

            default:
                // Any other key is reported as not handled here.
                return false;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

 



    @Override
    public void onClickEpisode( EpisodeData episodeData,String name, ArrayList<EpisodeData> episodes) {
        if( player != null){
            // Stops the current episode before the new stream URL is requested.
            player.stop();
        }
        episode_num = String.valueOf(episodeData.getEpisode_num());
        titleTextView.setText("Season " + season_num + " EP." + episode_num);
        playStream(movie_id,season_id,episode_num,sound);
        //re-paint episodes list
        rePaintEpisode();
    }

    @Override
    public void onClickSound(String sound) {

    }

    public void onClickSubtitle(View v){
        ArrayList<MediaTrack> subtitleTracks = new ArrayList<>();
        ArrayList<MediaTrack> audioTracks = new ArrayList<>();
        // Null until the player has mapped tracks for a prepared stream; in that case the method
        // returns without opening the dialog.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            TrackGroupArray trackGroups = new TrackGroupArray();

            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                int rendererType = mappedTrackInfo.getRendererType(i);
                if(C.TRACK_TYPE_TEXT == rendererType){
                    trackGroups = mappedTrackInfo.getTrackGroups(i);
                    for (int j = 0; j < trackGroups.length; j++) {
                        // One MediaTrack is added per track in each group, named from the group's
                        // first format and indexed by group j. A group with two tracks therefore
                        // yields two entries with the same index and name, each with its own
                        // support flag.
                        for (int x = 0; x < trackGroups.get(j).length; x++) {
                            if (rendererType == C.TRACK_TYPE_TEXT) {
                                Format format = trackGroups.get(j).getFormat(0);
                                Resources res = getResources();
                                DefaultTrackNameProvider trackNameProvider = new DefaultTrackNameProvider(res);
                                String lang =  trackNameProvider.getTrackName(format);
                                // A track name equal to the first literal is replaced by the
                                // second literal before it is listed.
                                if(lang.equals("ไม่ทราบ")) {
                                    lang = "ปิด";
                                }

                                Boolean supported = false;
                                // Only FORMAT_HANDLED counts as supported; every other support
                                // level is marked false.
                                if (mappedTrackInfo.getTrackSupport(i, j, x) == C.FORMAT_HANDLED) {
                                    supported = true;
                                }

                                subtitleTracks.add(new MediaTrack(j, lang, "text", supported));
                            }
                        }
                    }
                }else if(C.TRACK_TYPE_AUDIO == rendererType){
                    trackGroups = mappedTrackInfo.getTrackGroups(i);
                    for (int j = 0; j < trackGroups.length; j++) {
                        for (int x = 0; x < trackGroups.get(j).length; x++) {
                            if (rendererType == C.TRACK_TYPE_AUDIO) {
                                Format format = trackGroups.get(j).getFormat(0);
                                Resources res = getResources();
                                DefaultTrackNameProvider trackNameProvider = new DefaultTrackNameProvider(res);
                                String lang =  trackNameProvider.getTrackName(format);


                                Boolean supported = false;
                                if (mappedTrackInfo.getTrackSupport(i, j, x) == C.FORMAT_HANDLED) {
                                    supported = true;
                                }

                                audioTracks.add(new MediaTrack(j, lang, "audio", supported));
                            }
                        }
                    }
                }
            }
        }else{
            return;
        }





        // Both lists go to the dialog as JSON arguments, together with the current sound and
        // episode_num.
        final String trackJson = new Gson().toJson(subtitleTracks);
        String audioJson = new Gson().toJson(audioTracks);
        optionPlayerSubtitleDialog = new OptionPlayerSubtitleDialog();
        optionPlayerSubtitleDialog.show(getSupportFragmentManager(),"Player Option");
        Bundle bundle = new Bundle();
        bundle.putString("trackJson",trackJson);
        bundle.putString("audioJson",audioJson);
        bundle.putString("sound",sound);
        bundle.putString("ep_index",episode_num);
        optionPlayerSubtitleDialog.setArguments(bundle);
    }

    /* Exoplayer */
    public void onExoCustomPrevClick(View v) {
        // episode_num must hold a decimal integer, otherwise parseInt throws.
        int ep = Integer.parseInt(episode_num);
        // At episode 1 nothing happens; from "4" it switches to "3" and fetches that stream.
        if (ep > 1) {
            episode_num = String.valueOf(ep - 1);
            titleTextView.setText("Season " + season_num + " EP." + episode_num);
            playStream(movie_id,season_id,episode_num,sound);
            //re-paint episodes list
            rePaintEpisode();
        }
    }

    public void onExoCustomNextClick(View v) {
         int ep = Integer.parseInt(episode_num);
        // Bounded by episode_total: with 10 episodes "9" moves to "10", while "10" stays put.
        if (ep < episode_total) {
            ep++;
            episode_num =  String.valueOf(ep);

            titleTextView.setText("Season " + season_num + " EP." + episode_num);
            playStream(movie_id,season_id,episode_num,sound);
            //re-paint episodes list
            rePaintEpisode();
        }
    }



    public void onFullScreenClick(View v) {
        Log.d("debug","fullscreen click");
        CheckBox fullScreenCheckBox = (CheckBox) v;
        isFullScreen = fullScreenCheckBox.isChecked();

        // Saved so the next onCreate restores the same resize mode and checkbox state.
        Prefs.putBoolean("fullscreen",isFullScreen);
        if(isFullScreen) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }else{
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    public void onSubtitleMinus(View v){
        // Each press shrinks the text by one pixel, e.g. 60 to 59, applies it at once and saves it
        // for the next launch.
        subtitleSize -= 1;


        SubtitleView subtitleView = playerView.getSubtitleView();

        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX,subtitleSize);
        Prefs.putInt("subtitleSize",subtitleSize);
    }

    public void onSubtitlePlus(View v){
        // Same as onSubtitleMinus in the other direction, e.g. 60 to 61.
        subtitleSize += 1;

        SubtitleView subtitleView = playerView.getSubtitleView();

        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX,subtitleSize);
        Prefs.putInt("subtitleSize",subtitleSize);
    }


    public void onReportErrorClick(View v){
        reportErrorDialog = new ReportErrorDialog();
        reportErrorDialog.show(getSupportFragmentManager(),"Report Option");
        Bundle bundle = new Bundle();
        bundle.putString("movie_id",movie_id);
        bundle.putString("season_id",season_id);
        // The episode_id argument carries episode_num, the same as the BACK result.
        bundle.putString("episode_id",episode_num);
        reportErrorDialog.setArguments(bundle);
    }
    /************************************Player Configuration************************************/
    private void ExoplayerEvent(){
            //plyer event
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Show the loading indicator while buffering
                    if (playbackState == Player.STATE_BUFFERING) {
                        // BUFFERING shows the spinner and READY hides it; IDLE leaves it as it
                        // was.
                        showLoading();
                    } else if (playbackState == Player.STATE_READY) {
                        hideLoading();
                    }
                    
                    if (playbackState == Player.STATE_ENDED) {
                        hideLoading();
                        
                        // Continue with the next episode if there is one
                        if( Integer.parseInt(episode_num) < episode_total) {
                            int ep = Integer.parseInt(episode_num);
                            if (ep < episode_total) {
                                ep += 1;
                                episode_num = String.valueOf(ep);
                                titleTextView.setText("Season " + season_num + " EP." + episode_num);
                                playStream(movie_id,season_id,episode_num,sound);
                                //re-paint episodes list
                                rePaintEpisode();
                            }
                        }
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    hideLoading();

                    // VodPlayback.causeMessage may return null, in which case only the generic
                    // handling below runs.
                    String cause = VodPlayback.causeMessage(error);
                    if (cause != null) {
                        if(cause.equals("Response code: 404")) {
                            Toast.makeText(PlayerSeriesActivity.this, PlayerSeriesActivity.this.getText(R.string.playback_filenotfound_error), Toast.LENGTH_LONG).show();
                            Log.e(TAG,"Line:"+new Throwable().getStackTrace()[0].getLineNumber()+" Code:404 url:" + streamurl + " exoplayer error " + cause + " " + error.getMessage());
                        } else if(cause.equals("Response code: 403")) {

                        }
                    }
                    // Every player error shows this generic toast and closes the activity,
                    // including a 404 that has already shown its own toast.
                    Toast.makeText(PlayerSeriesActivity.this,PlayerSeriesActivity.this.getText(R.string.playback_unknown_error),Toast.LENGTH_LONG).show();
                    Log.e(TAG,"Line:"+new Throwable().getStackTrace()[0].getLineNumber()+" Code:403 movie_id:"+movie_id+" streamurl: " + streamurl + " exoplayer error " + cause + " " + error.getMessage());

                    PlayerSeriesActivity.this.finish();

                }

                @Override
                public void onRenderedFirstFrame() {
                    hideLoading();
                }

                @Override
                public void onEvents(Player player, Player.Events events) {
                     if(events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)){
                        // Only the change into READY is handled, and defaultTracksApplied limits
                        // it to the first READY of each stream. Later rebuffer-to-ready changes
                        // keep the viewer's own track choice.
                        if(player.getPlaybackState() == player.STATE_READY){
                            // Apply the default audio and subtitle tracks once per stream
                            if (defaultTracksApplied == false) {

                                int audioTrackCount = Util.GetTotalAudioTrack(trackSelector);
                                // Indices are applied only when below the track count. For
                                // example, audio=2 is applied with three audio tracks and skipped
                                // with two. A default_sub_id of -1 also passes whenever at least
                                // one subtitle track exists.
                                if (default_sound_id < audioTrackCount && audioTrackCount > 0) {
                                    Util.SetAudioTrack(trackSelector, default_sound_id);
                                }

                                int subtitleTrackCount = Util.GetTotalSubtitleTrack(trackSelector);
                                if (default_sub_id < subtitleTrackCount && subtitleTrackCount > 0) {
                                    Util.SetSubtitleTrack(trackSelector, player, default_sub_id);
                                }

                                defaultTracksApplied = true;
                            }

                        }
                    }
                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                    // Buffering is handled in onPlaybackStateChanged
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }
            });
    }
    private void showLoading() {
        // Posts the change to the main thread, so HTTP callbacks and player listeners can call it.
        runOnUiThread(() -> {
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(() -> {
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Delivered only between onStart and onStop, while this activity is registered. The event's
     * ep_index is parsed as the audio track index to select.
     */
    @Subscribe
    public void optionPlayerEvent(PlayerOptionEvent event) throws ExoPlaybackException {
        event.getSound();

        Util.SetAudioTrack(trackSelector, Integer.parseInt(event.getEp_index()));
    }

    @Subscribe
    public void optionPlayerSubtitleEvent(PlayerOptionSubtitleEvent event) throws ExoPlaybackException {
        // The event's ep_index is parsed as the subtitle track index and applied through the
        // shared trackSelector.
        Util.SetSubtitleTrack(trackSelector, player, Integer.parseInt(event.getEp_index()));
    }


    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly and they hide again without any
        // further code.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); //remove notification bar

    }


    public void loadSeason() {


        // The season id is appended directly to the SEASON_V3 base.
        String url = ApiNetwork.SEASON_V3 + season_id;
        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                episodes = new ArrayList<>();
                // If the body decodes to null, or anything fails while the list is built, the
                // exception is caught below and only logged. The adapter is then not set.
                SeasonResponse responseObj = VodPlayback.decodeResponse(body, SeasonResponse.class);
                try {
                    
                    for (int i = 0; i < responseObj.getEpisodes().size(); i++) {
                        SeasonResponse.Episode episode = responseObj.getEpisodes().get(i);
                        EpisodeData ep = new EpisodeData(episode.getEpisode_id(),String.valueOf(episode.getId()),episode.getTitle(),episode.getDescription(),episode.getPoster(),episode.getRelease_date().toString(),String.valueOf(episode.getRating()),String.valueOf(episode.getRuntime()));
                        episodes.add(ep);
                    }


                    Episode3Adapter episode3Adapter = new Episode3Adapter(PlayerSeriesActivity.this, episodes,episode_num, PlayerSeriesActivity.this);
                    epRV.setAdapter(episode3Adapter);
                    epRV.setLayoutManager(new LinearLayoutManager(PlayerSeriesActivity.this, LinearLayoutManager.HORIZONTAL, false));
                } catch (Exception ex) {
                    Log.e(TAG, "Line:" + ex.getStackTrace()[0].getLineNumber() + " Code:400 " + ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // A 401 forces a logout; every other failure is only logged.
                if (statusCode == 401) {
                    com.minelin.minelin.Util.forceLogout(PlayerSeriesActivity.this);
                }
                Log.e(TAG, "Failed to load season data: " + error);
            }
        });
    }

    private void rePaintEpisode(){
        // Builds a fresh adapter with the current episode_num. Clearing the adapter first makes
        // the RecyclerView rebind every row.
        Episode3Adapter episode3Adapter = new Episode3Adapter(PlayerSeriesActivity.this, episodes,episode_num, PlayerSeriesActivity.this);
        epRV.setAdapter(null);
        epRV.setAdapter(episode3Adapter);
        episode3Adapter.notifyDataSetChanged();
    }

    private void playStream(String movieId, String seasonId, String episodeNum, String soundId) {
        showLoading();

        // Path segments in order are movie, season, episode and sound, e.g. STREAM_URL +
        // "12/3/5/1" for movie 12, season 3, episode 5 and sound 1.
        String stream_url = ApiNetwork.STREAM_URL + movieId + "/" + seasonId + "/" + episodeNum +"/" + soundId;
        HttpClientUtil.get(stream_url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // The HTTP callback can arrive after the activity has closed or stopped. Touching
                // the player or UI at that point is skipped; onStart asks again.
                if (isFinishing() || isDestroyed() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                stream = VodPlayback.decodeResponse(body, StreamResponse.class);
                // A body that decodes to nothing or has no URL is handled like a failure with
                // status 0: the message for 0 is shown and the activity closes.
                if (stream == null || stream.getUrl() == null) {
                    streamFailed(0);
                    return;
                }
                try {
                    // Stops the previous item before the new one is set up in play.
                    player.stop();
                    streamurl = stream.getUrl();
                    isEnableSubtitle = stream.getEnable_sub();
                    play(streamurl, last_time);
                    // Reset after use so later episode changes start at zero instead of reusing
                    // the resume point; onStop sets it again.
                    last_time = "0";
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                Log.e(TAG, "Failed to get stream URL: " + error);
                streamFailed(statusCode);
            }
        });
    }

    /** Stream fetch failed or returned no URL — log out on 401, otherwise show an error and close. */
    private void streamFailed(int statusCode) {
        hideLoading();
        if (statusCode == 401) {
            com.minelin.minelin.Util.forceLogout(this);
            return;
        }
        Toast.makeText(getApplicationContext(),
                getString(VodPlayback.streamFailureMessage(statusCode)), Toast.LENGTH_SHORT).show();
        finish();
    }


    private void initializePlayer(){
        // Builds the player only once; later calls keep the existing player, selector and
        // factories.
        if (player == null) {

            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

            // Initialize the Track Selector
            trackSelector = new DefaultTrackSelector(this);
            // Prefers Thai ("th") subtitles when the stream offers them.
            trackSelector.setParameters(
                    trackSelector.buildUponParameters().setPreferredTextLanguage("th"));

            // Build a plain data-source factory backed by our OkHttp client
            HttpDataSource.Factory okHttpDataSourceFactory = new CustomOkHttpDataSourceFactory(this)
                    .setDefaultRequestProperties(ApiNetwork.vodStreamHeaders());

            // DefaultDataSource.Factory sends http(s) URIs to the OkHttp factory with the stream
            // headers and serves local schemes itself.
            DefaultDataSource.Factory upstreamFactory = new DefaultDataSource.Factory(this, okHttpDataSourceFactory);

            // Wrap subtitle sources with timestamp-fix data source factory
            WebvttTimestampFixDataSource.Factory fixedSubtitleFactory =
                    new WebvttTimestampFixDataSource.Factory(upstreamFactory);

            // The field keeps the unwrapped upstream factory, while the player's media source
            // factory below uses the WebVTT-fixing wrapper.
            dataSourceFactory = upstreamFactory;

            // ExoPlayer buffering
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            90_000,   // minBufferMs - at least 90 seconds
                            90_000,   // maxBufferMs - maximum 90 seconds
                            1_000,    // bufferForPlaybackMs - start playback after 1 second buffered
                            2_000     // bufferForPlaybackAfterRebufferMs - rebuffer 2 seconds
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

            // With min and max both 90 s, the player keeps topping up to 90 s ahead. Prioritising
            // time lets that target win over the load control's byte-size limit.
            player = new ExoPlayer.Builder(this, renderersFactory)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(fixedSubtitleFactory))
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();


            // Attaches the view so its controls and subtitle view drive this player.
            playerView.setPlayer(player);
            // === Log ahead-buffer seconds once per second ===
            bufferLogHandler.removeCallbacks(bufferLogger);
            // Any pending logger is removed just before, so only one once-per-second chain runs.
            bufferLogHandler.post(bufferLogger);

            // Subtitle style
            int foregroundColor = Color.argb(255, 218, 218, 218);
            int backgroundColor = Color.TRANSPARENT;
            int edgeColor = Color.argb(255, 43, 43, 43);

            SubtitleView subtitleView = playerView.getSubtitleView();

            // Light grey text on a transparent window, with a dark outline for contrast.
            subtitleView.setStyle(new CaptionStyleCompat(foregroundColor, backgroundColor, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, edgeColor, null));
            // A fixed pixel size from prefs replaces the default caption scaling, and 25 px of
            // bottom padding lifts the text off the edge.
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX,subtitleSize);
            subtitleView.setPadding(0,0,0,25);
        }
    }

    private void play(String url,String last_time){

        // A null or empty URL returns before touching the player, so the previous defaults and
        // flag stay as they were.
        if(url == null || url.equals("")){
            return;
        }
        Uri uri = Uri.parse(url);


        try {
            // The default-track flag is reset for every stream, so each one gets its defaults
            // applied once.
            defaultTracksApplied = false;

            // audio takes precedence, and audioIndex is read only when audio is missing or empty.
            // For ?audioIndex=2&sub=1, default_sound_id becomes 2 and default_sub_id becomes 1;
            // without sub it is -1.
            String paramName = "audio";
            String paramValue = uri.getQueryParameter(paramName);
            if(paramValue == null || paramValue.equals("")) {
                paramName = "audioIndex";
                paramValue = uri.getQueryParameter(paramName);
            }

            if(paramValue != null && !paramValue.equals("")){
                default_sound_id = Integer.parseInt(paramValue);
            }else{
                default_sound_id = 0;
            }

            paramName = "sub";
            paramValue = uri.getQueryParameter(paramName);
            if(paramValue != null && !paramValue.equals("")){
                default_sub_id = Integer.parseInt(uri.getQueryParameter("sub"));
            }else{
                default_sub_id = -1;
            }
        }catch (Exception e){
            // A non-numeric value makes parseInt throw. The defaults are then skipped for this
            // stream by marking them already applied, and any index parsed before the failure
            // stays in its field.
            defaultTracksApplied = true;
        }

// set the media item to be played
        player.setMediaItem(MediaItem.fromUri(url));
        // prepare player
        player.prepare();
        // set player to play when ready
        player.play();

        // seek to
        try{
            // last_time is in seconds. The cast applies to the parsed float before the multiply,
            // so "125.7" seeks to 125,000 ms.
            if(last_time != null && !last_time.equals("") && !last_time.equals("0")) {
                player.seekTo((long) Float.parseFloat(last_time) * 1000);
            }
        }catch (Exception e){
            Log.e(TAG,"Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
        }
 
    //keepalive
    keepalive(true);
    // Both run after every successful play, so each episode switch and each return to the
    // foreground restarts the keepalive and posts another view.
    incView();
    }

    private void pausePlayer(){
        // Keeps the loaded media and position; only playWhenReady changes.
        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    private void startPlayer(){
        // Resumes from the current position once the player is ready.
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }

    private void keepalive(boolean start){

        if(start){

            // The returned Timer replaces the field, so keepalive(false) and onDestroy cancel the
            // current one. Each run of the task sends one keepalive, with 60000 as the scheduling
            // argument.
            timer = VodPlayback.restartKeepalive(timer, new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread. It hops to the main thread
                    // because the player was built there and must be read there.
                    PlayerSeriesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the request once the player is released or the activity is
                            // closing.
                            if (player != null && !isFinishing() && !isDestroyed()) {
                                JsonObject param = new JsonObject();
                                param.addProperty("movie_id", movie_id);
                                param.addProperty("season_id", season_id);
                                param.addProperty("episode_id", episode_num);
                                param.addProperty("sound_id", sound_id);
                                // Position sent in whole seconds, e.g. 61,900 ms becomes "61".
                                param.addProperty("last_time", String.valueOf(player.getContentPosition() / 1000));
                                HttpClientUtil.post(ApiNetwork.KEEPALIVE, param.toString(), new HttpClientUtil.HttpCallback() {
                                    @Override
                                    public void onSuccess(String body) {
                                        try {
                                            JSONObject rsp = new JSONObject(body);
                                            if (rsp.has("enc") && rsp.has("code") && rsp.has("xapp")) {
                                                // A response carrying enc, code and xapp is replaced
                                                // by the JSON decrypted from enc before status is
                                                // read.
                                                rsp = new JSONObject(Decrypt.ldecrypt(rsp.getString("enc")));
                                            }
                                            // Any status other than OK clears the session, shows
                                            // the toast, opens MainActivity and closes this
                                            // screen. A missing status throws and is only printed.
                                            if( !rsp.getString("status").equals("OK")) {
                                                Toast.makeText(PlayerSeriesActivity.this,"\u0e21\u0e35\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e0b\u0e49\u0e2d\u0e19\u0e43\u0e19\u0e02\u0e13\u0e30\u0e19\u0e35\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d 5 \u0e19\u0e32\u0e17\u0e35\u0e41\u0e25\u0e49\u0e27 login \u0e43\u0e2b\u0e21\u0e48",Toast.LENGTH_LONG).show();
                                                com.minelin.minelin.Util.clearSession();
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, String error) {
                                        // A 401 forces logout, and a 403 shows the expiry message
                                        // and closes the player. Other failures are only logged
                                        // and the timer keeps running.
                                        if (statusCode == 401) {
                                            com.minelin.minelin.Util.forceLogout(PlayerSeriesActivity.this);
                                            return;
                                        }
                                        if (statusCode == 403) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.error_expire), Toast.LENGTH_SHORT).show();
                                            finish();
                                            return;
                                        }
                                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 Keepalive error:" + error);
                                    }
                                });
                            }
                        }
                    });
                }
            }, 60000);

        }else{
            try {
                // Timer.cancel may be called repeatedly; the field is kept, so onDestroy can
                // cancel the same timer again.
                if(timer != null) {
                    timer.cancel();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling timer: " + e.getMessage());
            }
        }
    }

    private void incView() {

        try {
            // Uses episode_id as read from the intent in onCreate, together with movie_id, to
            // build SERIES_BY_ID/movie/episode/view.
            String url = ApiNetwork.SERIES_BY_ID + "/" + this.movie_id + "/" + this.episode_id + "/view";
            // Posts with no form fields; the request path alone identifies the view.
            HttpClientUtil.postForm(url, null, new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String body) {
                    Log.d("PlayerActivity","inc view success");
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    // A 401 forces logout; every failure is logged, including that one.
                    if (statusCode == 401) {
                        com.minelin.minelin.Util.forceLogout(PlayerSeriesActivity.this);
                    }
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releasePlayer() {
        // Removed first, so the buffer logger never queries a player that is being released.
        bufferLogHandler.removeCallbacks(bufferLogger);
        try {
            if (player != null) {
                // Position and index are saved before release, while the player can still report
                // them.
                playbackPosition = player.getCurrentPosition();
                currentWindow = player.getCurrentMediaItemIndex();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing player: " + e.getMessage());
            // Nulled even when release throws, so every later null check skips the player.
            player = null;
        }
    }


}
