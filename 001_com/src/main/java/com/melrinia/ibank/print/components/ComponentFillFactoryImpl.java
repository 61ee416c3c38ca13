/*
 * Builds fill-time components for a JasperReports component by reflection, for the fill class T
 * and design class K given to the constructor. toFillComponent calls the public constructor T(K)
 * with the design component. cloneFillComponent calls the public copy constructor T(T) with the
 * fill component being cloned. Any reflective failure is rethrown as an unchecked RuntimeException
 * carrying only the original message.
 */
package com.melrinia.ibank.print.components;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentFillFactory;
import net.sf.jasperreports.engine.component.FillComponent;
import net.sf.jasperreports.engine.fill.JRFillCloneFactory;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;

/**
 * Фабрика для генерации FillComponent
 *
 */
class ComponentFillFactoryImpl<T extends FillComponent, K extends AbstractComponent>
        implements ComponentFillFactory {

    private Class<T> clazzFillComponent;
    private Class<K> clazzComponent;

    ComponentFillFactoryImpl(Class<T> clazzFillComponent, Class<K> clazzComponent) {
        this.clazzFillComponent = clazzFillComponent;
        this.clazzComponent = clazzComponent;
    }

    @Override
    public FillComponent toFillComponent(Component component, JRFillObjectFactory jrFillObjectFactory) {
        try {
            // getConstructor finds only a public constructor whose single parameter is declared
            // exactly as K. If the component is not a K, newInstance throws
            // IllegalArgumentException, which is not caught here.
            Constructor<T> constructor = clazzFillComponent.getConstructor(clazzComponent);
            return constructor.newInstance(component);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public FillComponent cloneFillComponent(FillComponent fillComponent, JRFillCloneFactory jrFillCloneFactory) {
        try {
            Constructor<T> constructor = clazzFillComponent.getConstructor(clazzFillComponent);
            return constructor.newInstance(fillComponent);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
