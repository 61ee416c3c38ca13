/*
 * Compiles the magic rectangle component. Compiling yields a new MagicRectangleComponent, and no
 * expressions are collected, because the component carries no data.
 */
package com.melrinia.ibank.print.components.magicrectangle;

import com.melrinia.ibank.print.components.ComponentCompilerImpl;

import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.component.Component;

public class MagicRectangleCompiler extends ComponentCompilerImpl {
    public MagicRectangleCompiler(Class componentClass) {
        super(componentClass);
    }

    @Override
    public Component toCompiledComponent(Component baseComponent, JRBaseObjectFactory baseFactory) {
        // Ignores both the base component and the factory: an empty component has no state to
        // copy.
        return new MagicRectangleComponent();
    }

    @Override
    public void collectExpressions(Component component, JRExpressionCollector collector) {
        // nothing
    }
}
