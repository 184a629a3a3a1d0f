// Stand-in for the host server's SDK: names the group an entry belongs to.
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;

public interface EntryGrouperProvider {

    String getGroup(Entry entry);
}
