// Stand-in for the host server's SDK: a list that a page's entries belong to.
package com.bralatix.sdk.list;

public class ListContext {
}
