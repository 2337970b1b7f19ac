/*
 * Keeps one ServiceController per service class, created on first use, so the services that tests
 * fetch, the ones the app starts and the bound ones are the same instances. Tests construct a Host
 * in setUp, then alternate between acting and calling settle or settleUntil. Those repeatedly
 * drain the main looper and forward queued startService intents to their controllers. Screens are
 * opened through real intents and inspected through the text of their visible views. The
 * constructor's resets and the stub server start must come before any service or activity is made.
 */
package com.obvavik.mansoursalmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part for the app under Robolectric, for the tests and for Start: it starts the
 * stub server, runs the services that the app starts, binds the ones it binds, lets the media
 * shadows play the stub's files, and lets the main looper and background work settle.
 */
final class Host {
    /**
     * Same port as the stub start call in the constructor.
     */
    static final String BASE = "http://localhost:8765";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with each forwarded start, so every startCommand gets a distinct id, as on a device.
     */
    private int startId;

    Host() {
        // Each test is a new process: the broadcast manager and the cache maps of the last one go.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both resets matter: the old broadcast manager would still hold the receivers of earlier
        // tests, and stale cache maps would answer in place of the saved files.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
        // The port must match BASE.
        stub("start", 8765);
        // A phone with its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device can play every file and stream; each plays for five seconds here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The tags that the device would read from the stub's song.
        String song = BASE + "/audio/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Stub Song");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // Robolectric answers a bind by its intent, else with one default binder: the player's.
        Intent audio = new Intent(app, AudioService.class);
        // Binding the player returns the binder of the same instance that service() returns, so
        // the app and the tests see one player.
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class).onBind(audio));
        Intent cache = new Intent("com.example.audioapp.AudioCache.action.START", null, app, AudioCacheService.class);
        // A bind to the cache must use this START intent; any other intent gets the default
        // binder, which is the player's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /** Calls the stub server, a class of the default package that only reflection reaches from here. */
    static void stub(String method, Object... args) {
        try {
            // Every public method with that name and argument count is invoked with a null
            // receiver, which works only for static methods; a missing class ends as
            // IllegalStateException.
            for (java.lang.reflect.Method m : Class.forName("StubServer").getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // Only create is run here, not startCommand or bind; starts arrive later through
                // runStartedServices.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** The app's local broadcasts of those actions from now on, in the order they come. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Senders add CATEGORY_DEFAULT, as SetRingtoneService does, and a filter without that
        // category would not match their intents.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until the next Host resets the broadcast manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Hands every intent that the app passed to startService to its service. */
    boolean runStartedServices() {
        boolean any = false;
        Intent intent;
        // Drains the queue, including starts that services made while handling earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        return any;
    }

    /** Runs the main looper, the started services and background work until nothing moves for a while. */
    void settle() {
        settleUntil(null, 10000);
    }

    /**
     * Like settle, but returns as soon as done answers true (with no done, once all is quiet). The
     * looper's clock follows the wall clock, so timers and playback move on as on a phone.
     */
    boolean settleUntil(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // The non-short-circuit | makes runStartedServices run even when the looper is already
            // busy.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | runStartedServices();
            // Advances the looper's clock by 20 ms and runs whatever fell due, so posted delays
            // and timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            long now = System.currentTimeMillis();
            // Any activity restarts the quiet window; with no done condition, 600 ms of quiet ends
            // the wait and returns false.
            if (busy) {
                quietSince = now;
            } else if (done == null && now - quietSince > 600) {
                return false;
            }
            try {
                // A real sleep lets background threads make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A last check of done at the deadline; with no done, running out of time returns false.
        return done != null && done.getAsBoolean();
    }

    /** Opens an activity from the intent, as the launcher or another screen would. */
    Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and visible, so the screen is live and laid out
            // before settle.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the manifest's MAIN/LAUNCHER entry for that screen, as the launcher would. */
    Activity launch(Class<? extends Activity> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only manifest launcher entries count; a screen without one makes the call throw.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                return open(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        throw new IllegalStateException(screen + " is no launcher entry");
    }

    /** Opens the activity that the app last asked to start, if any. */
    Activity openStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /** The visible text of a screen, one view a line, after a layout pass at phone size. */
    static String screenText(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 1080 by 1920 pass, so lists lay out their rows even if nothing else has measured
        // the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Skipping an invisible or gone view also skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
