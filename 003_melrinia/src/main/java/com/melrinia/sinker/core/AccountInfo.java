package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Account record; type defaults to TYPE_PASSIVE (0).
 */
public class AccountInfo {
    /* Äîâåðèòåëüíûé */
    public static final int TYPE_ACTIVE = 1;
    /* Îñíîâíîé */
    public static final int TYPE_PASSIVE = 0;

    /* ID */
    public int id;
    /* Ñ÷¸ò */
    public String account;
    /* ÁÈÊ */
    public String bic;
    /* Âàëþòà */
    public String currency;
    /* Äàòà îòêðûòèÿ */
    public Date openDate;
    /* Íà÷àëüíûé îñòàòîê (ïëàòåæíàÿ âàëþòà) */
    public BigDecimal openSaldo;
    /* Íà÷àëüíûé îñòàòîê (ũðòíàÿ âàëþòà) */
    public BigDecimal openSaldoN;
    /* Òèï (äëÿ îïðåäåëåíèÿ ýêñèìïîðòåðîì ïðèíàäëåæíîñòè ñ÷åòà) */
    public int type = TYPE_PASSIVE;

    /**
     * ñòðîêîâîå ïðåäñòàâëåíèå çíà÷åíèÿ
     */
    @Override
    public String toString() {
        // Only identifying fields; dates and balances are left out.
        return "id=" + id + ";account=" + account + ";bic=" + bic + ";currency=" + currency;
    }
}
