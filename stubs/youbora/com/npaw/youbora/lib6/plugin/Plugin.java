// Stand-in for the Youbora analytics library's com.npaw.youbora.lib6.plugin.Plugin: not served.
package com.npaw.youbora.lib6.plugin;

import android.content.Context;

import com.npaw.youbora.lib6.bitmovin.BitmovinAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An analytics service that sends nothing: it keeps what it is told where a run can read it, the last plugin made
 * through {@link #last()}.
 */
public class Plugin {
    private static volatile Plugin last;

    private final Options options;
    private final List<String> calls = new ArrayList<>();
    private BitmovinAdapter adapter;
    private boolean enabled = true;
    private String[] error;

    public Plugin(Options options, Context context) {
        this.options = options;
        last = this;
    }

    public static Plugin last() {
        return last;
    }

    public Options getOptions() {
        return options;
    }

    /** The names of the calls made to this plugin, in order. */
    public List<String> getCalls() {
        return calls;
    }

    public void setAdapter(BitmovinAdapter adapter) {
        this.adapter = adapter;
        calls.add("setAdapter");
    }

    public void removeAdapter() {
        adapter = null;
        calls.add("removeAdapter");
    }

    public BitmovinAdapter getAdapter() {
        return adapter;
    }

    public void fireStop() {
        calls.add("fireStop");
    }

    public void enable() {
        enabled = true;
        calls.add("enable");
    }

    public void disable() {
        enabled = false;
        calls.add("disable");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void fireError(String message, String code, String errorMetadata) {
        error = new String[] {message, code, errorMetadata};
        calls.add("fireError");
    }

    /** The last error: message, code and metadata; or null. */
    public String[] getLastError() {
        return error;
    }
}
