/*
 * Parses a deposit-terms XML string and returns it as JSON. A first pass turns each child of
 * investment_ref into a map of its attributes and boolean flags. A second pass joins data to each
 * investment by id attributes: branch ids from investment_ref2branch, currency entries from
 * investment_cur_ref, and, inside each currency, rate rows from investment_rate_ref. Every join is
 * a full scan of the related node for each parent. Missing side nodes just give empty lists.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.util.XmlElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Преобразование заданной в формате XML информации об условиях депозитных вкладов
 * в формат JSON.
 * <p>Используются узлы <i>investment_ref</i>, <i>investment_cur_ref</i>, <i>investment_rate_ref</i>
 * и <i>investment_ref2branch</i>.
 */

public class InvestmentInfoTransformer {

	/**
	 * Maps the numeric INTEREST_PAYMENT_PERIOD code to a name, for example "1" to "MONTHLY". An
	 * unknown or absent code puts null into the output.
	 */
	private static final Map<String, String> INTEREST_PAYMENT_PERIOD_TYPES = initInterestPeriodTypes();

	private InvestmentInfoTransformer() {
		
	}

	public static String investmentXmlToJson(String xmlString) {
		XmlElement xml = XmlElement.makeFromString(xmlString);

		List<Map<String,Object>> investments = convertInvestmentRef(xml);

		return OfflineUtils.formatToJson(investments);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String,Object>> convertInvestmentRef(XmlElement xml) {
		List<Map<String,Object>> investments = new ArrayList<>();

		XmlElement investmentRefElement;
		// Without an investment_ref node the result is an empty list, and the other nodes are not
		// read.
		if ((investmentRefElement = xml.getSingleNode("investment_ref")) == null)
            return investments;

        XmlElement child;
		for (Enumeration<?> e = investmentRefElement.enumerateChildren(); e.hasMoreElements(); ) {
			child = (XmlElement) e.nextElement();
            Map<String, Object> investmentMap = new HashMap<>();
            investmentMap.put("id", child.getAttribute("ID"));
            investmentMap.put("name", child.getAttribute("NAME"));
            String condition = child.getStringAttribute("CONDITION");
            String description = child.getStringAttribute("DESCRIPTION");
            // CONDITION falls back to DESCRIPTION when absent, so both keys may hold the same
            // text.
            investmentMap.put("condition", condition == null ? description : condition);
            investmentMap.put("description", description);
            // A flag is true only for the exact value "1". Any other value, or no attribute, gives
            // false.
            investmentMap.put("minBalance", "1".equals(child.getAttribute("IS_MIN_BALANCE")));
            investmentMap.put("capitalizationAllowed", "1".equals(child.getAttribute("ALLOW_CAPITALIZATION")));
            investmentMap.put("replenishmentAllowed", "1".equals(child.getAttribute("ALLOW_REPLENISHMENT")));
            investmentMap.put("partialWithDrawalAllowed", "1".equals(child.getAttribute("ALLOW_PARTIAL_WITHDRAWAL")));
            investmentMap.put("prolongationAllowed", "1".equals(child.getAttribute("ALLOW_PROLONGATION")));
            investmentMap.put("pretermCancelAllowed", "1".equals(child.getAttribute("ALLOW_PRETERM_CANCEL")));
            investmentMap.put("beginDate", child.getAttribute("BEGIN_DATE"));
            investmentMap.put("endDate", child.getAttribute("END_DATE"));
            investmentMap.put("depositRateParam", child.getAttribute("DEPOSIT_RATE_PARAM"));
			investments.add(investmentMap);
		}

		// The related nodes are looked up once and rescanned for every investment in the loop
		// below.
		XmlElement investmentCurrencyElement = xml.getSingleNode("investment_cur_ref");
		XmlElement investmentRateElement = xml.getSingleNode("investment_rate_ref");
        XmlElement investmentBranchElement = xml.getSingleNode("investment_ref2branch");
		for (Map<String, Object> investmentMap : investments) {
			String investmentId = (String)investmentMap.get("id");
			List<Integer> bankBranchIds = new ArrayList<>();
			if (investmentBranchElement != null)
			for (Enumeration<?> e = investmentBranchElement.enumerateChildren(); e.hasMoreElements(); ) {
				child = (XmlElement) e.nextElement();
				String investmentRefId = child.getAttribute("INVESTMENT_REF_ID");
				// Matching is plain string equality on the id attributes, so "07" does not match
				// "7".
				if (investmentId.equals(investmentRefId)) {
					// A BRANCH_ID that is not an integer makes Integer.valueOf throw
					// NumberFormatException out of the whole conversion.
					bankBranchIds.add(Integer.valueOf(child.getStringAttribute("BRANCH_ID")));
				}
			}
			investmentMap.put("bankBranchIds", bankBranchIds);
			List<Map<String, Object>> investmentCurrencyRefs = new ArrayList<>();
			if (investmentCurrencyElement != null)
			for (Enumeration<?> e = investmentCurrencyElement.enumerateChildren(); e.hasMoreElements(); ) {
				child = (XmlElement) e.nextElement();
				String investmentRefId = child.getAttribute("INVESTMENT_REF_ID");
				if (investmentId.equals(investmentRefId)) {
					Map<String, Object> investmentCurrencyMap = new HashMap<>();
					String investmentCurrencyId = child.getStringAttribute("ID");
					investmentCurrencyMap.put("id", investmentCurrencyId);
					investmentCurrencyMap.put("currency", child.getAttribute("CURRENCY"));
					investmentCurrencyMap.put("interestPaymentPeriod", INTEREST_PAYMENT_PERIOD_TYPES.get(child.getStringAttribute("INTEREST_PAYMENT_PERIOD")));
					List<Map<String, Object>> investmentRateRefs = new ArrayList<>();
					if (investmentRateElement != null)
					for (Enumeration<?> ee = investmentRateElement.enumerateChildren(); ee.hasMoreElements(); ) {
						XmlElement childElement = (XmlElement) ee.nextElement();
						String investmentCurrencyRefId = childElement.getAttribute("INVESTMENT_CUR_REF_ID");
						// Rates attach to a currency entry through INVESTMENT_CUR_REF_ID equal to
						// that entry's ID. Amounts, days and rate stay strings as read.
						if (investmentCurrencyId.equals(investmentCurrencyRefId)) {
							Map<String, Object> investmentRateMap = new HashMap<>();
							investmentRateMap.put("id", childElement.getStringAttribute("ID"));
							investmentRateMap.put("minAmount", childElement.getStringAttribute("MIN_AMOUNT"));
							investmentRateMap.put("maxAmount", childElement.getStringAttribute("MAX_AMOUNT"));
							investmentRateMap.put("minDays", childElement.getStringAttribute("MIN_DAYS"));
							investmentRateMap.put("maxDays", childElement.getStringAttribute("MAX_DAYS"));
							investmentRateMap.put("rate", childElement.getStringAttribute("RATE"));
							investmentRateRefs.add(investmentRateMap);
						}
					}
					investmentCurrencyMap.put("investmentRateRefs", investmentRateRefs);
					investmentCurrencyRefs.add(investmentCurrencyMap);
				}
			}
			// All currency entries are wrapped in one set, so the list always has exactly one
			// element, even when its currency list is empty.
			List<Map<String, Object>> investmentCurrencyRefSets = new ArrayList<>();
			Map<String, Object> investmentCurrencyRefSetMap = new HashMap<>();
			investmentCurrencyRefSetMap.put("investmentCurrencyRefs", investmentCurrencyRefs);
			investmentCurrencyRefSets.add(investmentCurrencyRefSetMap);
			investmentMap.put("investmentCurrencyRefSets", investmentCurrencyRefSets);
		}

		return investments;
	}

	private static Map<String, String> initInterestPeriodTypes() {
		Map<String, String> interestPeriodTypes = new HashMap<>();
		interestPeriodTypes.put("0", "END_OF_TERM");
		interestPeriodTypes.put("1", "MONTHLY");
		interestPeriodTypes.put("2", "QUARTERLY");
		interestPeriodTypes.put("3", "HALF_YEARLY");
		interestPeriodTypes.put("4", "YEARLY");
		interestPeriodTypes.put("5", "FORWARD");
		return interestPeriodTypes;
	}

}
