package com.melrinia.util;

import com.melrinia.ui.FieldPath;

/**
 * Условие для проверки полей по образцу.
 * Условие проверяет строковые поля, выполняя поиск образца в значении настроечного параметра.
 */
class HasCondition extends Condition {

    /**
     * Образец для поиска.
     * Значение образца.
     */
    private String expected;
    /**
     * Назначение условия
     */
    private FieldPath column;
    /**
     * Состояние подготовки к выполнению условия.
     * Значение флага сигнализирует о том, что аргумент условия задан.
     */
    private boolean prepared = false;

    /**
     * Создание условия проверки образца
     *
     * @param column      поле для проверки
     * @param compareType код сравнения строки по образцу.
     */
    HasCondition(FieldPath column, int compareType) {

        // Only comparison code 7 is accepted; any other code fails at construction, before a
        // pattern can be set.
        if (compareType != 7) {
            throw new RuntimeException("Illegal op code: " + compareType);
        }

        this.column = column;
    }

    /**
     * Преобразование в тот же вид что и проверяемый параметр
     *
     * @param str исходный образец для проверки
     * @return нормализованное значение образца
     */
    protected String normalize(String str) {
        return str;
    }

    /**
     * Залить образец для поиска.
     *
     * @param query  не используется.
     * @param object аргумент условия (образец для поиска)
     * @throws DocSyncException если в образце задано NULL или образец не является строкой
     */
    @Override
    void setArgument(ObjectQuery query, Object object) throws DocSyncException {
        // A null pattern is rejected outright, because indexOf would fail on null at match time.
        if (object == null) {
            throw new DocSyncException("HAS can not be used with NULL");
        }

        // An exact class check, so subclasses of the string class are rejected along with every
        // other type.
        if (object.getClass() != ValueCodec.STRING) {
            throw new DocSyncException("Has parameter type must be String");
        }

        // The pattern goes through the same normalize as the field value, so a subclass that
        // overrides normalize keeps both sides comparable.
        expected = normalize((String) object);
        prepared = true;
    }

    /**
     * Проверка состояния условия перед выполнением сравнения.
     *
     * @throws ChainedException2 если состояние не является корректным
     */
    @Override
    void prepare() {
        // matches must not run before setArgument, since expected would still be null.
        if (!prepared) {
            throw new ChainedException2("String example not prepared");
        }
    }

    /**
     * Проверка поля на соответствие образцу
     *
     * @param node источник настроечных данных
     * @return true если поле является строкой и содержит искомый образец
     */
    @Override
    boolean matches(DataNode node) {
        Object value = node.getPath(column);
        // A null or non-string field never matches, rather than raising an error.
        if (!(value instanceof String))
            return false;

        String str = normalize((String) value);
        // A plain substring search: "abc" HAS "b" is true, and an empty pattern matches any
        // string.
        return str.indexOf(expected) != -1;
    }

    /**
     * Ранг операции проверки образца.
     *
     * @return соответствует рангу операции проверки
     */
    @Override
    int precedence() {
        // Precedence 2 is the value AndCondition checks when it reorders its operands.
        return 2;
    }

    /**
     * Передать поле условия источнику данных
     */
    @Override
    void apply(DataNode node) {
        node.putPath(column);
    }

    /**
     * Представление условия в виде {@code
     * <имя_поля> HAS "образец"}
     *
     * @return строковое представление условий отбора
     */
    @Override
    public String toString() {

        StringBuffer buf = new StringBuffer();
        buf.append(column);
        buf.append(" HAS ");

        buf.append('"').append(expected).append('"');

        return buf.toString();
    }
}
