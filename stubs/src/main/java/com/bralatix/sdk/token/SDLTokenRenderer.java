// Stand-in for the host server's SDK: the token renderer in scope, if any.
package com.bralatix.sdk.token;

import com.bralatix.sdk.sdl.Scope;

public final class SDLTokenRenderer {

    private SDLTokenRenderer() {
    }

    public static TokenRenderer getCurrentTokenRenderer(Scope scope) {
        return scope.getCurrent(TokenRenderer.class);
    }
}
