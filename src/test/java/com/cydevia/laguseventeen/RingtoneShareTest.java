/*
 * Robolectric tests of the track context menu's ringtone, notification sound, alarm sound and
 * share actions on the Audio498496 screen. Before each test, a Host is made, external storage is
 * mounted, the screen is launched and the host is run. A local receiver then records the action of
 * every ringtone-set and error broadcast, in order. select opens a row's menu, picks an entry by
 * its title from MENU_TITLES, and runs the host so the started work finishes. The tests follow the
 * write-settings and storage permission flow, compare the system defaults with asset bytes, check
 * the failure toasts, and read the shared text.
 */
package com.cydevia.laguseventeen;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * Broadcast actions in arrival order; the tests compare it to an exact list or expect it
     * empty.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio498496 activity;

    @Before
    public void launch() {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio498496.class).setup().get();
        host.run();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
        }, filter);
    }

    // The context menu's titles by the menu group of their action
    private static final int[] MENU_TITLES = {0, R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
            R.string.audio_context_menu_share};

    /**
     * group indexes MENU_TITLES (1 ringtone, 2 notification, 3 alarm, 4 share) and index is the
     * row whose menu is opened.
     */
    private void select(final int group, final int index) {
        pick(Host.rowMenu(activity, index), group);
    }

    private void pick(final android.app.AlertDialog menu, final int group) {
        Host.pick(menu, activity.getString(MENU_TITLES[group]));
        host.run();
    }

    private void setWriteSettings(final int mode) {
        // Sets the WRITE_SETTINGS app-op for this package and uid, which is what the screen's
        // permission check then sees.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private String sharedText() {
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarmAfterThePermissions() throws IOException {
        // With write settings refused, the first ringtone choice opens the request dialog, and its
        // positive button starts the system settings screen for a result.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        select(1, 0);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Back from settings with the op allowed, the screen asks for storage permission using
        // request code 1, which the grant below answers.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // The ringtone choice held back for the permissions plus these three give four successful
        // sets.
        select(2, 1);
        select(3, 0);
        select(1, 0);
        assertEquals(Collections.nCopies(4, SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);

        // Each default reads the asset's bytes back from the host's media store, the ringtone from its second set.
        final String[] defaults = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        final String[] files = {"tone_a.wav", "tone_b.wav", "tone_a.wav"};
        for (int i = 0; i < 3; i++) {
            // Each default setting holds a URI string, and the bytes read from it must match the
            // asset file under the Audio498496 folder.
            final Uri sound = Uri.parse(Settings.System.getString(activity.getContentResolver(), defaults[i]));
            assertArrayEquals(activity.getAssets().open("Audio498496/" + files[i]).readAllBytes(),
                    activity.getContentResolver().openInputStream(sound).readAllBytes());
        }
    }

    @Test
    public void liveStreamMissingStorageAndPhonelessRingtoneGiveToastsAndNoSound() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, so the alarm choice gives a toast naming the alarm sound.
        select(3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification choice gives the no-external-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The telephony is gone by the time the open menu's ringtone item is chosen.
        final android.app.AlertDialog menu = Host.rowMenu(activity, 0);
        // The phone type is changed after the menu is already open, so the check happens when the
        // item is picked, not when the menu opens.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three failures sent a broadcast.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
        // Sharing row 2 from its menu sends its title followed by its URL; the options menu share
        // below sends "Morning Tone" alone.
        select(4, 2);
        assertEquals(activity.getString(R.string.listening_to, "Sample Download http://127.0.0.1:8765/sample.wav"), sharedText());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Morning Tone"), sharedText());
    }

    @Test
    public void trackWithoutTitleIsSharedByItsFileName() {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).title = "";
        select(4, 0);
        assertEquals(activity.getString(R.string.listening_to, "tone_a.wav"), sharedText());
    }
}
