// Part of the media-engine stand-in: a data channel type; no data channels are made here.
package org.webrtc;

public class DataChannel {

    private DataChannel() {
    }
}
