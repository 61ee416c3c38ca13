package com.melrinia.ibank.print.components;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentCompiler;
import net.sf.jasperreports.engine.design.JRVerifier;

/**
 * Компилятор - переводит компоненты из абстрактной модели (используемой дизайнером),
 * в конкретную (используемую заполнителем). Задача компилятора собрать все имеющиеся
 * выражения внутри компонента и передать их сборщику выражений.
 */
public class ComponentCompilerImpl<T extends AbstractComponent> implements ComponentCompiler {

    /**
     * Concrete component class; it must have a public constructor (clazz, JRBaseObjectFactory) for
     * toCompiledComponent.
     */
    private Class<T> clazz;

    public ComponentCompilerImpl(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Метод собирает все имеющиеся внутри компонента выражения.
     *
     * @param component           исходный компонент, который нужно скомпилировать
     * @param expressionCollector сборщик выражений, создающий плоский список из всех
     *                            {@link JRExpression} экземпляров
     */
    @Override
    public void collectExpressions(Component component, JRExpressionCollector expressionCollector) {
        // The cast fails for any component not extending AbstractComponent.
        AbstractComponent abstractComponent = (AbstractComponent) component;
        // Must run before getFieldExpressions, since it is what fills that map on the component.
        abstractComponent.collectExpressions();
        // Only the values are collected; the map keys are not passed to the collector.
        for (Map.Entry<String, JRExpression> entry : abstractComponent.getFieldExpressions().entrySet()) {
            expressionCollector.addExpression(entry.getValue());
        }
    }

    /**
     * Проверка компилируемого состояния компонента; проверки не выполняются.
     */
    @Override
    public void verify(Component componentImpl, JRVerifier jrVerifier) {
    }

    /**
     * Из абстрактного создает конкретный компонент через конструктор
     * (компонент, фабрика) класса компонента
     *
     * @param component исходный компонент
     * @param factory   фабрика базовых объектов отчета
     */
    @Override
    public Component toCompiledComponent(Component component, JRBaseObjectFactory factory) {
        try {
            // The constructor parameter type is the component class itself, so the compiled
            // instance is built from the design-time one. Any reflection failure is rethrown
            // unchecked.
            return clazz
                    .getConstructor(clazz, JRBaseObjectFactory.class)
                    .newInstance(component, factory);

        } catch (InstantiationException
                | IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
