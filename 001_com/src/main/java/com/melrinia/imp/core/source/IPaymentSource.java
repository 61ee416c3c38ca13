package com.melrinia.imp.core.source;

import java.util.Date;

/**
 * Payment account checks that depend on the operation date.
 */
public interface IPaymentSource {
    /**
     * Определить признак списания по счету
     *
     * @param subBalNum балансовый счет
     * @param accBranch бранч счета
     * @param accMask   номер счета
     * @param opDate    дата операции
     */
    boolean isCharge(String subBalNum, String accBranch, String accMask, Date opDate);

    /**
     * Проверить, относится ли дата операции к периоду до 735-П/199н.
     *
     * @param operationDate дата операции
     */
    boolean isBefore735P199N(Date operationDate);
}
