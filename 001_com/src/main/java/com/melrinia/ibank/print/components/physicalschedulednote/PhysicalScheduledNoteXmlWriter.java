/*
 * Writes the schedule component to report XML as a single element. Its seven attributes carry the
 * expression strings under the property names declared on the component.
 */
package com.melrinia.ibank.print.components.physicalschedulednote;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class PhysicalScheduledNoteXmlWriter extends AbstractComponentXmlWriter<PhysicalScheduledNoteComponent> {

    public PhysicalScheduledNoteXmlWriter(Class<PhysicalScheduledNoteComponent> component) {
        super(component);
    }

    @Override
    protected String getComponentName() {
        // Fixed name returned to the base writer for this component, separate from the attribute
        // names below.
        return "physicalScheduledNote";
    }

    @Override
    protected void addAttributes(PhysicalScheduledNoteComponent component) throws IOException {
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_PROPERTY, component.getSchedule());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_EXACT_DATE_PROPERTY, component.getScheduleExactDate());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_MONTH_FROM_PROPERTY, component.getScheduleMonthFrom());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_YEAR_FROM_PROPERTY, component.getScheduleYearFrom());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_MONTH_TILL_PROPERTY, component.getScheduleMonthTill());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_YEAR_TILL_PROPERTY, component.getScheduleYearTill());
        writer.addEncodedAttribute(PhysicalScheduledNoteComponent.SCHEDULE_DAY_PROPERTY, component.getScheduleDay());
    }

}
