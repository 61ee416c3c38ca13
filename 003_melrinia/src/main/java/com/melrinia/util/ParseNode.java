package com.melrinia.util;

/**
 * Узел дерева разбора запроса.
 */
class ParseNode {
    /**
     * Описатель узла парсинга
     */
    String text;
    int start;
    int end;
    int depth;
    int index;

    /**
     * Текущее состояние парсера запроса
     */
    final CounterStore context;

    /**
     * Построение корневого узла дерева парсинга
     *
     * @param context текущее состояние парсера запроса
     */
    ParseNode(CounterStore context) {
        // Root node: text is null and all positions and depth start at zero.
        this.context = context;
    }

    /**
     * Построение узла с заданным предком
     *
     * @param context текущее состояние парсера запроса
     * @param parent родительский узел
     */
    ParseNode(CounterStore context, ParseNode parent) {
        this.context = context;
        // A child starts with the parent's text, range and depth; index is not copied and starts
        // at zero.
        depth = parent.depth;
        start = parent.start;
        end = parent.end;
        text = parent.text;
    }
}
