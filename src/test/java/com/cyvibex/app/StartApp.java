/*
 * Shows the app just after launch instead of checking it: the test asserts nothing and passes
 * whenever startup does not throw, printing the WebView's URL, the overlay's texts in drawing
 * order and any dialog that is showing. It reuses MainActivityTest's package-private helpers and
 * the Phone setup, so it runs under the same conditions as those tests.
 */
package com.cyvibex.app;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: Robolectric launches MainActivity as the launcher does, on a phone
 * with a WebView, validated internet and a biometric sensor, lets the first page finish loading
 * and prints what the screen shows. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Done here because this class has no @Before; it is the same setup MainActivityTest runs
        // before each test.
        Phone.installWebView();
        Phone.connectToTheInternet(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first page finishes, so any overlay printed afterwards is one that outlived
        // that load.
        Phone.finishLoading(activity, null);

        System.out.println("WebView: " + activity.getBridge().getWebView().getUrl());
        ViewGroup overlay = MainActivityTest.overlay(activity);
        if (overlay == null) {
            System.out.println("Startup overlay: gone");
        } else {
            System.out.println("Startup overlay: covers the WebView");
            for (TextView text : MainActivityTest.textViews(overlay)) {
                System.out.println("  " + text.getText());
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed is still the latest one, hence the isShowing
        // check.
        if (dialog != null && dialog.isShowing()) {
            // The title is read through AppCompat's alertTitle view id.
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("Dialog: " + title.getText()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]"
                + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }
}
