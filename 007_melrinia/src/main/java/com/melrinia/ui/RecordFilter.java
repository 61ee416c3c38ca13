/*
 * Walks a stream through POI's RecordInputStream and RecordFactory while keeping one record
 * pending. Each pending record goes to isAllowedRecord only when the next record arrives, and the
 * last one goes after the stream ends.
 */
package com.melrinia.ui;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.RecordFormatException;
import org.apache.poi.hssf.record.RecordInputStream;

/**
 * Passes the records of a stream to the delegate. Records whose sid is not
 * in the allowed list are skipped; processing stops as soon as the delegate
 * rejects a record.
 */
public final class RecordFilter {
    private final RecordMatcher delegate;
    private final short[] allowedSids;

    public RecordFilter(RecordMatcher delegate, short[] allowedSids) {
        this.delegate = delegate;
        if (allowedSids == null) {
            this.allowedSids = null;
        } else {
            // Sorts a copy so that binarySearch works without reordering the caller's array; null
            // means every sid is allowed.
            this.allowedSids = allowedSids.clone();
            Arrays.sort(this.allowedSids);
        }
    }

    private boolean isAllowedSid(short sid) {
        if (allowedSids == null)
            return true;
        return Arrays.binarySearch(allowedSids, sid) >= 0;
    }

    private boolean isAllowedRecord(Record record) {
        // Records whose sid is outside the list pass without reaching the delegate.
        if (!isAllowedSid(record.getSid()))
            return true;
        return delegate.matches(record);
    }

    public void filterStream(InputStream inputStream)
            throws RecordFormatException {
        Record lastAllowedRecord = null;
        RecordInputStream recordReader = new RecordInputStream(inputStream);
        while (recordReader.hasNextRecord()) {
            recordReader.nextRecord();
            Record[] records = RecordFactory.createRecord(recordReader);
            // One raw record can decode into several records; each is queued in turn, after
            // checking the record it displaces.
            if (records.length > 1) {
                for (int j = 0; j < records.length; j++) {
                    if (lastAllowedRecord != null
                            && !isAllowedRecord(lastAllowedRecord))
                        return;
                    lastAllowedRecord = records[j];
                }
            } else {
                Record record = records[0];
                // A null single record is skipped without replacing the pending one.
                if (record == null)
                    continue;
                if (lastAllowedRecord != null
                        && !isAllowedRecord(lastAllowedRecord))
                    return;
                lastAllowedRecord = record;
            }
        }
        // The final record is checked too, but with nothing left to read the result is not acted
        // on.
        if (lastAllowedRecord != null)
            isAllowedRecord(lastAllowedRecord);
    }
}
