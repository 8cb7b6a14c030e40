package com.dorroro.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String BASE = "https://markets-portal.example";

    // Tab → path, plus the section paths that should keep it highlighted.
    private static final Object[][] TABS = {
        {R.id.tab_signals,   "/signals",   new String[]{"/signals","/performance","/stock","/prices"}},
        {R.id.tab_tools,     "/tools",     new String[]{"/tools","/watchlist","/journal","/analyze","/portfolio","/trader-test","/lab","/alerts","/assistant"}},
        {R.id.tab_bots,      "/bots",      new String[]{"/bots"}},
        {R.id.tab_wallet,    "/wallet",    new String[]{"/wallet","/p2p"}},
        {R.id.tab_subscribe, "/subscribe", new String[]{"/subscribe","/checkout","/trial"}},
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String lastUrl = "";
    private AppLock appLock;
    private View lockScreen;
    private boolean locked = false;
    private boolean autoPrompted = false;
    private final OnBackPressedCallback lockedBack = new OnBackPressedCallback(false) {
        @Override public void handleOnBackPressed() { moveTaskToBack(true); }
    };

    /** The web app toggles this through the plugin; the lock itself lives here. */
    AppLock getAppLock() { return appLock; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate builds the bridge. AppLock exists first so
        // that getAppLock is never null for the plugin.
        registerPlugin(AlphaLockPlugin.class);
        appLock = new AppLock(this);
        super.onCreate(savedInstanceState);

        // Paint the window in the app's background colour.
        getWindow().getDecorView().setBackgroundColor(getColor(R.color.alpha_bg));

        // Views are looked up only after super.onCreate has set the layout.
        lockScreen = findViewById(R.id.alpha_lock);
        findViewById(R.id.alpha_unlock).setOnClickListener(v -> unlock());
        getOnBackPressedDispatcher().addCallback(this, lockedBack);

        // Show the lock right away if the gate is already enabled.
        if (appLock.isEnabled()) showLock();

        // Native tabs → page navigation, routed through the bridge webview.
        for (Object[] t : TABS) {
            // Relies on each TABS row being {view id, path, highlight prefixes}.
            final String path = (String) t[1];
            findViewById((int) t[0]).setOnClickListener(v -> openPath(path));
        }

        // Hide the tab bar while the keyboard is up.
        final View tabs = findViewById(R.id.alpha_tabs);
        final View divider = findViewById(R.id.alpha_tabs_divider);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.alpha_root), (v, insets) -> {
            boolean ime = insets.isVisible(WindowInsetsCompat.Type.ime());
            tabs.setVisibility(ime ? View.GONE : View.VISIBLE);
            divider.setVisibility(ime ? View.GONE : View.VISIBLE);
            return insets; // let the system keep handling the padding too
        });

        setupDownloads();
    }

    /** Re-lock when the app comes back after prolonged background time. */
    @Override
    public void onStart() {
        super.onStart();
        // This is skipped when already locked, so showLock does not reset autoPrompted and
        // re-prompt on every start.
        if (!locked && appLock.shouldRelock()) {
            showLock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from running two polling loops.
        handler.removeCallbacks(urlWatcher);
        handler.post(urlWatcher);
        // Prompts automatically once per lock. After a cancel, the user retries with the unlock
        // button.
        if (locked && !autoPrompted) {
            autoPrompted = true;
            handler.postDelayed(this::unlock, 300);
        }
    }

    @Override
    public void onPause() {
        // Stops polling while paused. onResume restarts it.
        handler.removeCallbacks(urlWatcher);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Records when the app left the foreground. A stop while a prompt is open is kept aside by
        // AppLock and counts only if that prompt then fails.
        appLock.onBackground();
        super.onStop();
    }

    private void showLock() {
        locked = true;
        autoPrompted = false;
        lockScreen.setVisibility(View.VISIBLE);
        // While locked, back sends the app to the background instead.
        lockedBack.setEnabled(true);
    }

    private void unlock() {
        // Does nothing if already unlocked, for example when the delayed auto-prompt fires after
        // an unlock.
        if (!locked) return;
        appLock.authenticate("افتح تطبيق ألفا", ok -> {
            // On failure or cancel the lock screen stays up.
            if (!ok) return;
            locked = false;
            lockScreen.setVisibility(View.GONE);
            lockedBack.setEnabled(false);
        });
    }

    /**
     * First signed-in launch: ask once whether to protect the app with a
     * fingerprint/face/PIN. Keyed off the site's session cookie.
     */
    private void maybeOfferLock() {
        // Never offers over the lock screen, more than once, without an authenticator, or while
        // finishing.
        if (locked || appLock.wasAsked() || !appLock.isAvailable() || isFinishing()) return;
        String cookies = CookieManager.getInstance().getCookie(BASE);
        if (cookies == null || !cookies.contains("ac_session=")) return;

        // Marked before showing, so declining or dismissing the dialog also ends the offer for
        // good.
        appLock.markAsked();
        new AlertDialog.Builder(this)
            .setTitle("الدخول بالبصمة")
            .setMessage("هل تريد فتح تطبيق ألفا ببصمة الإصبع أو الوجه؟ لن يتمكن أحد غيرك من فتح حسابك ومحفظتك من هذا الهاتف.")
            .setPositiveButton("تفعيل", (d, w) ->
                // Require a successful prompt before turning the lock on.
                appLock.authenticate("تفعيل الدخول بالبصمة", ok -> {
                    if (!ok) return;
                    appLock.setEnabled(true);
                    Toast.makeText(this, "تم تفعيل الدخول بالبصمة ✅", Toast.LENGTH_SHORT).show();
                }))
            .setNegativeButton("ليس الآن", null)
            .show();
    }

    private void openPath(String path) {
        // Navigation is skipped while there is no bridge.
        if (bridge == null) return;
        bridge.getWebView().loadUrl(BASE + path);
    }

    /** Poll the loaded URL so the tab highlight follows in-app navigation. */
    private final Runnable urlWatcher = new Runnable() {
        @Override public void run() {
            WebView wv = (bridge != null) ? bridge.getWebView() : null;
            if (wv != null) {
                String url = wv.getUrl();
                // Runs only when the URL changes. The cookie check rides on navigation, so it
                // catches the first page after sign-in.
                if (url != null && !url.equals(lastUrl)) {
                    lastUrl = url;
                    highlight(url);
                    maybeOfferLock();
                }
            }
            // Reschedules itself every 400 ms until onPause removes it.
            handler.postDelayed(this, 400);
        }
    };

    private void highlight(String url) {
        String path = Uri.parse(url).getPath();
        // A URL without a path counts as "/", which matches no tab, so every tab is cleared.
        if (path == null) path = "/";
        for (Object[] t : TABS) {
            boolean on = false;
            for (String prefix : (String[]) t[2]) {
                // Matches exactly or at a "/" boundary: "/stock/X" selects signals, "/stocks" does
                // not.
                if (path.equals(prefix) || path.startsWith(prefix + "/")) { on = true; break; }
            }
            findViewById((int) t[0]).setSelected(on);
        }
    }

    /** Save files the web app offers for download. */
    private void setupDownloads() {
        if (bridge == null) return;
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setMimeType(mimetype);
                req.addRequestHeader("User-Agent", userAgent);
                String cookies = CookieManager.getInstance().getCookie(url);
                // Forwards the WebView's cookies so DownloadManager fetches the file with the same
                // signed-in session.
                if (cookies != null) req.addRequestHeader("Cookie", cookies);
                req.setTitle(filename);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                Toast.makeText(this, "جاري التحميل: " + filename, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure to build or enqueue the request shows a toast instead of crashing.
                Toast.makeText(this, "تعذّر التحميل، جرّب تاني", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
