/*
 * Hosts the web app in a Capacitor bridge activity and covers it with one full-screen overlay,
 * held in startupOverlay, while the app starts, while the device lacks validated internet, and
 * while an opt-in biometric lock is pending. showStartupOverlay creates that overlay,
 * showOfflineOverlay swaps its contents for a retry screen, addLockControlsIfNeeded adds lock text
 * and a password button, and removeStartupOverlay detaches it and clears the related fields.
 * Page-load, resume and network callbacks all route into these methods, and the flags
 * offlineOverlayShowing, initialPageReady and unlockedThisForeground decide which state comes
 * next. Biometric opt-in and its dismissal live in private shared preferences and are reread on
 * every check.
 */
package com.cyvibex.app;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.concurrent.Executor;

public class MainActivity extends BridgeActivity {
    /**
     * Preference keys. The dismissed flag keeps the opt-in dialog from coming back, and
     * returnToPasswordLogin resets it to false.
     */
    private static final String BIOMETRIC_PROMPT_DISMISSED = "biometric_prompt_dismissed";
    private static final String BIOMETRIC_UNLOCK_ENABLED = "biometric_unlock_enabled";
    /**
     * Minimum time the system splash stays up, measured from splashStartedAt. For example, the
     * keep condition is still true at 300 ms and turns false at 700 ms.
     */
    private static final long MIN_SPLASH_DURATION_MS = 700;
    private static final String PREFERENCES = "barvo_security";
    private static final int SPLASH_LOGO_SIZE_DP = 144;
    /**
     * The last loaded URL that is not a file: URL. retryConnection reloads it when the current
     * page carries no usable target parameter.
     */
    private String appUrl;
    private BiometricPrompt biometricPrompt;
    /**
     * biometricPromptShowing stops a second authenticate call while one is open, and both
     * callbacks clear it. biometricDialogShowing does the same for the opt-in dialog and is
     * cleared on dismiss.
     */
    private boolean biometricPromptShowing = false;
    private boolean biometricDialogShowing = false;
    private ConnectivityManager connectivityManager;
    /**
     * Set by the first onPageLoaded. Network recovery triggers a reload only after this is true.
     */
    private boolean initialPageReady = false;
    private FrameLayout startupOverlay;
    private TextView lockMessage;
    private Button passwordButton;
    /**
     * True while the overlay holds the offline screen. retryConnection also sets it before
     * reloading, so the next onPageLoaded tears that overlay down.
     */
    private boolean offlineOverlayShowing = false;
    private long splashStartedAt;
    /**
     * Connectivity events arrive off the main thread, so all three are posted to the UI thread
     * before touching views.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            runOnUiThread(MainActivity.this::updateNetworkState);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            runOnUiThread(MainActivity.this::updateNetworkState);
        }

        @Override
        public void onLost(Network network) {
            runOnUiThread(MainActivity.this::updateNetworkState);
        }
    };
    /**
     * Cleared in onPause and set by a successful unlock or by the password fallback. While it is
     * false and biometrics are enabled, page loads and resumes show the lock.
     */
    private boolean unlockedThisForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timestamp must be taken before the keep-on-screen condition is installed, because
        // the lambda measures elapsed time from it.
        splashStartedAt = SystemClock.elapsedRealtime();
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> SystemClock.elapsedRealtime() - splashStartedAt < MIN_SPLASH_DURATION_MS);
        super.onCreate(savedInstanceState);
        connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        // The prompt is built once in onCreate and reused by every authenticateBiometric call.
        createBiometricPrompt();
        // The overlay covers the WebView until the first page load decides between the offline,
        // lock and plain states.
        if (!initialPageReady) {
            showStartupOverlay();
        }
    }

    @Override
    protected void load() {
        // Registered before super.load so the bridge being built includes this listener.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                initialPageReady = true;
                String currentUrl = webView.getUrl();
                // Excluding file: URLs keeps a local page from becoming the retry target.
                if (currentUrl != null && !currentUrl.startsWith("file:")) {
                    appUrl = currentUrl;
                }
                // Without validated internet the loaded page is hidden behind the offline screen,
                // and the lock logic is skipped.
                if (!hasValidatedInternet()) {
                    showOfflineOverlay();
                    return;
                }
                // The offline content goes, so a lock overlay is built afresh with its controls.
                if (offlineOverlayShowing) removeStartupOverlay();
                offlineOverlayShowing = false;
                // With biometrics enabled and no unlock yet this foreground, the page is locked
                // and a prompt starts. Otherwise the overlay is simply removed.
                if (isBiometricUnlockEnabled()) {
                    if (!unlockedThisForeground) {
                        showLockOverlay();
                        authenticateBiometric();
                    } else {
                        removeStartupOverlay();
                    }
                } else {
                    removeStartupOverlay();
                    // Uses the URL the page just loaded to decide whether to offer biometric
                    // opt-in.
                    maybeOfferBiometricUnlock(webView.getUrl());
                }
            }
        });
        super.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Clears every notification this app has posted whenever it returns to the foreground.
            manager.cancelAll();
        }
        if (!hasValidatedInternet()) {
            showOfflineOverlay();
        } else if (offlineOverlayShowing && initialPageReady) {
            retryConnection();
        }
        // Because onPause clears unlockedThisForeground, every return to the foreground locks
        // again while biometrics are enabled.
        if (isBiometricUnlockEnabled() && !unlockedThisForeground) {
            showLockOverlay();
            authenticateBiometric();
        }
    }

    @Override
    public void onPause() {
        unlockedThisForeground = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (connectivityManager != null) {
            // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
            // registered, for example when registration never happened. That exception is
            // swallowed.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onDestroy();
    }

    private void updateNetworkState() {
        // A reload happens only when the offline screen is up and a page has loaded once, so
        // network flaps during normal use do not reload the page.
        if (!hasValidatedInternet()) {
            showOfflineOverlay();
        } else if (offlineOverlayShowing && initialPageReady) {
            retryConnection();
        }
    }

    private void showStartupOverlay() {
        FrameLayout root = findViewById(android.R.id.content);
        // Reuse an overlay that is already shown instead of stacking another one over it
        if (root == null || startupOverlay != null) return;
        startupOverlay = new FrameLayout(this);
        startupOverlay.setBackgroundResource(R.drawable.barvo_splash_blur);
        // A clickable overlay absorbs touches so they do not reach the WebView underneath.
        startupOverlay.setClickable(true);
        ImageView splashView = new ImageView(this);
        splashView.setImageResource(R.drawable.barvo_splash_logo);
        splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Converts to pixels via dp. For example, 144 dp at density 2.75 gives 396 px.
        int logoSize = dp(SPLASH_LOGO_SIZE_DP);
        FrameLayout.LayoutParams splashParams = new FrameLayout.LayoutParams(
            logoSize,
            logoSize,
            Gravity.CENTER_HORIZONTAL | Gravity.TOP
        );
        startupOverlay.addView(splashView, splashParams);
        addLockControlsIfNeeded();
        // Captured so the posted task can see whether the overlay was removed or replaced before
        // it ran.
        FrameLayout overlayToPlace = startupOverlay;
        root.addView(startupOverlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Runs after layout, once the root height is known, and centers the logo on the upper
        // third. For example, a height of 2400 and a logo of 396 give a topMargin of 800 - 198 =
        // 602.
        root.post(() -> {
            if (startupOverlay != overlayToPlace || root.getHeight() == 0) return;
            int oneThirdY = root.getHeight() / 3;
            splashParams.topMargin = Math.max(0, oneThirdY - logoSize / 2);
            splashView.setLayoutParams(splashParams);
        });
    }

    private void showLockOverlay() {
        // showStartupOverlay returns early when an overlay already exists, so the lock controls
        // are added here as well, for example to a splash overlay created before opt-in.
        showStartupOverlay();
        addLockControlsIfNeeded();
    }

    private boolean hasValidatedInternet() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        // Both capabilities are required, so a connected network that the system has not validated
        // counts as offline.
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void showOfflineOverlay() {
        showStartupOverlay();
        // Converts the overlay only once. The flag stays set until a page load with validated
        // internet, or a retry reload, clears it.
        if (startupOverlay == null || offlineOverlayShowing) return;
        offlineOverlayShowing = true;
        // Drops the splash logo and any lock controls, then replaces the splash background with a
        // solid dark color.
        startupOverlay.removeAllViews();
        startupOverlay.setBackgroundColor(Color.rgb(17, 19, 24));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(28), dp(24), dp(28), dp(24));

        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.drawable.barvo_splash_logo);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
            dp(SPLASH_LOGO_SIZE_DP),
            dp(SPLASH_LOGO_SIZE_DP)
        );
        logoParams.bottomMargin = dp(20);
        content.addView(logoView, logoParams);

        TextView title = new TextView(this);
        title.setText("No hay conexión");
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView message = new TextView(this);
        message.setText("Nexo necesita Internet para cargar tu panel. Revisa tu conexión y vuelve a intentarlo.");
        message.setTextColor(Color.rgb(184, 194, 208));
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dp(14);
        messageParams.bottomMargin = dp(22);
        content.addView(message, messageParams);

        Button retryButton = new Button(this);
        retryButton.setText("Reintentar");
        retryButton.setOnClickListener(ignored -> retryConnection());
        content.addView(retryButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        startupOverlay.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    private void retryConnection() {
        if (!hasValidatedInternet()) {
            showOfflineOverlay();
            return;
        }
        // Either the bridge or its WebView may be missing here, and then the retry does nothing.
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) return;
        String currentUrl = webView.getUrl();
        String targetUrl = appUrl;
        // A target query parameter on the current page wins over appUrl when it passes
        // isAllowedAppUrl. For example, ...?target=https%3A%2F%2Fapp.sample-portal.example%2Fx
        // loads that https page.
        Uri current = Uri.parse(currentUrl == null ? "" : currentUrl);
        String target = current.getQueryParameter("target");
        if (target != null && isAllowedAppUrl(target)) {
            targetUrl = target;
        }
        if (targetUrl != null && isAllowedAppUrl(targetUrl)) {
            // Kept true so that onPageLoaded, after the reload, removes the offline overlay and
            // rebuilds the lock state.
            offlineOverlayShowing = true;
            webView.loadUrl(targetUrl);
        }
    }

    private boolean isAllowedAppUrl(String value) {
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        // Only https URLs are loaded.
        // Exact names are compared case-insensitively. The leading dot means subdomains match, but
        // a host that merely ends with the name without a dot boundary does not.
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null && ("sample-portal.example".equalsIgnoreCase(host) || host.endsWith(".sample-portal.example") || "localhost".equalsIgnoreCase(host));
    }

    private void addLockControlsIfNeeded() {
        // The lockMessage check makes this idempotent, and nothing is added unless biometric
        // unlock is enabled.
        if (
            startupOverlay == null ||
            !isBiometricUnlockEnabled() ||
            lockMessage != null
        ) return;
        lockMessage = new TextView(this);
        lockMessage.setText("Desbloquea Nexo con biometría");
        lockMessage.setTextColor(Color.WHITE);
        lockMessage.setTextSize(17);
        lockMessage.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        lockMessage.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        startupOverlay.addView(lockMessage, messageParams);

        passwordButton = new Button(this);
        passwordButton.setText("Usar contraseña");
        passwordButton.setOnClickListener(view -> returnToPasswordLogin());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        buttonParams.bottomMargin = dp(40);
        startupOverlay.addView(passwordButton, buttonParams);
    }

    private void createBiometricPrompt() {
        Executor executor = ContextCompat.getMainExecutor(this);
        // Callbacks run on the main executor, so they can change views directly.
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                biometricPromptShowing = false;
                unlockedThisForeground = true;
                removeStartupOverlay();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                biometricPromptShowing = false;
                // Only the negative button, labelled for password use, leads to password login.
                // Other errors, such as a cancel, leave the lock overlay and its password button
                // in place.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    returnToPasswordLogin();
                }
            }
        });
    }

    private void authenticateBiometric() {
        if (!isBiometricUnlockEnabled() || biometricPromptShowing || unlockedThisForeground || isFinishing()) return;
        // If weak-class biometrics cannot be used, the message tells the user so and the overlay
        // stays up, leaving the password button as the only way forward.
        int result = BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        );
        if (result != BiometricManager.BIOMETRIC_SUCCESS) {
            if (lockMessage != null) {
                lockMessage.setText("Biometría no disponible. Usa tu contraseña para entrar.");
            }
            return;
        }
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("Desbloquear Nexo")
            .setSubtitle("Confirma tu identidad para abrir tu sesión")
            .setNegativeButtonText("Usar contraseña")
            .build();
        // Set before authenticate so a resume or page load arriving during the prompt does not
        // start another one.
        biometricPromptShowing = true;
        biometricPrompt.authenticate(promptInfo);
    }

    private void maybeOfferBiometricUnlock(String currentUrl) {
        if (biometricDialogShowing || isBiometricUnlockEnabled() || currentUrl == null) return;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences.getBoolean(BIOMETRIC_PROMPT_DISMISSED, false)) return;
        Uri uri = Uri.parse(currentUrl);
        String path = uri.getPath();
        // Matches admin pages on the portal host. For example, "/admin" and "/admin/users" match,
        // while "/admin/login" and "/administrator" do not.
        boolean isAdminPage = "sample-portal.example".equalsIgnoreCase(uri.getHost())
            && path != null
            && (path.equals("/admin") || path.startsWith("/admin/"))
            && !path.equals("/admin/login");
        if (!isAdminPage) return;
        int result = BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        );
        if (result != BiometricManager.BIOMETRIC_SUCCESS) return;
        biometricDialogShowing = true;
        // Both choices set the dismissed flag, so the dialog is not offered again until
        // returnToPasswordLogin resets it.
        new AlertDialog.Builder(this)
            .setTitle("Desbloqueo biométrico")
            .setMessage("Puedes usar huella o reconocimiento facial para volver a abrir esta sesión en este teléfono. No guardaremos tus datos biométricos.")
            .setPositiveButton("Activar", (dialog, which) -> preferences.edit()
                .putBoolean(BIOMETRIC_UNLOCK_ENABLED, true)
                .putBoolean(BIOMETRIC_PROMPT_DISMISSED, true)
                .apply())
            .setNegativeButton("Ahora no", (dialog, which) -> preferences.edit()
                .putBoolean(BIOMETRIC_PROMPT_DISMISSED, true)
                .apply())
            .setOnDismissListener(dialog -> biometricDialogShowing = false)
            .show();
    }

    private boolean isBiometricUnlockEnabled() {
        // Read from preferences on every call, so a choice made in the opt-in dialog applies at
        // the next check.
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .getBoolean(BIOMETRIC_UNLOCK_ENABLED, false);
    }

    private void returnToPasswordLogin() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Turns biometric unlock off and clears the dismissed flag, so the opt-in can be offered
        // again after the next admin login.
        preferences.edit()
            .putBoolean(BIOMETRIC_UNLOCK_ENABLED, false)
            .putBoolean(BIOMETRIC_PROMPT_DISMISSED, false)
            .apply();
        // Marks this foreground unlocked so that the lock checks do not reopen the prompt before
        // the login page loads.
        unlockedThisForeground = true;
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie removal is asynchronous. The flush, the login-page load and the overlay removal
        // wait for its callback and run on the UI thread.
        cookieManager.removeAllCookies(ignored -> runOnUiThread(() -> {
            cookieManager.flush();
            WebView webView = getBridge() == null ? null : getBridge().getWebView();
            if (webView != null) {
                webView.loadUrl("https://sample-portal.example/admin/login");
            }
            removeStartupOverlay();
        }));
    }

    private void removeStartupOverlay() {
        // Nulling the fields first means the next show call builds a fresh overlay with fresh lock
        // controls.
        View overlay = startupOverlay;
        if (overlay == null) return;
        startupOverlay = null;
        lockMessage = null;
        passwordButton = null;
        if (overlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) overlay.getParent()).removeView(overlay);
        }
    }

    private int dp(int value) {
        // Multiplies by display density and rounds to whole pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no page to go back to.
        if (getBridge().getWebView().canGoBack()) {
            getBridge().getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }
}
