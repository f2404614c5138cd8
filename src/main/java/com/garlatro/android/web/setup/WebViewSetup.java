/*
 * Configures one WebView in its constructor: global cookie acceptance, page settings, the supplied
 * page and chrome clients, and a layer type chosen by API level. The view reference is kept so
 * that a JavaScript bridge can be attached afterwards on the same view.
 */
package com.garlatro.android.web.setup;

import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garlatro.android.ui.main.MainActivity;

public final class WebViewSetup {
    private final ChromeHost webClient;
    private final ChromeClient chromeClient;
    /**
     * Kept so addFullscreenBridge registers on the view the constructor configured.
     */
    private final WebView webView;

    /**
     * Configures cookies, settings, clients and layer type of the given {@link WebView}.
     */
    public WebViewSetup(WebView webView, ChromeHost webClient, ChromeClient chromeClient) {
        this.webView=webView;
        this.webClient=webClient;
        this.chromeClient=chromeClient;
        //cookie mgr
        CookieManager.getInstance().setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from API 21, so older devices skip it; the accept
        // flag above is global to the CookieManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        final WebSettings settings = webView.getSettings();
        // The default agent is kept and a fixed app token is appended after a space.
        settings.setUserAgentString(settings.getUserAgentString() + " SGAndroid/2.8.1 com.sangam.deshastha");
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        // API 21+ also blocks HTTP content on HTTPS pages; 19–20 get hardware layers only; older
        // versions fall back to software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * JS Bridge with Native App, always registered as "fsNativeApp".
     */
    public final void addFullscreenBridge(final MainActivity.WebAppInterface webAppInterface, String interfaceName) {
        // Page scripts see the object as a global of this name from the next page load.
        this.webView.addJavascriptInterface(webAppInterface, "fsNativeApp");
    }
    
}
