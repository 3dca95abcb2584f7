/*
 * Checks the screens under Robolectric: the launcher splash handing off to the payment screen, the
 * payment screen's first page and permission request, how its WebViewClient routes each kind of
 * tapped link, its back key, and the new screen's page. Each test builds its own activity.
 * paymentScreen, tap and SITE have package access so UploadTest drives the same screen in the same
 * way.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Links are built from this base, so it has to match the host the activities load.
     */
    static final String SITE = "https://app.lucky-star.example/";

    /**
     * setupActivity carries the activity through create, start and resume, so its WebView has
     * already been given its first page.
     */
    static Payment_Activity paymentScreen() {
        return Robolectric.setupActivity(Payment_Activity.class);
    }

    // Hands a link to the payment screen's WebViewClient, as the page does when it is tapped.
    static void tap(Payment_Activity activity, String url) {
        WebView view = activity.findViewById(R.id.webView);
        // The client must return true for every tapped link, which means it handled the link
        // itself rather than leaving it to the WebView.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    }

    private static String lastLoaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    // Both screens: full screen, the given page in the WebView, JavaScript on.
    private static void assertFullScreenPage(Activity activity, String url) {
        assertEquals(url, lastLoaded(activity));
        assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        // Tests the single FLAG_FULLSCREEN bit, because other window flags may also be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void launcherSplashOpensPaymentScreenAfterThreeSecondsAndCloses() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.myapplication");
        Splash_Activity splash = Robolectric.buildActivity(Splash_Activity.class, launch).setup().get();
        // The package's launch intent resolving to Splash_Activity shows that the manifest makes
        // the splash the launcher.
        assertEquals(Splash_Activity.class.getName(), launch.getComponent().getClassName());

        // Sleeps half a second past the three seconds in the test's name, then idles the main
        // looper so work queued on it runs before the checks.
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();

        assertEquals(Payment_Activity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void paymentScreenIsFullScreenAsksPermissionsAndLoadsLoginPage() {
        Payment_Activity activity = paymentScreen();

        assertFullScreenPage(activity, SITE + "login.aspx");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the request code and the number of permissions are pinned, not which permissions
        // they are.
        assertEquals(124, request.requestCode);
        assertEquals(4, request.requestedPermissions.length);
    }

    @Test
    public void shareLinkSendsMessageWithReferralId() {
        Payment_Activity activity = paymentScreen();
        // Whatever follows "share.html" ends up as the referral ID. Here "REF42" becomes the last
        // line of the shared text checked below.
        tap(activity, SITE + "share.htmlREF42");

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nReferral ID : REF42"));
    }

    @Test
    public void threeXPlayLinkSwitchesToNewScreen() {
        Payment_Activity activity = paymentScreen();
        tap(activity, SITE + "3x-play.aspx");

        assertEquals(Payment_Activity_new.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whatsAppLinkOpensChatWithNumber() {
        Payment_Activity activity = paymentScreen();
        // The text after "MobileNo-", here "AbC123", becomes the end of the chat link.
        tap(activity, SITE + "whatsapp.html?MobileNo-AbC123");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://chat.whatsapp.com/AbC123", view.getDataString());
    }

    @Test
    public void uploadLinkKeepsUserIdAndOpensPickerForRequest203() {
        Payment_Activity activity = paymentScreen();
        // The text after "UserID-", here "77", is kept in userid so the upload can send it later.
        tap(activity, SITE + "upload.html?UserID-77");

        assertEquals("77", activity.userid);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());
    }

    @Test
    public void otherLinkLoadsInWebViewAndBackKeyGoesBackThenCloses() {
        Payment_Activity activity = paymentScreen();
        tap(activity, SITE + "wallet.aspx");
        assertEquals(SITE + "wallet.aspx", lastLoaded(activity));

        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        // Two history entries make canGoBack true, so the first back press steps back instead of
        // closing.
        web.pushEntryToHistory(SITE + "login.aspx");
        web.pushEntryToHistory(SITE + "wallet.aspx");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After one goBack there is no earlier entry left, so the second press finishes the
        // activity without another goBack and the count stays at 1.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newScreenLoadsThreeXPlayPageFullScreen() {
        Payment_Activity_new activity = Robolectric.setupActivity(Payment_Activity_new.class);

        assertFullScreenPage(activity, SITE + "3x-play.aspx");
    }
}
