/*
 * Plays one karaoke stream in a full-screen, remote-driven ExoPlayer screen. onCreate reads the
 * intent extras and stored settings, then builds the player, so initializePlayer must run before
 * play. onStart asks the stream API for a URL and starts playback at the saved time. It also
 * starts a heartbeat timer that posts the position every minute and sends one view count.
 * get_last_time is shared: onStop, the heartbeat and play all read or write it, and play uses it
 * to seek. The vocal button switches the renderers factory between "left" and "stereo" channel
 * modes.
 */
package com.minelin.minelin.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.bumptech.glide.Glide;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.dialog.OptionPlayerDialog;
import com.minelin.minelin.dialog.OptionPlayerSubtitleDialog;
import com.minelin.minelin.dialog.ReportErrorDialog;
import com.minelin.minelin.exoplayer.CustomRenderersFactory;
import com.minelin.minelin.models.SourceMovieData;
import com.minelin.minelin.models.api.StreamResponse;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * As the controller's visibility listener, onVisibilityChange keeps isShowControl in step with the
 * real controller, which toggleControl relies on to decide whether to show or hide.
 */
public class PlayerKaraokeActivity extends AppCompatActivity implements PlayerControlView.VisibilityListener {
    private static final String TAG = "PlayerKaraokeActivity";

    private PlayerView playerView;
    private ImageView exoPlayImageView;
    Context mContext;
    private ExoPlayer player;
    private CustomRenderersFactory renderersFactory;
    private boolean isFullScreen = false;
    /**
     * The true default never takes effect, because onCreate overwrites it from the
     * "audio_pass_through" preference (default false) before the renderers factory is built.
     */
    private boolean isPassThrough = true;
    private boolean requireEnableSubtitle = false;
    private boolean isSetDefaultSubtitle = false;
    /**
     * Strings copied from the intent extras in onCreate. get_last_time is the resume position in
     * seconds as text, and the heartbeat and onStop rewrite it. get_sound_id goes into the stream
     * URL, while get_sound_idx is what the heartbeat reports.
     */
    private String url_thai, url_subthai, get_sound_id, get_movie_id, get_title, get_sound_idx, get_image, get_is_show_subtitle = "0", get_listData,get_last_time,get_movie_type;
    private ImageButton audioButton;
    private DefaultTimeBar timeBar;
    private CheckBox fullscreenCheckBox;
    private long currentPosition = 0;
    private boolean isShowControl = true,isShowingTrackSelectionDialog;
    /**
     * Subtitle text size in pixels, read from the "subtitleSize" preference and applied with
     * COMPLEX_UNIT_PX in initializePlayer.
     */
    private int subtitleSize = 60;
    /**
     * True while the stereo mix is selected; onVocalClick flips it together with the button
     * drawable and the channel mode.
     */
    private boolean vocal = true;
    /**
     * A java.util.Timer cannot be rescheduled once cancelled, so keepalive(true) makes a new one
     * each time. isTimerCancelled records whether the current one is already stopped, so onStop,
     * onDestroy and restarts do not cancel it twice.
     */
    private Timer timer;
    private boolean isTimerCancelled = false;
    private Boolean playWhenReady = true;
    /**
     * Snapshots of the window index and position (ms), filled by onKeyDown before each seek and by
     * releasePlayer before release.
     */
    private int currentWindow = 0;
    private long playbackPosition = 0;
    private int playAgin = 0;
    private  Boolean is4K =false;
     private MediaCodecSelector mediaCodecSelector;
    private boolean readyPlay,requireReInit;
    private DefaultLoadControl defaultLoadControl;
    private AudioManager audioManager;
    private MediaController.TransportControls transportControls;
    private DefaultTrackSelector trackSelector;
    private DefaultDataSource dataSourceFactory;
    private ConcatenatingMediaSource concatenatingMediaSource;
    private List<SourceMovieData> listSource;
    OptionPlayerDialog optionPlayerDialog;
    OptionPlayerSubtitleDialog optionPlayerSubtitleDialog;
    ReportErrorDialog reportErrorDialog;
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    // Hide Navigation and Status bar
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Prefs builder must run before the reads below, and those settings must be read
        // before initializePlayer, because the renderers factory takes isPassThrough and the
        // subtitle view takes subtitleSize.
        super.onCreate(savedInstanceState);
        // Hide Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide Status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Stops the screen from dimming while a video plays without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // hide navigation bar
        hideNavigationBar();
        // get data from activity
        Intent intent = getIntent();
        get_movie_id    = intent.getStringExtra("id");
        get_title       = intent.getStringExtra("title");
        get_image       = intent.getStringExtra("image");
        get_sound_id    = intent.getStringExtra("sound_id");
        get_sound_idx   = intent.getStringExtra("sound_idx");
        get_last_time   = intent.getStringExtra("last_time");
        get_movie_type  = intent.getStringExtra("type");

