/*
 * Sets a fixed keyboard focus cycle over the holder's input field and its OK, cancel and close
 * buttons, and skips components marked FocusExcludedComponent. Forward order is input, OK, cancel,
 * close and back to input. When the input is not editable it is left out of the cycle and of the
 * default focus. Any other component follows the inherited layout order.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Отбирает требуемые для обхода поля, отбрасывает заданные как excluded.
 * Задаёт обход
 */
class FieldFocusPolicy extends LayoutFocusTraversalPolicy {

    final FocusHolder owner;

    FieldFocusPolicy(FocusHolder holder) {
        owner = holder;
    }

    protected boolean accept(Component aComp) {
        if (aComp instanceof FocusExcludedComponent) {
            return false;
        } else {
            return super.accept(aComp);
        }
    }

    public Component getComponentAfter(Container aContainer, Component aComponent) {
        if (aComponent == owner.input) {
            return owner.okButton;
        } else if (aComponent == owner.okButton) {
            return owner.cancelButton;
        } else if (aComponent == owner.cancelButton) {
            return owner.closeButton;
        } else if (aComponent == owner.closeButton) {
            // Wraps to the input only if it can be edited; otherwise focus goes straight to OK.
            return owner.input.isEditable() ? owner.input : owner.okButton;
        } else {
            return super.getComponentAfter(aContainer, aComponent);
        }
    }

    public Component getComponentBefore(Container aContainer, Component aComponent) {
        if (aComponent == owner.input) {
            return owner.closeButton;
        } else if (aComponent == owner.closeButton) {
            return owner.cancelButton;
        } else if (aComponent == owner.cancelButton) {
            return owner.okButton;
        } else if (aComponent == owner.okButton) {
            // Mirrors the forward rule: from OK, a read-only input is skipped and focus moves back
            // to close.
            return owner.input.isEditable() ? owner.input : owner.closeButton;
        } else {
            return super.getComponentBefore(aContainer, aComponent);
        }
    }

    public Component getDefaultComponent(Container aContainer) {
        return owner.input.isEditable() ? owner.input : owner.okButton;
    }
}
