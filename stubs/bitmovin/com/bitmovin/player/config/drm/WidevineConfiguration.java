// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.drm;

import java.util.Map;

/** Where and with which headers a license would be asked for; this stand-in decrypts nothing. */
public class WidevineConfiguration {
    private final String licenseUrl;
    private Map<String, String> httpHeaders;

    public WidevineConfiguration(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }
}
