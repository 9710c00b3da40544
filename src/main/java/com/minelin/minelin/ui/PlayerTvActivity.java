/*
 * Plays one live TV channel and lets the viewer switch to the other channels of its category.
 * onCreate reads the extras, builds the player with the live headers and loads the channel list;
 * onStart and every retry or switch call playStream. A reply is dropped when tv_id no longer
 * matches the channel it asked for. Playback errors go to a PlaybackRetryPolicy: the shared retry
 * runnable is posted on a main-thread Handler, reaching READY resets the policy, and running out
 * of retries closes the activity. Switches, through list clicks or the channel keys, reset the
 * policy, cancel any pending retry and stop the player first. onStop also cancels retries and
 * stops the player, and onDestroy releases it.
 */
package com.minelin.minelin.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.TvPlayerAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.EventBus.PlayerOptionEvent;
import com.minelin.minelin.R;
import com.minelin.minelin.TvPlayerItemClickListener;
import com.minelin.minelin.dialog.OptionPlayerDialog;
import com.minelin.minelin.exoplayer.CustomOkHttpDataSourceFactory;
import com.minelin.minelin.exoplayer.CustomRenderersFactory;
import com.minelin.minelin.exoplayer.PlaybackRetryPolicy;
import com.minelin.minelin.exoplayer.Util;
import com.minelin.minelin.models.TvData;
import com.minelin.minelin.models.api.StreamTVResponse;
import com.minelin.minelin.models.api.TVSResponse;
import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.vpn.TunnelController;
import com.minelin.minelin.vpn.TunnelPlaybackRules;
import com.minelin.minelin.vpn.TunnelState;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live-TV player. Started with the String extras tv_id (the channel), title, image and
 * category_id (whose channels it lists for switching). Callers check the VIP expiry first. Live
 * errors are retried with growing delays (PlaybackRetryPolicy) before the player gives up.
 */
public class PlayerTvActivity extends AppCompatActivity implements TvPlayerItemClickListener {
    private static final String TAG = "PlayerTvActivity";

    private PlayerView playerView;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private ProgressBar loading;
    private TextView titleTextView;
    private ImageView coverImageView;
    /**
     * A horizontal list of the category's channels, filled once loadChannels parses its reply.
     */
    private RecyclerView channelRV;
    private boolean isFullScreen = false;
    private boolean isPassThrough = false;
    /**
     * tv_id, title and image change on every channel switch. The retry runnable and the
     * stale-reply checks read tv_id at run time.
     */
    private String tv_id, title, image, category_id;
    /**
     * Only kept so the final error log can name the URL.
     */
    private String streamurl;
    /**
     * Filled by loadChannels and read by the channel keys. While it is empty those keys do
     * nothing.
     */
    private final List<TvData> channels = new ArrayList<>();
    /**
     * One policy for the whole activity: reset by READY and by switches, and advanced by each
     * scheduled retry.
     */
    private final PlaybackRetryPolicy retryPolicy = new PlaybackRetryPolicy();
    /**
     * Bound to the main looper, so a retry calls playStream on the thread the player was built on.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /** A retry asks for the channel's stream again: a live URL may have expired. */
    private final Runnable retry = () -> playStream(tv_id);
    /** True once this stream's failure went to the tunnel; each new stream clears it. */
    private boolean reportedForThisStream = false;
    /**
     * The enabled flag seen at the previous check, set in onStart and after every tunnel state
     * change.
     */
    private boolean tunnelWasEnabled;
    OptionPlayerDialog optionPlayerDialog;

    /** Tunnel state changes arrive on the main thread (the controller's callbacks executor). */
    private final TunnelController.Listener tunnelListener = this::onTunnelStateChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();

        Intent intent = getIntent();
        tv_id       = intent.getStringExtra("tv_id");
        title       = intent.getStringExtra("title");
        image       = intent.getStringExtra("image");
        category_id = intent.getStringExtra("category_id");

        setContentView(R.layout.activity_player_tv);

