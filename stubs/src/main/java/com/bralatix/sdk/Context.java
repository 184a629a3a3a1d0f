// Stand-in for the host server's SDK: what a page is evaluated in: request, page URL, projects, journal and view.
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ChunkNavigation;

import core.traction.sdk.AbstractJournalImpl;

public class Context {

    /** The page's view. */
    public static final class View {
        private final ChunkNavigation chunkNavigation = new ChunkNavigation();

        public ChunkNavigation getChunkNavigation() {
            return chunkNavigation;
        }
    }

    private final TractionRequest request;
    private final CTractionUrl url;
    private final SdkFactory sdkFactory;
    private final AbstractJournalImpl<?> server;
    private final View view = new View();
    private Scope currentScope;

    public Context(TractionRequest request, CTractionUrl url, SdkFactory sdkFactory, AbstractJournalImpl<?> server) {
        this.request = request;
        this.url = url;
        this.sdkFactory = sdkFactory;
        this.server = server;
    }

    public TractionRequest getRequest() {
        return request;
    }

    public CTractionUrl getUrl() {
        return url;
    }

    public CTractionUrl getOriginalUrl() {
        return url;
    }

    public SdkFactory getSdkFactory() {
        return sdkFactory;
    }

    /** Parses entry ids. */
    public SdkFactory getRapidSelector() {
        return sdkFactory;
    }

    public AbstractJournalImpl<?> getServer() {
        return server;
    }

    public View getTractionView() {
        return view;
    }

    public Scope getCurrentScope() {
        return currentScope;
    }

    /** Makes the scope current until the returned resource is closed. */
    public Resource changeScope(Scope scope) {
        Scope old = currentScope;
        currentScope = scope;
        return () -> currentScope = old;
    }
}
