/*
 * Base for wizard controls that each wrap one Swing button and act as that button's
 * ActionListener. A subclass supplies the button through getButton, and register must be called to
 * hook actionPerformed to it. setOwner gives access to the sibling controls in the
 * ControlContainer. The helpers only forward text, enabled, visible and font changes to the
 * button.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.XmlElement;
import com.melrinia.registrator.ControlContainer;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public abstract class BaseControl implements ActionListener {

    private String name;
    private ControlContainer owner;


    public String getName2() {
        return name;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public ControlContainer getOwner() {
        return owner;
    }

    public void setOwner(ControlContainer owner) {
        this.owner = owner;
    }

    public void register() {
       getButton().addActionListener(this);
    }


    /**
     * Returns null here; subclasses override it to list the names of the controls they work with.
     */
    public String[] getControlNames() {
        return null;
    }

    abstract public AbstractButton getButton();

    public void setButtonText(String caption) {
        getButton().setText(caption);
    }

    public void setButtonEnabled(boolean flag) {
        getButton().setEnabled(flag);
    }

    public void setButtonVisible(boolean flag) {
        getButton().setVisible(flag);

    }

    public void makeFontPlain() {
        getButton().setFont(getButton().getFont().deriveFont(Font.PLAIN));
    }

    public void onConfirm() {
    }


    public void onRefresh() {
    }


    public void configureFocus(XmlElement el) {
        // A missing defFocus attribute counts as "false". The Boolean string constructor yields
        // true only for "true" in any letter case, so "yes" adds no focus listener.
        String defFocus = el.getAttributeOrDefault("defFocus", "false");
        Boolean value = new Boolean(defFocus);
        if(value.booleanValue()) addFocusOnShowListener();
    }


    protected void addFocusOnShowListener() {
        getFocusComponent().addHierarchyListener(new FocusOnShowListener(this));
    }


    protected JComponent getFocusComponent() {

       return ((JComponent)getButton());
    }

}//base class BaseControl
