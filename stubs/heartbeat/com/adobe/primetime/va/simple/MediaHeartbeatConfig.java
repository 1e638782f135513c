// Stand-in for the Adobe media heartbeat's com.adobe.primetime.va.simple.MediaHeartbeatConfig: not served.
package com.adobe.primetime.va.simple;

/** Where and how a heartbeat would report. */
public class MediaHeartbeatConfig {
    public String trackingServer;
    public String channel;
    public String playerName;
    public boolean ssl;
    public boolean debugLogging;
}
