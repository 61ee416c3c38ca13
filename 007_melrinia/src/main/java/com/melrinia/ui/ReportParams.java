/*
 * Serializable holder of report settings: a date range, a numeric range, a flag, a title, a
 * comment and a map of extra attributes. copyOf gives a copy that has its own Date objects and
 * attribute map. The plain getters and setters hand out and keep references directly. equals and
 * hashCode use every field except comment.
 */
package com.melrinia.ui;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReportParams implements Serializable {

    private Date fromDate;
    private Date toDate;
    private long rangeStart;
    private long rangeEnd;
    private boolean flag;
    private String title;
    private String comment;
    private Map attributes;

    public ReportParams() {
    }

    /**
     * A null source throws NullPointerException on the first field read. Null dates and a null
     * attribute map stay null in the copy rather than becoming empty.
     */
    public static ReportParams copyOf(ReportParams params) {
        ReportParams copia = new ReportParams();
        if (params.fromDate != null) {
            copia.fromDate = new Date(params.fromDate.getTime());
        }
        if (params.toDate != null) {
            copia.toDate = new Date(params.toDate.getTime());
        }
        copia.rangeStart = params.rangeStart;
        copia.rangeEnd = params.rangeEnd;
        copia.flag = params.flag;
        copia.title = params.title;
        copia.comment = params.comment;
        if (params.attributes != null) {
            // Copies the map entries only; the keys and values themselves are shared with the
            // source.
            copia.attributes = new HashMap(params.attributes);
        }
        return copia;
    }

    /**
     * Returns the stored Date itself, so a caller who changes it also changes these parameters and
     * their hash code.
     */
    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The map is handed out and stored by reference, unlike in copyOf.
     */
    public Map getAttributes() {
        return attributes;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    /**
     * comment takes no part in the comparison, so two sets differing only in comment are equal.
     * The getClass test keeps a subclass instance from equalling an instance of this class.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReportParams that = (ReportParams) o;

        if (rangeEnd != that.rangeEnd) {
            return false;
        }
        if (flag != that.flag) {
            return false;
        }
        if (rangeStart != that.rangeStart) {
            return false;
        }
        if (toDate != null ? !toDate.equals(that.toDate) : that.toDate != null) {
            return false;
        }
        if (fromDate != null ? !fromDate.equals(that.fromDate) : that.fromDate != null) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (attributes != null ? !attributes.equals(that.attributes) : that.attributes != null) {
            return false;
        }
        return true;
    }

    /**
     * Folds the same fields as equals using multiplier 31, XORing each long's high 32 bits into
     * its low bits; for example, a rangeStart of 1L<<32 contributes 1.
     */
    public int hashCode() {
        int result;
        result = (fromDate != null ? fromDate.hashCode() : 0);
        result = 31 * result + (toDate != null ? toDate.hashCode() : 0);
        result = 31 * result + (int) (rangeStart ^ (rangeStart >>> 32));
        result = 31 * result + (int) (rangeEnd ^ (rangeEnd >>> 32));
        result = 31 * result + (flag ? 1 : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
    }
}
