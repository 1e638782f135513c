// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.track;

/**
 * Holds a subtitle track's id, label and language, fixed at construction.
 */
public class SubtitleTrack {
    private final String id;
    private final String label;
    private final String language;

    public SubtitleTrack(String id, String label, String language) {
        this.id = id;
        this.label = label;
        this.language = language;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }
}
