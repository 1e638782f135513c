// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.data;

public class StallStartedEvent extends BitmovinPlayerEvent {
}
