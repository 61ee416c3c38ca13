/*
 * Base for the per-tag callbacks of XmlFileParser. A subclass receives the built element and an
 * optional child enumeration, and may keep one result object for callers to read afterwards.
 */
package com.melrinia.pc_banking.xml;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;

/**
 * Обработчик узла XML-файла.
 */
public abstract class AbstractNodeHandler {
    private final boolean loadChild;
    private Object result;

    public AbstractNodeHandler(boolean loadChild) {
        this.loadChild = loadChild;
    }

    /**
     * child is null when loadChild is false, unless the element closed right after its text.
     */
    public abstract void handle(XmlElement node, Enumeration<XmlElement> child) throws Exception;

    public Object getResult() {
        return result;
    }

    /**
     * Установка результата.
     */
    protected void setResult(Object result) {
        this.result = result;
    }

    /**
     * Признак необходимости загрузки дочерних узлов.
     */
    boolean isLoadChild() {
        return loadChild;
    }
}
