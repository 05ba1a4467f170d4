// Part of the media-engine stand-in: an RTP receiver type; onAddTrack is never reported here.
package org.webrtc;

public class RtpReceiver {

    private RtpReceiver() {
    }
}
