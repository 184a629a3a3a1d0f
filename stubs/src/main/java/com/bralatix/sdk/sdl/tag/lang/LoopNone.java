// Stand-in for the host server's SDK: the "none" element, evaluated when a loop ran no times.
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Tag;

public class LoopNone extends Tag {

    public LoopNone(Configuration config) {
        super(config);
    }
}
