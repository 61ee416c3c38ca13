/*
 * Plain reference entry that must supply its flat named content and its external id.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

public abstract class CommonRef extends PlainRef {

    public abstract DefaultContent toDefaultContentWithNames();
    public abstract String getExternalId();
}
