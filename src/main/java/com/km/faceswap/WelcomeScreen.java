/*
 * Serves as the app's home screen, where a navigation drawer and buttons route each feature
 * through a permission check, an optional image picker and finally the feature's own activity; the
 * same screen also shows ads and runs a single in-app purchase. Each feature carries an integer
 * request code from 200 to 206. That code passes unchanged from the click handler to
 * checkStoragePermission or checkCameraPermission, then to onRequestPermissionsResult when the
 * system must ask, and, for features that pick an image, to onActivityResult once the picker
 * returns a path. The purchase path runs from onClickgoPro to startPurchase once the offer screen
 * returns OK, and then to onActivityResult with the billing result code. It needs the billing
 * service bound in onCreate to have connected first. The static launchCount and the stored
 * purchase flag are the state that the ad and purchase paths share.
 */
package com.km.faceswap;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.km.faceswap.animalmask.AnimalMaskActivity;
import com.km.faceswap.fruitface.FaceDetectionActivity;
import com.km.faceswap.twophotoswap.TwoPhotoSwapActivity;
import com.km.faceswap.util.LaunchCounter;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.inapppurchase.PurchaseStatusReporter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer's item listener itself, so onNavigationItemSelected receives every drawer
 * tap. It reuses the public click handlers, passing null because none of them reads the view.
 */
