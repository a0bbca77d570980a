/*
 * Plays the device's side of the tests under Robolectric: it registers an installed WebView
 * package, sets the default network's capabilities, and finishes page loads by calling the
 * activity's WebViewClient directly. Every change that reaches the activity ends with idle(), so
 * work the activity posts to the main looper runs before the caller asserts. connect() reaches the
 * activity through the shadow connectivity manager's callbacks, and finishLoading() needs the
 * WebViewClient the activity set on the bridge's WebView.
 */
package com.cyvibex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The phone's part under Robolectric: an installed WebView, the network, and a page that finished loading. */
final class Phone {
    private Phone() {
    }

    /** A WebView whose page has loaded whole, as Capacitor's client checks before it tells its listeners. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Fixed at 100, full progress, whatever the shadow has loaded.
            return 100;
        }
    }

    /** The main thread runs what was posted to it. */
    static void idle() {
        // Runs every task that is due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Without a package set, the shadow reports no current WebView package.
     */
    static void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    static void connectToTheInternet(Context context) {
        // Internet together with validated is what the tests treat as online.
        connect(context, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** Gives the default network just these capabilities; registered callbacks hear of it. */
    static void connect(Context context, int... capabilities) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // A fresh set on each call, so earlier capabilities are dropped; with no arguments the
        // network has none, which counts as offline.
        NetworkCapabilities networkCapabilities = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities) {
            shadowOf(networkCapabilities).addCapability(capability);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), networkCapabilities);
        idle();
    }

    /** The WebView finishes loading its current page, or url when one is given. */
    static void finishLoading(MainActivity activity, String url) {
        WebView webView = activity.getBridge().getWebView();
        if (url != null) {
            // The shadow records the URL so that getUrl() returns it; no page is fetched.
            webView.loadUrl(url);
        }
        // Calls the client the activity installed, with whatever URL the WebView now reports; this
        // is the only way a page finishes in these tests.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        idle();
    }
}
