/*
 * Holds seven expression strings that describe a payment schedule: either an exact date, or a
 * month/year range plus a day of the month. The no-arg constructor gives each string a default
 * from ComponentsUtils and then builds fieldExpressions, the keyed map that the fill side
 * evaluates. The setters change the strings and fire property-change events, but they do not touch
 * fieldExpressions, so collectExpressions has to run again before an edit reaches the fill. The
 * copy constructor takes the strings from its source and rebuilds each map entry through the
 * object factory.
 */
package com.melrinia.ibank.print.components.physicalschedulednote;

import com.melrinia.ibank.print.components.AbstractComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.io.Serializable;
import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class PhysicalScheduledNoteComponent extends AbstractComponent implements Serializable {
    /**
     * These property names are used for change events, and the XML writer also uses them as
     * attribute names.
     */
    public static final String SCHEDULE_PROPERTY = "schedule";
    public static final String SCHEDULE_EXACT_DATE_PROPERTY = "scheduleExactDate";
    public static final String SCHEDULE_MONTH_FROM_PROPERTY = "scheduleMonthFrom";
    public static final String SCHEDULE_YEAR_FROM_PROPERTY = "scheduleYearFrom";
    public static final String SCHEDULE_MONTH_TILL_PROPERTY = "scheduleMonthTill";
    public static final String SCHEDULE_YEAR_TILL_PROPERTY = "scheduleYearTill";
    public static final String SCHEDULE_DAY_PROPERTY = "scheduleDay";

    /**
     * Each field holds expression text, not an evaluated value; the fill component gets results
     * through the keys in fieldExpressions.
     */
    private String schedule;
    private String scheduleExactDate;
    private String scheduleMonthFrom;
    private String scheduleYearFrom;
    private String scheduleMonthTill;
    private String scheduleYearTill;
    private String scheduleDay;

    /**
     * Each default is built from the same uppercase key that collectExpressions later uses for
     * that field, e.g. "SCHEDULE_DAY" for scheduleDay.
     */
    public PhysicalScheduledNoteComponent() {
        schedule = ComponentsUtils.makeUserDataExpression("SCHEDULE");
        scheduleExactDate = ComponentsUtils.makeUserDataExpression("SCHEDULE_EXACT_DATE");
        scheduleMonthFrom = ComponentsUtils.makeUserDataExpression("SCHEDULE_MONTH_FROM");
        scheduleYearFrom = ComponentsUtils.makeUserDataExpression("SCHEDULE_YEAR_FROM");
        scheduleMonthTill = ComponentsUtils.makeUserDataExpression("SCHEDULE_MONTH_TILL");
        scheduleYearTill = ComponentsUtils.makeUserDataExpression("SCHEDULE_YEAR_TILL");
        scheduleDay = ComponentsUtils.makeUserDataExpression("SCHEDULE_DAY");
        // This call must follow all seven assignments because it wraps the current strings;
        // calling it earlier would store expressions built from null text.
        collectExpressions();
    }

    /**
     * This constructor does not call collectExpressions. It fills the map from the source
     * component's entries, passing each through factory.getExpression, so its keys match the
     * source's one for one.
     */
    public PhysicalScheduledNoteComponent(final PhysicalScheduledNoteComponent component, JRBaseObjectFactory factory) {
        schedule = component.getSchedule();
        scheduleExactDate = component.getScheduleExactDate();
        scheduleMonthFrom = component.getScheduleMonthFrom();
        scheduleYearFrom = component.getScheduleYearFrom();
        scheduleMonthTill = component.getScheduleMonthTill();
        scheduleYearTill = component.getScheduleYearTill();
        scheduleDay = component.getScheduleDay();

        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            fieldExpressions.put(entry.getKey(), factory.getExpression(entry.getValue()));
        }
    }

    public String getSchedule() {
        return schedule;
    }

    /**
     * The old value is captured before the assignment so listeners get both the old and the new
     * value; every setter below follows the same pattern.
     */
    public void setSchedule(String value) {
        Object oldValue = this.schedule;
        this.schedule = value;
        this.getEventSupport().firePropertyChange(SCHEDULE_PROPERTY, oldValue, this.schedule);
    }

    public String getScheduleExactDate() {
        return scheduleExactDate;
    }

    public void setScheduleExactDate(String value) {
        Object oldValue = this.scheduleExactDate;
        this.scheduleExactDate = value;
        this.getEventSupport().firePropertyChange(SCHEDULE_EXACT_DATE_PROPERTY, oldValue, this.scheduleExactDate);
    }

    public String getScheduleMonthFrom() {
        return scheduleMonthFrom;
    }

    public void setScheduleMonthFrom(String value) {
        Object oldValue = this.scheduleMonthFrom;
        this.scheduleMonthFrom = value;
        this.getEventSupport().firePropertyChange(SCHEDULE_MONTH_FROM_PROPERTY, oldValue, this.scheduleMonthFrom);
    }

    public String getScheduleYearFrom() {
        return scheduleYearFrom;
    }

    public void setScheduleYearFrom(String value) {
        Object oldValue = this.scheduleYearFrom;
        this.scheduleYearFrom = value;
        this.getEventSupport().firePropertyChange(SCHEDULE_YEAR_FROM_PROPERTY, oldValue, this.scheduleYearFrom);
    }

    public String getScheduleMonthTill() {
        return scheduleMonthTill;
    }

    public void setScheduleMonthTill(String value) {
        Object oldValue = this.scheduleMonthTill;
        this.scheduleMonthTill = value;
        this.getEventSupport().firePropertyChange(SCHEDULE_MONTH_TILL_PROPERTY, oldValue, this.scheduleMonthTill);
    }

    public String getScheduleYearTill() {
        return scheduleYearTill;
    }

    public void setScheduleYearTill(String value) {
        Object oldValue = this.scheduleYearTill;
        this.scheduleYearTill = value;
        this.getEventSupport().firePropertyChange(SCHEDULE_YEAR_TILL_PROPERTY, oldValue, this.scheduleYearTill);
    }

    public String getScheduleDay() {
        return scheduleDay;
    }

    public void setScheduleDay(String value) {
        Object oldValue = this.scheduleDay;
        this.scheduleDay = value;
        this.getEventSupport().firePropertyChange(SCHEDULE_DAY_PROPERTY, oldValue, this.scheduleDay);
    }

    /**
     * Stores one entry per field under fixed uppercase keys. Because put replaces an existing
     * entry, calling this again after the setters refreshes all seven entries instead of adding
     * duplicates. The keys must match the ones the fill component reads.
     */
    @Override
    public void collectExpressions() {
        fieldExpressions.put("SCHEDULE", new JRDesignExpression(this.schedule));
        fieldExpressions.put("SCHEDULE_EXACT_DATE", new JRDesignExpression(this.scheduleExactDate));
        fieldExpressions.put("SCHEDULE_MONTH_FROM", new JRDesignExpression(this.scheduleMonthFrom));
        fieldExpressions.put("SCHEDULE_YEAR_FROM", new JRDesignExpression(this.scheduleYearFrom));
        fieldExpressions.put("SCHEDULE_MONTH_TILL", new JRDesignExpression(this.scheduleMonthTill));
        fieldExpressions.put("SCHEDULE_YEAR_TILL", new JRDesignExpression(this.scheduleYearTill));
        fieldExpressions.put("SCHEDULE_DAY", new JRDesignExpression(this.scheduleDay));
    }

}
