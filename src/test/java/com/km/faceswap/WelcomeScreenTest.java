/*
 * Robolectric tests of WelcomeScreen covering its toolbar and navigation drawer, the launch
 * counter, and the share and privacy-policy drawer items. They also cover the feature buttons with
 * their permission requests and picker result, and the snackbar offered when storage permission is
 * denied. findByText finds feature buttons by their label text.
 */
package com.km.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.km.faceswap.util.LaunchCounter;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    /**
     * The Robolectric application, used for strings, permissions and the launch counter.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private WelcomeScreen start() {
        return Robolectric.buildActivity(WelcomeScreen.class).setup().get();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals text, or
     * null if none does. contentEquals compares the characters of any CharSequence, so styled text
     * still matches.
     */
    public static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startsWithToolbarAndDrawerThatBackClosesFirst() {
        ActivityController<WelcomeScreen> controller = Robolectric.buildActivity(WelcomeScreen.class).setup();
        WelcomeScreen activity = controller.get();
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(8, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());

        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Closing does animate: 20 steps of 100 ms, each followed by computeScroll, give the
        // drawer two seconds of clock and scroller time to finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer; the second finishes the activity.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countsLaunches() {
        start();
        start();
        // Both the stored counter and the static field must see two launches.
        assertEquals(2, LaunchCounter.getLaunchCount(app));
        assertEquals(2, WelcomeScreen.launchCount);
    }

    @Test
    public void drawerSharesTheAppAndOpensThePrivacyPolicy() {
        WelcomeScreen activity = start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(app.getString(R.string.shared_by_dexati)));
        // The shared text carries a store link with this package id and a referrer parameter.
        assertTrue(text, text.contains("details?id=com.km.faceswap&referrer="));

        nav.getMenu().performIdentifierAction(R.id.nav_privacy_policy, 0);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexatiPrivacyPolicy.class.getName(), policy.getComponent().getClassName());
        // The started intent is used to build the policy screen, which must show the policy text.
        Activity policyScreen = Robolectric.buildActivity(DexatiPrivacyPolicy.class, policy).setup().get();
        assertEquals(app.getString(R.string.privacy_policy_text),
                ((TextView) policyScreen.findViewById(R.id.textViewPolicy)).getText().toString());
    }

    @Test
    public void featureButtonsAskForPermissionThenOpenTheirScreens() {
        WelcomeScreen activity = start();
        ShadowActivity shadow = shadowOf(activity);
        findByText(activity.getWindow().getDecorView(), app.getString(R.string.single_image_2_faces)).performClick();
        // Without granted permissions, the first click only requests them, with request code 200.
        assertEquals(200, shadow.getLastRequestedPermission().requestCode);
        shadow.getNextStartedActivity(); // the permission dialog

        // With all three permissions granted, the same button goes straight to the gallery picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        findByText(activity.getWindow().getDecorView(), app.getString(R.string.single_image_2_faces)).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(GalleryTabActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(200, picker.requestCode);
        // Answering the picker with a path makes the screen pass that path on as url to
        // FaceSwapActivity.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path", "/photo.jpg"));
        Intent swap = shadow.getNextStartedActivity();
        assertEquals(FaceSwapActivity.class.getName(), swap.getComponent().getClassName());
        assertEquals("/photo.jpg", swap.getStringExtra("url"));

        // The live camera button opens FaceTrackerActivity directly, since the permissions are
        // already held.
        findByText(activity.getWindow().getDecorView(), app.getString(R.string.live_camera)).performClick();
        assertEquals(FaceTrackerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStoragePermissionOffersTheSettings() {
        WelcomeScreen activity = start();
        // Simulates the answer to request 203 with storage permission denied.
        activity.onRequestPermissionsResult(203, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling lets the snackbar be shown before its action view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(app.getString(R.string.goToPermissionSetting), ((TextView) action).getText().toString());
        action.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens for this app's package.
        assertEquals("package:com.km.faceswap", settings.getDataString());
    }
}
