/*
 * Robolectric tests that launch MainActivity and check its web app, tab bar, biometric lock,
 * sign-in offer, downloads and the AlphaLock plugin. Each test calls launch() first, after
 * installWebView has given WebView a provider package, and then works through the shared
 * controller and activity fields. idle and await move the paused main looper forward, and finger
 * answers whichever biometric prompt is open. callPlugin and answer go through the bridge's
 * JavaScript interface the way the page does. The lock's flags live in the "alpha_lock"
 * preferences, which tests write before launch or read afterwards.
 */
package com.dorroro.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every test runs with the NoServiceWorkers shadow in place of the real ServiceWorkerController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NoServiceWorkers.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider, so ServiceWorkerController.getInstance() would throw. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        /**
         * Each call returns a new do-nothing controller: its settings are null and any client
         * passed to it is dropped.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * launch is expected to load this URL, and every tab path and cookie URL is built on it.
     */
    private static final String BASE = "https://markets-portal.example";
    /**
     * The order here matches the paths array in tabsLoadTheirPaths and the boolean arrays compared
     * with selectedTabs(), so index 0 is signals and index 4 is subscribe.
     */
    private static final int[] TABS =
        {R.id.tab_signals, R.id.tab_tools, R.id.tab_bots, R.id.tab_wallet, R.id.tab_subscribe};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test, so code that asks for the current WebView package always finds one.
     */
    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private void launch() {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the test continues.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ShadowWebView webView() { return shadowOf(activity.getBridge().getWebView()); }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("alpha_lock", Context.MODE_PRIVATE);
    }

    /**
     * Moves the looper clock forward by ms and runs every task that comes due, which is how tests
     * pass delays such as the 300 ms before the lock prompt.
     */
    private void idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until the condition holds, as plugin calls come from Capacitor's own thread. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 500 rounds of a 10 ms sleep plus a looper drain, about five seconds, and
        // then asserts, so a timeout fails the test instead of hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int visibility(int id) { return activity.findViewById(id).getVisibility(); }

    /**
     * The result follows the order of TABS, one entry per tab.
     */
    private boolean[] selectedTabs() {
        boolean[] selected = new boolean[TABS.length];
        for (int i = 0; i < TABS.length; i++) selected[i] = activity.findViewById(TABS[i]).isSelected();
        return selected;
    }

    private void navigate(String url) {
        activity.getBridge().getWebView().loadUrl(url);
        // 400 ms gives the page-load callbacks posted to the looper time to run before the test
        // inspects the tabs or dialogs.
        idle(400);
    }

    /** Waits for the prompt, then answers it as the sensor would. */
    private void finger(boolean ok) throws InterruptedException {
        // The prompt may open after a delay or from a plugin call on another thread, so the helper
        // waits for it instead of assuming it is there.
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The failure text "cancelled" is what
        // pluginSetEnabledRejectsWithoutAuthenticatorOrOnCancel later reads back as the error
        // message.
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled");
        // Draining the looper lets the prompt's result reach the activity before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns null when no dialog has been shown yet, which the offer tests check through
     * ShadowDialog directly.
     */
    private AlertDialog offer() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * JUnit builds a new instance for each test, so ids start again at 1 in every test and stay
     * distinct within one.
     */
    private int callbacks = 0;

    /** Calls the plugin the way the page does, through the bridge's JavaScript interface. */
    private String callPlugin(String method, String options) {
        // Pre-increment makes the first call's id "1".
        String id = String.valueOf(++callbacks);
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"AlphaLock\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /** The answer that the bridge hands back to the page for that call. */
    private JSONObject answer(String id) throws Exception {
        // Only the last evaluated script is checked, so the answer must be read before another
        // script runs. The JSON is the text between the first '(' and the last ')'; for "f({…})"
        // that is "{…}".
        String marker = "\"callbackId\":\"" + id + "\"";
        await(() -> String.valueOf(webView().getLastEvaluatedJavascript()).contains(marker));
        String js = webView().getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void launchLoadsTheWebAppUnderTheTabBar() {
        launch();
        assertEquals(BASE, webView().getLastLoadedUrl());
        assertEquals(activity.getColor(R.color.alpha_bg),
            ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(View.VISIBLE, visibility(R.id.alpha_tabs));
        assertEquals(View.GONE, visibility(R.id.alpha_lock));
    }

    @Test
    public void tabsLoadTheirPaths() {
        launch();
        // Each tab click is expected to load BASE plus the path at the same index.
        String[] paths = {"/signals", "/tools", "/bots", "/wallet", "/subscribe"};
        for (int i = 0; i < TABS.length; i++) {
            activity.findViewById(TABS[i]).performClick();
            assertEquals(BASE + paths[i], webView().getLastLoadedUrl());
        }
    }

    @Test
    public void highlightFollowsTheUrlAtPathBoundaries() {
        launch();
        activity.findViewById(R.id.tab_tools).performClick();
        idle(400);
        assertTrue(Arrays.equals(new boolean[]{false, true, false, false, false}, selectedTabs()));
        assertEquals(activity.getColor(R.color.alpha_gold),
            ((TextView) activity.findViewById(R.id.tab_tools)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.alpha_muted),
            ((TextView) activity.findViewById(R.id.tab_bots)).getCurrentTextColor());

        navigate(BASE + "/stock/X");
        assertTrue(Arrays.equals(new boolean[]{true, false, false, false, false}, selectedTabs()));
        navigate(BASE + "/stocks");
        assertTrue(Arrays.equals(new boolean[5], selectedTabs()));
        navigate(BASE + "/wallet");
        navigate(BASE);
        assertTrue(Arrays.equals(new boolean[5], selectedTabs()));
    }

    @Test
    public void tabBarHidesWhileTheKeyboardShows() {
        launch();
        View root = activity.findViewById(R.id.alpha_root);
        ViewCompat.dispatchApplyWindowInsets(root,
            new WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(View.GONE, visibility(R.id.alpha_tabs));
        assertEquals(View.GONE, visibility(R.id.alpha_tabs_divider));
        ViewCompat.dispatchApplyWindowInsets(root,
            new WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), false).build());
        assertEquals(View.VISIBLE, visibility(R.id.alpha_tabs));
        assertEquals(View.VISIBLE, visibility(R.id.alpha_tabs_divider));
    }

    @Test
    public void enabledLockPromptsAtLaunchAndUnlocks() throws Exception {
        prefs().edit().putBoolean("enabled", true).commit();
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.alpha_lock));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        idle(300);
        finger(true);
        assertEquals(View.GONE, visibility(R.id.alpha_lock));
    }

    @Test
    public void failedUnlockKeepsTheLockAndBackSendsTheAppAway() throws Exception {
        prefs().edit().putBoolean("enabled", true).commit();
        launch();
        idle(300);
        finger(false);
        assertEquals(View.VISIBLE, visibility(R.id.alpha_lock));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        activity.findViewById(R.id.alpha_unlock).performClick();
        finger(true);
        assertEquals(View.GONE, visibility(R.id.alpha_lock));
    }

    /**
     * Stands for time spent away: pause and stop, advance the clock by ms, then restart and
     * resume.
     */
    private void background(long ms) {
        controller.pause().stop();
        idle(ms);
        controller.restart().resume();
    }

    @Test
    public void relocksAfterMoreThanAMinuteInTheBackground() throws Exception {
        prefs().edit().putBoolean("enabled", true).commit();
        launch();
        idle(300);
        finger(true);

        // The prompt's own stop does not count, however long it takes.
        callPlugin("setEnabled", "{\"enabled\":true}");
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        background(120_000);
        finger(false);
        assertEquals(View.GONE, visibility(R.id.alpha_lock));

        background(60_000);
        assertEquals(View.GONE, visibility(R.id.alpha_lock));
        background(60_001);
        assertEquals(View.VISIBLE, visibility(R.id.alpha_lock));

        // Leaving while a prompt is open counts once the system has cancelled that prompt.
        idle(300);
        finger(true);
        callPlugin("setEnabled", "{\"enabled\":true}");
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Here the system cancels the prompt after the stop, so the following 60 001 ms counts as
        // time away and the app relocks.
        controller.pause().stop();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "");
        idle(60_001);
        controller.restart().resume();
        assertEquals(View.VISIBLE, visibility(R.id.alpha_lock));
    }

    /** Signs in as the web app does, then navigates; Capacitor drops session cookies at launch. */
    private void signInAndNavigate() {
        // The cookie is set on BASE, so it applies to "/tools" and every other path the offer
        // tests visit.
        CookieManager.getInstance().setCookie(BASE, "ac_session=abc");
        navigate(BASE + "/tools");
    }

    @Test
    public void signedInUserIsOfferedTheLock() throws Exception {
        launch();
        signInAndNavigate();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finger(true);
        assertTrue(prefs().getBoolean("enabled", false));
        assertEquals("تم تفعيل الدخول بالبصمة ✅", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offerNeedsTheSessionAnUnlockedAppAndNoEarlierAnswer() {
        launch();
        navigate(BASE + "/tools");
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        prefs().edit().putBoolean("enabled", true).commit();
        launch();
        signInAndNavigate();
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        prefs().edit().clear().commit();
        launch();
        signInAndNavigate();
        Dialog first = offer();
        offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        navigate(BASE + "/bots");
        assertFalse(first.isShowing());
        // The latest dialog is still the first one, so the later navigation created no new offer.
        assertEquals(first, ShadowDialog.getLatestDialog());
        assertFalse(prefs().getBoolean("enabled", false));
    }

    @Test
    public void downloadsGoToDownloadManagerWithThePageCookies() {
        launch();
        CookieManager.getInstance().setCookie(BASE + "/files/report.pdf", "ac_session=abc");
        webView().getDownloadListener().onDownloadStart(BASE + "/files/report.pdf", "TestAgent",
            "attachment; filename=report.pdf", "application/pdf", 100);
        ShadowDownloadManager downloads =
            shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("application/pdf", request.getMimeType().toString());
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "ac_session=abc")));
        assertEquals("جاري التحميل: report.pdf", ShadowToast.getTextOfLatestToast());

        webView().getDownloadListener().onDownloadStart("ftp://markets-portal.example/report.pdf", "TestAgent",
            null, "application/pdf", 100);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("تعذّر التحميل، جرّب تاني", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pluginStatusReportsTheLock() throws Exception {
        launch();
        JSONObject data = answer(callPlugin("status", "{}")).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertFalse(data.getBoolean("enabled"));
    }

    @Test
    public void pluginSetEnabledPromptsThenStoresTheChoice() throws Exception {
        launch();
        String id = callPlugin("setEnabled", "{\"enabled\":true}");
        finger(true);
        assertTrue(answer(id).getJSONObject("data").getBoolean("enabled"));
        assertTrue(prefs().getBoolean("enabled", false));
        assertTrue(prefs().getBoolean("asked", false));
    }

    @Test
    public void pluginSetEnabledRejectsWithoutAuthenticatorOrOnCancel() throws Exception {
        launch();
        prefs().edit().putBoolean("enabled", true).commit();
        String id = callPlugin("setEnabled", "{}");
        finger(false);
        assertEquals("cancelled", answer(id).getJSONObject("error").getString("message"));
        assertTrue(prefs().getBoolean("enabled", false));
        assertFalse(prefs().getBoolean("asked", false));

        // A missing "enabled" turns the lock off, which still prompts without an authenticator.
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
            .setCanAuthenticate(false);
        id = callPlugin("setEnabled", "{}");
        finger(true);
        assertFalse(answer(id).getJSONObject("data").getBoolean("enabled"));
        assertFalse(prefs().getBoolean("enabled", false));

        id = callPlugin("setEnabled", "{\"enabled\":true}");
        assertEquals("unavailable", answer(id).getJSONObject("error").getString("message"));
    }
}
