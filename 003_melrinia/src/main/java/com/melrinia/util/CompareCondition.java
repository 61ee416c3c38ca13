package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.util.Date;

/**
 * Условие сравнения (<,>,<=,>=) двух чувствительных к типу
 * получаемых значений.
 *
 */
final class CompareCondition extends Condition
{
    private int operator;

    /**
     * Операнд условия (значение поля записи, читаемое из документа).
     */
    private FieldPath operand;

    /**
     * Сравниваемое значение (параметр, переданный в условие
     * прикладной логикой).
     */
    private Object comparedValue;

    /**
     * Объект для проверки соответствия условию.
     */
    private ValueMatcher numericValue;


    /**
     * Создает условие сравнения (<,>,<=,>=)
     *
     * @param field      источник сравниваемого значения
     * @param comparator тип сравнения
     * @throws DocSyncException - ошибочный тип оператора
     */
    CompareCondition(FieldPath field, int comparator)
        throws DocSyncException
    {
        // Only codes 2..5 are accepted, which toString() maps to >, >=, <, <=; any other code
        // fails here, so matches() never sees an unknown operator.
        switch (comparator) {
            case 2:
            case 3:
            case 4:
            case 5:
                this.operand = field;
                this.operator = comparator;
                break;
            default:
                throw new DocSyncException("Unsupported cmp operation: " +
                        comparator);
        }
    }

    /**
     * Задает параметр условия, если таковой имеется.
     * Создает объект сравнения для конкретного значения с указанным ранее
     * типом сравнения.
     *
     * @param query исполняющий запрос
     * @param value значение параметра условия
     * @throws DocSyncException - ошибка разбора значения параметра
     */
    @Override
    void setArgument(ObjectQuery query, Object value)
        throws DocSyncException
    {
        // null cannot be compared, so a condition whose bind() was skipped or rejected makes
        // prepare() fail.
        if (value == null)
            throw new DocSyncException("Cmp parameter can not be NULL");
        this.comparedValue = value;
        // The matcher depends on the runtime type of the value; it is rebuilt on every bind.
        this.numericValue = ComparatorFactory.create(value);
    }

    /**
     * Завершает подготовку условия к запуску.
     * Проверяет, что все необходимое для сравнения создано.
     *
     * @throws ChainedException2 проверка не пройдена
     */
    @Override
    void prepare()
    {
        if (numericValue == null)
            throw new ChainedException2("Number value not prepared");
    }

    /**
     * Проверяет прочитанное значение узла-источника на соответствие условию.
     *
     * @param unit проверяемый узел
     * @return true - значение в узле попадает в диапазон сравнения
     */
    @Override
    boolean matches(DataNode unit)
    {
        // The value read from the node is passed on unchecked and may be null; handling it is left
        // to the matcher.
        Object value = unit.getPath(operand);
        boolean result;
        switch (this.operator) {
            case 2:
                result = numericValue.accepts(value);
                break;
            case 3:
                result = numericValue.isEnd(value);
                break;
            case 4:
                result = numericValue.isSet(value);
                break;
            // Code 5, the only one left after the constructor check.
            default: // <=
                result = numericValue.isTrue(value);
                break;
        }
        return result;
    }

    /**
     * Получает от узла все сравниваемые поля.
     *
     * @param unit источник полей для матчинга
     */
    @Override
    void apply(DataNode unit)
    {
        unit.putPath(operand);
    }

    /**
     * Возвращает тип условия-сравнения.
     *
     * @return код типа условия
     */
    @Override
    int precedence()
    {
        // A fixed type code that every compare condition shares, whatever its operator.
        return 2;
    }

    @Override
    public String toString()
    {
        final String texts = (operator == 2) ? ">" :
                             (operator == 3) ? ">=" :
                             (operator == 4) ? "<" :
                             (operator == 5) ? "<=" :
                             "?";

        StringBuffer repr = new StringBuffer();
        repr.append(operand);
        repr.append(texts);

        if (comparedValue instanceof String) {
            repr.append('"').append(comparedValue).append('"');
        } else if (comparedValue instanceof Date) {
            // Dates are shown in single quotes and strings in double quotes, so the two stay
            // distinguishable in query text.
            repr.append('\'').append(dateFormat.format(comparedValue)).append('\'');
        } else {
            repr.append(comparedValue);
        }

        return repr.toString();
    }

}
