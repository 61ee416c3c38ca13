package com.melrinia.util;

/**
 * Сравнение объекта с самим собой.
 * Отношение эквивалентности считается тогда, когда сравниваемые элементы указывают на один и тот же
 * объект.
 */
class SameItemMatcher extends ItemComparator {
    /**
     * Сравнивает два элемента по ссылке.
     *
     * @param element, element2 проверяемые на эквивалентность элементы
     * @return true если это один и тот же объект
     */
    @Override
    public boolean compare(Element2 element, Element2 element2) {
        // Reference identity only; two distinct but equal elements do not match.
        return element == element2;
    }
}
