package com.qiniu.droid.rtc.core;

/**
 * One stream in the room: who publishes it, what it carries, and this client's subscription to it.
 */
public class PeerInfo {
    public String streamId;
    public String userId;
    public String connId;
    public boolean audioEnabled;
    public boolean videoEnabled;
    public boolean audioMuted;
    public boolean videoMuted;
    public boolean subscribed;
}
