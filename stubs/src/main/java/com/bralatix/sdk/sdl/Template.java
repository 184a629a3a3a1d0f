// Stand-in for the host server's SDK: a node of a parsed template (a tag or text).
package com.bralatix.sdk.sdl;

import java.io.IOException;
import java.io.PrintWriter;

public interface Template {

    void eval(Scope scope, PrintWriter out) throws IOException;
}
