// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.api.event.listener;

/** What every player listener is; each has one method that takes one event class. */
public interface EventListener {
}
