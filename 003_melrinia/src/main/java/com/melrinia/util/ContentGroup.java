package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.util.Vector;

/**
 * A list answer: its header content and its rows (DefaultContent each), written by
 * ListContentWriter as a "content-list" block and read back by ContentDecoder.
 */
public class ContentGroup {
    private final DefaultContent header;
    private final Vector items;

    public ContentGroup(DefaultContent header, Vector items) {
        this.header = header;
        this.items = items;
    }

    public DefaultContent getHeader() {
        return header;
    }

    public Vector getItems() {
        return items;
    }
}
