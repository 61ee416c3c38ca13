package com.melrinia.ui;

/**
 * Константы, определяющие тип ресурсов.
 */
public final class ResourceType {

    /**
     * Модули Lisp.
     */
    public static final int LISP_MODULE = 0;
    /**
     * Ресурсы в формате XML.
     */
    public static final int XML = 1;
    /**
     * Ресурсы в формате properties.
     */
    public static final int PROPERTIES = 2;
    /**
     * Классы Java.
     */
    public static final int JAVA_CLASS = 3;
    /**
     * Ресурсы XML со ссылками.
     */
    public static final int REF_XML = 4;
    /**
     * Ресурсы-изображения
     */
    public static final int IMAGE = 5;

    /**
     * Модули Lisp с отладочной информацией.
     */
    public static final int LISP_DEBUG = 6;

    /**
     * Java-скрипты.
     */
    public static final int JAVASCRIPT = 7;

    /**
     * Each name's array index must equal its constant's value. A new type needs its name appended
     * at the matching position.
     */
    private static final String[] TYPE_NAMES = new String[]
            {"lisp-module", "xml", "properties", "java-class", "ref-xml", "image", "lisp-debug", "javascript"};

    // запрещаем инстанцирование
    private ResourceType() {
    }

    /**
     * Определяет текстовое название ресурса по типу.
     *
     * @param type тип ресурса.
     * @return текстовое название ресурса, соответствующее указанному типу.
     */
    public static String nameOf(int type) {
        // Codes outside 0..7 throw rather than return null.
        if (type >= 0 && type < TYPE_NAMES.length) {
            return TYPE_NAMES[type];
        }
        throw new RuntimeException("Unsupported resource type code: " + type);
    }

}
