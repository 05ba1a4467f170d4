// Part of the media-engine stand-in: the EGL holder; there is no GL here, only the context type.
package org.webrtc;

public interface EglBase {

    interface Context {
    }
}
