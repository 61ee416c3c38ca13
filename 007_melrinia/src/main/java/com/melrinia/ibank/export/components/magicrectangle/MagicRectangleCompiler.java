/*
 * Compiles the magic rectangle component for a report. The component holds no design state, so
 * compiling discards the input and returns a new empty instance. There are also no expressions to
 * collect.
 */
package com.melrinia.ibank.export.components.magicrectangle;

import com.melrinia.ibank.export.components.ComponentCompilerImpl;

import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.component.Component;

public class MagicRectangleCompiler extends ComponentCompilerImpl {

    @SuppressWarnings("unchecked")
    public MagicRectangleCompiler(Class componentClass) {
        super(componentClass);
    }

    @Override
    public Component toCompiledComponent(Component component, JRBaseObjectFactory factory) {
        // factory goes unused because nothing needs converting.
        return new MagicRectangleComponent();
    }

    @Override
    public void collectExpressions(Component component, JRExpressionCollector collector) {}
}
