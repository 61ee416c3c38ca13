/*
 * Creates fill components for the schedule note when the engine asks for them. Both methods only
 * cast the argument and wrap the design component; neither uses the passed factory.
 */
package com.melrinia.ibank.print.components.physicalschedulednote;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentFillFactory;
import net.sf.jasperreports.engine.component.FillComponent;
import net.sf.jasperreports.engine.fill.JRFillCloneFactory;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;

public class PhysicalScheduledNoteFillFactory implements ComponentFillFactory {

    public FillComponent toFillComponent(Component component, JRFillObjectFactory factory) {
        PhysicalScheduledNoteComponent stampComponent = (PhysicalScheduledNoteComponent) component;
        return new PhysicalScheduledNoteFillComponent(stampComponent);
    }

    /**
     * The clone starts with no evaluated values and no stored height, so it needs its own evaluate
     * and prepare before fill.
     */
    public FillComponent cloneFillComponent(FillComponent fillComponent, JRFillCloneFactory factory) {
        PhysicalScheduledNoteFillComponent stampFillComponent = (PhysicalScheduledNoteFillComponent) fillComponent;
        return new PhysicalScheduledNoteFillComponent(stampFillComponent.getComponent());
    }
}
