/*
 * Stateless component with no fields and no expressions to register.
 */
package com.melrinia.ibank.export.components.magicrectangle;

import com.melrinia.ibank.export.components.AbstractComponent;

public class MagicRectangleComponent extends AbstractComponent {

    @Override
    public void collectExpressions() {}
}
