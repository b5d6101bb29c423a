/*
 * Checks the upgrade flow from the home screen against a billing service object that counts buy
 * requests and can report products as owned. @Before binds that object for the billing intent and
 * starts WelcomeScreen. upgradeScreen() clicks "go pro", builds the InAppPurchases screen from the
 * request, presses upgrade or close and passes the screen's result back to home. The tests then
 * check whether PurchaseStatusReporter records a purchase, whether home restarts and whether the
 * banner ad stays.
 */
package com.km.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.a.a.a.StandInBillingService;
import com.km.faceswap.R;
import com.km.faceswap.WelcomeScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoProTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInBillingService store = new StandInBillingService();
    private WelcomeScreen home;

    @Before
    public void startHomeWithTheStore() {
        // Binding this intent yields the store object, so the app's billing calls reach it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        home = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Idling delivers the service connection before any test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the upgrade screen from "go pro", presses one of its buttons and hands its result back. */
    private void upgradeScreen(boolean upgrade) {
        com.km.faceswap.WelcomeScreenTest.findByText(home.getWindow().getDecorView(), app.getString(R.string.go_pro)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(InAppPurchases.class.getName(), request.intent.getComponent().getClassName());
        // The request code home uses for the upgrade screen.
        assertEquals(104, request.requestCode);
        Activity screen = Robolectric.buildActivity(InAppPurchases.class, request.intent).setup().get();
        com.km.faceswap.WelcomeScreenTest.findByText(screen.getWindow().getDecorView(),
                app.getString(upgrade ? R.string.upgrade : R.string.close)).performClick();
        assertTrue(screen.isFinishing());
        int result = shadowOf(screen).getResultCode();
        // Upgrade must end with OK and close with cancelled.
        assertEquals(upgrade ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        shadowOf(home).receiveResult(request.intent, result, shadowOf(screen).getResultIntent());
    }

    @Test
    public void closeDoesNothingAndAnUnpaidUpgradeKeepsTheBanner() {
        upgradeScreen(false);
        // Close must send no buy request.
        assertEquals(0, store.getBuyRequests());

        upgradeScreen(true);
        assertEquals(1, store.getBuyRequests());
        // An upgrade the store does not report as owned leaves the app unpurchased and home
        // running with its banner.
        assertFalse(PurchaseStatusReporter.isPurchased(app));
        assertFalse(home.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.adViewBottom).getVisibility());
    }

    @Test
    public void anOwnedUpgradeMakesTheAppAdFree() {
        // Marking the product owned makes the store report it in later queries.
        store.recordOwned("face_swap_adfree");
        upgradeScreen(true);
        assertTrue(PurchaseStatusReporter.isPurchased(app));
        // Owning it finishes home and restarts WelcomeScreen, whose fresh instance hides the
        // banner.
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeScreen.class.getName(), restart.getComponent().getClassName());
        WelcomeScreen adFree = Robolectric.buildActivity(WelcomeScreen.class, restart).setup().get();
        assertEquals(View.INVISIBLE, adFree.findViewById(R.id.adViewBottom).getVisibility());
    }

    @Test
    public void storeResultsMarkThePurchaseOnlyWhenTheyReportOne() {
        // A non-zero response code is a failed purchase, so nothing may be recorded.
        Intent failed = new Intent().putExtra("RESPONSE_CODE", 1);
        shadowOf(home).callOnActivityResult(1001, Activity.RESULT_CANCELED, failed);
        assertFalse(PurchaseStatusReporter.isPurchased(app));

        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"face_swap_adfree\"}");
        // Response code 0 with purchase data naming the product marks the purchase and finishes
        // home.
        shadowOf(home).callOnActivityResult(1001, Activity.RESULT_OK, bought);
        assertTrue(PurchaseStatusReporter.isPurchased(app));
        assertTrue(home.isFinishing());
    }
}
