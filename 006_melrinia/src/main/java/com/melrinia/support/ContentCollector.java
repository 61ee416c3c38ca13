package com.melrinia.support;

import com.melrinia.document.DefaultContent;

import java.util.List;

/**
 * Sink that appends each content to the list it was given; that list is shared, not copied.
 */
final class ContentCollector implements ContentSink {

    final List contents;

    ContentCollector(List contents) {
        this.contents = contents;
    }

    @Override
    public void accept(DefaultContent content) {
        contents.add(content);
    }
}
