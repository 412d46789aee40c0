/*
 * Static helpers shared across the player: sleep-timer text, ringtone assignment, storage
 * permission checks, a share chooser, theme selection and a media access test. Ringtone assignment
 * spans an activity round trip: requestWriteSettings stores the pending uri under ringtone_audioId
 * in the ringtone_settings preferences and opens the write-settings screen with request code 3. A
 * caller later passes the result code to applyRingtoneSetting or applyPendingRingtone, which act
 * only on code 3 with the permission granted, then clear that entry. The theme helpers read the
 * theme preference, fall back to entry 2 of pref_theme, and pick a style by comparing against its
 * entries.
 */
package com.gartebex.music.mp3player.o;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.MediaUris;
import com.gartebex.music.mp3player.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    /**
     * Splits seconds into whole hours and leftover minutes, dropping any remaining seconds, and
     * fills custom_time_after with only the non-zero parts. For 5400, hours is 1 and minutes 30,
     * so both are used; 3600 gives hours only and 1800 minutes only.
     */
    public static String formatSleepTimer(long seconds) {
        final long hours = seconds / 3600L;
        final long minutes = seconds % 3600L / 60L;
        // Zero is tested before the hours test, otherwise it would fall into the minutes-only
        // branch as 0 minutes.
        if (seconds == 0L) {
            return MainApplication.getInstance().getString(R.string.auto_music_time_off);
        } else {
            if (hours == 0L) {
                // Minutes only; the value gets a leading space that the other branches lack.
                return String.format(MainApplication.getInstance().getString(R.string.custom_time_after), " " + minutes + " " + String.format(MainApplication.getInstance().getString(R.string.minutes)));
            } else if (minutes == 0L) {
                return String.format(MainApplication.getInstance().getString(R.string.custom_time_after), hours + " " + String.format(MainApplication.getInstance().getString(R.string.hours)));
            } else {
                // The minutes and minutes word are appended inside the inner format call, giving
                // hours, hours word, minutes, minutes word in that order.
                return String.format(MainApplication.getInstance().getString(R.string.custom_time_after), hours + " " + String.format(MainApplication.getInstance().getString(R.string.hours) + " " + minutes + " " + String.format(MainApplication.getInstance().getString(R.string.minutes))));
            }
        }
    }

    /**
     * Finishes the ringtone round trip: on M or later, with request code 3 and the permission now
     * granted, it sets the stored uri as the default of the kind named by type and shows a toast
     * naming name. Below M or without the permission nothing is read or removed, so the stored uri
     * stays for a later call.
     */
    public static void applyRingtoneSetting(int requestCode, Context ctxt, CharSequence name, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean settingsCanWrite = Settings.System.canWrite(MainApplication.getInstance());
            // Handle ringtone setting
            if (requestCode == 3 && settingsCanWrite) {
                SharedPreferences prefs;
                Uri ringtoneUri;
                prefs = MainApplication.getInstance().getSharedPreferences("ringtone_settings", Context.MODE_PRIVATE);

                ringtoneUri = Uri.parse(prefs.getString("ringtone_audioId", ""));
                // An empty value, also the default when nothing was saved, skips the assignment.
                if (!ringtoneUri.toString().isEmpty()) {
                    // Only ringtone, notification and alarm are recognised; any other type sets
                    // nothing but still clears the entry below.
                    if (type.equals("ringtone")) {
                        RingtoneManager.setActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                        Toast.makeText(ctxt, String.format(ctxt.getString(R.string.ringtone_set), name), Toast.LENGTH_SHORT).show();
                    } else if (type.equals("notification")) {
                        RingtoneManager.setActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                        Toast.makeText(ctxt, String.format(ctxt.getString(R.string.notification_set), name), Toast.LENGTH_SHORT).show();
                    } else if (type.equals("alarm")) {
                        RingtoneManager.setActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_ALARM, ringtoneUri);
                        Toast.makeText(ctxt, String.format(ctxt.getString(R.string.alarm_set), name), Toast.LENGTH_SHORT).show();
                    }
                }
                // Cleared after each handled result so a later result with code 3 cannot reapply
                // an old uri.
                prefs.edit().remove("ringtone_audioId").apply();
            }
        }
    }

    /**
     * On M or later, when the app may not yet write system settings, opens this app's
     * write-settings page for result code 3 and records uri for the result handlers. With the
     * permission already held, below M, or with a non-Activity context it does nothing.
     */
    public static void requestWriteSettings(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(MainApplication.getInstance())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + MainApplication.getInstance().getPackageName()));
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 3);
                    // Remember the uri of the pending ringtone
                    SharedPreferences prefs;
                    SharedPreferences.Editor edit;
                    // The same file that applyRingtoneSetting reads.
                    prefs = context.getSharedPreferences("ringtone_settings", Context.MODE_PRIVATE);
                    edit = prefs.edit();
                    edit.putString("ringtone_audioId", String.valueOf(uri));
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns true below M or when both read and write external storage are granted. Otherwise it
     * requests both with request code 1, directly or after a rationale dialog, and returns false
     * at once, so the grant arrives later through the activity's permission result. That path
     * casts context to Activity, so it must be one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkStoragePermission(final Context context) {
        if (isMarshmallowOrLater()) {
            int readResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readResult != PackageManager.PERMISSION_GRANTED ||
                    writeResult != PackageManager.PERMISSION_GRANTED) {
                // Only the read permission is checked for a rationale; if one is due, the request
                // waits for the dialog's positive button, and cancelling requests nothing.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.permission_alert_title);
                    builder.setMessage(R.string.permission_alert_message);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions(
                            (Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Alternative finish of the ringtone round trip that hands the stored media id to
     * MusicUtils.setRingtone, under the same M, code 3 and permission guards as
     * applyRingtoneSetting.
     */
    public static void applyPendingRingtone(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean settingsCanWrite = Settings.System.canWrite(MainApplication.getInstance());
            // Handle ringtone setting
            if (requestCode == 3 && settingsCanWrite) {
                SharedPreferences prefs;
                long pendingId;
                prefs = MainApplication.getInstance().getSharedPreferences("ringtone_settings", Context.MODE_PRIVATE);
                pendingId = ContentUris.parseId(Uri.parse(prefs.getString("ringtone_audioId", "")));
                if (pendingId != -1) {
                    MusicUtils.setRingtone(MainApplication.getInstance(), pendingId);
                }
                prefs.edit().remove("ringtone_audioId").apply();
            }
        }
    }

    /**
     * Opens a chooser for sharing the app's message text, passing as initial intents one
     * LabeledIntent per app that accepts plain-text ACTION_SEND, each bound to that app's
     * component with its own label and icon.
     */
    public static void shareText(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        final Intent chooser;
        intent.setType("text/plain");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each share target in a LabeledIntent with its label and icon
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            // Mail apps, matched by package name, also get a subject; for the others any subject
            // left from an earlier iteration is removed, since the same intent object is reused.
            if (packageName.contains("android.email") || packageName.contains("android.gm")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_mail_subject));
            } else {
                intent.removeExtra(Intent.EXTRA_SUBJECT);
            }
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_msg_text));
            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
        }
        chooser = Intent.createChooser(intent, context.getString(R.string.share_via));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        // Needed when context is not an Activity, since starting an activity from another context
        // requires a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Non-prompting check of read permission only; below M it returns true.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean hasStoragePermission(Context context) {
        return !isMarshmallowOrLater() || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the application instance, so no Activity is needed; Context.checkSelfPermission exists
     * only from M, hence the TargetApi mark.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(String permission) {
        final int permissionCheck = MainApplication.getInstance().checkSelfPermission(permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Entry 2 of pref_theme, also the default when unset, maps to text_white, entry 3 to the blue
     * accent, and every other value, including entries 0 and 1, to the dark accent.
     */
    public static int getThemeAccentColor(Context context) {
        // Get the accent color
        String theme = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);
        if (theme.equals(context.getResources().getStringArray(R.array.pref_theme)[2])) {
            return ContextCompat.getColor(MainApplication.getInstance(), R.color.text_white);
        } else if (theme.equals(context.getResources().getStringArray(R.array.pref_theme)[3])) {
            return ContextCompat.getColor(MainApplication.getInstance(), R.color.blueTheme_colorAccent);
        } else {
            return ContextCompat.getColor(MainApplication.getInstance(), R.color.darkTheme_colorAccent);
        }
    }

    /**
     * Tries to open baseUri with id appended for reading, e.g. id 42 opens baseUri/42; any
     * exception from the open yields false, and an opened descriptor is closed before returning.
     */
    public static boolean isMediaUriAccessible(Context context, long id) {
        boolean isAccessible = false;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(MediaUris.baseUri, id);
        ParcelFileDescriptor fd = null;
        try {
            fd = resolver.openFileDescriptor(uri, "r");
            if (fd != null) {
                isAccessible = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isAccessible;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * quantity both selects the plural form and fills its format argument, so 3 picks the form for
     * 3 and inserts 3.
     */
    public static final String getQuantityText(Context context, int resId, int quantity) {
        return context.getResources().getQuantityString(resId, quantity, quantity);
    }

    /**
     * Only entry 3 of pref_theme gets the blue viewer style; every other value, unknown ones
     * included, gets the translucent one.
     */
    public static void applyPlaybackViewerTheme(Activity activity) {
        String theme = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);
        if (theme.equals(activity.getResources().getStringArray(R.array.pref_theme)[3])) {
            activity.setTheme(R.style.PlaybackViewerBlueTheme);
        } else {
            activity.setTheme(R.style.PlaybackViewerTranslucentStatus);
        }
    }

    /**
     * Entries 0, 1 and 2 map to their own styles; entry 3 and any unrecognised value fall to
     * GlossyThemeBlue. setTheme affects only views inflated afterwards, so this must run before
     * the activity sets its content view.
     */
    public static void applyTheme(Activity activity) {
        String theme = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);
        if (theme.equals(activity.getResources().getStringArray(R.array.pref_theme)[0])) {
            activity.setTheme(R.style.LightTheme);
        } else if (theme.equals(activity.getResources().getStringArray(R.array.pref_theme)[1])) {
            activity.setTheme(R.style.AppTheme);
        } else if (theme.equals(activity.getResources().getStringArray(R.array.pref_theme)[2])) {
            activity.setTheme(R.style.GlossyTheme);
        } else {
            activity.setTheme(R.style.GlossyThemeBlue);
        }
    }

    /**
     * Same mapping as applyTheme for the settings screen, with SettingsGlossyBlue as the
     * fall-through.
     */
    public static void applySettingsTheme(Activity activity) {
        String theme = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);
        if (theme.equals(activity.getResources().getStringArray(R.array.pref_theme)[0])) {
            activity.setTheme(R.style.TextSecondaryLight);
        } else if (theme.equals(activity.getResources().getStringArray(R.array.pref_theme)[1])) {
            activity.setTheme(R.style.TextSecondaryDark);
        } else if (theme.equals(activity.getResources().getStringArray(R.array.pref_theme)[2])) {
            activity.setTheme(R.style.TextSecondaryGlossy);
        } else {
            activity.setTheme(R.style.SettingsGlossyBlue);
        }
    }
}
