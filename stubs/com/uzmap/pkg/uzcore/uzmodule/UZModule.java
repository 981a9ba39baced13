// Stand-in for the app engine's module base class.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** That param of that feature in the window's config, or null where the config has none. */
    public String getFeatureValue(String feature, String param) {
        return webView.getFeatureValue(feature, param);
    }

    /** The engine calls this when the module's window closes. */
    protected void onClean() {
    }
}
