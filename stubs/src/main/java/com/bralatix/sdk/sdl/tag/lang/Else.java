// Stand-in for the host server's SDK: the "else" element, evaluated when a conditional tag is false or its resource failed to load.
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Tag;

public class Else extends Tag {

    public Else(Configuration config) {
        super(config);
    }
}
