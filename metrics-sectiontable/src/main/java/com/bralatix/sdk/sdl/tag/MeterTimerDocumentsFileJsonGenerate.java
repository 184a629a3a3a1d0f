package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.meter.Meter;

/**Measures the time spent generating the JSON metadata for a documents file.
 */
public final class MeterTimerDocumentsFileJsonGenerate extends MeterTimerTag{

    /**
     * Every instance reports to the same meter, whatever the scope.
     */
    @Override
    protected final Meter getMeter(Scope scope) {
        return Meter.documentsFileMetadataJsonGenerate;
    }

}
