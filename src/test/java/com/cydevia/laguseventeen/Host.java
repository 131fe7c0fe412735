package com.cydevia.laguseventeen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric, which does not route services by itself: binds and
 * starts the real service classes, runs their worker threads and the app's AsyncTasks, and gives
 * the host's media player a duration for every track.
 */
final class Host {

    static final int TRACK_MILLIS = 61000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        // The support library's broadcast manager is a singleton that outlives a Robolectric test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // So are the cache service's maps of the cache files.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, "com.cydevia.laguseventeen.audio.action.START");
        bind(AudioCacheService.class, "com.cydevia.laguseventeen.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    private void bind(final Class<? extends Service> type, final String action) {
        final Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /**
     * Delivers each started intent to its service, and runs what that starts, until none is left.
     * A bind also shows up as a started intent: those are skipped.
     */
    void run() {
        idle();
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            final String action = next.getAction();
            if (action == null || !action.endsWith(".action.START")) {
                final Class<? extends Service> type = classOf(next);
                service(type);
                services.get(type).withIntent(next).startCommand(0, ++startId);
            }
            idle();
        }
    }

    private static Class<? extends Service> classOf(final Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Long-presses a row of the screen's list, as a user would, and returns the row's context
     * menu, which the host shows as a dialog.
     */
    static AlertDialog rowMenu(final Activity activity, final int index) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        idle();
        list.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the item of a context menu that has the given title.
     */
    static void pick(final AlertDialog menu, final String title) {
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("The menu has no item " + title);
    }

    /**
     * Runs the services' worker loopers and the main looper until both are quiet.
     */
    static void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
