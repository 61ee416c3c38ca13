/*
 * Compiles the custom components. collectExpressions makes the component fill its field expression
 * map and hands every value to the collector. toCompiledComponent builds the compiled copy by
 * reflection from the class given at construction, and verify is empty, so no component checks
 * run.
 */
package com.melrinia.ibank.export.components;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentCompiler;
import net.sf.jasperreports.engine.design.JRVerifier;

public class ComponentCompilerImpl implements ComponentCompiler
{
	private Class clazz;

	/**
	 * The class needs a public constructor taking exactly (this same class, JRBaseObjectFactory),
	 * since getConstructor matches parameter types exactly and sees public constructors only.
	 */
	public ComponentCompilerImpl(Class clazz)
	{
		this.clazz = clazz;
	}

	public void collectExpressions(Component component,
	                               JRExpressionCollector expressionCollector)
	{
		// Any component that is not an AbstractComponent fails here with ClassCastException; the
		// map must be filled before the loop reads it.
		AbstractComponent abstractComponent = (AbstractComponent) component;
		abstractComponent.collectExpressions();

		for (Map.Entry entry : (Set<Map.Entry>) abstractComponent.getFieldExpressions().entrySet()) {
			expressionCollector.addExpression((JRExpression) entry.getValue());
		}
	}

	public void verify(Component component, JRVerifier verifier)
	{}

	public Component toCompiledComponent(Component component, JRBaseObjectFactory baseObjectFactory)
	{
		// Each reflective failure, including an exception thrown inside the constructor, becomes a
		// RuntimeException with the same message.
		try
		{
			// compiled copy is built through the component's copy constructor
			Class[] componentArgTypes = new Class[] {clazz, JRBaseObjectFactory.class};
			Object[] componentArgs = new Object[] {component, baseObjectFactory};
			return (Component) clazz.getConstructor(componentArgTypes).newInstance(componentArgs);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
}
