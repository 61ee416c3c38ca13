/*
 * Evaluates the accept rules stored for the document's type. Each rule is a list of clauses. A
 * rule fires, adding an ACCEPT_RULE criterion with the rule's name and client message, only when
 * it has at least one clause and every clause holds for the document. A clause names a document
 * field by id, which is resolved to a field name through the type's document definition, and
 * compares that field according to its field type (date, sum or other) and clause type code. Dates
 * relative to today are first turned into a fixed dd.MM.yyyy string and re-evaluated as a concrete
 * date. Unknown codes, malformed dates or numbers, and bad regexes raise exceptions that abort the
 * whole check.
 */
package com.melrinia.sinker.accept_criterion.checker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.dao.IJeevesDao;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Проверяет документ на соответствие правилам приёмки.
 */

public class AcceptRuleChecker implements ICriterionChecker {

    //типы полей в документе
    private static final int FIELD_TYPE_DATE = 0;
    /**
     * Codes read from doc_field_type that pick the comparison branch in checkClause.
     */
    private static final int FIELD_TYPE_SUM = 1;
    private static final int FIELD_TYPE_OTHER = 2;

    //типы условий
    private static final String CLAUSE_TYPE_EQUALS = "0";
    /**
     * Codes read as strings from clause_type. Sums accept only 0, 2 and 3; dates accept every code
     * except contains and not contains; other fields accept every code except more and less. Any
     * other code throws.
     */
    private static final String CLAUSE_TYPE_NOT_EQUALS = "1";
    private static final String CLAUSE_TYPE_MORE = "2";
    private static final String CLAUSE_TYPE_LESS = "3";
    private static final String CLAUSE_TYPE_REGEX_MATCH = "4";
    private static final String CLAUSE_TYPE_REGEX_NOT_MATCH = "5";
    private static final String CLAUSE_TYPE_CONTAINS = "6";
    private static final String CLAUSE_TYPE_NOT_CONTAINS = "7";

    //режимы значения даты
    private static final int CONCRETE_DATE = 0;
    /**
     * Codes read from date_mode; the plus and minus modes also use days_count.
     */
    private static final int CURRENT_DATE = 1;
    private static final int CURRENT_DATE_PLUS = 2;
    private static final int CURRENT_DATE_MINUS = 3;

    @Override
    public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {
        List<Criterion> criteria = new ArrayList<>();

        //список правил для данного типа документа
        List<AcceptRuleInfo> rules = dao.listAcceptRuleInfo(content.getType());

        for (AcceptRuleInfo rule : rules) {
            //список условий для каждого правила
            List<AcceptRuleClausesInfo> clauses = dao.listAcceptRuleClausesInfo(rule.externalId);
            // Starts false for a rule with no clauses, so such a rule never fires.
            boolean ruleMatched = !clauses.isEmpty();
            for (AcceptRuleClausesInfo clause : clauses) {
                // Evaluation stops at the first failing clause. Later clauses are never evaluated,
                // so their errors, such as a bad regex, surface only when every earlier clause
                // holds.
                if (!checkClause(content, clause)) {
                    ruleMatched = false;
                    break;
                }
            }
            if (ruleMatched) {
                Criterion criterion = new Criterion(CriterionType.ACCEPT_RULE);
                criterion.setRuleName(rule.getStringValue("rule_name"));
                criterion.setRuleMsg(rule.getStringValue("client_message"));
                criteria.add(criterion);
            }
        }

        return Collections.unmodifiableList(criteria);
    }

    private boolean checkClause(TypedContent content, AcceptRuleClausesInfo clause) throws Exception {
        // The field id is an index into the document definition of the content's type; the field's
        // value may be null when the document lacks it.
        int fieldId = clause.getIntValue("doc_field_id");
        String fieldName = ContentConverter.getDocDef(content.getType())
            .getField(fieldId).getName();
        String fieldValue = content.get(fieldName);   //реальное значение поля
        int fieldType = clause.getIntValue("doc_field_type");
        String clauseType = clause.getStringValue("clause_type");
        String clauseValue = clause.getStringValue("clause_value");    //значение заданное в условии

        switch (fieldType) {
            case FIELD_TYPE_DATE: {
                int dateMode = clause.getIntValue("date_mode");
                int daysCount = clause.getIntValue("days_count");
                return checkDateField(fieldValue, clauseType, clauseValue, dateMode, daysCount);
            }
            case FIELD_TYPE_SUM:
                return checkSumField(fieldValue, clauseType, clauseValue);

            case FIELD_TYPE_OTHER:
                return checkOtherField(fieldValue, clauseType, clauseValue);

            default:
                throw new Exception("Unknown document field type code: " + fieldType);
        }
    }

