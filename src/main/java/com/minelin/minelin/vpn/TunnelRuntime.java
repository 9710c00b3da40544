/*
 * Builds the tunnel subsystem once per process: a one-thread timer, a one-thread worker, a
 * main-thread handler, the engine, the registrar and a TunnelController backed by app preferences.
 * The controller is published as the singleton and then the proxy selector subscribes to it. After
 * that, app foreground and background events start and stop the controller, and default-network
 * availability calls onNetworkChanged. A failure to register either hook is logged and reported to
 * Crashlytics instead of being thrown, so install still returns with the controller running
 * without that hook.
 */
package com.minelin.minelin.vpn;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Installs the tunnel subsystem for the lifetime of the process. */
public final class TunnelRuntime {

    private static final String TAG = "VpnTunnel";

    private TunnelRuntime() {}

    public static void install(Application app) {
        final ScheduledThreadPoolExecutor timer =
                new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "tunnel-timer"));
        // Cancelled tasks leave the timer queue at once instead of waiting there until their delay
        // runs out, so repeated scheduling and cancelling does not build up the queue.
        timer.setRemoveOnCancelPolicy(true);
        final ExecutorService worker =
                Executors.newSingleThreadExecutor(r -> new Thread(r, "tunnel-worker"));
        final Handler main = new Handler(Looper.getMainLooper());
        final Clock clock = System::currentTimeMillis;
        GoTunnelEngine engine = new GoTunnelEngine();
        WarpRegistrar registrar = new WarpRegistrar(new OkHttpWarpTransport(), engine, clock);
        // Adapts the single timer thread to the controller's Scheduler; the returned handle
        // cancels with false, so a task already running is not interrupted and only a pending one
        // is dropped.
        TunnelController.Scheduler scheduler = (task, delayMs) -> {
            ScheduledFuture<?> future = timer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        };
        // registrar::register is passed unevaluated, so registration happens only when the
        // controller invokes it, not during install.
        final TunnelController controller = new TunnelController(
                engine, registrar::register, new PrefsTunnelStore(app),
                scheduler, worker, main::post, clock);
        // Logcat + Crashlytics visibility for every state transition.
        controller.addListener(state -> {
            Log.i(TAG, "state " + state);
            com.google.firebase.crashlytics.FirebaseCrashlytics
                    .getInstance()
                    .setCustomKey("vpn_state", state.name());
        });
        // The selector reads the controller through TunnelController.get() on every call, so the
        // instance must be published before the selector is registered and can be notified.
        TunnelController.setInstance(controller);
        controller.addListener(TunnelProxySelector.get());
        try {
            // ProcessLifecycleOwner reports the whole app, not one activity: onStart when it comes
            // to the foreground, and onStop when it goes to the background.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override public void onStart(LifecycleOwner owner) { controller.start(); }
                @Override public void onStop(LifecycleOwner owner) { controller.stop(); }
            });
        } catch (Throwable t) {
            Log.w(TAG, "Failed to register app lifecycle observer", t);
            com.google.firebase.crashlytics.FirebaseCrashlytics
                    .getInstance()
                    .setCustomKey("vpn_lifecycle_hook", false);
            com.google.firebase.crashlytics
                    .FirebaseCrashlytics.getInstance().recordException(t);
        }
        try {
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            if (cm != null) {
                // Only onAvailable is overridden, so the controller hears about each new default
                // network but nothing about a network being lost.
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) {
                        controller.onNetworkChanged();
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to register default network callback", t);
            com.google.firebase.crashlytics
                    .FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