        // Must come before the findViewById calls and before initializePlayer, which reads
        // playerView.
        setContentView(R.layout.activity_player_karaoke);

        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        //get setting
        isPassThrough = Prefs.getBoolean("audio_pass_through", false);
        isFullScreen = Prefs.getBoolean("fullscreen", false);
        subtitleSize = Prefs.getInt("subtitleSize", 60);


        readyPlay   = false;
        playerView = findViewById(R.id.playerview);
        audioButton = findViewById(R.id.vocal);
        timeBar     = findViewById(R.id.exo_progress);
        exoPlayImageView = findViewById(R.id.exo_play);
        fullscreenCheckBox = findViewById(R.id.fullscreenCheckbox);
        // Gives the play button initial focus so D-pad navigation starts from it.
        exoPlayImageView.requestFocus();


        TextView title = this.findViewById(R.id.title_play);
        title.setText(get_title);
        ImageView coverView = this.findViewById(R.id.cover);
        Glide.with(this)
                .load(get_image)
                .placeholder(new ColorDrawable(Color.BLACK))
                .into(coverView);

        // Builds the player only; no media is set until play gets a URL in onStart.
        this.initializePlayer();


    }

    @Override
    public void onStart() {
        super.onStart();
        hideNavigationBar();
        // A new stream URL is fetched on every start, including after returning from the
        // background. The heartbeat that onStop cancelled is restarted from play's success path.
        play(get_movie_id, get_sound_id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The next call replaces this with the full immersive set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        hideNavigationBar();
        // Resumes playback on return; the player was kept (paused) across onStop on API 24 and up.
        if(player!=null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
        isBackground = false;
        // Cleared so subtitle defaults can be applied again after each resume.
        isSetDefaultSubtitle = false;

    }
    @Override
    public void onStop(){
        super.onStop();

        // Pauses first, then stores the resume point from the item count and content position for
        // the next play. keepalive(false) then stops heartbeats while the screen is not visible.
        if (player!=null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
            get_last_time = VodPlayback.resumeLastTime(get_last_time, player.getMediaItemCount(), player.getContentPosition());
        }
        keepalive(false);
    }
    @Override
    public void onPause() {
        super.onPause();

        // Below API 24 the player is released and the screen closed as soon as it pauses. On newer
        // versions the player survives until onDestroy.
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer();
            finish();
        }

        // Marks the screen as backgrounded so heartbeat network failures stop showing toasts.
        isBackground = true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before release, so a heartbeat queued afterwards finds player
        // null and does nothing.
        try {
            if (timer != null && !isTimerCancelled) {
                timer.cancel();
                isTimerCancelled = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling timer in onDestroy: " + e.getMessage());
        }
        
        releasePlayer();
        
        // Clear references
        player = null;
        playerView = null;
        concatenatingMediaSource = null;
        dataSourceFactory = null;
        
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first Back only hides a fully shown controller; a second Back leaves the screen.
        if (playerView.isControllerFullyVisible()) {
            playerView.hideController();
            isShowControl = false;
        } else {
            super.onBackPressed();
        }
    }
    // hide navigation bar
    private void hideNavigationBar(){
        // Hide the nav bar and status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }



    private void initializePlayer() {

        // The guard makes the method a no-op once a player exists, so a second call cannot make a
        // second player.
        if (player == null) {
            //ทำ media codec
            renderersFactory = new CustomRenderersFactory(this,isPassThrough);

            //ทำ Track Selector เพื่อให้สามารถเลือก sub ได้
            trackSelector = new DefaultTrackSelector(this);
            // Lets the selector adapt between audio tracks that have different channel counts
            // instead of staying on one layout.
            trackSelector.setParameters(
                    trackSelector
                            .buildUponParameters()
                            .setAllowAudioMixedChannelCountAdaptiveness(true)
            );

            //ExoPlayer ใช้ codec ตามที่สร้างไว้ข้างบน
            player         = new ExoPlayer.Builder(this,renderersFactory)
                            .setTrackSelector(trackSelector)
                            .build();

            // Opaque light grey text with a dark grey outline. Background and window are
            // transparent, so only the outline separates the text from the video.
            int fontColor       =  Color.argb(255, 218, 218, 218);
            int edgeColor       =  Color.argb(255, 43, 43, 43);

            SubtitleView subtitleView = playerView.getSubtitleView();
            // Light grey text with no background or window fill, outlined in dark grey.
            CaptionStyleCompat captionStyle = new CaptionStyleCompat(fontColor, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, edgeColor, null);
            subtitleView.setStyle(captionStyle);
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
            // A 10 px bottom padding lifts the subtitles off the bottom edge.
            subtitleView.setPadding(0,0,0,10);

            playerView.setPlayer(player);
            // Registers this activity so onVisibilityChange runs whenever the controller shows or
            // hides.
            playerView.setControllerVisibilityListener(this);
            this.ExoplayerEvent();
            // Applies the stored zoom or fit mode and syncs the fullscreen checkbox to it.
            this.OptionPlayer("AUTO");

        }
    }
    //***************   Manage Media   **************//

    private void play(String movie_id,String sound_id){
        // The URL is STREAM_URL, then movie_id, then "/0/0/", then sound_id. For example, movie
        // "12" and sound "3" give STREAM_URL + "12/0/0/3".
        String streamUrl = ApiNetwork.STREAM_URL+movie_id+"/0/0/"+sound_id;
        HttpClientUtil.get(streamUrl, new HttpClientUtil.HttpCallback() {
            @Override
            public void onFailure(int code, String error) {
                // 401 is left unlogged because streamFailed turns it into a forced logout; every
                // other code is logged and then shown as a toast before the screen closes.
                if (code != 401) {
                    Log.e(TAG, "Failed to get stream URL: " + error);
                }
                streamFailed(code);
            }

            @Override
            public void onSuccess(String responseBody) {
                // Activity already gone or stopped? Don't play or keep heartbeat alive; onStart asks
                // again.
                if (isFinishing() || isDestroyed() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                // A body that cannot be decoded, or that has no url, is treated like failure code
                // 0, which shows a toast and finishes.
                StreamResponse sr = VodPlayback.decodeResponse(responseBody, StreamResponse.class);
                if (sr == null || sr.getUrl() == null) {
                    streamFailed(0);
                    return;
                }
                try {
                    // Any URL containing "mkv" anywhere is handed to an external video app. This
                    // screen then finishes, and the early return skips the heartbeat and the view
                    // count.
                    if (sr.getUrl().contains("mkv")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(sr.getUrl()), "video/*");
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // Only ever set to true here; a response with enable_sub other than 1 leaves
                    // the earlier value.
                    if (sr.getEnable_sub() == 1) requireEnableSubtitle = true;
                    player.setMediaItem(MediaItem.fromUri(sr.getUrl()));
                    player.prepare();
                    player.play();
                    // Resume at the saved position (seconds)
                    try {
                        if (get_last_time != null && !get_last_time.equals("")) {
                            // The cast binds to the parsed float before the multiply, so fractions
                            // are dropped first: "90.7" becomes 90, which seeks to 90000 ms.
                            // Non-numeric text throws and is caught below, and playback then
                            // starts from the beginning.
                            player.seekTo((long) Float.parseFloat(get_last_time) * 1000);
                        }
                    } catch (Exception e) {
                        StackTraceElement ste = new Throwable().getStackTrace()[0];
                        Log.e(TAG, "Line:" + ste.getLineNumber() + " Code:400 " + e.getMessage());
                    }
                } catch (Exception e) {
                    // Logs the failure of the set-up steps above. Execution still falls through to
                    // the heartbeat and view count, even if playback did not start.
                    StackTraceElement ste = new Throwable().getStackTrace()[0];
                    Log.e(TAG, "Line:" + ste.getLineNumber() + " Code:403 " + e.getMessage());
                }
                keepalive(true);
                incView();
            }
        });
    }

    private void streamFailed(int code) {
        // 401 means the session is no longer accepted, so the user is logged out instead of shown
        // a message.
        if (code == 401) {
            com.minelin.minelin.Util.forceLogout(this);
        } else {
            // The message resource is chosen by VodPlayback.streamFailureMessage from the code;
            // the screen closes after it.
            Toast.makeText(getApplicationContext(), getString(VodPlayback.streamFailureMessage(code)), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void keepalive(boolean start){

        if (start) {
            // START MOVIE
            try {
                // A previous timer is stopped first so two heartbeat loops never run at once.
                if (timer != null && !isTimerCancelled) {
                    timer.cancel();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling old timer: " + e.getMessage());
            }

            timer = new Timer();
            isTimerCancelled = false;
            TimerTask keepAliveTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("PlayerActivity", "keepalive hartbeat");
                    // Run on UI thread to ensure thread safety
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (player != null && !isFinishing() && !isDestroyed()) {
                                // Whole seconds by integer division, for example 125400 ms gives
                                // "125". This also updates the resume point that play and onStop
                                // use.
                                get_last_time = String.valueOf(player.getContentPosition()/1000);
                                JsonObject jsonBody = new JsonObject();
                                jsonBody.addProperty("movie_id",get_movie_id);
                                jsonBody.addProperty("last_time",get_last_time);
                                jsonBody.addProperty("sound_id",get_sound_idx);
                                HttpClientUtil.post(ApiNetwork.KEEPALIVE, jsonBody.toString(), new HttpClientUtil.HttpCallback() {
                                    @Override
                                    public void onSuccess(String responseBody) {
                                        try {
                                            JSONObject rsp = new JSONObject(responseBody);
                                            // Response may come encrypted
                                            if (rsp.has("enc") && rsp.has("code") && rsp.has("xapp")) {
                                                rsp = new JSONObject(Decrypt.ldecrypt(rsp.getString("enc")));
                                            }
                                            // Any status other than "OK" ends the session: it
                                            // shows a long toast, clears the session, opens
                                            // MainActivity and closes this screen. A missing
                                            // status throws and is only logged.
                                            if (!rsp.getString("status").equals("OK")) {
                                                Toast.makeText(PlayerKaraokeActivity.this, "มีผู้ใช้งานซ้อนในขณะนี้ กรุณารอ 5 นาทีแล้ว login ใหม่", Toast.LENGTH_LONG).show();
                                                com.minelin.minelin.Util.clearSession();
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                                        }
                                    }
                                    @Override
                                    public void onFailure(int code, String error) {
                                        if (code == 401) {
                                            com.minelin.minelin.Util.forceLogout(PlayerKaraokeActivity.this);
                                            return;
                                        }
                                        Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                                        // Network failures only show a toast while the screen is
                                        // in the foreground; they are always logged.
                                        if (!isBackground) {
                                            Toast.makeText(PlayerKaraokeActivity.this, "Network Error!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            };
            // Delay 0 and period 60 000 ms: the first heartbeat goes out right away, then one
            // every minute until cancelled.
            timer.schedule(keepAliveTask, 0, 60 * 1000);
        } else {
            try {
                // Cancelling sets the flag so later stop calls, and onDestroy, skip this timer.
                if (timer != null && !isTimerCancelled) {
                    timer.cancel();
                    isTimerCancelled = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling timer: " + e.getMessage());
            }
        }
    }
    /**
     * Set true in onPause and false in onResume; it only controls whether heartbeat errors are
     * toasted.
     */
    private boolean isBackground = false;
    private void incView(){
        try {
            // Posts an empty form to MOVIE_V3 + "/" + movie id + "/view", once per successful
            // stream start.
            String url = ApiNetwork.MOVIE_V3 + "/" + get_movie_id + "/view";
            HttpClientUtil.postForm(url, null, new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    Log.d("PlayerActivity", "inc view success");
                }
                @Override
                public void onFailure(int code, String error) {
                    // After a forced logout for 401 the method still goes on to log the error.
                    if (code == 401) {
                        com.minelin.minelin.Util.forceLogout(PlayerKaraokeActivity.this);
                    }
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
                }
            });
        } catch (final Exception e) {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("Line:");
            sb.append(stackTraceElements[0].getLineNumber());
            sb.append(" Code:400 ");
            sb.append(e.getMessage());
            Log.e(TAG, "" + sb.toString());

        }

    }
    private void toggleControl(){
        // Relies on isShowControl matching the real controller state, which onVisibilityChange
        // keeps current. Focus goes back to the play button so the D-pad can act on it at once.
        if(isShowControl){
            playerView.hideController();
            isShowControl = false;
        }else{
            playerView.showController();
            exoPlayImageView.requestFocus();
            isShowControl = true;
        }
    }

    private void ExoplayerEvent(){
        player.addListener(new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                // The screen closes as soon as the playback state changes to ended.
                if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) && player.getPlaybackState() == Player.STATE_ENDED) {
                    finish();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }



            @Override
            public void onPlayerError(PlaybackException error) {
                // Only an error whose cause message is exactly "Response code: 404" gets the long
                // file-not-found toast. Every error is logged with the movie and sound ids, and
                // the screen then closes.
                if ("Response code: 404".equals(VodPlayback.causeMessage(error))) {
                    Toast.makeText(PlayerKaraokeActivity.this, "ไม่พบไฟล์ โปรดติดต่อทีมงาน", Toast.LENGTH_LONG).show();
                }
                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() +" Code:403 movie_id:"+get_movie_id+" sound:"+get_sound_id +" "+error.getMessage());
                finish();
            }

        });

    }

    private void OptionPlayer(String option) {
        if (!option.equals("ST")) {
            option.equals("TH");
        }
        // Re-reads the same preference that onFullScreenClick writes. ZOOM fills the screen and
        // crops the video, while FIT shows the whole frame with bars.
        isFullScreen = Prefs.getBoolean("fullscreen", false);
        fullscreenCheckBox.setChecked(isFullScreen);
        if (isFullScreen) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        } else {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // VodPlayback.mediaKeyToScreen sees every key event first. If it reports the event
        // handled, default dispatch, and with it onKeyDown, is skipped.
        return VodPlayback.mediaKeyToScreen(this, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Position is sampled once here, and each seek below is relative to it. For example, at
        // 10000 ms Rewind seeks to 5000 and Page Up seeks to 25000.
        currentWindow    = player.getCurrentWindowIndex();
        playbackPosition = player.getCurrentPosition() ;

        switch (keyCode) {
            case KeyEvent.KEYCODE_PAGE_UP:

                playerView.showController();
                player.seekTo(currentWindow, playbackPosition + 15000);

                return true;
            // Fast forward steps 3 s, but rewind below steps 5 s; Page Up and Page Down step 15 s
            // either way.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                playerView.showController();
                player.seekTo(currentWindow, playbackPosition + 3000);
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:

                playerView.showController();
                player.seekTo(currentWindow, playbackPosition - 15000);

                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                playerView.showController();
                player.seekTo(currentWindow, playbackPosition - 5000);

                return true;
            // Consumed and ignored so the voice-assistant key does nothing on this screen.
            case KeyEvent.KEYCODE_VOICE_ASSIST:
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ESCAPE:
                toggleControl();
                return true;
            // The same two-step Back as onBackPressed: first hide the controller, then finish.
            case KeyEvent.KEYCODE_BACK:
                if (playerView.isControllerFullyVisible()) {
                    playerView.hideController();
                } else {
                    finish();
                }
                return true;
            default:
                // Keys not handled above go to VodPlayback.handleMediaKey. If it declines them,
                // the superclass still sees the key, but false is returned either way.
                if (VodPlayback.handleMediaKey(player, keyCode)) return true;
                super.onKeyDown(keyCode, event);
                return false;

        }
    }


    private void releasePlayer() {
        // Play state and position are saved before release, and player is set to null even if
        // release throws. Later null checks in onStop, onResume and the heartbeat then skip the
        // dead player.
        try {
            if (player != null) {
                playWhenReady     = player.getPlayWhenReady();
                playbackPosition  = player.getCurrentPosition();
                currentWindow     = player.getCurrentWindowIndex();
                player.release();
                player = null;
            }
        }
        catch (Exception e) {

            Log.e(TAG, "Error releasing player: " + e.getMessage());
            player = null;
        }
    }

    // Custom toast function
    private void myToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onVisibilityChange(int visibility) {
        // Any state other than VISIBLE counts as hidden.
        isShowControl = visibility == View.VISIBLE;
        Log.d("exoplayer","Show Player Control");
    }

    public void onFullScreenClick(View view) {
        Log.d("debug","fullscreen click");
        // The new state is stored in the "fullscreen" preference, so OptionPlayer restores it on
        // the next launch, and is applied to the current view at once.
        boolean isFullScreen = ((CheckBox) view).isChecked();
        Prefs.putBoolean("fullscreen", isFullScreen);
        this.isFullScreen = isFullScreen;
        if(isFullScreen){
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }else{
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    public void onReportErrorClick(View view) {
        // The dialog gets the movie id under the key "movie_id"; the bundle is attached after show
        // is called.
        reportErrorDialog = new ReportErrorDialog();
        reportErrorDialog.show(getSupportFragmentManager(), "Report Option");
        Bundle bundle = new Bundle();
        bundle.putString("movie_id", get_movie_id);
        reportErrorDialog.setArguments(bundle);
    }

    public void onVocalClick(View view) {
        Log.i("PlayerKaraokeActivity","vocal click");
        // Turning vocals off sets the renderers factory to "left" channel mode; turning them back
        // on sets "stereo". The button drawable changes to match each time.
        if(vocal){
            vocal = false;
            audioButton.setBackground(getDrawable(R.drawable.button_voice_off));
            renderersFactory.setAudioChannelMode("left");
        }else{
            vocal = true;
            audioButton.setBackground(getDrawable(R.drawable.button_voice_on));
            renderersFactory.setAudioChannelMode("stereo");
        }

    }
}
