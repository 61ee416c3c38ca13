/*
 * Reads a client's acceptance limits, and the sums already executed against them, through the DAO.
 * selectClientLimits turns stored limit rows into limit values keyed by limit type and acceptor
 * count. selectClientExecSums returns executed sums per limit type, either for one document type
 * or, for COMMON, added up over every other document type.
 */
package com.melrinia.sinker.accept_criterion;

import serial.CountersException;

import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.limits.LimitUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcceptLimitControlLib  {

	/**
	 * Holds the column in an acceptance-limits row that stores each limit type's value; each of
	 * the six AcceptLimitType constants has an entry, so the lookup in selectClientLimits always
	 * finds a column name.
	 */
	private static final Map<AcceptLimitType, String> limitTypesToDbColumns;
    static {
        Map<AcceptLimitType, String> m = new HashMap<>();
        m.put(AcceptLimitType.SINGLE_PAY, "SINGLE_PAY_LIMIT");
        m.put(AcceptLimitType.DAY, "DAY_LIMIT");
        m.put(AcceptLimitType.MONTH, "MONTH_LIMIT");
        m.put(AcceptLimitType.QUARTER, "QUARTER_LIMIT");
        m.put(AcceptLimitType.HALFYEAR, "HALFYEAR_LIMIT");
        m.put(AcceptLimitType.YEAR, "YEAR_LIMIT");
        limitTypesToDbColumns = Collections.unmodifiableMap(m);
    }

    private final IJeevesDao clientDao;

    public AcceptLimitControlLib(IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    public Map<AcceptLimitType, Map<Integer, BigDecimal>> selectClientLimits(LimitDocType limitDocType) throws CountersException {
        Map<AcceptLimitType, Map<Integer, BigDecimal>> result = new EnumMap<>(AcceptLimitType.class);

        List<AcceptLimitsInfo> acceptLimitsInfos = clientDao.listAcceptLimitsInfo(limitDocType.getDocType());
        for (AcceptLimitsInfo info : acceptLimitsInfos) {
            // A row's acceptor count becomes the inner key; a later row with the same count
            // overwrites the earlier value for that limit type.
            int countAccept = info.getIntValue("ACCEPTORS_COUNT");

            for (AcceptLimitType limitType : AcceptLimitType.values()) {
                BigDecimal limitValue = (BigDecimal)info.getValue(limitTypesToDbColumns.get(limitType));
                // A null column means the row sets no limit of that type, so no entry and no inner
                // map are created. Example: rows with counts 1 and 2 and DAY_LIMIT 100 and 500
                // give DAY -> {1=100, 2=500}.
                if (limitValue != null) {
                    Map<Integer, BigDecimal> limitNumToVal = result.get(limitType);
                    if (limitNumToVal == null) {
                        limitNumToVal = new HashMap<>();
                        result.put(limitType, limitNumToVal);
                    }

                    limitNumToVal.put(countAccept, limitValue);
                }
            }
        }

        return result;
    }

    public Map<AcceptLimitType, BigDecimal> selectClientExecSums(Date operDate, Collection<AcceptLimitType> limitTypes,
                                                                 LimitDocType limitDocType) throws CountersException {
        // Any single document type is handed straight to LimitUtils.
        if (limitDocType != LimitDocType.COMMON) {
            return LimitUtils.getLimitType2DocsSum(operDate, limitTypes, limitDocType.getDocType(), clientDao);
        }

        Map<AcceptLimitType, BigDecimal> result = new HashMap<>();
        for (LimitDocType docType : LimitDocType.values()) {
            if (docType == LimitDocType.COMMON)
                continue;

            // The first non-empty per-type result becomes the base map, and later results are
            // added into it key by key; for example, DAY sums of 100 and 50 for two document types
            // give 150.
            if (result.isEmpty()) {
                result = LimitUtils.getLimitType2DocsSum(operDate, limitTypes, docType.getDocType(), clientDao);
            } else {
                Map<AcceptLimitType, BigDecimal> currentDocSum = LimitUtils.getLimitType2DocsSum(
                    operDate, limitTypes, docType.getDocType(), clientDao);

                for (AcceptLimitType type : currentDocSum.keySet()) {
                    result.put(type, result.get(type).add(currentDocSum.get(type)));
                }
            }
        }

        return result;
    }
}
