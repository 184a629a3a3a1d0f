// Stand-in for the host server's SDK: the no-argument form of the tag base sdl.tag.lang.ConditionalWithResourcesTag.
package com.bralatix.sdk.sdl;

public abstract class ConditionalWithResourcesTag extends com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag {
}
