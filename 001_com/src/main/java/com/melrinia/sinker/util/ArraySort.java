package com.melrinia.sinker.util;

import com.melrinia.sinker.core.Comparator;

/**
 * Сортирует массив объектов с помощью заданного или зависящего от объектов компаратора.
 */
public class ArraySort {
    /**
     * Сортировка массива объектов
     * @param src сортируемый массив
     * @param comp компаратор
     */
    public static void sort(Object[] src, Comparator comp) {
        // The copy is needed because mergeSort reads already sorted halves from aux while writing
        // into src; the sort is stable and works in place on src.
        Object aux[] = src.clone();
        mergeSort(aux, src, 0, src.length, comp);
    }

    public static void sort(com.melrinia.sinker.core.Comparable[] a) {
        com.melrinia.sinker.core.Comparable aux[] = a.clone();
        // A null comparator makes compareTo cast elements to Comparable.
        mergeSort(aux, a, 0, a.length, null);
    }


    /**
     * Сортировка слиянием диапазона [from, to); короткие диапазоны сортируются вставкой.
     * Массивы a и elementData меняются ролями на каждом уровне рекурсии.
     *
     * @param a - вспомогательный массив с копией исходных данных
     * @param elementData - массив, в который записывается результат
     * @param from - нижняя граница диапазона (включительно)
     * @param to - верхняя граница диапазона (не включительно)
     * @param comp - класс comparator, используемый для сравнения, либо null при работе с интерфейсом Comparable
     */
    private static void mergeSort(Object[] a, Object[] elementData,
                                  int from, int to, Comparator comp) {
        int length = to - from;//Определяем длину диапазона.

        // В случае если диапазон маленький, сортируем массив при помощи сортировки вставкой.
        if (length < 7) {
            for (int i = from; i < to; i++) {
                for (int j = i; j > from && (compareTo(elementData[j - 1], elementData[j], comp) > 0); j--) {
                    swap(elementData, j, j - 1);
                }
            }
            return;
        }

        // Считываем средний индекс
        int mid = (from + to) >> 1;
        // Сортируем обе половины
        mergeSort(elementData, a, from, mid, comp);
        mergeSort(elementData, a, mid, to, comp);

        // Сравниваем последний элемент первой половины с первым элементом второй половины.
        if (compareTo(a[mid - 1], a[mid], comp) <= 0) {
            System.arraycopy(a, from, elementData, from, length);
            return;
        }

        // Записываем объединённую серию в конечный массив. (Объединение из двух локально отсортированных массивов.)
        for (int i = from, p = from, q = mid; i < to; i++) {
            // Taking from p when the elements compare equal keeps equal elements in their original
            // order, which makes the sort stable.
            if (q >= to || p < mid && (compareTo(a[p], a[q], comp) <= 0)) {
                elementData[i] = a[p++];
            } else {
                elementData[i] = a[q++];
            }
        }
    }


    /**
     * Сравнение двух объектов.
     * @param t 1 объект
     * @param p 2 объект
     * @param c класс comparator, используемый для сравнения, либо null при работе с интерфейсом Comparable
     * @return результат сравнения t с p
     */
    private static int compareTo(Object t, Object p, Comparator c) {
        return c != null ? c.compareTo(t, p) : ((com.melrinia.sinker.core.Comparable)t).compareTo(p);
    }

    /**
     * Обмен местами двух элементов массива.
     * @param x массив
     * @param a индекс первого элемента
     * @param b индекс второго элемента
     */
    private static void swap(Object x[], int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }
}
