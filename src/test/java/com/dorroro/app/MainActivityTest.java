package com.dorroro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NoServiceWorkers.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider, so ServiceWorkerController.getInstance() would throw. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ShadowWebView webView() { return shadowOf(activity.getBridge().getWebView()); }

    @Test
    public void launchLoadsTheWebAppUnderTheTabBar() {
        launch();
        assertEquals("https://markets-portal.example", webView().getLastLoadedUrl());
        assertEquals(activity.getColor(R.color.alpha_bg),
            ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alpha_tabs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.alpha_lock).getVisibility());
    }
}
