// Stand-in for the host server's SDK: a renderer and its configuration.
package com.bralatix.sdk.token;

import com.bralatix.sdk.props.GetProperty;

public class TokenRenderer {

    private final GetProperty configuration;

    public TokenRenderer(GetProperty configuration) {
        this.configuration = configuration;
    }

    public GetProperty getConfiguration() {
        return configuration;
    }
}
