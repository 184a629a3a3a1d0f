// Stand-in for the host server's SDK: counts the results shown in the current chunk of a chunked list.
package com.bralatix.sdk.view;

public class ChunkNavigation {

    private int count;

    public void countResult() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
