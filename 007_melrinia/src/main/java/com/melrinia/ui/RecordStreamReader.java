/*
 * Pulls POI records from a RecordInputStream one at a time and holds each record back until the
 * next non-continue record arrives, so ContinueRecord data can be merged into it first. When
 * RecordFactory builds several records from one stream entry, all but the last are queued in
 * pendingRecords and handed out before any further reading.
 */
package com.melrinia.ui;

import java.util.Vector;

import org.apache.poi.hssf.record.ContinueRecord;
import org.apache.poi.hssf.record.DrawingGroupRecord;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.RecordFormatException;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.TextObjectRecord;
import org.apache.poi.hssf.record.lIllII1ll;

/**
 * Reads records one by one from a record input stream, merging
 * continue records into the records they continue.
 */
public class RecordStreamReader {
    private RecordInputStream stream;
    private boolean eof = false;
    private boolean finished = false;
    private Vector   pendingRecords = null;
    private Record lastRecord=null;
    private Record previousRecord=null;  //in case we need to do a merge
    private DrawingRecord lastDrawingRecord = new DrawingRecord();

    public RecordStreamReader(RecordInputStream record) {
        this.stream = record;
    }

    public Record nextRecord()
    {
        Record retval = null;
        // The loop is needed because readNextRecord returns null while it only buffers or merges.
        // For records A, Continue, B, the first call buffers A, merges the Continue and then
        // returns A when B is read.
        while ((retval == null) && (!finished))
        {
          retval = nextPendingRecord();
          if (retval == null)
            retval = readNextRecord();
        }
        return retval;
    }

    private Record nextPendingRecord()
    {
        Record retval = null;
        if (pendingRecords != null)
        {
          retval = (Record)pendingRecords.remove(0);
          if (pendingRecords.size() == 0)
            pendingRecords = null;
        }
        return retval;
    }

    private Record readNextRecord()
    {
        Record retval = null;

        if (stream.hasNextRecord())
        {
          stream.nextRecord();
          short sid = stream.getSid();
          // A zero sid makes this call produce nothing and leaves the buffer untouched; nextRecord
          // then reads again.
          if (sid ==0) {
              return null;
          }
          // Only a non-continue sid releases the record buffered by the previous call, because a
          // continuation's data still belongs to that record.
          if (lastRecord != null && sid != ContinueRecord.sid){
              retval = lastRecord;
          }

          if (sid != ContinueRecord.sid) {
              Record[] recs = RecordFactory.createRecord(stream);
              if (recs.length > 1) {
                  pendingRecords = new Vector(recs.length - 1);
                  for (int i = 0; i < recs.length -1; i++) {
                      pendingRecords.add(recs[i]);
                  }
              }
              // The last created record is buffered rather than returned, so later ContinueRecords
              // can still be merged into it.
              lastRecord = recs[recs.length-1];
          }
          else
          {
            ContinueRecord continueRecord = (ContinueRecord)RecordFactory.createRecord(stream)[0];
              // Continuations after an ObjRecord or TextObjectRecord are appended to the current
              // DrawingRecord, which then becomes the buffered record.
              if ((previousRecord instanceof ObjRecord) || (previousRecord instanceof TextObjectRecord)) {
              //this is a drawing record that has been split. Aggregate it
            lastDrawingRecord.processContinueRecord(continueRecord.getData());
            lastRecord = lastDrawingRecord;
              } else if (previousRecord instanceof DrawingGroupRecord) {
                  ((DrawingGroupRecord)previousRecord).processContinueRecord(continueRecord.getData());
                  lastRecord= previousRecord;
              }
              else if (lastRecord instanceof lIllII1ll) {
                // continuation of such a record is skipped
              }
              else {
                  throw new RecordFormatException("Records should handle ContinueRecord internally. Should not see this exception");
              }

          }
          previousRecord = lastRecord;
          if (lastRecord instanceof DrawingRecord){
              lastDrawingRecord=(DrawingRecord)lastRecord;
          }
        }
        else
        {
          eof = true;
        }
        // At end of stream the buffered record is flushed and finished ends the loop in
        // nextRecord.
        if (eof)
        {
          finished = true;
          if (lastRecord != null)
          {
            retval = lastRecord;
            lastRecord = null;
          }
        }
        return retval;
    }
}
