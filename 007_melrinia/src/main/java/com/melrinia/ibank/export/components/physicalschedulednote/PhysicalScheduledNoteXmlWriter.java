/*
 * Serializes the component as a physicalScheduledNote element, writing each schedule property as
 * an encoded attribute named by the component's *_PROPERTY constants. The stored expression
 * strings are written, not the field-expression map.
 */
package com.melrinia.ibank.export.components.physicalschedulednote;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class PhysicalScheduledNoteXmlWriter extends AbstractComponentXmlWriter {

    public PhysicalScheduledNoteXmlWriter(Class componentId) {
        super(componentId);
    }

    @Override
    protected String getComponentName() {
        // The element name written for this component in the report XML.
        return "physicalScheduledNote";
    }

    protected void addAttributes(PhysicalScheduledNoteComponent component) throws IOException {
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_PROPERTY, component.getSchedule());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_EXACT_DATE_PROPERTY, component.getScheduleExactDate());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_MONTH_FROM_PROPERTY, component.getScheduleMonthFrom());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_YEAR_FROM_PROPERTY, component.getScheduleYearFrom());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_MONTH_TILL_PROPERTY, component.getScheduleMonthTill());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_YEAR_TILL_PROPERTY, component.getScheduleYearTill());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_DAY_PROPERTY, component.getScheduleDay());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        // The cast assumes this writer receives only PhysicalScheduledNoteComponent; any other
        // Component throws ClassCastException here.
        addAttributes((PhysicalScheduledNoteComponent)component);
    }
}