public class WelcomeScreen extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until billingConnection's onServiceConnected runs after the bind in onCreate, and reset
     * to null on disconnect. startPurchase calls it directly, so a purchase can only proceed while
     * the connection is up.
     */
    private com.a.a.a.a billingService;
    /**
     * Holds the last image path returned by the picker for request codes 203, 205 and 206. It is
     * only forwarded as the "url" extra right after being set.
     */
    private String selectedPath;
    /**
     * Static, so the value outlives a single instance of this screen. It is refreshed in onCreate
     * only for users who have not purchased, and it is sent as launchNumber in both success and
     * failure purchase reports.
     */
    public static int launchCount;
    /**
     * Read once in onCreate from the stored purchase flag. A successful purchase restarts this
     * activity so that the new value takes effect.
     */
    private boolean isPurchased;
    /**
     * Appended after the package name in the share text and followed by the medium value
     * "genericshare", so the percent-encoded parameters form a single referrer value on the shared
     * link.
     */
    final String referrerParams = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    /**
     * Request code for the offer screen opened by onClickgoPro. A RESULT_OK for it starts the
     * actual purchase.
     */
    private final int purchaseRequestCode = 104;

    /**
     * Request code for the purchase intent sender. It is the only code that onActivityResult also
     * handles when the result is not OK, and it reports either success or failure for it.
     */
    private final int billingResultCode = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_slide_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Binds the billing service through its action, limited to the com.android.vending
        // package. The connection callback fills billingService asynchronously, so the field is
        // not yet set while onCreate runs.
        Intent in = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        in.setPackage("com.android.vending");
        bindService(in, billingConnection, BIND_AUTO_CREATE);

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.adViewBottom);

        // The ad setup branches on the stored purchase flag. Purchasers get the three-argument
        // initialization and an invisible banner container, which still keeps its layout space
        // because INVISIBLE is used rather than GONE.
        isPurchased = com.km.inapppurchase.PurchaseStatusReporter.isPurchased(WelcomeScreen.this);
        if (isPurchased) {
            com.ads.core.AdManager.initialize(WelcomeScreen.this, getApplication(), true);

            adContainer.setVisibility(View.INVISIBLE);
        } else {
            // Non-purchasers get a banner loaded into the bottom container, and their stored
            // launch counter is advanced.
            com.ads.core.AdManager.initialize(getApplication());

            com.ads.core.BannerAd.load(WelcomeScreen.this, adContainer, 2);
            // Increment total number of launch app
            incrementLaunchCount();

            // Re-reads the count that incrementLaunchCount has just stored.
            launchCount = LaunchCounter.getLaunchCount(WelcomeScreen.this);
        }
    }

    /**
     * Back first closes an open drawer. Otherwise, if the ad manager reports an ad ready, that ad
     * is shown instead of leaving, so the screen only closes on a back press when no ad is ready.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (com.ads.core.AdManager.isAdReady(getApplication())) {
                com.ads.core.AdManager.showAd(WelcomeScreen.this);
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Maps each drawer item to the matching click handler or screen and always closes the drawer
     * afterwards, returning true so the item is shown as selected. An unknown id just closes the
     * drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_single_image_2_faces) {
            onClickGallaryBtn(null);
        } else if (id == R.id.nav_face_swap_with_2_images) {
            onClickTwoPhoto(null);
        } else if (id == R.id.nav_live_camera) {
            onClickLiveCamera(null);
        } else if (id == R.id.nav_animal_face_mask) {
            onClickAnimalSwap(null);
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_fruit_faces) {
            onClickFruitFace(null);
        } else if (id == R.id.nav_privacy_policy) {
            // The privacy policy screen needs no permission, so it is started directly.
            Intent intent = new Intent(this, DexatiPrivacyPolicy.class);
            startActivity(intent);
        } else if (id == R.id.nav_emoji_face_swap) {
            onClickEmojiSwap(null);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds a plain-text message from two string resources, the package name and the referrer
     * suffix, then lets the user pick the target app through a chooser. For example, with package
     * com.km.faceswap the text ends in
     * com.km.faceswap&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare, and the
     * whole message is prefixed with one space.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        final String appPackageName = getPackageName();// getPackageName() from Context or Activity object
        shareIntent.setType("text/plain");
        String shareMsg = getString(R.string.shared_by_dexati) + " " +
                getString(R.string.share_link) + appPackageName + referrerParams + "genericshare";
        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + shareMsg);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.lbl_share_app)));
    }


    /**
     * Each of these handlers only chooses a request code and the permission check to run. The
     * permission and result methods then decide which picker and screen follow: 200 single-image
     * swap, 203 animal mask, 204 two-photo swap, 205 fruit face and 206 emoji swap.
     */
    public void onClickGallaryBtn(View view) {
        checkStoragePermission(200);
    }

    public void onClickFruitFace(View view) {
        checkStoragePermission(205);
    }

    public void onClickAnimalSwap(View view) {
        checkStoragePermission(203);
    }

    public void onClickTwoPhoto(View view) {
        checkStoragePermission(204);
    }

    public void onClickEmojiSwap(View view) {
        checkStoragePermission(206);
    }

    /**
     * The live camera uses code 201 and the camera check, which needs CAMERA and
     * WRITE_EXTERNAL_STORAGE instead of the read and write storage pair.
     */
    public void onClickLiveCamera(View view) {
        checkCameraPermission(201);
    }

    /**
     * Opens the single-select picker without stickers or camera under code 200. The picked path
     * comes back in onActivityResult and goes to openFaceSwap. The same four extras are repeated
     * inline for codes 203, 205 and 206.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(WelcomeScreen.this, GalleryTabActivity.class);
        photoPickerIntent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
        photoPickerIntent.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);
        photoPickerIntent.putExtra(GalleryExtras.EXTRA_MULTI_SELECT, false);
        photoPickerIntent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, false);
        startActivityForResult(photoPickerIntent, 200);
    }

    /**
     * Started with startActivity, so nothing from the tracker returns to onActivityResult.
     */
    private void openFaceTracker() {
        Intent intent = new Intent(WelcomeScreen.this, FaceTrackerActivity.class);
        startActivity(intent);
    }

    /**
     * Hands the picked path to the face swap screen under the "url" extra, the same key the other
     * feature screens receive.
     */
    private void openFaceSwap(String path) {
        Intent start = new Intent();
        start.setClass(WelcomeScreen.this, FaceSwapActivity.class);
        start.putExtra("url", path);
        startActivity(start);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK runs the feature routing. Any other result is ignored, except for the
        // billing code, whose failure is reported.
        if (resultCode == RESULT_OK) {
            // The outer catch swallows any exception thrown by a branch, such as a failed activity
            // start, and only prints its stack trace.
            try {
                switch (requestCode) {
                    case 200:
                        // The picker returns the chosen file path in the "path" extra. With no
                        // data, this activity only sets its own result to RESULT_CANCELED and
                        // stays open.
                        if (data != null) {
                            openFaceSwap(data.getStringExtra("path"));
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        break;
                    case 201:
                        openFaceTracker();
                        break;
                    case 203:
                        if (data != null) {
                            selectedPath = data.getStringExtra("path");
                            Intent start = new Intent();
                            start.setClass(WelcomeScreen.this, AnimalMaskActivity.class);
                            start.putExtra("url", selectedPath);
                            startActivity(start);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        break;

                    case 205:
                        if (data != null) {
                            selectedPath = data.getStringExtra("path");
                            Intent start = new Intent();
                            start.setClass(WelcomeScreen.this, FaceDetectionActivity.class);
                            start.putExtra("url", selectedPath);
                            // Unlike the animal mask screen, the fruit and emoji screens also
                            // receive an "activity" extra set to true.
                            start.putExtra("activity", true);
                            startActivity(start);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        break;

                    case 206:
                        if (data != null) {
                            selectedPath = data.getStringExtra("path");
                            Intent start = new Intent();
                            start.setClass(WelcomeScreen.this, SwapWithEmojiActivity.class);
                            start.putExtra("url", selectedPath);
                            start.putExtra("activity", true);
                            startActivity(start);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        break;

                    // For a completed purchase, the purchase JSON is parsed for productId and the
                    // purchased flag is stored. The same JSON, extended with RESULT SUCCESS, the
                    // response code and launchNumber, is then handed to ServerRequestTask.
                    case billingResultCode:
                        // In-app purchase

                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        data.getStringExtra("INAPP_DATA_SIGNATURE");

                        try {
                            // If the purchase data cannot be parsed or lacks productId, the flag
                            // is not stored, nothing is reported and the screen is not restarted.
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");

                            PurchaseStatusReporter.setPurchased(WelcomeScreen.this, true);
                            jo.put("RESULT", "SUCCESS");
                            jo.put("RESPONSE_CODE", responseCode);
                            jo.put("launchNumber", launchCount);
                            new PurchaseStatusReporter.ServerRequestTask(jo).execute();

                            // Restarts this screen and finishes the current instance, so onCreate
                            // re-reads the purchase flag and takes the purchased ad branch.
                            Intent i = new Intent(WelcomeScreen.this, WelcomeScreen.class);
                            startActivity(i);
                            finish();
                            Log.v("KM", "Success in purcahsing :" + sku);
                        } catch (JSONException e) {
                            Log.v("KM", "Error finishing purchase", e);
                        }
                        break;
                    // The offer screen returned OK, so the purchase flow itself begins.
                    case purchaseRequestCode:
                        Log.v("KM", "Inapp purchase invoked");
                        startPurchase();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == billingResultCode) {
            try {
                Log.v("KM", "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras());
                JSONObject jo = new JSONObject();
                jo.put("RESPONSE_CODE", data.getExtras().getInt("RESPONSE_CODE"));
                jo.put("RESULT", "FAIL");
                jo.put("launchNumber", launchCount);
                new PurchaseStatusReporter.ServerRequestTask(jo).execute();
            } catch (Throwable t) {
                Log.v("KM", "Error finishing purchase", t);
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Requires both READ and WRITE external storage. When either is missing, it asks for both
     * under the caller's request code, either at once or after the user taps the action of an
     * indefinite Snackbar when the system says a rationale should be shown; the outcome arrives in
     * onRequestPermissionsResult. When both are granted, it opens the next step for the code at
     * once. Below Honeycomb the method does nothing.
     */
    private void checkStoragePermission(final int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (ContextCompat.checkSelfPermission(WelcomeScreen.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(WelcomeScreen.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {


                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(WelcomeScreen.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        ||
                        ActivityCompat.shouldShowRequestPermissionRationale(WelcomeScreen.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.done, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // requestCode is final so the anonymous listener can capture
                                    // it, and the later permission result carries the same feature
                                    // code.
                                    ActivityCompat.requestPermissions(WelcomeScreen.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            requestCode);
                                }
                            })
                            .show();
                } else {

                    // No explanation needed, we can request the permission.
                    if (ContextCompat.checkSelfPermission(WelcomeScreen.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ||
                            ContextCompat.checkSelfPermission(WelcomeScreen.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The storage pair is requested together even when only one of the two is
                        // missing.
                        ActivityCompat.requestPermissions(WelcomeScreen.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                }
            } else {
                // Permission has already been granted

                switch (requestCode) {
                    case 200:
                        openGallery();
                        break;
                    case 203:
                        Intent photoPickerIntent = new Intent(WelcomeScreen.this, GalleryTabActivity.class);
                        photoPickerIntent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
                        photoPickerIntent.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);
                        photoPickerIntent.putExtra(GalleryExtras.EXTRA_MULTI_SELECT, false);
                        photoPickerIntent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, false);
                        startActivityForResult(photoPickerIntent, 203);
                        break;

                    case 204:
                        Intent i = new Intent(WelcomeScreen.this, TwoPhotoSwapActivity.class);
                        startActivity(i);
                        break;
                    case 205:
                        Intent intent = new Intent(WelcomeScreen.this, GalleryTabActivity.class);
                        intent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
                        intent.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);
                        intent.putExtra(GalleryExtras.EXTRA_MULTI_SELECT, false);
                        intent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, false);
                        startActivityForResult(intent, 205);
                        break;
                    case 206:
                        Intent intentEmoji = new Intent(WelcomeScreen.this, GalleryTabActivity.class);
                        intentEmoji.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
                        intentEmoji.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);
                        intentEmoji.putExtra(GalleryExtras.EXTRA_MULTI_SELECT, false);
                        intentEmoji.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, false);
                        startActivityForResult(intentEmoji, 206);
                        break;
                }
            }
        }
    }

    /**
     * Follows the same pattern as checkStoragePermission but for CAMERA and
     * WRITE_EXTERNAL_STORAGE. When both are already granted, only code 201 leads anywhere, opening
     * the face tracker.
     */
    private void checkCameraPermission(final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (ContextCompat.checkSelfPermission(WelcomeScreen.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(WelcomeScreen.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(WelcomeScreen.this,
                        Manifest.permission.CAMERA)
                        ||
                        ActivityCompat.shouldShowRequestPermissionRationale(WelcomeScreen.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.all_permissions_not_granted,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.done, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(WelcomeScreen.this,
                                            new String[]{Manifest.permission.CAMERA,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            requestCode);
                                }
                            })
                            .show();

                } else {


                    // No explanation needed, we can request the permission.
                    if (ContextCompat.checkSelfPermission(WelcomeScreen.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(WelcomeScreen.this,
                                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(WelcomeScreen.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                &&
                                ContextCompat.checkSelfPermission(WelcomeScreen.this,
                                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            if (ContextCompat.checkSelfPermission(WelcomeScreen.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    ||
                                    ContextCompat.checkSelfPermission(WelcomeScreen.this,
                                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(WelcomeScreen.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            }
                        } else {
                            ActivityCompat.requestPermissions(WelcomeScreen.this,
                                    new String[]{Manifest.permission.CAMERA}, requestCode);
                        }
                    } else {
                        // Camera and storage are requested together here.
                        ActivityCompat.requestPermissions(WelcomeScreen.this,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                    }

                }
            } else {
                // Permission has already been granted
                if (requestCode == 201) {
                    openFaceTracker();
                }
            }
        }
    }

    /**
     * Ignores grantResults and re-checks the permissions itself. The storage codes test only
     * WRITE_EXTERNAL_STORAGE through hasStoragePermission, and 201 also tests CAMERA. On success
     * it opens the same step the check methods would have opened. On denial, an indefinite
     * Snackbar offers the app settings screen, where the user can still grant the permissions
     * after the system stops prompting.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 200: {
                if (hasStoragePermission() == true) {
                    openGallery();
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAppSettings(WelcomeScreen.this);
                                }
                            })
                            .show();

                }
                break;
            }
            case 201: {
                if (hasStoragePermission() == true && hasCameraPermission() == true) {
                    openFaceTracker();
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.all_permissions_not_granted,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAppSettings(WelcomeScreen.this);
                                }
                            })
                            .show();

                }
                break;
            }
            case 203: {
                if (hasStoragePermission() == true) {
                    Intent photoPickerIntent = new Intent(WelcomeScreen.this, GalleryTabActivity.class);
                    photoPickerIntent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
                    photoPickerIntent.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);
                    photoPickerIntent.putExtra(GalleryExtras.EXTRA_MULTI_SELECT, false);
                    photoPickerIntent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, false);
                    startActivityForResult(photoPickerIntent, 203);
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAppSettings(WelcomeScreen.this);
                                }
                            })
                            .show();

                }
                break;
            }
            case 204: {
                if (hasStoragePermission() == true) {
                    Intent i = new Intent(WelcomeScreen.this, TwoPhotoSwapActivity.class);
                    startActivity(i);
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAppSettings(WelcomeScreen.this);
                                }
                            })
                            .show();

                }
                break;
            }
            case 205: {
                if (hasStoragePermission() == true) {
                    Intent intent = new Intent(WelcomeScreen.this, GalleryTabActivity.class);
                    intent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
                    intent.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);
                    intent.putExtra(GalleryExtras.EXTRA_MULTI_SELECT, false);
                    intent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, false);
                    startActivityForResult(intent, 205);
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAppSettings(WelcomeScreen.this);
                                }
                            })
                            .show();

                }
                break;
            }
            case 206: {
                if (hasStoragePermission() == true) {
                    Intent intent = new Intent(WelcomeScreen.this, GalleryTabActivity.class);
                    intent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
                    intent.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);
                    intent.putExtra(GalleryExtras.EXTRA_MULTI_SELECT, false);
                    intent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, false);
                    startActivityForResult(intent, 206);
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAppSettings(WelcomeScreen.this);
                                }
                            })
                            .show();

                }
                break;
            }
        }
        // The superclass call runs after the switch for every code, whether handled or not.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Tests only WRITE_EXTERNAL_STORAGE, and that single test is what onRequestPermissionsResult
     * uses for every storage code.
     */
    private boolean hasStoragePermission() {
        return (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasCameraPermission() {
        return (checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Opens this app's system details page through a package: URI built from the package name.
     * NEW_TASK is added so the settings screen starts in its own task, and the method is static so
     * any Activity can use it.
     */
    public static void openAppSettings(final Activity context) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Keeps billingService in step with the bound service: it is set on connect and cleared on
     * disconnect.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = com.a.a.a.a.a_2.a(service);
        }
    };

    /**
     * Reads, increments and writes back the stored counter, leaving launchCount equal to the new
     * value; for example, a stored 4 becomes 5. It runs once in each onCreate for a non-purchaser,
     * so each creation of this activity counts as a launch.
     */
    private void incrementLaunchCount() {
        launchCount = LaunchCounter.getLaunchCount(WelcomeScreen.this);
        launchCount++;
        LaunchCounter.setLaunchCount(WelcomeScreen.this, launchCount);
    }

    /**
     * Opens the purchase offer screen. onActivityResult calls startPurchase only if that screen
     * finishes with RESULT_OK.
     */
    public void onClickgoPro(View view) {
        startActivityForResult(new Intent(this, com.km.inapppurchase.InAppPurchases.class), purchaseRequestCode);
    }

    /**
     * Passes 3, the package name, the fixed SKU, the inapp type and a tag to billingService, then
     * reads BUY_INTENT from the returned Bundle. With a pending intent, it starts that intent's
     * sender under billingResultCode so the outcome reaches onActivityResult. Without one, it
     * scans the owned SKU list and, if the same SKU is found, stores the purchase flag and
     * restarts this screen. Remote and send errors are only logged.
     */
    private void startPurchase() {

        String sku = "face_swap_adfree";
        String type = "inapp";
        try {
            Bundle buyIntentBundle = billingService.a(3, getPackageName(),
                    sku, type, "MainScreen");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Without BUY_INTENT nothing can be launched, so the owned items are read instead. The
            // flag is only set if the SKU actually appears in that list.
            if (pendingIntent == null) {
                // Product is already bought
                Bundle ownedItems = billingService.a(3, WelcomeScreen.this.getPackageName(), "inapp", (String) null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // The list is scanned only when RESPONSE_CODE is 0. Any other code, or a list with
                // no match, ends the method with no visible change.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String ownedSku = ownedSkus.get(i);
                        Log.v("KM", "Owned sku=" + ownedSku);
                        // Compared case-insensitively with the same literal SKU used for the
                        // purchase request. The first match stores the flag, restarts this screen
                        // and returns.
                        if ("face_swap_adfree".equalsIgnoreCase(ownedSku)) {
                            Log.v("KM", "Already purchased so updating profile");
                            PurchaseStatusReporter.setPurchased(WelcomeScreen.this, true);
                            Intent i_update = new Intent(WelcomeScreen.this, WelcomeScreen.class);
                            startActivity(i_update);
                            finish();
                            return;
                        }
                    }
                }
            } else {
                // The three zeros are the flagsMask, flagsValues and extraFlags arguments of
                // startIntentSenderForResult, and the fill-in intent is empty.
                startIntentSenderForResult(pendingIntent.getIntentSender(), billingResultCode,
                        new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            Log.v("KM", "Error while trying to buy", e);
        } catch (IntentSender.SendIntentException e) {
            Log.v("KM", "Error while trying to buy with send intent", e);
        }
    }

}
