// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.data;

/** What every player event is; the player hands each to the listeners whose method takes its class. */
public abstract class BitmovinPlayerEvent {
}
