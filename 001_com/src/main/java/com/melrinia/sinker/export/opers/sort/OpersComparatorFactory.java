package com.melrinia.sinker.export.opers.sort;

import com.melrinia.ibank.print.Util;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.util.DateUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Фабрика для создания экземпляра компаратора <class>AccountOperation</class>
 * по значениям настроечного параметра <i>ResultOpersSortState</i>
 */
public class OpersComparatorFactory {
    private static final List<String> FORMATS_FOR_SORTING = Arrays.asList("partial", "machine", "brief");

    /**
     * @param resultOpersSortState Настроечный параметр <i>ResultOpersSortState</i> (формат строки см. ниже)
     * @param mode Значение тега <i>MODE</i>
     * @param currency код валюты счета
     * @param isOpersWithEds признак отправки выписки с ЭП
     * @return экземпляр компаратора <class>AccountOperation</class>, если значение <i>ResultOpersSortState</i> не пустое
     *         и формат выписки поддерживает сортировку, иначе - компаратор по умолчанию
     */
    public static Comparator<AccountOperation> getAccountOperationComparator(String resultOpersSortState, String mode, String currency, boolean isOpersWithEds) {
        // Custom sorting applies only to the partial, machine and brief formats, or to standard
        // when the currency is RUB; a blank setting or any other mode falls back to the default
        // comparator.
        if (Util.isNotBlank(resultOpersSortState) && (FORMATS_FOR_SORTING.contains(mode) || "standard".equals(mode) && "RUB".equals(currency))) {
            return getComparatorByColumnSortState(resultOpersSortState);
        } else {
            return new AccountOperationDefaultComparator(isOpersWithEds);
        }
    }

    /**
     * Настроечный параметр <i>ResultOpersSortState</i> имеет следующий формат:
     * "порядок_сортировкиидентификатор_поля1;порядок_сортировкиидентификатор_поля2;...;порядок_сортировкиидентификатор_поля"
<pre>
Порядок_сортировки - первый символ элемента, определяет направление сортировки:
 + (плюс) - по возрастанию.
 любой другой символ, например - (минус) - по убыванию.

Список доступных полей сортировки:
--------------------------------------------------------+---------------------+
 Поле сортировки                                        | Идентификатор       |
--------------------------------------------------------+---------------------+
 Номер                                                  | ND                  |
 Код                                                    | CODE                |
 Код операции                                           | OC                  |
 Дата операции                                          | OD                  |
 Дебет                                                  | D                   |
 Кредит                                                 | C                   |
 Корреспондент                                          | CN                  |
 ИНН корреспондента                                     | CI                  |
 Счет корреспондента                                    | CA                  |
 БИК банка корреспондента                               | CBB                 |
 Наименование банка корреспондента                      | CBN                 |
 Корреспондентский счет банка корреспондента            | CBA                 |
 Код назначения платежа                                 | CODE_PURPOSE        |
 Назначение                                             | NP                  |
 Дата документа                                         | DD                  |
 Дополнительное поле                                    | RF                  |
 Номер счета*                                           | AC                  |
 КБК                                                    | CK                  |
 Реф**                                                  | REF                 |
 Номер частичной оплаты                                 | NPP                 |
--------------------------------------------------------+---------------------+

* Сортировка по номеру счета не меняет порядок операций.
** Реф сортируется по назначению платежа.

<u>Примечание:</u>
Если в настроечном параметре перечислено несколько полей, то сортировка будет выполняться по каждому полю,
в указанном порядке.

Примеры настроечного параметра:
1. +ND;+D;-C - сортировка по номеру документа и дебету по возрастанию, по кредиту по убыванию.
2. +RF - сортировка по полю RF по возрастанию.
3. -RF - сортировка по полю RF по убыванию.
</pre>

     * @param resultOpersSortState "порядок_сортировкиидентификатор_поля1;порядок_сортировкиидентификатор_поля2;…;порядок_сортировкиидентификатор_поля"
     * @return компаратор, последовательно сравнивающий операции по всем указанным полям
     */
    private static Comparator<AccountOperation> getComparatorByColumnSortState(String resultOpersSortState) {
        List<Comparator<AccountOperation>> comparators = new ArrayList<>();
        // Each element must be at least one character long: an empty element, such as one left by
        // ";;", makes charAt(0) throw. Trailing semicolons are dropped by split, so "+ND;" is
        // accepted.
        for (String sortElem : resultOpersSortState.split(";")) {
            // The first character is the direction and the rest is the field id, so "-C" gives
            // descending by credit. An unknown id throws here, when the comparator is built, not
            // while sorting.
            comparators.add(new OperationsComparator(sortElem.charAt(0), sortElem.substring(1, sortElem.length())));
        }

        // Lexicographic chain: a later field is consulted only when all earlier fields tie, and a
        // full tie returns 0 so a stable sort keeps the input order.
        return (o1, o2) -> {
            for (Comparator<AccountOperation> comparator : comparators) {
                int comparisonResult = comparator.compare(o1, o2);
                if (comparisonResult != 0) {
                    return comparisonResult;
                }
            }
            return 0;
        };
    }

