// Stand-in for the host server's SDK: the "journalrequest" element: its children see the current request changed by its attributes.
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;

import tsi.sdk.JournalRequest_;

public class JournalRequestTag extends ConditionalWithResourcesTag {

    public JournalRequestTag(Configuration config) {
        super(config);
    }

    /** Makes a copy of the current request, changed by the attributes, current until the resource is closed. */
    @Override
    public Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
        CJournalRequest old = scope.getCurrentJournalRequest();
        try {
            scope.setCurrentJournalRequest(((JournalRequest_) old.copy()).apply(getAttributesAsGetProperty(scope)));
        } catch (RuntimeException e) {
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new TractionRuntimeException("Invalid journal request", e));
        }
        return ResourceUtil.createSuccessfulResult(() -> scope.setCurrentJournalRequest(old));
    }
}
