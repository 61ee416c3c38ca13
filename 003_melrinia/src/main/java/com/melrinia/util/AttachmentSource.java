package com.melrinia.util;

import com.melrinia.sinker.SinkerException;

import java.io.InputStream;

/**
 * Source of attachment content by the attachment's external (bank) ID.
 */
public interface AttachmentSource {

    InputStream openStream(String id) throws SinkerException;
}