    /**
     * Orders by calendar day, then by operHash when the statement is signed, then by signed
     * amount.
     */
    static class AccountOperationDefaultComparator implements Serializable, Comparator<AccountOperation> {
        private boolean isOpersWithEds;

        AccountOperationDefaultComparator(boolean isOpersWithEds) {
            this.isOpersWithEds = isOpersWithEds;
        }

        @Override
        public int compare(AccountOperation o1, AccountOperation o2) {
            // The time of day is dropped, so operations on the same day fall through to the later
            // keys.
            Date d1 = DateUtils.truncateDate(o1.date).getTime();
            Date d2 = DateUtils.truncateDate(o2.date).getTime();
            if (d1.before(d2)) {
                return -1;
            }
            if (d1.after(d2)) {
                return 1;
            }

            int res;

            if (isOpersWithEds) {
                // operHash must parse as a decimal number; a null or non-numeric hash throws while
                // sorting.
                res = new BigDecimal(o1.zzzzzzzzzoperHash).compareTo(new BigDecimal(o2.zzzzzzzzzoperHash));
                if (res != 0) {
                    return res;
                }
            }

            // Debits become negative and credits stay positive; an operation with neither debit
            // nor credit yields null, and signum on it throws NullPointerException.
            BigDecimal amount1 = calcAmount(o1.debit, o1.credit);
            BigDecimal amount2 = calcAmount(o2.debit, o2.credit);
            // When the signs differ, debits come before credits.
            if (amount1.signum() != amount2.signum())
                return amount1.compareTo(amount2);

            switch (amount1.signum()) {
                case -1:
                    // Among debits the order is reversed, so they sort by absolute value
                    // ascending: a debit of 50 (-50) comes before a debit of 200 (-200).
                    return -amount1.compareTo(amount2);
                default:
                    return amount1.compareTo(amount2);
            }
        }

        private BigDecimal calcAmount(BigDecimal debit, BigDecimal credit) {
            return debit == null ? credit : debit.negate();
        }
    }

    static class OperationsComparator implements Comparator<AccountOperation> {
        private final boolean isAsc;
        private final Comparator<AccountOperation> columnComparator;

        private OperationsComparator(char orderSymbol, String identifier) {
            // Only '+' means ascending; any other first character, not just '-', means descending.
            this.isAsc = orderSymbol == '+';
            OperationsSorter sorter = null;
            for (OperationsSorter item : OperationsSorter.values()) {
                if (item.getId().equals(identifier)) {
                    sorter = item;
                    break;
                }
            }

            if (sorter == null) {
                throw new RuntimeException("Не найден компаратор для поля с идентификатором: " + identifier);
            }

            this.columnComparator = sorter.getComparator();
        }

        @Override
        public int compare(AccountOperation o1, AccountOperation o2) {
            int result = columnComparator.compare(o1, o2);
            // Negating is safe here because the column comparators return compareTo results or ±1,
            // and none of those are Integer.MIN_VALUE in practice for these field types.
            return isAsc ? result : -result;
        }
    }
}
