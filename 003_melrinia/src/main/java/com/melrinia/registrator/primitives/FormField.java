/*
 * Base for the input fields of the registration scenario. Each field has a name and a
 * ControlContainer through which it looks up sibling controls. By default it loads and saves its
 * value as a scenario client value under the client key of its field type. Subclasses supply the
 * component and value access and may override the enter, exit and validation hooks.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.XmlElement;
import com.melrinia.registrator.ControlContainer;
import com.melrinia.registrator.Scenario;

import javax.swing.JComponent;

/**
 * Абстрактное поле ввода формы скрипта регистрации
 *
 */
public abstract class FormField {
    private String name;
    private ControlContainer registry;

    public abstract Object getValue2();

    public abstract void setValue(Object obj);

    /**
     * Метод для загрузки значения из хранилища
     */
    public void loadValue() {

        // The key comes from the field type registered for this field's name, and a null stored
        // value leaves the field unchanged.
        String str = Scenario.getInstance()
                .getClientValue(
                        com.melrinia.registrator.FieldTypeRegistry.getType(name).clientKey);
        if (str != null) {
            setValue(str);
        }
    }

    /**
     * Метод для сохранения значения в хранилище
     */
    public void saveValue() {
        // getValue2 must return a String or null here, or the cast throws ClassCastException.
        Scenario.getInstance().setClientValue(com.melrinia.registrator.FieldTypeRegistry.getType(name).clientKey,
                (String) getValue2());
    }

    /**
     * Обработчик входа на элемент (формальный)
     */
    public void onEnter() {
    }

    /**
     * Обработчик выхода с элемента (формальный)
     */
    public void onExit() {
    }

    /**
     * Проверяет значение на валидность (формальный)
     */
    public boolean isValid() {
        return true;
    }

    public String getName3() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Возвращает компонет
     */
    public abstract JComponent getComponent();

    public ControlContainer getRegistry() {
        return registry;
    }

    public void setRegistry(ControlContainer registry) {
        this.registry = registry;
    }

    public void applyAttributes(XmlElement xe) {
        String focusOnShow = xe.getAttribute("defFocus", "false");
        // Focus on show is requested only when defFocus is "true", ignoring case; a missing
        // attribute counts as false.
        boolean focus = new Boolean(focusOnShow);
        if (focus) {
            focusWhenShown();
        }
    }

    protected void focusWhenShown() {
        // The listener goes on getFocusTarget, which subclasses can override to focus a component
        // other than the main one.
        getFocusTarget().addHierarchyListener(new FocusOnShowListener(this));
    }

    protected JComponent getFocusTarget() {
        return getComponent();
    }
}
