/*
 * Writes one value from the current HTTP request, HTML-escaped, as tag output. The "name"
 * attribute selects one of two reserved names for the client's IP address or host; any other name
 * reads a request header. Nothing is written when the name, the request or the value is absent,
 * and any exception is printed to the debug log instead of propagating.
 */
package com.bralatix.metrics.sdk;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class HttpRequestHeader extends Tag {

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            String name = getAttributeValue( "name", scope);
            if ( name != null ) {
                TractionRequest req = scope.getContext().getRequest();
                if ( req != null ) {
                    String val = null;
                    // The reserved names are compared case-insensitively and checked before
                    // headers, so a header literally named _remoteipaddress is never read.
                    if ( name.equalsIgnoreCase("_remoteipaddress") ) {
                        val = req.getRemoteIpAddress();
                    } else if ( name.equalsIgnoreCase("_remotednsaddress") ) {
                        val = req.getRemoteHost();
                    } else {
                        val = req.getHeader(name);
                    }
                    if ( val != null ) {
                        out.print(escapeHtml(val));
                    }
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace(Debug.log);
        }
    }

    /**
     * Replaces &, <, >, double quote and single quote with entities and keeps every other
     * character; for example a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt(i);
            switch ( c ) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
