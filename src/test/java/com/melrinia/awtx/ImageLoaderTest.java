package com.melrinia.awtx;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Images decoded from bytes, as ContentDecoder reads an "image" response. */
class ImageLoaderTest {

    @Test
    void bytesThatAreNoImageGiveNoImage() {
        assertNull(new ImageLoader("broken", "not an image".getBytes()).getImage());
    }
}
