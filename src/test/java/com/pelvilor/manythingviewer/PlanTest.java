package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.Callable;

import app.core.store.IabHelper;
import app.core.store.Purchase;
import app.core.store.SkuDetails;

/**
 * My plan: the plan and the upgrades of the payment host, a purchase through the Play billing stand-in
 * (refused: the code's own key check cannot be met by a test's purchase), and the upload of a saved purchase
 * record by AccountManager.restartPurchase after login, which the payment server takes once the store holds its receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    private static final String EMAIL = "alice@viewer.example";

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        IabHelper.playStore.skuDetails.clear();
        IabHelper.playStore.purchases.clear();
        IabHelper.nextPurchase = null;
        ActivityMyPlan.isAccountUpdating = false;
        // The host's part: a phone with Google Play services and the Play store's billing service.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, billing);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(billing.serviceInfo.packageName, billing.serviceInfo.name), new Binder());
        // What the Play store sells (its prices); nothing is owned.
        for (String id : Backend.get().state().plans) {
            String sku = id + "_sub";
            IabHelper.playStore.skuDetails.put(sku, new SkuDetails("subs",
                    "{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"£" + id.replace('_', '.') + "\"}"));
        }
    }

    @After
    public void tearDown() {
        IabHelper.playStore.skuDetails.clear();
        IabHelper.nextPurchase = null;
        DeviceSettingsSync.getSharedPreferences().edit().remove("purchaseDetails").commit();
    }

    /**
     * Logs in as LogInTask does (register this phone, then log in) and opens the account as the camera list
     * does (BaseActivity.startActivityInternal): the plan screen asks for the levels of the open account.
     */
    private static void logIn() {
        AccountManager.instance.loginType = 1;
        AccountManager.instance.setCredentials(EMAIL, "alice-password");
        assertTrue(AccountManager.instance.register(false));
        assertTrue(AccountManager.instance.login());
        AccountManager.instance.setAccount(AccountManager.instance.accounts.get(Backend.get().account(EMAIL).id));
    }

    private static boolean waitFor(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The main menu's "My plan" row opens the plan screen, which loads the store. */
    private static ActivityMyPlan openFromMenu() throws Exception {
        ActivitySelectFunction menu = Robolectric.buildActivity(ActivitySelectFunction.class).setup().get();
        ListView options = menu.findViewById(R.id.optionList);
        options.getAdapter().getView(0, null, options).performClick();
        Intent next = Screens.awaitStarted(5000);
        assertNotNull(next);
        assertEquals(ActivityMyPlan.class.getName(), next.getComponent().getClassName());
        final ActivityMyPlan plan = Robolectric.buildActivity(ActivityMyPlan.class, next).setup().get();
        assertTrue("no plans listed", waitFor(() -> plan.subscriptionList.getChildCount() > 0, 15000));
        return plan;
    }

    private static Button priceButton(ActivityMyPlan plan, String price) {
        for (int i = 0; i < plan.subscriptionList.getChildCount(); i++) {
            LinearLayout rows = plan.subscriptionList.getChildAt(i).findViewById(R.id.subDetailHolder);
            for (int j = 0; rows != null && j < rows.getChildCount(); j++) {
                Button b = rows.getChildAt(j).findViewById(R.id.subscriptionButton);
                if (price.contentEquals(b.getText())) return b;
            }
        }
        return null;
    }

    @Test
    public void planScreenShowsPlanAndUpgradesAndRefusesAnUnverifiedPurchase() throws Exception {
        logIn();
        ActivityMyPlan plan = openFromMenu();

        assertEquals("2 cameras , 30 days cloud recording", plan.planText.getText().toString());
        // Upgrades that hold Alice's 2 cameras; the yearly "366" one is not offered; the held plan has no action.
        assertNotNull(priceButton(plan, "£4.30"));
        assertNotNull(priceButton(plan, "£4.7"));
        assertEquals(null, priceButton(plan, "£1.30"));
        assertEquals(null, priceButton(plan, "£2.366"));
        assertFalse(priceButton(plan, "£2.30").hasOnClickListeners());

        // The Play purchase screen will answer with a purchase signed by a key that is not the app's.
        String data = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + plan.getPackageName() + "\",\"productId\":\"4_30_sub\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"developerPayload\":\""
                + UserSession.instance.userId + "\",\"purchaseToken\":\"token-4-30\"}";
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        PrivateKey key = gen.generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        IabHelper.nextPurchase = new String[] {data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};

        priceButton(plan, "£4.30").performClick();
        assertTrue("no purchase flow", waitFor(() -> IabHelper.nextPurchase == null, 5000));
        waitFor(() -> false, 500);

        // Refused: nothing saved or uploaded, the plan stays.
        assertFalse(DeviceSettingsSync.getSharedPreferences().contains("purchaseDetails"));
        State.Account alice = Backend.get().account(EMAIL);
        assertTrue(alice.purchases.isEmpty());
        assertEquals("2_30", alice.plan);
        assertEquals("2 cameras , 30 days cloud recording", plan.planText.getText().toString());
    }

    /** From an expired event (ActivityEventFlow.upgradeNow): a plan that keeps too few days asks first. */
    @Test
    public void expiredEventUpgradeWarnsOfAPlanThatDoesNotKeepTheEvent() throws Exception {
        logIn();
        Intent upgrade = new Intent(RuntimeEnvironment.getApplication(), ActivityMyPlan.class)
                .putExtra("UpgradeReason", "alert_expired").putExtra("AlertId", "5")
                .putExtra("EventStartTime", Long.toString(System.currentTimeMillis() - 10 * 86400000L));
        final ActivityMyPlan plan = Robolectric.buildActivity(ActivityMyPlan.class, upgrade).setup().get();
        assertTrue("no plans listed", waitFor(() -> plan.subscriptionList.getChildCount() > 0, 15000));

        priceButton(plan, "£4.7").performClick();
        assertFalse("bought a plan that does not keep the event", waitFor(() -> plan.iabHelper.requestCode != 0, 1000));
        MessageDialog note = (MessageDialog) plan.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no warning for a 7-day plan and a 10-day-old event", note);

        priceButton(plan, "£4.30").performClick();
        assertTrue("no purchase flow", waitFor(() -> plan.iabHelper.requestCode != 0, 5000));
    }

    @Test
    public void savedPurchaseIsUploadedOnceTheStoreHoldsItsReceiptAndTheNewPlanShows() throws Exception {
        logIn();
        // The record recordPurchase keeps until the server has the purchase: token,uid,productId,type,time.
        DeviceSettingsSync.getSharedPreferences().edit().putString("purchaseDetails",
                "token-4-30," + UserSession.instance.userId + ",4_30_sub,new," + System.currentTimeMillis()).commit();

        // A receipt that the store doesn't hold buys nothing: the payment server refuses it, the upload waits to retry.
        assertTrue(AccountManager.instance.login());
        String uploader = ActivityMyPlan.PurchaseUploader.class.getName();
        assertTrue("no refused upload", waitFor(() -> !Screens.sleepingIn(uploader).isEmpty(), 15000));
        State.Account alice = Backend.get().account(EMAIL);
        assertTrue(alice.purchases.isEmpty());
        assertEquals("2_30", alice.plan);
        assertTrue(DeviceSettingsSync.getSharedPreferences().contains("purchaseDetails"));

        // The Play store holds that purchase (a test's own call); the retry, woken at once, is taken.
        IabHelper.playStore.purchases.put("4_30_sub", new Purchase("subs", "{\"productId\":\"4_30_sub\",\"purchaseToken\":\"token-4-30\"}", ""));
        for (Thread t : Screens.sleepingIn(uploader)) t.interrupt();
        assertTrue("purchase not uploaded", waitFor(() -> !DeviceSettingsSync.getSharedPreferences().contains("purchaseDetails")
                && !ActivityMyPlan.isAccountUpdating, 15000));

        assertEquals("4_30", alice.plan);
        assertEquals("token-4-30", alice.purchases.get(0).get("receipt").getAsString());
        assertEquals(4, AccountManager.instance.accountStatus.maxDevices);
        ActivityMyPlan plan = openFromMenu();
        assertEquals("4 cameras , 30 days cloud recording", plan.planText.getText().toString());
        assertFalse(priceButton(plan, "£4.30").hasOnClickListeners());
    }
}
