package serial;

/**
 * Операция сравнения.
 */
public enum Comparison
{
    // ~ Enum constants =========================================================

    /** Равенство */
    EQUALS("=="),
    /** Неравенство */
    NOT_EQUALS("!="),
    /** Равенство без учета регистра */
    EQUALS_IGNORE_CASE("equalsIgnoreCase"),
    /** Больше */
    GREATER(">"),
    /** Больше или равно */
    GREATER_OR_EQUALS(">="),
    /** Меньше */
    LESS("<"),
    /** Меньше или равно */
    LESS_OR_EQUALS("<="),
    /** Свойство есть в заданном списке */
    IN("in"),
    /** Свойство *отсутствует* в заданном списке */
    NOT_IN("not in"),
    /** Свойство содержит заданное значение */
    HAS("has"),
    /**
     * Unlike its neighbours, this constant and PATTERN have no description. Only their symbol
     * strings are given here.
     */
    MATCH("match"),
    /** Свойство содержит заданное значение без учета регистра */
    HAS_IGNORE_CASE("hasIgnoreCase"),
    /** Свойство начинается с заданного значения */
    STARTS_WITH("startsWith"),
    /** Свойство заканчивается заданным значением */
    ENDS_WITH("endsWith"),

    PATTERN("pattern")

    ;

    // ~ Fields =================================================================

    String symbol;

    // ~ Constructors ===========================================================

    Comparison(String symbol)
    {
        // The symbol is the text returned by getSymbol and toString. Code that calls toString
        // therefore gets "==" rather than EQUALS.
        this.symbol = symbol;
    }

    // ~ Methods ================================================================

    /**
     * Обозначение сравнения.
     */
    public final String getSymbol()
    {
        return symbol;
    }

    public final String toString()
    {
        return symbol;
    }
}
