/*
 * Drives MainActivity through Robolectric to check what the user sees around the Capacitor
 * WebView. It covers the splash and startup overlay, the offline screen and its retry, the
 * biometric offer and lock, sign-out to the password login, notifications, back navigation and how
 * long the network callback lives. Each test builds the activity with start(), then plays the
 * phone's part through Phone: it changes network capabilities, finishes page loads and runs the
 * main looper. Overlays are found as the last child of the content frame and their texts are
 * matched exactly, so a change to the wording or to the order views are added will break these
 * tests.
 */
package com.cyvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the tests expect the WebView to load first and to come back to after an outage; the
     * URLs in the retry cases are built from its host.
     */
    private static final String PORTAL = "https://sample-portal.example/admin";
    private Application app;
    /**
     * Kept from start() so a test can later drive the same activity through pause, resume and
     * destroy.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs before every test, so each one begins with a WebView package installed and a default
     * network that has internet and is validated; tests that need to be offline replace those
     * capabilities afterwards.
     */
    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        Phone.installWebView();
        Phone.connectToTheInternet(app);
    }

    private MainActivity start() {
        // setup() runs create, start and resume and makes the window visible, so each test looks
        // at a resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * The file holding the biometric flags; tests write to it before start() so the activity reads
     * the flags at launch, and read it afterwards to see what was stored.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences("barvo_security", Context.MODE_PRIVATE);
    }

    /** The startup, offline or lock overlay over Capacitor's layout, or null. */
    static ViewGroup overlay(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is Capacitor's layout, so any further child is an
        // overlay and the last one added is on top; when two overlays are stacked, only the top
        // one is returned.
        return content.getChildCount() > 1 ? (ViewGroup) content.getChildAt(content.getChildCount() - 1) : null;
    }

    /** The texts and buttons in a view, in the order they are drawn. */
    static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        // Buttons are TextViews too, so they are collected; a view comes before its children, and
        // the children follow in index order.
        if (view instanceof TextView) found.add((TextView) view);
        // The instanceof test in the loop condition gives a plain view, or null, no iterations, so
        // textViews(null) returns an empty list.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static TextView find(View view, String text) {
        for (TextView textView : textViews(view)) {
            // contentEquals compares against any CharSequence, so styled text still matches; the
            // first match in drawing order wins.
            if (text.contentEquals(textView.getText())) return textView;
        }
        // Also reached when view is null, which lets a test assert that a text is absent even when
        // no overlay exists at all.
        return null;
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static AlertDialog latestDialog() {
        // The last dialog shown in this test, or null when none was shown; the cast assumes it is
        // an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startKeepsTheSplashThenCoversCapacitorsWebViewWithTheStartupOverlay() {
        MainActivity activity = start();
        ViewGroup root = activity.findViewById(android.R.id.content);
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the frame, which is how
        // the splash is held on screen.
        assertTrue("splash kept", root.getViewTreeObserver().dispatchOnPreDraw());
        // Moves the main looper's clock on 700 ms and runs what was posted for that span; after
        // that, no listener holds the frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse("splash gone after 700 ms", root.getViewTreeObserver().dispatchOnPreDraw());

        assertEquals(PORTAL, webView(activity).getUrl());
        ViewGroup overlay = overlay(activity);
        assertEquals(R.drawable.barvo_splash_blur, shadowOf(overlay.getBackground()).getCreatedFromResId());
        View logo = overlay.getChildAt(0);
        // Centre of the logo from its top margin plus half its height: with a root 1200 px tall
        // the expected centre is 400, for instance a 200 px logo with a 300 px margin, with
        // integer division on both sides.
        int logoCentre = ((FrameLayout.LayoutParams) logo.getLayoutParams()).topMargin + logo.getLayoutParams().height / 2;
        assertEquals(root.getHeight() / 3, logoCentre);
    }

    @Test
    public void firstLoadedPageRemovesTheStartupOverlay() {
        MainActivity activity = start();
        // null finishes the page that is already loading, the portal; with biometric unlock off,
        // that is enough to lift the overlay.
        Phone.finishLoading(activity, null);
        assertNull(overlay(activity));
    }

    @Test
    public void offlineScreenReloadsTheRememberedPageWhenTheNetworkComesBack() {
        // The network has no capabilities at all, so the activity starts offline.
        Phone.connect(app);
        MainActivity activity = start();
        // The portal finishes first and is remembered; the offline page loaded next is not what
        // the network's return should bring back.
        Phone.finishLoading(activity, null);
        Phone.finishLoading(activity, "file:///android_asset/offline.html");
        assertNotNull(find(overlay(activity), "No hay conexión"));
        assertNotNull(find(overlay(activity), "Reintentar"));

        // Only the network callback runs here, with no click, so the reload comes from the
        // activity hearing that the network is back.
        Phone.connectToTheInternet(app);
        assertEquals(PORTAL, webView(activity).getUrl());
    }

    @Test
    public void retryButtonLoadsOnlyAllowedUrls() {
        MainActivity activity = start();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Registered callbacks no longer hear of network changes, so reconnecting reloads nothing
        // by itself, and the URL checked after each click is the one the retry loaded.
        shadowOf(manager).setNetworkCallbacksEnabled(false);
        String offlinePage = "file:///android_asset/offline.html";
        String script = PORTAL + "?target=javascript://sample-portal.example/%250Adocument.title";
        String cleartext = PORTAL + "?target=http://sample-portal.example/admin";
        // In each row, every URL but the last finishes loading while offline, and the last is the
        // URL expected after the retry. The first two rows take the target parameter: an https
        // page on a subdomain of the portal, and https localhost. A javascript: or cleartext http
        // target is not taken, so the URL stays that page. evilsample-portal.example ends with the
        // portal's host name but is not a subdomain of it, so its target is ignored and the
        // earlier portal page comes back; a page finished on that host leaves the URL at the
        // offline page.
        String[][] cases = {
            // the pages that finished loading offline, then what the retry has loaded
            {PORTAL + "?target=https://app.sample-portal.example/admin/x", "https://app.sample-portal.example/admin/x"},
            {PORTAL + "?target=https://localhost/admin", "https://localhost/admin"},
            {script, script},
            {cleartext, cleartext},
            {PORTAL, offlinePage + "?target=https://evilsample-portal.example/admin", PORTAL},
            {"https://evilsample-portal.example/admin", offlinePage, offlinePage},
        };
        // One activity serves every row, so each row first takes the network away again before
        // finishing its pages.
        for (String[] retry : cases) {
            Phone.connect(app);
            for (int i = 0; i < retry.length - 1; i++) {
                Phone.finishLoading(activity, retry[i]);
            }
            Phone.connectToTheInternet(app);
            find(overlay(activity), "Reintentar").performClick();
            // The row's first URL is the failure message, so a failure names the case that broke.
            assertEquals(retry[0], retry[retry.length - 1], webView(activity).getUrl());
        }
    }

    @Test
    public void networkThatIsNotValidatedOrNoneCountsAsOffline() {
        MainActivity activity = start();
        Phone.finishLoading(activity, null);
        // Internet without validation still counts as offline.
        Phone.connect(app, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertNotNull(find(overlay(activity), "No hay conexión"));

        Phone.connectToTheInternet(app);
        Phone.finishLoading(activity, null);
        assertNull(overlay(activity));
        // The capabilities stay validated; only the default network is reported inactive, and no
        // callback fires.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        // Resuming alone must bring the offline screen back, so connectivity is checked again on
        // resume and not only through callbacks.
        controller.pause().resume();
        assertNotNull(find(overlay(activity), "No hay conexión"));
    }

    @Test
    public void adminPageOffersBiometricUnlock() {
        MainActivity activity = start();
        // With no answer stored yet, finishing the portal's admin page shows the offer dialog.
        Phone.finishLoading(activity, null);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), "Desbloqueo biométrico"));
        assertEquals("Ahora no", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the preference is read.
        Phone.idle();
        assertTrue(preferences().getBoolean("biometric_unlock_enabled", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offerIsOnlyMadeOnThePortalsOwnAdminPages() {
        MainActivity activity = start();
        // A login page under admin, the admin path on a subdomain, and a path that only begins
        // with the letters admin must not raise the offer.
        Phone.finishLoading(activity, "https://sample-portal.example/admin/login");
        Phone.finishLoading(activity, "https://app.sample-portal.example/admin");
        Phone.finishLoading(activity, "https://sample-portal.example/administration");
        // null means that no dialog was shown in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void answeredOfferIsNotAskedAgainButCancelledOneIs() {
        MainActivity activity = start();
        Phone.finishLoading(activity, null);
        AlertDialog cancelled = latestDialog();
        // Cancelling is not an answer, so nothing is stored and the offer is made again.
        cancelled.cancel();
        Phone.idle();
        Phone.finishLoading(activity, null);
        AlertDialog answered = latestDialog();
        // The offer comes back as a new dialog on the next admin page.
        assertNotSame(cancelled, answered);
        answered.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        Phone.finishLoading(activity, null);
        // Still the answered dialog, so no newer one was shown after the refusal; the refusal was
        // stored without enabling unlock.
        assertSame(answered, latestDialog());
        assertFalse(answered.isShowing());
        assertFalse(preferences().getBoolean("biometric_unlock_enabled", false));
    }

    @Test
    public void biometricLockStaysUntilTheUserIsRecognised() {
        // commit() writes synchronously, so the flag is stored before start() reads it.
        preferences().edit().putBoolean("biometric_unlock_enabled", true).commit();
        MainActivity activity = start();
        Phone.finishLoading(activity, null);
        assertNotNull(find(overlay(activity), "Desbloquea Nexo con biometría"));
        assertNotNull(find(overlay(activity), "Usar contraseña"));
        // Completes, with success, the prompt session the activity opened.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Phone.idle();
        assertNull(overlay(activity));
        // With unlock already enabled, no offer dialog is shown either.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingTheForegroundLocksAgain() {
        preferences().edit().putBoolean("biometric_unlock_enabled", true).commit();
        MainActivity activity = start();
        // Unlocks at once, before the first page has finished loading.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Phone.idle();
        Phone.finishLoading(activity, null);
        assertNull(overlay(activity));
        // Going to the background and back restores the lock, even after a successful unlock.
        controller.pause().resume();
        assertNotNull(find(overlay(activity), "Desbloquea Nexo con biometría"));

        // Offline while locked: once the network returns and the page loads again, the lock must
        // be the overlay on top, not the offline screen.
        Phone.connect(app);
        controller.pause().resume();
        Phone.connectToTheInternet(app);
        Phone.finishLoading(activity, null);
        // find looks only at the top overlay, which has to be the lock with its password button.
        assertNull(find(overlay(activity), "No hay conexión"));
        assertNotNull(find(overlay(activity), "Usar contraseña"));
    }

    @Test
    public void noUsableBiometricLeavesOnlyThePassword() {
        // Unlock is enabled but the shadow biometric manager reports that it cannot authenticate,
        // so the lock shows only the message that sends the user to the password.
        preferences().edit().putBoolean("biometric_unlock_enabled", true).commit();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        MainActivity activity = start();
        assertNotNull(find(overlay(activity), "Biometría no disponible. Usa tu contraseña para entrar."));
    }

    private void assertBackAtPasswordLogin(MainActivity activity) {
        // Runs the posted sign-out steps before their results are checked.
        Phone.idle();
        // Reading with a default of true means each flag must be stored as false; a removed key
        // would fail these checks.
        assertFalse(preferences().getBoolean("biometric_unlock_enabled", true));
        assertFalse(preferences().getBoolean("biometric_prompt_dismissed", true));
        // null means the portal's cookies were removed.
        assertNull(CookieManager.getInstance().getCookie(PORTAL));
        assertEquals("https://sample-portal.example/admin/login", webView(activity).getUrl());
        assertNull(overlay(activity));
    }

    @Test
    public void passwordButtonSignsOutToThePasswordLogin() {
        // Both flags start true, so the checks show that each one was reset.
        preferences().edit().putBoolean("biometric_unlock_enabled", true).putBoolean("biometric_prompt_dismissed", true).commit();
        // A persistent session cookie with a far expiry, so it stays unless the sign-out removes
        // it.
        CookieManager.getInstance().setCookie(PORTAL, "session=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        MainActivity activity = start();
        find(overlay(activity), "Usar contraseña").performClick();
        assertBackAtPasswordLogin(activity);
    }

    @Test
    public void promptsPasswordButtonSignsOutToThePasswordLogin() {
        preferences().edit().putBoolean("biometric_unlock_enabled", true).commit();
        CookieManager.getInstance().setCookie(PORTAL, "session=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        MainActivity activity = start();
        // The prompt's own negative button, reported as this error, must sign out just as the
        // overlay's button does.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Usar contraseña");
        assertBackAtPasswordLogin(activity);
    }

    @Test
    public void returnToTheForegroundClearsNotifications() {
        start();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A notification posted on the orders channel before the app leaves the foreground and
        // returns.
        manager.notify(1, new Notification.Builder(app, "orders").setSmallIcon(R.drawable.barvo_splash_logo).build());
        controller.pause().resume();
        // Resuming must cancel every notification the app has posted.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void backWalksTheWebViewHistoryThenLeaves() {
        MainActivity activity = start();
        // The shadow WebView has no real history, so the test sets whether going back is possible.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        // One step back in the WebView instead of leaving the activity.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkCallbackLivesAsLongAsTheActivity() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        start();
        // start() registers exactly one callback.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        // Destroy must unregister it, or the manager would keep a callback to a dead activity.
        assertEquals(0, shadowOf(manager).getNetworkCallbacks().size());
    }
}
