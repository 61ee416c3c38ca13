/*
 * Describes a report component for a scheduled write-off note as seven string properties, each
 * turned into a report expression in a field-expression map keyed by upper-case names such as
 * SCHEDULE_DAY. The no-argument constructor seeds every property from PrintTextUtils.userDataField
 * and then fills the map, while the copying constructor copies the strings and converts the other
 * component's map through a JasperReports object factory. Setters fire property-change events
 * under the camelCase *_PROPERTY names, which are also the XML attribute names, and the map keeps
 * the expressions built at its last collectExpressions call.
 */
package com.melrinia.ibank.export.components.physicalschedulednote;

import com.melrinia.ibank.export.components.AbstractComponent;
import com.melrinia.ibank.export.PrintTextUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class PhysicalScheduledNoteComponent extends AbstractComponent implements Serializable {
    /**
     * These camelCase names identify properties in change events and XML attributes; the map keys
     * read at fill time are the separate upper-case names used in collectExpressions.
     */
    public static final String SCHEDULE_PROPERTY = "schedule";
    public static final String SCHEDULE_EXACT_DATE_PROPERTY = "scheduleExactDate";
    public static final String SCHEDULE_MONTH_FROM_PROPERTY = "scheduleMonthFrom";
    public static final String SCHEDULE_YEAR_FROM_PROPERTY = "scheduleYearFrom";
    public static final String SCHEDULE_MONTH_TILL_PROPERTY = "scheduleMonthTill";
    public static final String SCHEDULE_YEAR_TILL_PROPERTY = "scheduleYearTill";
    public static final String SCHEDULE_DAY_PROPERTY = "scheduleDay";

    /**
     * Holds expression text, not an evaluated value; collectExpressions wraps it in a
     * JRDesignExpression.
     */
    private String schedule;

    private String scheduleExactDate;

    private String scheduleMonthFrom;

    private String scheduleYearFrom;

    private String scheduleMonthTill;

    private String scheduleYearTill;

    private String scheduleDay;

    /**
     * Each property gets the userDataField text for its own upper-case key, and collectExpressions
     * has to run last because it reads these fields.
     */
    public PhysicalScheduledNoteComponent() {
        schedule = PrintTextUtils.userDataField("SCHEDULE");
        scheduleExactDate = PrintTextUtils.userDataField("SCHEDULE_EXACT_DATE");
        scheduleMonthFrom = PrintTextUtils.userDataField("SCHEDULE_MONTH_FROM");
        scheduleYearFrom = PrintTextUtils.userDataField("SCHEDULE_YEAR_FROM");
        scheduleMonthTill = PrintTextUtils.userDataField("SCHEDULE_MONTH_TILL");
        scheduleYearTill = PrintTextUtils.userDataField("SCHEDULE_YEAR_TILL");
        scheduleDay = PrintTextUtils.userDataField("SCHEDULE_DAY");
        collectExpressions();
    }

    /**
     * Copies another component without calling collectExpressions: the map entries come from the
     * source's map, each expression converted by the factory under the same key, so they match
     * what the source last collected rather than being rebuilt from the copied strings.
     */
    public PhysicalScheduledNoteComponent(PhysicalScheduledNoteComponent component, JRBaseObjectFactory factory) {
        this.schedule = component.getSchedule();
        this.scheduleExactDate = component.getScheduleExactDate();
        this.scheduleMonthFrom = component.getScheduleMonthFrom();
        this.scheduleYearFrom = component.getScheduleYearFrom();
        this.scheduleMonthTill = component.getScheduleMonthTill();
        this.scheduleYearTill = component.getScheduleYearTill();
        this.scheduleDay = component.getScheduleDay();
        Iterator iterator = component.getFieldExpressions().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry e = (Map.Entry) iterator.next();
            fieldExpressions.put(e.getKey(), factory.getExpression((JRExpression)e.getValue()));
        }
    }

    public String getSchedule() {
        return schedule;
    }

    /**
     * The old value is kept so the event carries both values; the field-expression map is not
     * touched here, so the new text reaches it only when collectExpressions runs again.
     */
    public void setSchedule(String schedule) {
        String old = this.schedule;
        this.schedule = schedule;
        getEventSupport().firePropertyChange(SCHEDULE_PROPERTY, old, this.schedule);
    }

    public String getScheduleExactDate() {
        return scheduleExactDate;
    }

    public void setScheduleExactDate(String scheduleExactDate) {
        String old = this.scheduleExactDate;
        this.scheduleExactDate = scheduleExactDate;
        getEventSupport().firePropertyChange(SCHEDULE_EXACT_DATE_PROPERTY, old, this.scheduleExactDate);
    }

    public String getScheduleMonthFrom() {
        return scheduleMonthFrom;
    }

    public void setScheduleMonthFrom(String scheduleMonthFrom) {
        String old = this.scheduleMonthFrom;
        this.scheduleMonthFrom = scheduleMonthFrom;
        getEventSupport().firePropertyChange(SCHEDULE_MONTH_FROM_PROPERTY, old, this.scheduleMonthFrom);
    }

    public String getScheduleYearFrom() {
        return scheduleYearFrom;
    }

    public void setScheduleYearFrom(String scheduleYearFrom) {
        String old = this.scheduleYearFrom;
        this.scheduleYearFrom = scheduleYearFrom;
        getEventSupport().firePropertyChange(SCHEDULE_YEAR_FROM_PROPERTY, old, this.scheduleYearFrom);
    }

    public String getScheduleMonthTill() {
        return scheduleMonthTill;
    }

    public void setScheduleMonthTill(String scheduleMonthTill) {
        String old = this.scheduleMonthTill;
        this.scheduleMonthTill = scheduleMonthTill;
        getEventSupport().firePropertyChange(SCHEDULE_MONTH_TILL_PROPERTY, old, this.scheduleMonthTill);
    }

    public String getScheduleYearTill() {
        return scheduleYearTill;
    }

    public void setScheduleYearTill(String scheduleYearTill) {
        String old = this.scheduleYearTill;
        this.scheduleYearTill = scheduleYearTill;
        getEventSupport().firePropertyChange(SCHEDULE_YEAR_TILL_PROPERTY, old, this.scheduleYearTill);
    }

    public String getScheduleDay() {
        return scheduleDay;
    }

    public void setScheduleDay(String scheduleDay) {
        String old = this.scheduleDay;
        this.scheduleDay = scheduleDay;
        getEventSupport().firePropertyChange(SCHEDULE_DAY_PROPERTY, old, this.scheduleDay);
    }

    /**
     * Map.put replaces entries under the same key, so calling this again after setters refreshes
     * all seven expressions instead of adding duplicates. The keys must match those the fill
     * component reads, such as SCHEDULE_EXACT_DATE.
     */
    @Override
    public void collectExpressions() {
        // Each JRDesignExpression wraps the property's current text; a null property gives an
        // expression with null text.
        fieldExpressions.put("SCHEDULE", new JRDesignExpression(schedule));
        fieldExpressions.put("SCHEDULE_EXACT_DATE", new JRDesignExpression(scheduleExactDate));
        fieldExpressions.put("SCHEDULE_MONTH_FROM", new JRDesignExpression(scheduleMonthFrom));
        fieldExpressions.put("SCHEDULE_YEAR_FROM", new JRDesignExpression(scheduleYearFrom));
        fieldExpressions.put("SCHEDULE_MONTH_TILL", new JRDesignExpression(scheduleMonthTill));
        fieldExpressions.put("SCHEDULE_YEAR_TILL", new JRDesignExpression(scheduleYearTill));
        fieldExpressions.put("SCHEDULE_DAY", new JRDesignExpression(scheduleDay));
    }
}