        // Read before initializePlayer, which passes it to the renderers factory.
        isPassThrough = Prefs.getBoolean("audio_pass_through", false);
        isFullScreen = Prefs.getBoolean("fullscreen", false);

        playerView = findViewById(R.id.playerview);
        loading = findViewById(R.id.loading);
        titleTextView = findViewById(R.id.title_play);
        coverImageView = findViewById(R.id.cover);
        channelRV = findViewById(R.id.channelRV);
        channelRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Shows the title and cover from the extras before anything is fetched.
        showChannel();
        findViewById(R.id.exo_play_pause).requestFocus();

        initializePlayer();
        ExoplayerEvent();

        CheckBox fullscreenCheckBox = findViewById(R.id.fullscreenCheckbox);
        fullscreenCheckBox.setChecked(isFullScreen);
        playerView.setResizeMode(isFullScreen ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);

        // Runs once per activity, unlike the stream fetch, which onStart repeats.
        loadChannels();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Snapshot taken before the listener is added, so the first callback compares against this
        // moment.
        tunnelWasEnabled = TunnelController.get().isEnabled();
        TunnelController.get().addListener(tunnelListener);
        // Live: every return to the foreground asks for the channel's stream afresh.
        playStream(tv_id);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideNavigationBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        TunnelController.get().removeListener(tunnelListener);
        // Cancels any pending retry so no fetch starts while stopped. stop rather than release
        // keeps the player for the next onStart.
        retryHandler.removeCallbacks(retry);
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also cancels here, because a retry posted after onStop would otherwise still run.
        retryHandler.removeCallbacks(retry);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Called on create and on every switch to show the current channel's title and logo.
     */
    private void showChannel() {
        titleTextView.setText(title);
        Glide.with(this).load(image).placeholder(new ColorDrawable(Color.BLACK)).into(coverImageView);
    }

