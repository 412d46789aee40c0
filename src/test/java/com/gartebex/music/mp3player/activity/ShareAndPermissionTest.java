/*
 * Checks two flows on the main screen. The share menu must send the app's share text inside a
 * chooser whose initial intent targets a registered messaging app. When the storage permission is
 * denied, the app must request it and keep the library fragment out until the grant, after which
 * the album list appears.
 */
package com.gartebex.music.mp3player.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import host.Host;

public class ShareAndPermissionTest extends AppTest {

    @Test
    public void shareOffersTheAppsMessageInAChooser() {
        // A messaging app on the phone that takes shared text.
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "org.example.messages";
        messages.activityInfo.name = "org.example.messages.SendActivity";
        messages.nonLocalizedLabel = "Messages";
        // Registering this resolve info for text/plain ACTION_SEND makes the shadow package
        // manager report the messaging activity for such intents.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The first initial intent of the chooser must already name the messaging activity and
        // carry the share text.
        Intent share = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("org.example.messages.SendActivity", share.getComponent().getClassName());
        assertEquals(main.getString(R.string.share_msg_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storagePermissionIsAskedForAndTheLibraryShowsOnceGranted() {
        // Both read and write storage are denied together, and the request must ask for exactly
        // these two, in this order.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(storage, asked.requestedPermissions);
        // While the permission is denied, no fragment is in the container.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        shadowOf(app).grantPermissions(storage);
        // The grant is applied in the shadow first, then the result is delivered by hand with the
        // request code the activity used, as the system dialog would.
        main.onRequestPermissionsResult(asked.requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle(100);
        waitForRows(main.getWindow().getDecorView(), R.id.recycler_list, 4);
        assertTrue(Host.screenText(main.getWindow().getDecorView()).contains("First Light | Alpha Band"));
    }
}
