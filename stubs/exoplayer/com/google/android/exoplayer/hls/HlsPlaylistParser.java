// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.hls.HlsPlaylistParser: not served (only 2.x is).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an HLS playlist. A playlist with EXT-X-STREAM-INF is a master playlist: each variant with its BANDWIDTH
 * and URL, and the EXT-X-MEDIA renditions of TYPE AUDIO and SUBTITLES with their NAME, LANGUAGE and URI. Any
 * other is a media playlist, live unless it has EXT-X-ENDLIST. URLs are resolved against the playlist's URL.
 */
public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {
    public static final String MIME_TYPE = "application/x-mpegURL";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.replace("\uFEFF", "").trim().equals("#EXTM3U")) {
            throw new IOException("Not an HLS playlist (no #EXTM3U header): " + connectionUrl);
        }
        List<Variant> variants = new ArrayList<>();
        List<Variant> audios = new ArrayList<>();
        List<Variant> subtitles = new ArrayList<>();
        boolean master = false;
        boolean endList = false;
        long durationUs = 0;
        Map<String, String> streamInf = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Only BANDWIDTH is used from this tag here, while ExoPlayer also reads attributes
            // such as CODECS and RESOLUTION.
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                master = true;
                streamInf = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line);
                String type = media.get("TYPE");
                // Renditions of any other type, such as CLOSED-CAPTIONS, are dropped here.
                List<Variant> renditions = "AUDIO".equals(type) ? audios : "SUBTITLES".equals(type) ? subtitles : null;
                if (renditions != null) {
                    String uri = media.get("URI");
                    renditions.add(new Variant(uri == null ? null : resolve(connectionUrl, uri),
                            new Format(media.get("NAME"), MIME_TYPE, -1, media.get("LANGUAGE"))));
                }
            } else if (line.startsWith("#EXTINF:")) {
                // Segments come down to their summed duration here, while ExoPlayer keeps each
                // segment with its URL and also reads tags this parser skips, such as EXT-X-KEY
                // and EXT-X-MEDIA-SEQUENCE.
                String value = line.substring(8);
                int comma = value.indexOf(',');
                durationUs += (long) (parseNumber(comma < 0 ? value : value.substring(0, comma), line) * 1000000);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                endList = true;
            } else if (!line.startsWith("#") && streamInf != null) {
                String bandwidth = streamInf.get("BANDWIDTH");
                if (bandwidth == null) {
                    throw new IOException("EXT-X-STREAM-INF without BANDWIDTH: " + connectionUrl);
                }
                variants.add(new Variant(resolve(connectionUrl, line), new Format(Integer.toString(variants.size()),
                        MIME_TYPE, (int) parseNumber(bandwidth, line), null)));
                streamInf = null;
            }
        }
        if (master) {
            return new HlsMasterPlaylist(connectionUrl, variants, audios, subtitles);
        }
        return new HlsMediaPlaylist(connectionUrl, !endList, durationUs);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    private static double parseNumber(String value, String line) throws IOException {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Bad number in: " + line, e);
        }
    }

    private static String resolve(String base, String url) throws IOException {
        try {
            return URI.create(base).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad URL " + url + " in " + base, e);
        }
    }
}
