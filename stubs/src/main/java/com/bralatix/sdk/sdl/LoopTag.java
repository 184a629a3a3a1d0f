// Stand-in for the host server's SDK: the no-argument form of the tag base sdl.tag.lang.LoopTag.
package com.bralatix.sdk.sdl;

public abstract class LoopTag extends com.bralatix.sdk.sdl.tag.lang.LoopTag {
}
