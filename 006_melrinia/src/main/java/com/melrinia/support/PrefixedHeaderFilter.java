package com.melrinia.support;

/**
 * Фильтр с однобайтовым заголовком
 */
class PrefixedHeaderFilter
    extends FilterBase
    implements StreamFilter {
    /**
     * Исходные параметры обёртки
     */
    private final WrapperOptions source;
    /**
     * Заголовок из одного байта
     */
    private final byte[] header = new byte[1];

    /**
     * Конструктор готового фильтра
     *
     * @param source0 исходные параметры обёртки
     */
    PrefixedHeaderFilter(WrapperOptions source0) {
// сохранить все фиксированные данные
        header[0] = (byte)(source0.getParameter() - 1);
        // A clone is stored so that later changes to the caller's options do not affect this
        // filter.
        source = (WrapperOptions)source0.clone();
    }

    /**
     * Получить идентификатор алгоритма
     *
     * @return идентификатор алгоритма
     */
    @Override
    public long getMethodId() {
        return 0x0003;
    }

    /**
     * Получить заголовок
     *
     * @return заголовок
     */
    @Override
    public byte[] getHeader() {
        // The returned array is shared, so callers must not modify it.
        return header;
    }

    /**
     * @return всегда <code>true</code>
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Обернуть поток
     *
     * @param is исходный поток
     *
     * @return обернутый поток
     */
    @Override
    public FilterOutput wrap(FilterOutput is) {
        return source.wrapOutput(is);
    }
}
