package com.melrinia.ui;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

/**
 * The text of the tray balloon after a poll: the balances that moved and, on the first poll or
 * with other changes, the number of unread letters. A blank text means nothing to tell.
 */
public final class NotificationText {

    private NotificationText() {
    }

    /**
     * @param state the letters state of the poll
     * @param changes balance changes by account (number and currency): "rem" and "isRaised"
     * @param firstRequest the first poll after the start
     * @param changed whether anything moved since the last poll
     */
    public static String build(ServerResponse state, Map changes, boolean firstRequest,
            boolean changed) {
        StringBuilder text = new StringBuilder();
        for (Iterator it = changes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Map change = (Map) entry.getValue();
            boolean raised = Boolean.TRUE.equals(change.get("isRaised"));
            text.append("Счёт ").append(entry.getKey()).append(raised ? ": поступление, " : ": списание, ")
                    .append("остаток ").append(AmountFormatter.format((BigDecimal) change.get("rem")))
                    .append('\n');
        }
        CountIdsKey letters = state.getState("doc/letter");
        if (letters != null && letters.getCount() != 0 && (firstRequest || changed)) {
            text.append("Непрочитанных писем: ").append(letters.getCount()).append('\n');
        }
        return text.toString();
    }
}
