/*
 * Component with no properties and no expressions; its whole output is produced at fill time.
 */
package com.melrinia.ibank.print.components.magicrectangle;

import com.melrinia.ibank.print.components.AbstractComponent;

public class MagicRectangleComponent extends AbstractComponent {
    @Override
    public void collectExpressions() {
        // nothing
    }
}
