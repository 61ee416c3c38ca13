/*
 * Answers questions about a document's state history, held as an ordered list whose last element
 * is treated as the latest record. Most queries walk the list backwards from that end and stop at
 * the first record that settles the answer. The status lists below mark where gathered signatures
 * are reset, which states count as a save, and where a new life cycle begins. The list is kept as
 * passed and is never copied or changed here.
 */
package com.melrinia.ibank.print.document.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class InfHistory {
    /**
     * In getSigners, a non-signing record in one of these states throws away the signatures
     * gathered so far.
     */
    private static final List<InfStatus> SIGN_CLEANING_STATUSES = Collections.unmodifiableList(Arrays.asList(
            InfStatus.ST_NEW, InfStatus.ST_NEW_LOCAL, InfStatus.ST_DRAFT, InfStatus.ST_DRAFT_LOCAL));
    private static final List<InfStatus> SAVE_ACTION_STATUSES = Collections.unmodifiableList(Arrays.asList(
            InfStatus.ST_NEW, InfStatus.ST_DRAFT, InfStatus.ST_ON_PREPARATION));
    /**
     * A record in either of these states begins a life cycle, and the in-last-cycle searches stop
     * there.
     */
    private static final List<InfStatus> NEW_LIFE_CYCLE_STATUSES = Collections.unmodifiableList(Arrays.asList(
            InfStatus.ST_NEW, InfStatus.ST_DRAFT));

    private final List<InfHistoryRecord> records;

    public InfHistory(List<InfHistoryRecord> records) {
        this.records = records;
    }

    public List<InfHistoryRecord> getRecordList() {
        return records;
    }

    /**
     * Gathers signing records in list order. A non-signing record in a new or draft state, local
     * or not, empties the list, so only signatures after the last such reset are returned.
     * Example: sign, NEW, sign yields just the final sign.
     */
    public List<InfHistoryRecord> getSigners() {
        List<InfHistoryRecord> signers = new ArrayList<>();
        for (InfHistoryRecord r : getRecordList()) {
            if (r.isActionTypeWithSign()) {
                signers.add(r);
            } else {
                InfStatus state = r.getStateCode();
                if (SIGN_CLEANING_STATUSES.contains(state)) {
                    // Signatures collected before the document returned to a new/draft state no longer count
                    signers.clear();
                }
            }
        }
        return signers;
    }

    /**
     * Gives null for an empty history instead of an index error.
     */
    public InfHistoryRecord getLastRecord() {
        return (records.isEmpty()) ? null : records.get(getRecordCount() - 1);
    }

    public InfHistoryRecord getRecord(int index) {
        return records.get(index);
    }

    public int getRecordCount() {
        return records.size();
    }

    /**
     * Scans from the newest record and finds the latest unbroken run of records in any of the
     * given states, then returns the earliest record of that run. Example: for states A, B, B, C
     * with B asked, it returns the first B. If no states are given or nothing matches, the result
     * is null.
     */
    public InfHistoryRecord getStateChangeRecord(InfStatus... states) {
        InfHistoryRecord stateChangeRecord = null;
        InfHistoryRecord record;
        for (int i = records.size() - 1; i >= 0; --i) {
            record = records.get(i);
            if (InfStatus.oneOf(record.getStateCode(), states)) {
                stateChangeRecord = record;
            } else if (stateChangeRecord != null) {
                break;
            }
        }
        return stateChangeRecord;
    }

    /**
     * Walks back only as far as the latest NEW or DRAFT record, which is excluded, and returns the
     * oldest record in that span with the given state, or null. Example: for NEW, X, Y, X with X
     * asked, it returns the second record.
     */
    public InfHistoryRecord getEarliestStateRecordInLastCycle(InfStatus state) {
        InfHistoryRecord stateChangeRecord = null;
        for (int i = getRecordCount() - 1; i >= 0; --i) {
            InfHistoryRecord record = getRecord(i);
            InfStatus stateCode = record.getStateCode();
            if (NEW_LIFE_CYCLE_STATUSES.contains(stateCode)) {
                break;
            }
            if (stateCode == state) {
                stateChangeRecord = record;
            }
        }
        return stateChangeRecord;
    }

    /**
     * Works like getStateChangeRecord for one state. However, if a NEW or DRAFT record is reached
     * before any match, it returns null, so matches from earlier cycles are ignored. Asking for
     * NEW or DRAFT itself still matches, because the state test comes first.
     */
    public InfHistoryRecord getStateChangeRecordInLastCycle(InfStatus state) {
        InfHistoryRecord stateChangeRecord = null;
        InfHistoryRecord r;
        for (int i = getRecordCount() - 1; i >= 0; --i) {
            r = getRecord(i);
            InfStatus stateCode = r.getStateCode();
            if (stateCode == state) {
                stateChangeRecord = r;
            } else if (stateChangeRecord != null){
                break;
            } else if (NEW_LIFE_CYCLE_STATUSES.contains(stateCode)) {
                return null;
            }
        }
        return stateChangeRecord;
    }

    /**
     * Decided by the newest record in either state: true if that record is in the kept state,
     * false if it is in the removed state or if neither state appears. When both arguments are
     * equal, the removed test runs first, so the result is false.
     */
    public boolean needToPrintAdoptionDate(InfStatus kept, InfStatus removed) {
        for (int i = getRecordCount() - 1; i >= 0; --i) {
            InfHistoryRecord record = getRecord(i);
            InfStatus stateCode = record.getStateCode();

            if (stateCode == removed) {
                return false;
            }

            if (kept == stateCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the action time of the newest record in NEW, DRAFT or ON_PREPARATION state, or null
     * if there is none. The local variants of these states do not count.
     */
    public Date getLastSaveDate() {
        for (int i = getRecordCount() - 1; i >= 0; --i) {
            InfHistoryRecord record = getRecord(i);
            InfStatus status = record.getStateCode();
            if (SAVE_ACTION_STATUSES.contains(status)) {
                return record.getActionTime();
            }
        }
        return null;
    }
}
