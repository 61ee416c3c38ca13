/*
 * Enforces client-group payment limits. checkLimits reads every configured limit, converts the
 * document amount to roubles for the check date, asks LimitUtils for the amounts already counted
 * in each limit's period, and throws SinkerException with code 4 for the first limit the new
 * payment would exceed. Limits are checked from shortest period to longest, so a single-payment
 * breach is reported before a daily or monthly one.
 */
package com.melrinia.sinker.limits;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.ClientGroupLimit;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientGroupLimitControlLib {
    private ClientGroupLimitControlLib() {

    }

    public static void checkLimits(String docType, TypedContent content, IJeevesDao dao)
            throws CountersException, SinkerException {
        Map<ClientGroupLimitType, BigDecimal> limits = selectClientGroupLimits(dao);
        // With no configured limits, no amounts or documents are loaded.
        if (limits.isEmpty()) {
            return;
        }
        Date limitDate = LimitUtils.getLimitCheckDate(content);
        BigDecimal amountRub = LimitUtils.getAmountRub(limitDate, content);
        Map<ClientGroupLimitType, BigDecimal> execSums = LimitUtils.getLimitType2DocsSum(limitDate, limits.keySet(), docType, dao);
        List<ClientGroupLimitType> sortedLimits = LimitUtils.sortLimits(limits.keySet());
        for (ClientGroupLimitType limitType : sortedLimits) {
            BigDecimal limitValue = limits.get(limitType);
            // A limit fails only when it is strictly below executed plus new amount. With a day
            // limit of 100000 and 70000 executed, a 30000 payment passes and 30000.01 fails. For
            // SINGLE_PAY the executed sum is zero, so only the payment itself is compared.
            if (limitValue.compareTo(execSums.get(limitType).add(amountRub)) < 0) {
                switch (limitType) {
                    case SINGLE_PAY:
                        throw new SinkerException(4,
                                Messages.get("ExceededSinglePayLimit"));
                    case DAY:
                        throw new SinkerException(4,
                                Messages.get("ExceededDayLimit"));
                    case MONTH:
                        throw new SinkerException(4,
                                Messages.get("ExceededMonthLimit"));
                    default:
                        Handler.writeLog(Messages.get("UnknownCheckForClientGroupLimitType", limitType));
                        throw new SinkerException(4,
                                Messages.get("ClientGroupLimitCheckError", limitType.name()));
                }
            }
        }
    }

    private static Map<ClientGroupLimitType, BigDecimal> selectClientGroupLimits(IJeevesDao dao)
            throws CountersException {
        Map<ClientGroupLimitType, BigDecimal> result = new HashMap<>();
        List<ClientGroupLimit> groupLimits = dao.list(ClientGroupLimit.class);
        for (ClientGroupLimit groupLimit : groupLimits) {
            // If two rows share a type code, the later one in list order overwrites the earlier;
            // an unknown code makes valueOfCode throw IllegalArgumentException.
            result.put(ClientGroupLimitType.valueOfCode(groupLimit.limitType), groupLimit.limitAmount);
        }
        return result;
    }

}