    private void initializePlayer() {
        if (player == null) {
            trackSelector = new DefaultTrackSelector(this);
            // Live streams get the live Referer and browser user agent, through OkHttp (tunnel-aware).
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", ApiNetwork.STREAM_REFERER);
            headers.put("User-Agent", ApiNetwork.STREAM_USER_AGENT);
            HttpDataSource.Factory okHttpDataSourceFactory = new CustomOkHttpDataSourceFactory(this)
                    .setDefaultRequestProperties(headers);
            player = new ExoPlayer.Builder(this, new CustomRenderersFactory(this, isPassThrough))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, okHttpDataSourceFactory)))
                    .setTrackSelector(trackSelector)
                    .build();
            playerView.setPlayer(player);
        }
    }

    //***************   Manage Media   **************//

    private void playStream(String tvId) {
        // The spinner stays up until the player leaves buffering or a fetch failure hides it.
        showLoading();
        HttpClientUtil.get(ApiNetwork.TV_STREAM + tvId, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // A reply after onStop is dropped too: onStart asks again.
                if (isFinishing() || isDestroyed() || player == null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                // A reply for a channel switched away from meanwhile is dropped.
                if (!tvId.equals(tv_id)) return;
                StreamTVResponse stream = VodPlayback.decodeResponse(body, StreamTVResponse.class);
                if (stream == null || stream.getUrl() == null) {
                    streamFailed(0);
                    return;
                }
                streamurl = stream.getUrl();
                // A new stream may report one tunnel failure again.
                reportedForThisStream = false;
                player.setMediaItem(MediaItem.fromUri(streamurl));
                player.prepare();
                // Unlike the movie player, no seek is made, so live playback starts at the
                // stream's default position.
                player.play();
            }

            @Override
            public void onFailure(int statusCode, String error) {
                Log.e(TAG, "Failed to get stream URL: " + statusCode + " " + error);
                // A failure for a channel already switched away from is only logged.
                if (tvId.equals(tv_id)) streamFailed(statusCode);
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
        Toast.makeText(getApplicationContext(), getString(VodPlayback.streamFailureMessage(statusCode)), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The category's channels for switching, parsed as the home screen's TV list: a bare array, a
     * {"data": [...]} object or an envelope holding an array.
     */
    private void loadChannels() {
        // Without a category no list is requested, so the channel keys stay inactive.
        if (category_id == null || category_id.isEmpty()) return;
        HttpClientUtil.get(ApiNetwork.CATEGORY_TVS_V3 + category_id, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                if (isFinishing() || isDestroyed()) return;
                try {
                    JSONArray list;
                    try {
                        JSONObject mainObjects = new JSONObject(data);
                        if (mainObjects.has("enc") && mainObjects.has("code") && mainObjects.has("xapp")) {
                            // An envelope with enc, code and xapp decrypts to the array itself.
                            list = new JSONArray(Decrypt.ldecrypt(mainObjects.getString("enc")));
                        } else {
                            // If an object has no "data" array, getJSONArray throws. That falls to
                            // the bare-array attempt below, which also throws, and the outer catch
                            // logs it.
                            list = mainObjects.getJSONArray("data");
                        }
                    } catch (JSONException notAnObject) {
                        // Reached when the text is not an object, in which case it is parsed as a
                        // bare array.
                        list = new JSONArray(data);
                    }
                    // Cleared before filling, so a later reply replaces the list instead of
                    // appending to it.
                    channels.clear();
                    for (int i = 0; i < list.length(); i++) {
                        TVSResponse channel = new Gson().fromJson(list.getString(i), TVSResponse.class);
                        // A logo without "http" in it, or a missing one, is replaced by
                        // DEFAULT_TV_ICON.
                        String logo = channel.getImage() != null && channel.getImage().contains("http")
                                ? channel.getImage() : ApiNetwork.DEFAULT_TV_ICON;
                        // Every entry gets this activity's category_id; the last field is left
                        // null.
                        channels.add(new TvData(channel.getId(), channel.getTitle(), category_id, logo, null));
                    }
                    // The activity is both the adapter's context and its click listener, so a tap
                    // comes back to onTvPlayerClick.
                    channelRV.setAdapter(new TvPlayerAdapter(PlayerTvActivity.this, channels, PlayerTvActivity.this));
                } catch (Exception e) {
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                if (statusCode == 401) {
                    com.minelin.minelin.Util.forceLogout(PlayerTvActivity.this);
                    return;
                }
                Log.e(TAG, "Failed to load channels: " + statusCode + " " + error);
            }
        });
    }

    /** Switches to another channel of the list: a fresh stream and a fresh retry budget. */
    @Override
    public void onTvPlayerClick(TvData tvData, int position) {
        // The fields change before the fetch, so replies still in flight for the old channel fail
        // the tvId check and are dropped.
        tv_id = tvData.getId();
        title = tvData.getTitle();
        image = tvData.getImage();
        showChannel();
        retryPolicy.reset();
        // Drops a retry scheduled for the previous channel, and player.stop ends the old stream
        // before the new URL arrives.
        retryHandler.removeCallbacks(retry);
        if (player != null) player.stop();
        playStream(tv_id);
    }

    private void ExoplayerEvent() {
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    showLoading();
                } else {
                    hideLoading();
                }
                // Reaching READY restores the full retry budget, so later failures start counting
                // from scratch.
                if (playbackState == Player.STATE_READY) {
                    retryPolicy.reset();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                hideLoading();
                // Reported at most once per stream, and only when TunnelPlaybackRules accepts the
                // enabled flag, the flag and the error code.
                if (TunnelPlaybackRules.shouldReportFailure(TunnelController.get().isEnabled(), reportedForThisStream, error.errorCode)) {
                    reportedForThisStream = true;
                    TunnelController.get().reportFailure();
                }
                String cause = VodPlayback.causeMessage(error);
                boolean notFound = "Response code: 404".equals(cause);
                // The policy decides from whether the cause was a 404 together with its own
                // attempt state.
                if (retryPolicy.shouldRetry(notFound)) {
                    // The delay is read before recordAttempt, so it is the delay for the attempt
                    // about to be made.
                    long delay = retryPolicy.nextDelayMs();
                    retryPolicy.recordAttempt();
                    Log.w(TAG, "tv_id:" + tv_id + " error " + cause + ", retry " + retryPolicy.getAttempts() + " in " + delay + " ms");
                    // Posts the shared runnable, which fetches the stream URL for the current
                    // tv_id again rather than reloading the old URL.
                    retryHandler.postDelayed(retry, delay);
                    return;
                }
                // Once the policy stops retrying, the toast picks the 404 message or the generic
                // one, and the activity closes.
                Toast.makeText(PlayerTvActivity.this, getText(notFound ? R.string.playback_filenotfound_error : R.string.playback_unknown_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:403 tv_id:" + tv_id + " streamurl: " + streamurl + " exoplayer error " + cause + " " + error.getMessage());
                finish();
            }
        });
    }

    /** When the tunnel moves the traffic's path, the live stream is loaded again. */
    private void onTunnelStateChanged(TunnelState state) {
        boolean enabled = TunnelController.get().isEnabled();
        TunnelPlaybackRules.Action action = TunnelPlaybackRules.onStateChanged(enabled, tunnelWasEnabled, state);
        tunnelWasEnabled = enabled;
        if (action != TunnelPlaybackRules.Action.REPLAY || player == null || player.getCurrentMediaItem() == null) return;
        reportedForThisStream = false;
        // No start position is passed, so the live item restarts at its default position; prepare
        // is enough because playWhenReady is unchanged.
        player.setMediaItem(player.getCurrentMediaItem());
        player.prepare();
    }

    private void showLoading() {
        if (loading != null) loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (loading != null) loading.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (player == null) {
            return super.onKeyDown(keyCode, event);
        }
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
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Channel keys step through the category's list, wrapping at either end.
                if (!channels.isEmpty()) {
                    // If tv_id is not in the list, current stays 0. If an id appears more than
                    // once, the last match wins.
                    int current = 0;
                    for (int i = 0; i < channels.size(); i++) {
                        if (channels.get(i).getId().equals(tv_id)) current = i;
                    }
                    int step = keyCode == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1;
                    // Adding the size before the modulo keeps the index non-negative. With 5
                    // channels, DOWN from 0 gives (0-1+5)%5 = 4 and UP from 4 gives (4+1+5)%5 = 0.
                    int next = (current + step + channels.size()) % channels.size();
                    // Goes through the same path as a tap, so the retry budget and any pending
                    // retry are reset.
                    onTvPlayerClick(channels.get(next), next);
                }
                return true;
            default:
                if (VodPlayback.handleMediaKey(player, keyCode)) return true;
                return super.onKeyDown(keyCode, event);
        }
    }

    public void onOptionClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // Live channels have no sound name, so the text "null" is sent in its place.
        bundle.putString("sound", "null");
        bundle.putString("ep_index", "0");
        // Reuses the movie player's listing, so the tracks are numbered by group index here as
        // well.
        bundle.putString("trackJson", new Gson().toJson(PlayerActivity.audioTracks(trackSelector, getResources())));
        bundle.putBoolean("audio_pass_through", isPassThrough);
        optionPlayerDialog = new OptionPlayerDialog();
        optionPlayerDialog.setArguments(bundle);
        optionPlayerDialog.show(getSupportFragmentManager(), "Player Option");
    }

    /**
     * Delivered only while registered, between onStart and onStop. parseInt throws if ep_index is
     * not a number.
     */
    @Subscribe
    public void optionPlayerEvent(PlayerOptionEvent event) {
        // ep_index carries the chosen audio track group's index.
        Util.SetAudioTrack(trackSelector, Integer.parseInt(event.getEp_index()));
    }

    public void onFullScreenClick(View view) {
        isFullScreen = ((CheckBox) view).isChecked();
        // Writes the same "fullscreen" preference the movie player uses, so both screens share the
        // mode.
        Prefs.putBoolean("fullscreen", isFullScreen);
        playerView.setResizeMode(isFullScreen ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }
}
