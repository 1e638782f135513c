// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.drm;

import java.util.Map;

/** The headers a license request would carry; this stand-in decrypts nothing and asks no license server. */
public class WidevineConfiguration {
    private Map<String, String> httpHeaders;

    public WidevineConfiguration(String licenseUrl) {
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }
}
