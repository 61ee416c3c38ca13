/*
 * Creates JasperReports fill components by reflection from two remembered classes, so one generic
 * factory serves every type registered in ComponentType. Both new and cloned fill components come
 * from public single-argument constructors. The JasperReports factory arguments are not used.
 */
package com.melrinia.ibank.export.components;

import java.lang.reflect.InvocationTargetException;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentFillFactory;
import net.sf.jasperreports.engine.component.FillComponent;
import net.sf.jasperreports.engine.fill.JRFillCloneFactory;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;

class ReflectiveComponentFillFactory implements ComponentFillFactory {

	private Class fillComponentClass;
	private Class componentClass;

	ReflectiveComponentFillFactory(Class fillClass, Class componentClass) {
		this.fillComponentClass = fillClass;
		this.componentClass = componentClass;
	}

	public FillComponent toFillComponent(Component component, JRFillObjectFactory factory) {
		try {
			// getConstructor matches parameter types exactly, so the fill class needs a public
			// constructor declared with componentClass itself, not a supertype.
			return (FillComponent) fillComponentClass.getConstructor(componentClass).newInstance(component);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public FillComponent cloneFillComponent(FillComponent component, JRFillCloneFactory factory) {
		try {
			// Calls the fill class's copy constructor; for AcceptBankStampFillComponent this gives
			// a new instance over the same design component, with empty fill state.
			return (FillComponent) fillComponentClass.getConstructor(fillComponentClass).newInstance(component);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
