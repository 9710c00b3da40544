/*
 * Plays one movie from a stream URL fetched over HTTP, and closes itself on the first playback
 * error or when the movie ends. onCreate reads the extras and builds a single ExoPlayer; every
 * onStart fetches the URL again through playStream. play() then seeks to get_last_time, starts the
 * keepalive timer and counts a view. onStop pauses playback, saves the position back into
 * get_last_time for the next onStart and stops the keepalive, and onDestroy releases the player.
 * The option dialog answers through EventBus with a PlayerOptionEvent that picks the audio track,
 * and tunnel state changes may reload the current item at its position.
 */
package com.minelin.minelin.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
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
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.EventBus.PlayerOptionEvent;
import com.minelin.minelin.R;
import com.minelin.minelin.dialog.OptionPlayerDialog;
import com.minelin.minelin.dialog.ReportErrorDialog;
import com.minelin.minelin.exoplayer.CustomOkHttpDataSourceFactory;
import com.minelin.minelin.exoplayer.CustomRenderersFactory;
import com.minelin.minelin.exoplayer.Util;
import com.minelin.minelin.exoplayer.WebvttTimestampFixDataSource;
import com.minelin.minelin.models.MediaTrack;
import com.minelin.minelin.models.api.StreamResponse;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.vpn.TunnelController;
import com.minelin.minelin.vpn.TunnelPlaybackRules;
import com.minelin.minelin.vpn.TunnelState;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The movie (VOD) player. Started with the String extras id, image, title, sound_id (the sound's
 * name), and optionally sound_idx (its position in the detail page's sound list) and last_time
 * (whole seconds to resume at).
 */
public class PlayerActivity extends AppCompatActivity {
    private static final String TAG = "PlayerActivity";

    private PlayerView playerView;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private ProgressBar loading;
    private CheckBox fullscreenCheckBox;
    /**
     * Selects RESIZE_MODE_ZOOM when true and RESIZE_MODE_FIT when false, and mirrors the shared
     * "fullscreen" preference.
     */
    private boolean isFullScreen = false;
    /**
     * Read once, before initializePlayer hands it to CustomRenderersFactory, so it only takes
     * effect when a player is built.
     */
    private boolean isPassThrough = false;
    /**
     * Pixel size for the subtitle view, loaded from the "subtitleSize" preference, and changed in
     * steps of one by the plus and minus buttons.
     */
    private int subtitleSize = 60;
    /**
     * get_sound_id is the sound's name and goes into the stream URL, while get_sound_idx is sent
     * as sound_id by the keepalive. get_last_time starts as the extra and is overwritten by
     * onStop.
     */
    private String get_movie_id, get_title, get_image, get_sound_id, get_sound_idx, get_last_time;
    /**
     * Kept only so the playback error log can name the failing URL.
     */
    private String streamurl;
    /**
     * Owned by keepalive: null whenever no reporting is scheduled, and replaced on each restart.
     */
    private Timer timer;
    /** True once this stream's failure went to the tunnel; each new stream clears it. */
    private boolean reportedForThisStream = false;
    /**
     * The enabled flag seen at the previous check, which lets TunnelPlaybackRules compare it with
     * the current one. It is set in onStart and after every state change.
     */
    private boolean tunnelWasEnabled;
    OptionPlayerDialog optionPlayerDialog;
    ReportErrorDialog reportErrorDialog;

    /** Tunnel state changes arrive on the main thread (the controller's callbacks executor). */
    private final TunnelController.Listener tunnelListener = this::onTunnelStateChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView, so the layout is first drawn fullscreen with
        // the screen kept on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();

        Intent intent = getIntent();
        get_movie_id  = intent.getStringExtra("id");
        get_title     = intent.getStringExtra("title");
        get_image     = intent.getStringExtra("image");
        get_sound_id  = intent.getStringExtra("sound_id");
        get_sound_idx = intent.getStringExtra("sound_idx");
        get_last_time = intent.getStringExtra("last_time");

        setContentView(R.layout.activity_player);

        // Preferences are read before initializePlayer, because the renderers factory and the
        // subtitle size are taken from them at build time.
        isPassThrough = Prefs.getBoolean("audio_pass_through", false);
        isFullScreen = Prefs.getBoolean("fullscreen", false);
        subtitleSize = Prefs.getInt("subtitleSize", 60);

        playerView = findViewById(R.id.playerview);
        loading = findViewById(R.id.loading);
        fullscreenCheckBox = findViewById(R.id.fullscreenCheckbox);
        ((TextView) findViewById(R.id.title_play)).setText(get_title);
        Glide.with(this).load(get_image).placeholder(new ColorDrawable(Color.BLACK)).into((ImageView) findViewById(R.id.cover));
        // Focus starts on play/pause so that D-pad input works right away.
        findViewById(R.id.exo_play_pause).requestFocus();

        // initializePlayer must come before ExoplayerEvent, which dereferences player. Nothing is
        // fetched or played here; onStart starts playback.
        initializePlayer();
        ExoplayerEvent();

        // Restores the saved resize mode to both the checkbox and the view, so they agree before
        // the first click.
        fullscreenCheckBox.setChecked(isFullScreen);
        playerView.setResizeMode(isFullScreen ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The snapshot is taken before the listener is added, so the first callback is compared
        // against the state at this moment.
        tunnelWasEnabled = TunnelController.get().isEnabled();
        TunnelController.get().addListener(tunnelListener);
        // Every return to the foreground fetches the stream URL again and resumes from the
        // last_time that onStop saved.
        playStream(get_movie_id, get_sound_id);
    }

    /**
     * Playback resumes here because onPause cleared playWhenReady; the bars are hidden again
     * because the system may have shown them while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideNavigationBar();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        TunnelController.get().removeListener(tunnelListener);
        if (player != null) {
            player.setPlayWhenReady(false);
            // Stores the position that the next onStart passes through playStream into play. How
            // it is derived from the media count and content position is left to
            // VodPlayback.resumeLastTime.
            get_last_time = VodPlayback.resumeLastTime(get_last_time, player.getMediaItemCount(), player.getContentPosition());
        }
        // No keepalive while the activity is not visible; the next play() restarts it.
        keepalive(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats onStop's cancel, which is harmless because keepalive(false) tolerates a null
        // timer. releasePlayer nulls player, so late HTTP and timer callbacks see null and return.
        keepalive(false);
        releasePlayer();
    }

    private void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void initializePlayer() {
        if (player == null) {
            CustomRenderersFactory renderersFactory = new CustomRenderersFactory(this, isPassThrough);
            // Kept in a field because audioTracks lists tracks from it and SetAudioTrack changes
            // its selection.
            trackSelector = new DefaultTrackSelector(this);
            // Thai text tracks are preferred when the selector picks subtitles.
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage("th"));

            // Stream bytes go through OkHttp (tunnel-aware) with the VOD Referer; WebVTT
            // subtitles get their timestamps fixed on the way.
            HttpDataSource.Factory okHttpDataSourceFactory = new CustomOkHttpDataSourceFactory(this)
                    .setDefaultRequestProperties(ApiNetwork.vodStreamHeaders());
            // DefaultDataSource sends http(s) URIs to the OkHttp factory and handles other schemes
            // itself.
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, okHttpDataSourceFactory);
            WebvttTimestampFixDataSource.Factory fixedSubtitleFactory = new WebvttTimestampFixDataSource.Factory(dataSourceFactory);

            // Every media load, stream and subtitles alike, goes through fixedSubtitleFactory
            // because it wraps the whole data source chain.
            player = new ExoPlayer.Builder(this, renderersFactory)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(fixedSubtitleFactory))
                    .setTrackSelector(trackSelector)
                    .build();
            playerView.setPlayer(player);

            SubtitleView subtitleView = playerView.getSubtitleView();
            // Light grey text on a transparent background and window, with a dark outline edge and
            // the default typeface.
            subtitleView.setStyle(new CaptionStyleCompat(Color.argb(255, 218, 218, 218), Color.TRANSPARENT,
                    Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.argb(255, 43, 43, 43), null));
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
            // The bottom padding lifts the captions 25 px above the bottom edge.
            subtitleView.setPadding(0, 0, 0, 25);
        }
    }

    //***************   Manage Media   **************//

    private void playStream(String movie_id, String sound_id) {
        // The spinner stays up until a playback state other than buffering, or a fetch failure,
        // hides it.
        showLoading();
        // The id and the sound's name frame two fixed zero segments, so the path ends in
        // "<id>/0/0/<sound name>".
        String stream_url = ApiNetwork.STREAM_URL + movie_id + "/0/0/" + sound_id;
        HttpClientUtil.get(stream_url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // The reply can arrive after the activity has closed or stopped; onStart asks again.
                if (isFinishing() || isDestroyed() || player == null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                StreamResponse stream = VodPlayback.decodeResponse(body, StreamResponse.class);
                // An unreadable reply or one without a URL is handled as status 0.
                if (stream == null || stream.getUrl() == null) {
                    streamFailed(0);
                    return;
                }
                // Stops whatever is loaded before the new item replaces it, because each onStart
                // fetches a fresh URL even when one is already playing.
                player.stop();
                streamurl = stream.getUrl();
                // Uses the current get_last_time, which is the original extra on the first start
                // and onStop's saved value after that.
                play(streamurl, get_last_time);
            }

            @Override
            public void onFailure(int statusCode, String error) {
                Log.e(TAG, "Failed to get stream URL: " + statusCode + " " + error);
                // The status goes on unchanged, so a 401 from the URL request logs the user out
                // instead of showing a message.
                streamFailed(statusCode);
            }
        });
    }

    /** 401 logs out (forceLogout closes the player); any other status shows why and closes. */
    private void streamFailed(int statusCode) {
        hideLoading();
        if (statusCode == 401) {
            com.minelin.minelin.Util.forceLogout(this);
            return;
        }
        // streamFailureMessage maps the status to a string resource id; getString turns it into
        // the toast text.
        Toast.makeText(getApplicationContext(), getString(VodPlayback.streamFailureMessage(statusCode)), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void play(String url, String last_time) {
        // Clears the flag before loading, so this stream may report a tunnel failure once.
        reportedForThisStream = false;
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
        // A last_time that is not a number makes parseFloat throw; the error is only logged and
        // playback continues from the start.
        try {
            if (last_time != null && !last_time.equals("") && !last_time.equals("0")) {
                // The cast binds before the multiplication: "12.7" resumes at 12000 ms.
                player.seekTo((long) Float.parseFloat(last_time) * 1000);
            }
        } catch (Exception e) {
            Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
        }
        // Runs on every play, so reporting restarts for each fetched stream. incView also runs
        // each time, so each return to the foreground counts another view.
        keepalive(true);
        incView();
    }

    /**
     * Every 60 s (first at once) reports the position to the server: movie_id, last_time in whole
     * seconds and sound_id = the sound's position in the detail page's list, which is how the
     * detail page's history reads it back to resume.
     */
    private void keepalive(boolean start) {
        if (!start) {
            if (timer != null) timer.cancel();
            timer = null;
            return;
        }
        // The old timer goes to restartKeepalive, and the returned one is stored, so there is only
        // one timer reference at a time. 60000 is the period in milliseconds.
        timer = VodPlayback.restartKeepalive(timer, new TimerTask() {
            @Override
            public void run() {
                // ExoPlayer is read on the main thread it was built on.
                runOnUiThread(() -> {
                    if (player == null || isFinishing() || isDestroyed()) return;
                    JsonObject param = new JsonObject();
                    param.addProperty("movie_id", get_movie_id);
                    // Whole seconds from the content position, truncated by integer division:
                    // 125,900 ms is sent as "125".
                    param.addProperty("last_time", String.valueOf(player.getContentPosition() / 1000));
                    param.addProperty("sound_id", get_sound_idx);
                    HttpClientUtil.post(ApiNetwork.KEEPALIVE, param.toString(), new HttpClientUtil.HttpCallback() {
                        @Override
                        public void onSuccess(String body) {
                            try {
                                JSONObject rsp = new JSONObject(body);
                                // A reply carrying enc, code and xapp is an envelope: the
                                // decrypted enc text is parsed and replaces it. Any other reply is
                                // read as it stands.
                                if (rsp.has("enc") && rsp.has("code") && rsp.has("xapp")) {
                                    rsp = new JSONObject(Decrypt.ldecrypt(rsp.getString("enc")));
                                }
                                // Any status other than OK means the account is in use elsewhere.
                                if (!rsp.getString("status").equals("OK")) {
                                    Toast.makeText(PlayerActivity.this, "มีผู้ใช้งานซ้อนในขณะนี้ กรุณารอ 5 นาทีแล้ว login ใหม่", Toast.LENGTH_LONG).show();
                                    // The session is cleared before MainActivity starts, and this
                                    // player finishes so it is not left underneath.
                                    com.minelin.minelin.Util.clearSession();
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                    finish();
                                }
                            } catch (Exception e) {
                                // Also reached when the reply has no status field, because
                                // getString throws; the timer keeps running.
                                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error) {
                            // Only 401 and 403 end the session or the player. Other failures are
                            // only logged, so the next tick tries again.
                            if (statusCode == 401) {
                                com.minelin.minelin.Util.forceLogout(PlayerActivity.this);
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
                });
            }
        }, 60000);
    }

    /** Counts a view; the form body is empty ("", OkHttp refuses a null one). */
    private void incView() {
        // Posts to MOVIE_V3 followed by "<id>/view".
        HttpClientUtil.postForm(ApiNetwork.MOVIE_V3 + get_movie_id + "/view", "", new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                Log.d(TAG, "inc view success");
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // There is no return after forceLogout, so a 401 is also logged.
                if (statusCode == 401) {
                    com.minelin.minelin.Util.forceLogout(PlayerActivity.this);
                }
                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + error);
            }
        });
    }

    /**
     * Needs a built player, so it runs after initializePlayer. The listener lasts as long as that
     * player.
     */
    private void ExoplayerEvent() {
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Each state other than buffering (idle, ready, ended) hides the spinner.
                if (playbackState == Player.STATE_BUFFERING) {
                    showLoading();
                } else {
                    hideLoading();
                }
                // The end of the movie closes the player.
                if (playbackState == Player.STATE_ENDED) {
                    finish();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                hideLoading();
                // The tunnel report comes first, so it is made even though the activity closes
                // right after.
                reportTunnelFailure(error);
                String cause = VodPlayback.causeMessage(error);
                // The VOD player closes on the first error; a missing file has its own message.
                int message = "Response code: 404".equals(cause) ? R.string.playback_filenotfound_error : R.string.playback_unknown_error;
                Toast.makeText(PlayerActivity.this, getText(message), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:403 movie_id:" + get_movie_id + " streamurl: " + streamurl + " exoplayer error " + cause + " " + error.getMessage());
                finish();
            }
        });
    }

    /** A network-shaped failure while the tunnel is on asks the controller to verify it, once per stream. */
    private void reportTunnelFailure(PlaybackException error) {
        if (TunnelPlaybackRules.shouldReportFailure(TunnelController.get().isEnabled(), reportedForThisStream, error.errorCode)) {
            reportedForThisStream = true;
            TunnelController.get().reportFailure();
        }
    }

    /** When the tunnel moves the traffic's path, the stream is loaded again at its position. */
    private void onTunnelStateChanged(TunnelState state) {
        boolean enabled = TunnelController.get().isEnabled();
        // The rules decide from the current enabled flag, the previous one and the new state. The
        // previous flag is updated whatever the action, so the next change compares against this
        // one.
        TunnelPlaybackRules.Action action = TunnelPlaybackRules.onStateChanged(enabled, tunnelWasEnabled, state);
        tunnelWasEnabled = enabled;
        if (action != TunnelPlaybackRules.Action.REPLAY || player == null || player.getCurrentMediaItem() == null) return;
        reportedForThisStream = false;
        // Passing the current position as the start position makes the reload continue where it
        // was. prepare is enough because playWhenReady is unchanged.
        player.setMediaItem(player.getCurrentMediaItem(), player.getCurrentPosition());
        player.prepare();
    }

    private void showLoading() {
        if (loading != null) loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (loading != null) loading.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If mediaKeyToScreen consumes the event, super is never called, so onKeyDown does not see
        // that key.
        return VodPlayback.mediaKeyToScreen(this, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (player == null) {
            return super.onKeyDown(keyCode, event);
        }
        // The position is read once, before the switch, so every seek below is relative to the
        // same moment.
        long position = player.getCurrentPosition();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The first Back press only hides the controls; a second one closes the player.
                if (playerView.isControllerFullyVisible()) {
                    playerView.hideController();
                } else {
                    finish();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_ESCAPE:
                playerView.showController();
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                playerView.showController();
                // PAGE_UP jumps 15 s and fast forward 3 s: at 10,000 ms they seek to 25,000 or
                // 13,000.
                player.seekTo(position + (keyCode == KeyEvent.KEYCODE_PAGE_UP ? 15000 : 3000));
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                playerView.showController();
                // PAGE_DOWN goes back 15 s and rewind 5 s, clamped at zero: at 10,000 ms PAGE_DOWN
                // seeks to max(0, -5,000) = 0.
                player.seekTo(Math.max(0, position - (keyCode == KeyEvent.KEYCODE_PAGE_DOWN ? 15000 : 5000)));
                return true;
            default:
                // Keys that handleMediaKey does not consume fall through to the default handling.
                if (VodPlayback.handleMediaKey(player, keyCode)) return true;
                return super.onKeyDown(keyCode, event);
        }
    }

    /** The audio tracks of the first audio renderer, by group index, as the option dialogs list them. */
    static ArrayList<MediaTrack> audioTracks(DefaultTrackSelector trackSelector, Resources res) {
        // Before any tracks are mapped it returns an empty list. Only the first renderer of audio
        // type is read, because of the break.
        ArrayList<MediaTrack> audioTracks = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return audioTracks;
        DefaultTrackNameProvider trackNameProvider = new DefaultTrackNameProvider(res);
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) != C.TRACK_TYPE_AUDIO) continue;
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            for (int j = 0; j < trackGroups.length; j++) {
                // Each group is named and checked by its first format only (index 0).
                String name = trackNameProvider.getTrackName(trackGroups.get(j).getFormat(0));
                boolean handled = mappedTrackInfo.getTrackSupport(i, j, 0) == C.FORMAT_HANDLED;
                // The group index j is what SetAudioTrack later receives through the dialog's
                // event.
                audioTracks.add(new MediaTrack(j, name, "audio", handled));
            }
            break;
        }
        return audioTracks;
    }

    /**
     * The dialog receives the title, the sound's name, a fixed ep_index of "0", the current audio
     * tracks as JSON and the pass-through flag.
     */
    public void onOptionClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("title", get_title);
        // With no tracks mapped yet the dialog lists the choices of the sound's name instead.
        bundle.putString("sound", String.valueOf(get_sound_id));
        bundle.putString("ep_index", "0");
        bundle.putString("trackJson", new Gson().toJson(audioTracks(trackSelector, getResources())));
        bundle.putBoolean("audio_pass_through", isPassThrough);
        optionPlayerDialog = new OptionPlayerDialog();
        optionPlayerDialog.setArguments(bundle);
        optionPlayerDialog.show(getSupportFragmentManager(), "Player Option");
    }

    /**
     * Delivered only between onStart's register and onStop's unregister. parseInt throws if
     * ep_index is not a number.
     */
    @Subscribe
    public void optionPlayerEvent(PlayerOptionEvent event) {
        // ep_index carries the chosen audio track group's index.
        Util.SetAudioTrack(trackSelector, Integer.parseInt(event.getEp_index()));
    }

    public void onFullScreenClick(View view) {
        isFullScreen = ((CheckBox) view).isChecked();
        // The choice is kept, so the next player screen starts in the same resize mode.
        Prefs.putBoolean("fullscreen", isFullScreen);
        playerView.setResizeMode(isFullScreen ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * Each tap changes the size by one pixel and saves it at once through setSubtitleSize.
     */
    public void onSubtitleMinus(View view) {
        setSubtitleSize(subtitleSize - 1);
    }

    public void onSubtitlePlus(View view) {
        setSubtitleSize(subtitleSize + 1);
    }

    /** In pixels, shared with the series player through the same preference. */
    private void setSubtitleSize(int size) {
        subtitleSize = size;
        // Applied to the live subtitle view as well as stored, so the change shows without a
        // rebuild.
        playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
        Prefs.putInt("subtitleSize", subtitleSize);
    }

    public void onReportErrorClick(View view) {
        Bundle bundle = new Bundle();
        // Only the movie id goes to the dialog.
        bundle.putString("movie_id", get_movie_id);
        reportErrorDialog = new ReportErrorDialog();
        reportErrorDialog.setArguments(bundle);
        reportErrorDialog.show(getSupportFragmentManager(), "Report Option");
    }

    /**
     * Any exception from release is caught, and player is set to null in every case, so the null
     * guards elsewhere stop further use.
     */
    private void releasePlayer() {
        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing player: " + e.getMessage());
        }
        player = null;
    }
}
