package com.melrinia.support;

/**
 * Implements the :has(sub-query) pseudo selector.
 */
class HasSelector extends Evaluator2 {

    /**
     * One iterator per thread. matches() uses its own iterator for each call, so that nested
     * :has queries do not share traversal state.
     */
    static final ThreadLocal traversalStack = ThreadLocal.withInitial(() -> new ElementIterator(new Element2("html"), Element2.class));

    /**
     * Create a new HasSelector pseudo selector.
     *
     * @param evaluator the evaluator
     */
    public HasSelector(PropertyFilter evaluator) {
        super(evaluator);
    }

    @Override
    public boolean matches(Element2 root, Element2 element) {
        ElementIterator it = new ElementIterator(element, Element2.class);

        while (it.hasNext()) {
            Element2 e = (Element2) it.next();
            // The traversal includes the element itself, which is skipped so that :has only
            // matches descendants. The element is passed as root, so the inner query is evaluated
            // relative to it.
            if (e != element && evaluator.matches(element, e)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected int getCost() {
        // Scanning the subtree costs more than the inner test, so the cost is ten times larger. An
        // inner cost of 3 gives 30.
        return 10 * evaluator.getCost();
    }

    @Override
    public String toString() {
        return String.format(":has(%s)", new Object[] { this.evaluator });
    }
}
