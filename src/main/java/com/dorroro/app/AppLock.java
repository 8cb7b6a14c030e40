package com.dorroro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

/**
 * Optional biometric / device-credential lock, offered the first time a user
 * is seen signed-in. Re-locks when the app has been in the background for
 * longer than RELOCK_MS.
 */
final class AppLock {

    private static final String PREFS = "alpha_lock";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_ASKED = "asked";

    /** Background longer than this and the app locks again on return. */
    static final long RELOCK_MS = 60_000L;

    interface Result { void done(boolean ok); }

    private final FragmentActivity activity;
    private final SharedPreferences prefs;
    /**
     * 0 means no background time is pending: the app has never been stopped, or it has just been
     * unlocked.
     */
    private long backgroundAt = 0;
    /** When the app was stopped while a prompt was open, or 0. It counts only if that prompt fails. */
    private long promptStoppedAt = 0;
    private boolean prompting = false;

    AppLock(FragmentActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean isAvailable() {
        return BiometricManager.from(activity)
            .canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * The stored flag counts only while an authenticator is available. If biometrics and the
     * screen lock are removed, this reads false, but the stored flag is kept.
     */
    boolean isEnabled() { return prefs.getBoolean(KEY_ENABLED, false) && isAvailable(); }

    void setEnabled(boolean enabled) {
        // Marking it asked stops the signed-in offer from appearing after an explicit choice.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).putBoolean(KEY_ASKED, true).apply();
    }

    boolean wasAsked() { return prefs.getBoolean(KEY_ASKED, false); }
    void markAsked() { prefs.edit().putBoolean(KEY_ASKED, true).apply(); }

    void onBackground() {
        // A system auth prompt itself takes the app to the background — don't
        // let that count as an exit or the prompt would re-lock instantly. Kept aside instead: if
        // the user left and the system cancelled the prompt, its failure makes this stop count.
        if (!prompting) backgroundAt = SystemClock.elapsedRealtime();
        else promptStoppedAt = SystemClock.elapsedRealtime();
    }

    boolean shouldRelock() {
        // Example: stopped at 100000 ms and back at 170000 ms gives 70000 > 60000, so it relocks.
        // A gap of exactly 60000 does not relock.
        return isEnabled() && backgroundAt > 0
            && SystemClock.elapsedRealtime() - backgroundAt > RELOCK_MS;
    }

    void authenticate(String title, Result result) {
        // A request made while a prompt is open fails at once, so its caller is still answered.
        if (prompting) { result.done(false); return; }
        prompting = true; promptStoppedAt = 0;
        // runOnUiThread runs a result at once when it comes on the main thread: a prompt that the
        // system cancelled while the app was away is then settled inside onStart, before the
        // relock check.
        BiometricPrompt prompt = new BiometricPrompt(activity, activity::runOnUiThread,
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    // Clearing backgroundAt means the stop caused by the prompt cannot trigger a
                    // relock on the next start.
                    prompting = false; backgroundAt = 0; result.done(true);
                }
                @Override public void onAuthenticationError(int code, CharSequence msg) {
                    prompting = false;
                    if (promptStoppedAt > 0) backgroundAt = promptStoppedAt;
                    result.done(false);
                }
                // Individual mismatches keep the prompt open for a retry.
            });
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("استخدم بصمة الإصبع أو الوجه أو رمز قفل الهاتف")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build());
    }

    // Biometrics + the device's own PIN/pattern as a fallback.
    private static final int AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK
        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
}
