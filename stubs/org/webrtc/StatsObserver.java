// Part of the media-engine stand-in: receiver of a peer connection's statistics.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
