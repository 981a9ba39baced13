// Stand-in for the app engine's window, which the engine hands to each module it makes.
package com.uzmap.pkg.uzcore;

import java.util.Map;

/**
 * One window of the app, with the feature params of the app's config: feature name, then param
 * name, then value.
 */
public class UZWebView {

    private final Map<String, Map<String, String>> features;

    public UZWebView(Map<String, Map<String, String>> features) {
        this.features = features;
    }

    public String getFeatureValue(String feature, String param) {
        Map<String, String> params = features.get(feature);
        return params == null ? null : params.get(param);
    }
}
