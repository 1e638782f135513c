// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.advertising;

import java.util.Arrays;
import java.util.List;

public class AdvertisingConfiguration {
    private final List<AdItem> schedule;

    public AdvertisingConfiguration(AdItem... schedule) {
        this.schedule = Arrays.asList(schedule);
    }

    public List<AdItem> getSchedule() {
        return schedule;
    }
}
