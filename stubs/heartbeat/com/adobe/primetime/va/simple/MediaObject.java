// Stand-in for the Adobe media heartbeat's com.adobe.primetime.va.simple.MediaObject: not served.
package com.adobe.primetime.va.simple;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values that describe a media item or the quality of service; made by MediaHeartbeat's factories. */
public class MediaObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    MediaObject put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}
