package com.dorroro.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge the web-side lock toggle to the native app lock, so the web app
 * controls the same switch the launch-time gate reads.
 */
@CapacitorPlugin(name = "AlphaLock")
public class AlphaLockPlugin extends Plugin {

    private AppLock lock() {
        return ((MainActivity) getActivity()).getAppLock();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", lock().isAvailable());
        ret.put("enabled", lock().isEnabled());
        call.resolve(ret);
    }

    /**
     * Turn the lock on/off. Both directions require a successful biometric
     * or device-credential check first.
     */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing "enabled" reads as false, so the call turns the lock off, which still needs a
        // successful prompt.
        final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // Only turning the lock on needs an available authenticator. Turning it off still goes on
        // to the prompt.
        if (enabled && !lock().isAvailable()) {
            call.reject("unavailable");
            return;
        }
        // The prompt is shown from the UI thread, whichever thread this call arrives on.
        getActivity().runOnUiThread(() -> lock().authenticate(
            enabled ? "تفعيل الدخول بالبصمة" : "إيقاف الدخول بالبصمة",
            ok -> {
                if (!ok) {
                    call.reject("cancelled");
                    return;
                }
                // This also marks the first-launch offer as asked, so it is not shown afterwards.
                lock().setEnabled(enabled);
                JSObject r = new JSObject();
                r.put("enabled", enabled);
                call.resolve(r);
            }));
    }
}
