// Stand-in for the host server's SDK: the type of the document being shown.
package com.bralatix.sdk.search;

public final class DocumentType {

    private static final DocumentType ENTRY = new DocumentType("entry");

    private final String name;

    private DocumentType(String name) {
        this.name = name;
    }

    public static DocumentType entryType() {
        return ENTRY;
    }

    @Override
    public String toString() {
        return name;
    }
}
