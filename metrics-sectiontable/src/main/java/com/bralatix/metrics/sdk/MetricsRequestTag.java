/*
 * Reads display settings for metrics pages from request cookies, one of which can also be
 * overridden from the URL, and exposes them as scope variables to the tag's children. The values
 * are saved in a child scope created for this tag, so they are visible only while the children are
 * evaluated.
 */
package com.bralatix.metrics.sdk;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;

public class MetricsRequestTag extends Tag {

    public static final String PROP_NAME_SIZE = "size";
    public static final String PROP_NAME_MAX = "max";
    public static final String PROP_NAME_DIS = "dis";
    public static final String PROP_NAME_EDATE = "edate";

    public static final String VAR_SIZE = "metricsrequest.size";
    public static final String VAR_MAX = "metricsrequest.max";
    public static final String VAR_DIS = "metricsrequest.dis";
    public static final String VAR_EDATE = "metricsrequest.edate";
    
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Scope childScope = scope.create(this);
        CTractionUrl url = scope.getContext().getUrl();
        TractionRequest req = scope.getContext().getRequest();
        // A missing cookie gives null, which stringToInt replaces with 55 for size and 10 for max;
        // dis falls back to "both" instead.
        String Ssize = cookieVal(req, PROP_NAME_SIZE, null);
        String Smax = cookieVal(req, PROP_NAME_MAX, null);
        String dis = cookieVal(req, PROP_NAME_DIS, "both");
        int size = NativeTypeConversion.stringToInt(Ssize, 55);
        int max = NativeTypeConversion.stringToInt(Smax, 10);
        SimpleProperties.saveInt( childScope, VAR_SIZE, size );
        SimpleProperties.saveInt( childScope, VAR_MAX, max );
        SimpleProperties.saveString( childScope, VAR_DIS, dis );
        // Precedence for edate is the URL property first, then the edate cookie, then "month". The
        // value is lowercased, so "Week" is stored as "week".
        String edate = SimpleProperties.loadString( url, PROP_NAME_EDATE, cookieVal(req,PROP_NAME_EDATE,"month") ).toLowerCase();
        SimpleProperties.saveString( childScope, VAR_EDATE, edate );
        evalChildren(childScope, out);
    }

    /**
     * Returns def only when no cookie of that name exists; otherwise the cookie's value is
     * returned unchanged.
     */
    private String cookieVal( TractionRequest req, String name, String def ) {
        Cookie cookie = req.getCookie(name);
        if ( cookie == null ) return def;
        return cookie.getValue();
    }
}
