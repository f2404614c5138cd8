package com.garlatro.android.web.setup;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garlatro.android.ui.main.MainActivity;

public final class WebViewSetup {
    private final ChromeHost webClient;
    private final ChromeClient chromeClient;
    private final WebView webView;

    /**
     * Configures cookies, settings, clients and layer type of the given {@link WebView}.
     */
    public WebViewSetup(WebView actMain_webView, ChromeHost cswebclient, ChromeClient csChromeClient) {
        this.webView=actMain_webView;
        this.webClient=cswebclient;
        this.chromeClient=csChromeClient;
        //cookie mgr
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        final WebView view = this.webView;
        final WebSettings settings = view.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " SGAndroid/2.8.1 com.sangam.deshastha");
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        view.setScrollBarStyle(0x2000000);
        view.setScrollbarFadingEnabled(false);
        final WebSettings settings1 = view.getSettings();
        settings1.setPluginState(WebSettings.PluginState.ON);
        view.setWebViewClient(webClient);
        view.setWebChromeClient(chromeClient);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 21) {
            final WebSettings settings2 = view.getSettings();
            settings2.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            view.setLayerType(2, null);
        }
        else if (sdkVersion >= 19) {
            view.setLayerType(2, null);
        }
        else {
            view.setLayerType(1, null);
        }
    }

    /**
     * JS Bridge with Native App, always registered as "fsNativeApp".
     */
    public final void addFullscreenBridge(final MainActivity.WebAppInterface fsWindow, String interfaceName) {
        this.webView.addJavascriptInterface(fsWindow, "fsNativeApp");
    }
    
}
