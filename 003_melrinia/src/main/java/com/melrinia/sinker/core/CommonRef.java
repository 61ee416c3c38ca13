package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.IRef;

import com.melrinia.document.DefaultContent;

/**
 * Base for shared reference entries that are exported with named fields and a string key.
 */
public abstract class CommonRef extends JeevesOrm implements IRef {

    public abstract DefaultContent toDefaultContentWithNames();
    public abstract String getExternalId();
}
