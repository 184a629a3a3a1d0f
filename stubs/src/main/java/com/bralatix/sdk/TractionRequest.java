// Stand-in for the host server's SDK: the page's HTTP request (headers, cookies, remote address and host).
package com.bralatix.sdk;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;

public class TractionRequest {

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> cookies;
    private final String remoteIpAddress;
    private final String remoteHost;

    public TractionRequest(Map<String, String> headers, Map<String, String> cookies, String remoteIpAddress, String remoteHost) {
        this.headers.putAll(headers);
        this.cookies = cookies;
        this.remoteIpAddress = remoteIpAddress;
        this.remoteHost = remoteHost;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Cookie getCookie(String name) {
        String value = cookies.get(name);
        return value == null ? null : new Cookie(name, value);
    }

    public String getRemoteIpAddress() {
        return remoteIpAddress;
    }

    public String getRemoteHost() {
        return remoteHost;
    }
}
