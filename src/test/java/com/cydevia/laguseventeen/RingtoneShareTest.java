package com.cydevia.laguseventeen;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /** The media store's part, which the host lacks: keeps what is inserted. */
    public static class Media extends ContentProvider {
        static final List<ContentValues> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri u, ContentValues v) { inserted.add(v); return ContentUris.withAppendedId(u, inserted.size()); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return "audio/x-wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio498496 activity;

    @Before
    public void launch() {
        host = new Host();
        Media.inserted.clear();
        Robolectric.setupContentProvider(Media.class, "media");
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

    private void select(final int group, final int index) {
        pick(Host.rowMenu(activity, index), group);
    }

    private void pick(final android.app.AlertDialog menu, final int group) {
        Host.pick(menu, activity.getString(MENU_TITLES[group]));
        host.run();
    }

    private void setWriteSettings(final int mode) {
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private String sharedText() {
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarmAfterThePermissions() {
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
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        select(2, 1);
        select(3, 0);

        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        final String[] files = {"tone_a.wav", "tone_b.wav", "tone_a.wav"};
        for (int i = 0; i < 3; i++) {
            final File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), files[i]);
            assertTrue(copy.length() > 44);
            assertEquals(copy.getAbsolutePath(), Media.inserted.get(i).getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(i));
        }
    }

    @Test
    public void liveStreamMissingStorageAndPhonelessRingtoneGiveToastsAndNoSound() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The telephony is gone by the time the open menu's ringtone item is chosen.
        final android.app.AlertDialog menu = Host.rowMenu(activity, 0);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(Media.inserted.isEmpty());
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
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
