package com.melrinia.support;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Абстрактный класс - иерархический поиск.
 */
public abstract class PathNode {
    /**
     * @param fsPath Имя элемента.
     * @return Найденный элемент или <code>null</code>, если такого нет.
     * @throws PathQueryException Если элемент с таким именем не единственный.
     */
    public final PathNode findSingle(final String fsPath) {
        // Only the first two children are read, enough to tell "none", "one" and "more than one"
        // apart without walking the rest.
        Enumeration enumeration = getChildren(fsPath);
        if (!enumeration.hasMoreElements())
            return null;
        PathNode result = (PathNode)enumeration.nextElement();
        if (enumeration.hasMoreElements() )
            throw new PathQueryException("Элемент с именем " + stripPath(fsPath) + " не единственный");
        return result;
    }

    /**
     * @param fsPath Имя или шаблон дочерних элементов.
     * @return Дочерние элементы, соответствующие <code>fsPath</code>.
     */
    public abstract Enumeration getChildren(final String fsPath);

    /**
     * @return Все дочерние элементы.
     */
    public final Enumeration getChildren() {
        return getChildren("*");
    }

    public abstract String getName();

    public abstract String getAttribute(String fsAttr);

    public final String getAttribute(String fsAttr, String fsDefault) {
        String result = getAttribute(fsAttr);
        return result == null? fsDefault : result;
    }

    public abstract Enumeration getAttributeNames();

    /**
     * @param fsFullPath Путь с разделителем '/'.
     * @return Все, что стоит после последнего слэша.
     */
    protected String stripPath(String fsFullPath) {
        // A name with no '/' is returned unchanged, so a plain name and a path ending in it give
        // the same result.
        if (fsFullPath.lastIndexOf('/') == -1) return fsFullPath;
        return fsFullPath.substring(fsFullPath.lastIndexOf('/') + 1);
    }

    /**
     * @param fsFullPath Путь с разделителем '/'.
     * @return Элемент, родитель последнего элемента из <code>fsFullPath</code>.
     */
    protected PathNode navigate(String fsFullPath) {
        PathNode result = this;
        // With no '/' the last element's parent is this node itself, so no lookup is done.
        if (stripPath(fsFullPath).equals(fsFullPath))
            return result;
        String ls = fsFullPath.substring(0, fsFullPath.lastIndexOf('/'));
        // The tokenizer skips empty segments, so "a//b/c" and "/a/b/c" walk the same nodes as
        // "a/b/c".
        StringTokenizer st = new StringTokenizer(ls, "/");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Each step must resolve to exactly one child; a duplicate name throws from
            // findSingle, a missing one throws just below.
            result = result.findSingle(token);
            if (result == null) throw new PathQueryException("Элемент " + token + " не найден");
        }
        return result;
    }

    /**
     * @param fsSQuery Запрос вида <code>path[@name=value]</code>.
     * @return Пустой массив, если <code>fsSQuery</code> не содержит <code>[</code>, иначе массив
     * <code>[name, value, path]</code>, где path - часть запроса до <code>[</code>.
     */
    public String[] parseQuery(String fsSQuery) {
        if ((fsSQuery.indexOf("[")) == -1) return new String[0];
        try {
            // For "doc[@id=5]" this takes "@id=5" and the result is ["id", "5", "doc"]; a missing
            // ']' or one before '[' fails here and is reported below.
            String ls = fsSQuery.substring(fsSQuery.indexOf("[") + 1, fsSQuery.indexOf("]"));
            if (ls.indexOf("@") != 0)
                throw new PathQueryException();
            ls = ls.substring(1);
            // Any text after a second '=' is dropped, and "@id=" with no value throws and is
            // reported as a format error.
            StringTokenizer st = new StringTokenizer(ls, "=");
            String result[] = new String[3];
            result[0] = st.nextToken();
            result[1] = st.nextToken();
            result[2] = fsSQuery.substring(0, fsSQuery.indexOf("["));
            return result;
        } catch (Exception e) {
            throw new PathQueryException("Ошибка формата запроса " + fsSQuery);
        }
    }

    public abstract String getText();
}
