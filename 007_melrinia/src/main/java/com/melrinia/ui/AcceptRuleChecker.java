/*
 * Finds the accept rules whose every clause holds for a document and returns one ACCEPT_RULE
 * criterion for each of them. query loads the rules for the document's type, then loads each
 * rule's clauses by the rule's external id. It turns each clause into a record and passes it to
 * matchesClause, which picks date, number or string comparison by the clause's field type code.
 * Date clauses can compare against today, shifted by a day count, and regex clauses in both date
 * and string fields go through regexMatches. An unknown type or mode code, a bad date or a bad
 * regex throws, which stops the whole query.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;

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

public class AcceptRuleChecker implements ExportQuery {
	/**
	 * Codes read from a clause's doc_field_type column, which choose the comparison method.
	 */
	private static final int FIELD_TYPE_DATE = 0;
	private static final int FIELD_TYPE_NUMBER = 1;
	private static final int FIELD_TYPE_STRING = 2;
	/**
	 * Clause operators, compared as strings against the clause_type column; numbers accept only
	 * equals, greater and less.
	 */
	private static final String CLAUSE_EQUALS = "0";
	private static final String CLAUSE_NOT_EQUALS = "1";
	private static final String CLAUSE_GREATER = "2";
	private static final String CLAUSE_LESS = "3";
	private static final String CLAUSE_MATCHES = "4";
	private static final String CLAUSE_NOT_MATCHES = "5";
	private static final String CLAUSE_CONTAINS = "6";
	private static final String CLAUSE_NOT_CONTAINS = "7";
	/**
	 * In FIXED mode the clause compares against clause_value; the TODAY modes ignore clause_value
	 * and compare against the current date, shifted by days_count.
	 */
	private static final int DATE_MODE_FIXED = 0;
	private static final int DATE_MODE_TODAY = 1;
	private static final int DATE_MODE_TODAY_PLUS = 2;
	private static final int DATE_MODE_TODAY_MINUS = 3;

	@Override
	@SuppressWarnings("unchecked")
	public List query(DatabaseSession dataSession, DocumentContent docContent) throws Exception {
		List<Criterion> list = new ArrayList<Criterion>();
		// The rule query is given the document's type as its parameter, so only rules tied to that
		// type are checked.
		SortableObjectSet acceptRuleInfoSet = dataSession.query(new ObjectQuery(AcceptRuleInfo.class, "content.0=={0}").setParameter(0, docContent.getType()));
		for (int i = 0; i < acceptRuleInfoSet.size(); i++) {
			AcceptRuleInfo acceptRuleInfo = (AcceptRuleInfo) acceptRuleInfoSet.getObject(i);
			SortableObjectSet acceptRuleClausesInfoSet = dataSession.query(new ObjectQuery(AcceptRuleClausesInfo.class, "content.0=={0}")
					.setParameter(0, Long.valueOf(acceptRuleInfo.externalId)));
			// a rule applies only when it has clauses and all of them match
			boolean matches = acceptRuleClausesInfoSet.size() > 0;
			// The && together with the break stops at the first failing clause, so later clauses
			// are never parsed and their errors do not surface.
			for (int j = 0; j < acceptRuleClausesInfoSet.size(); j++) {
				matches = matches && matchesClause(docContent, RecordConverter.buildRecord("accept_rule_clauses", ((AcceptRuleClausesInfo)acceptRuleClausesInfoSet.getObject(j)).content));
				if (!matches) {
					break;
				}
			}
			if (matches) {
				// Only a matching rule's record is built, to copy its name and client message into
				// the criterion.
				DocumentContent ai = RecordConverter.buildRecord("accept_rule", acceptRuleInfo.content);
				Criterion criterion = new Criterion(CriterionType.ACCEPT_RULE);
				criterion.setRuleName(ai.getValueByName("rule_name"));
				criterion.setRuleMsg(ai.getValueByName("client_message"));
				list.add(criterion);
			}
		}
		// Returns an empty list when no rule matches; callers cannot add to the result.
		return Collections.unmodifiableList(list);
	}

	private boolean matchesClause(DocumentContent documentContent, DocumentContent clauseContent) throws Exception {
		// doc_field_id is used as an index into the document's values, not as a field name.
		String fieldValue = documentContent.getValueByIdx(clauseContent.getValueByName("doc_field_id"));
		String fieldTypeStr = clauseContent.getValueByName("doc_field_type");
		// A non-numeric type code fails here with NumberFormatException before any comparison.
		int fieldType = Integer.parseInt(fieldTypeStr);
		String clauseType = clauseContent.getValueByName("clause_type");
		String clauseValue = clauseContent.getValueByName("clause_value");
		switch (fieldType) {
			case FIELD_TYPE_DATE:
				// date_mode and days_count are parsed only for date fields, so other clause types
				// may leave them empty.
				int dateMode = Integer.parseInt(clauseContent.getValueByName("date_mode"));
				int daysCount = Integer.parseInt(clauseContent.getValueByName("days_count"));
				return dateMatches(fieldValue, clauseType, clauseValue, dateMode, daysCount);
			case FIELD_TYPE_NUMBER:
				return numberMatches(fieldValue, clauseType, clauseValue);
			case FIELD_TYPE_STRING:
				return stringMatches(fieldValue, clauseType, clauseValue);
			default:
				throw new Exception("Unknown document field type code: " + fieldType);
		}
	}

	/**
	 * FIXED equality compares raw strings, so "1.2.2024" does not equal "01.02.2024", while
	 * greater and less parse both sides as dd.MM.yyyy dates. TODAY_PLUS with days_count 3 formats
	 * today plus three days and recurses in FIXED mode.
	 */
	private boolean dateMatches(String fieldValue, String clauseType, String clauseValue, int dateMode, int daysCount) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		try {
			switch (clauseType) {
				case CLAUSE_EQUALS:
					switch (dateMode) {
						case DATE_MODE_FIXED:
							// A blank field value never equals a date.
							return !isBlank(fieldValue)
									? fieldValue.equals(clauseValue)
									: false;
						case DATE_MODE_TODAY:
							return dateMatches(fieldValue, clauseType, sdf.format(new Date()), DATE_MODE_FIXED, daysCount);
						case DATE_MODE_TODAY_PLUS:
							Calendar calendarPlus = Calendar.getInstance();
							calendarPlus.add(Calendar.DATE, daysCount);
							return dateMatches(fieldValue, clauseType, sdf.format(calendarPlus.getTime()), DATE_MODE_FIXED, daysCount);
						case DATE_MODE_TODAY_MINUS:
							// TODAY_MINUS negates the count and reuses TODAY_PLUS, so days_count 5
							// compares against today minus five days.
							return dateMatches(fieldValue, clauseType, clauseValue, DATE_MODE_TODAY_PLUS, -daysCount);
						default:
							throw new Exception("Unknown date mode code: " + dateMode);
					}
				case CLAUSE_NOT_EQUALS:
					// Negates equality in the same mode, so a blank field counts as not equal.
					return !dateMatches(fieldValue, CLAUSE_EQUALS, clauseValue, dateMode, daysCount);
				case CLAUSE_GREATER:
					switch (dateMode) {
						case DATE_MODE_FIXED:
							// after is strict: a field dated the same day as the clause value is
							// not greater.
							return !isBlank(fieldValue)
									? sdf.parse(fieldValue).after(sdf.parse(clauseValue))
									: false;
						case DATE_MODE_TODAY:
							return dateMatches(fieldValue, clauseType, sdf.format(new Date()), DATE_MODE_FIXED, daysCount);
						case DATE_MODE_TODAY_PLUS:
							Calendar calendarPlus = Calendar.getInstance();
							calendarPlus.add(Calendar.DATE, daysCount);
							return dateMatches(fieldValue, clauseType, sdf.format(calendarPlus.getTime()), DATE_MODE_FIXED, daysCount);
						case DATE_MODE_TODAY_MINUS:
							return dateMatches(fieldValue, clauseType, clauseValue, DATE_MODE_TODAY_PLUS, -daysCount);
						default:
							throw new Exception("Unknown date mode code: " + dateMode);
					}
				case CLAUSE_LESS:
					switch (dateMode) {
						case DATE_MODE_FIXED:
							return !isBlank(fieldValue)
									? sdf.parse(fieldValue).before(sdf.parse(clauseValue))
									: false;
						case DATE_MODE_TODAY:
							return dateMatches(fieldValue, clauseType, sdf.format(new Date()), DATE_MODE_FIXED, daysCount);
						case DATE_MODE_TODAY_PLUS:
							Calendar calendarPlus = Calendar.getInstance();
							calendarPlus.add(Calendar.DATE, daysCount);
							return dateMatches(fieldValue, clauseType, sdf.format(calendarPlus.getTime()), DATE_MODE_FIXED, daysCount);
						case DATE_MODE_TODAY_MINUS:
							return dateMatches(fieldValue, clauseType, clauseValue, DATE_MODE_TODAY_PLUS, -daysCount);
						default:
							throw new Exception("Unknown date mode code: " + dateMode);
					}
				case CLAUSE_MATCHES:
					// Regex clauses ignore the date mode and match the raw field text.
					return regexMatches(clauseValue, fieldValue);
				case CLAUSE_NOT_MATCHES:
					return !regexMatches(clauseValue, fieldValue);
				default:
					throw new Exception("Incorrect accept rule");
			}
		} catch (ParseException e) {
			// Parse failures from either the field or the clause value are rethrown as a plain
			// Exception.
			throw new Exception(e);
		}
	}

	/**
	 * BigDecimal.compareTo ignores scale, so "2.0" equals "2". A blank field is never equal or
	 * greater but is always less, so empty values pass any less-than clause. A non-numeric value
	 * throws NumberFormatException.
	 */
	private boolean numberMatches(String fieldValue, String clauseType, String clauseValue) throws Exception {
		switch (clauseType) {
			case CLAUSE_EQUALS:
				return !isBlank(fieldValue) ? new BigDecimal(fieldValue).compareTo(new BigDecimal(clauseValue)) == 0 : false;
			case CLAUSE_GREATER:
				return !isBlank(fieldValue) ? new BigDecimal(fieldValue).compareTo(new BigDecimal(clauseValue)) > 0 : false;
			case CLAUSE_LESS:
				return isBlank(fieldValue) || new BigDecimal(fieldValue).compareTo(new BigDecimal(clauseValue)) < 0;
			default:
				throw new Exception("Incorrect accept rule");
		}
	}

	private boolean stringMatches(String fieldValue, String clauseType, String clauseValue) throws Exception {
		switch (clauseType) {
			case CLAUSE_EQUALS:
				// Equality ignores case; a blank field equals only a blank clause value.
				return isBlank(fieldValue) ? isBlank(clauseValue) : fieldValue.equalsIgnoreCase(clauseValue);
			case CLAUSE_NOT_EQUALS:
				return !stringMatches(fieldValue, CLAUSE_EQUALS, clauseValue);
			case CLAUSE_MATCHES:
				return regexMatches(clauseValue, fieldValue);
			case CLAUSE_NOT_MATCHES:
				return !regexMatches(clauseValue, fieldValue);
			case CLAUSE_CONTAINS:
				// Containment ignores case by lowercasing both sides; a blank field contains
				// nothing.
				return !isBlank(fieldValue) ? fieldValue.toLowerCase().contains(clauseValue.toLowerCase()) : false;
			case CLAUSE_NOT_CONTAINS:
				// Because this negates CONTAINS, a blank field always satisfies NOT_CONTAINS.
				return !stringMatches(fieldValue, CLAUSE_CONTAINS, clauseValue);
			default:
				throw new Exception("Incorrect accept rule");
		}
	}

	/**
	 * Uses matches, so the pattern must cover the whole value, not just part of it. The pattern is
	 * compiled again on every call. A blank value never matches, which makes NOT_MATCHES true for
	 * it.
	 */
	private boolean regexMatches(String pattern, String value) throws Exception {
		if (isBlank(value)) {
			return false;
		}
		try {
			Pattern regex = Pattern.compile(pattern);
			return regex.matcher(value).matches();
		} catch (PatternSyntaxException e) {
			throw new Exception("Incorrect regex: " + pattern);
		}
	}

	private boolean isBlank(String str) {
		// Whitespace-only strings count as not blank.
		return str == null || str.isEmpty();
	}
}
