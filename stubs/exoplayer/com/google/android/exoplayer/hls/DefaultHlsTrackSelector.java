// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.DefaultHlsTrackSelector: not served (only 2.x is).
package com.google.android.exoplayer.hls;

import android.content.Context;

import com.google.android.exoplayer.chunk.Format;

import java.util.Collections;
import java.util.List;

/**
 * Picks the streams of a playlist a chunk source plays: the variants (a media playlist is its own single
 * variant, of unknown bitrate), the AUDIO renditions or the SUBTITLES renditions.
 */
public final class DefaultHlsTrackSelector {
    static final int DEFAULT = 0;
    static final int AUDIO = 1;
    static final int SUBTITLE = 2;

    final int type;

    private DefaultHlsTrackSelector(int type) {
        this.type = type;
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector(DEFAULT);
    }

    public static DefaultHlsTrackSelector newAudioInstance() {
        return new DefaultHlsTrackSelector(AUDIO);
    }

    public static DefaultHlsTrackSelector newSubtitleInstance() {
        return new DefaultHlsTrackSelector(SUBTITLE);
    }

    List<Variant> select(HlsPlaylist playlist) {
        if (!(playlist instanceof HlsMasterPlaylist)) {
            return type == DEFAULT ? Collections.singletonList(new Variant(playlist.baseUri,
                    new Format("0", HlsPlaylistParser.MIME_TYPE, -1, null))) : Collections.<Variant>emptyList();
        }
        HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
        return type == DEFAULT ? master.variants : type == AUDIO ? master.audios : master.subtitles;
    }
}
