// Stand-in for the host server's SDK: the no-argument form of the tag base sdl.tag.lang.BooleanScopeTag.
package com.bralatix.sdk.sdl;

public abstract class BooleanScopeTag extends com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag {
}