    private boolean checkDateField(String fieldValue, String clauseType, String clauseValue, int dateMode, int daysCount) throws Exception {
        // Created per call and used both to parse the field and clause dates and to format today's
        // date; SimpleDateFormat is lenient by default.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        try {
            switch (clauseType) {
                case CLAUSE_TYPE_EQUALS:    //равно
                    switch (dateMode) {
                        case CONCRETE_DATE: //фиксированная дата
                            // Equality is a plain string comparison, so dates written with and
                            // without leading zeros do not count as equal.
                            return !isEmpty(fieldValue) && fieldValue.equals(clauseValue);

                        case CURRENT_DATE: {  //текущая дата
                            Date currentDate = new Date();
                            // Formatting drops the time of day; the call then recurses as a
                            // fixed-date comparison against today's string.
                            clauseValue = dateFormat.format(currentDate);
                            return checkDateField(fieldValue, clauseType, clauseValue, CONCRETE_DATE, daysCount);
                        }

                        case CURRENT_DATE_PLUS: { //текущая дата +
                            Calendar currentDatePlus = Calendar.getInstance();
                            // For example, days_count 3 formats the date three days from now,
                            // which is then compared as a fixed date.
                            currentDatePlus.add(Calendar.DATE, daysCount);
                            clauseValue = dateFormat.format(currentDatePlus.getTime());
                            return checkDateField(fieldValue, clauseType, clauseValue, CONCRETE_DATE, daysCount);
                        }

                        case CURRENT_DATE_MINUS:  //текущая дата -
                            // Minus is plus with the count negated: days_count 5 adds -5 days.
                            return checkDateField(fieldValue, clauseType, clauseValue, CURRENT_DATE_PLUS, -daysCount);

                        default:
                            throw new Exception("Unknown date mode code: " + dateMode);
                    }

                case CLAUSE_TYPE_NOT_EQUALS:  //не равно
                    // Inverts equality in the same date mode, so an empty field counts as not
                    // equal.
                    return !checkDateField(fieldValue, CLAUSE_TYPE_EQUALS, clauseValue, dateMode, daysCount);

                case CLAUSE_TYPE_MORE: {    //больше
                    switch (dateMode) {
                        case CONCRETE_DATE: //фиксированная дата
                            // after() is strict, so equal dates give false; both sides parse to
                            // midnight, so only the day matters.
                            return !isEmpty(fieldValue) && dateFormat.parse(fieldValue).after(dateFormat.parse(clauseValue));

                        case CURRENT_DATE: {  //текущая дата
                            Date currentDate = new Date();
                            clauseValue = dateFormat.format(currentDate);
                            return checkDateField(fieldValue, clauseType, clauseValue, CONCRETE_DATE, daysCount);
                        }

                        case CURRENT_DATE_PLUS: { //текущая дата +
                            Calendar currentDatePlus = Calendar.getInstance();
                            currentDatePlus.add(Calendar.DATE, daysCount);
                            clauseValue = dateFormat.format(currentDatePlus.getTime());
                            return checkDateField(fieldValue, clauseType, clauseValue, CONCRETE_DATE, daysCount);
                        }

                        case CURRENT_DATE_MINUS: //текущая дата -
                            return checkDateField(fieldValue, clauseType, clauseValue, CURRENT_DATE_PLUS, -daysCount);

                        default:
                            throw new Exception("Unknown date mode code: " + dateMode);
                    }
                }

                case CLAUSE_TYPE_LESS: {  //меньше
                    switch (dateMode) {
                        case CONCRETE_DATE: {  //фиксированная дата
                            // before() is strict as well; an empty field never counts as earlier.
                            return !isEmpty(fieldValue) && dateFormat.parse(fieldValue).before(dateFormat.parse(clauseValue));
                        }

                        case CURRENT_DATE: {  //текущая дата
                            Date currentDate = new Date();
                            clauseValue = dateFormat.format(currentDate);
                            return checkDateField(fieldValue, clauseType, clauseValue, CONCRETE_DATE, daysCount);
                        }

                        case CURRENT_DATE_PLUS: {  //текущая дата +
                            Calendar currentDatePlus = Calendar.getInstance();
                            currentDatePlus.add(Calendar.DATE, daysCount);
                            clauseValue = dateFormat.format(currentDatePlus.getTime());
                            return checkDateField(fieldValue, clauseType, clauseValue, CONCRETE_DATE, daysCount);
                        }

                        case CURRENT_DATE_MINUS: //текущая дата -
                            return checkDateField(fieldValue, clauseType, clauseValue, CURRENT_DATE_PLUS, -daysCount);

                        default:
                            throw new Exception("Unknown date mode code: " + dateMode);
                    }
                }

                case CLAUSE_TYPE_REGEX_MATCH:   //регулярное выражение
                    // Date regex clauses test the raw field text and ignore the date mode.
                    return isRegexMatch(clauseValue, fieldValue);

                case CLAUSE_TYPE_REGEX_NOT_MATCH:   //не регулярное выражение
                    return !isRegexMatch(clauseValue, fieldValue);

                default:
                    throw new Exception("Incorrect accept rule");
            }
        } catch (ParseException e) {
            // Unparseable date text in the field or the clause aborts the check.
            throw new Exception(e);
        }
    }

    private boolean checkSumField(String fieldValue, String clauseType, String clauseValue) throws Exception {
        switch (clauseType) {
            case CLAUSE_TYPE_EQUALS:    //равно
                // compareTo ignores scale, so "100.00" equals "100". An empty field gives false,
                // and non-numeric text throws NumberFormatException.
                return !isEmpty(fieldValue) && new BigDecimal(fieldValue).compareTo(new BigDecimal(clauseValue)) == 0;

            case CLAUSE_TYPE_MORE:  //больше
                return !isEmpty(fieldValue) && new BigDecimal(fieldValue).compareTo(new BigDecimal(clauseValue)) > 0;

            case CLAUSE_TYPE_LESS:  //меньше
                // Written as "not (non-empty and >=)", so an empty field counts as less. For a
                // limit of 100: empty gives true, "50" gives true, "100" gives false.
                return !(!isEmpty(fieldValue) && new BigDecimal(fieldValue).compareTo(new BigDecimal(clauseValue)) >= 0);

            default:
                throw new Exception("Incorrect accept rule");
        }
    }

    private boolean checkOtherField(String fieldValue, String clauseType, String clauseValue) throws Exception {
        switch (clauseType) {
            case CLAUSE_TYPE_EQUALS: //равно
                // An empty field equals only an empty clause value; otherwise the comparison
                // ignores case, and a null clause value never equals a non-empty field.
                if (isEmpty(fieldValue)) {
                    return isEmpty(clauseValue);
                } else {
                    return fieldValue.equalsIgnoreCase(clauseValue);
                }

            case CLAUSE_TYPE_NOT_EQUALS: //не равно
                return !checkOtherField(fieldValue, CLAUSE_TYPE_EQUALS, clauseValue);

            case CLAUSE_TYPE_REGEX_MATCH:   //регулярное выражение
                return isRegexMatch(clauseValue, fieldValue);

            case CLAUSE_TYPE_REGEX_NOT_MATCH: //не регулярное выражение
                return !isRegexMatch(clauseValue, fieldValue);

            case CLAUSE_TYPE_CONTAINS:  //содержит
                // The test ignores case and is false for an empty field, which makes not contains
                // true for an empty field.
                return !isEmpty(fieldValue) && fieldValue.toLowerCase().contains(clauseValue.toLowerCase());

            case CLAUSE_TYPE_NOT_CONTAINS: //не содержит
                return !checkOtherField(fieldValue, CLAUSE_TYPE_CONTAINS, clauseValue);

            default:
                throw new Exception("Incorrect accept rule");
        }
    }

    /**
     * An empty value matches no pattern, so a regex-not-match clause holds for an empty field.
     * matches() requires the whole value to match, so "\d+" fails on "12a". The pattern is
     * compiled on each call.
     */
    private boolean isRegexMatch(String pattern, String value) throws Exception {
        if (isEmpty(value)) {
            //если поле пустое то значение не подходит никакому шаблону
            return false;
        }
        Pattern p;
        try {
            p = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            // A syntax error becomes a plain Exception carrying the pattern text, which aborts the
            // whole check.
            throw new Exception("Incorrect regex: " + pattern);
        }

        return p.matcher(value).matches();
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
