// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.HlsMasterPlaylist: not served (only 2.x is).
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/** A master playlist: its variants and its AUDIO and SUBTITLES renditions, in playlist order. */
public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<Variant> variants;
    public final List<Variant> audios;
    public final List<Variant> subtitles;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants, List<Variant> audios, List<Variant> subtitles) {
        super(baseUri);
        this.variants = Collections.unmodifiableList(variants);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
    }
}
