/*
 * Turns a legal-entity invoice document into template data. This covers a correction label; seller
 * and buyer names, addresses and INN/KPP with emptiness flags; one-line shipper and receiver info;
 * a payments line; the signer name under a key chosen by CERTIFICATE_INFO; and a list of per-good
 * maps. prepareContent drives everything, and the helpers read role-prefixed fields such as
 * SELLER_NAME or BUYER_CITY through combineFieldValue. Declarations are grouped before the goods
 * loop, which reads that grouping.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.DateExportUtils.QuoteType;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceLegalPreparer implements IUserDataContentPreparer {

	@SuppressWarnings("unchecked")
	@Override
	public void prepareContent(IExportService exportService, InfExportDocument inDocument,
			Map<String, Object> freemarkerDataMap) {

		String correctionNum = (String) inDocument.get("CORRECTION_NUM");
		Date correctionDate = (Date) inDocument.get("CORRECTION_DATE");
		// Missing parts become dashes, so with neither a number nor a date the label reads "- от
		// -". A date is formatted by date2Verbal with NO_QUOTES and followed by " г.".
		freemarkerDataMap.put("CORRECTION_LABEL",
				(correctionNum == null ? "-" : correctionNum) + " от "
						+ (correctionDate == null ? "-"
								: DateExportUtils.date2Verbal(correctionDate, QuoteType.NO_QUOTES, true) + " г."));

		// Each role gets its name and address plus Boolean _IS_EMPTY flags. The locals named
		// seller hold whichever role is current.
		for (String person : Arrays.asList("SELLER", "BUYER")) {
			String sellerName = getPersonName(person, inDocument);
			freemarkerDataMap.put(person + "_NAME_IS_EMPTY", sellerName.isEmpty());
			freemarkerDataMap.put(person + "_NAME", sellerName);

			String sellerAddress = getPersonAddress(person, inDocument);
			freemarkerDataMap.put(person + "_ADDRESS_IS_EMPTY", sellerAddress.isEmpty());
			freemarkerDataMap.put(person + "_ADDRESS", sellerAddress);

			setInnKppInfo(person, inDocument, freemarkerDataMap);
		}

		// Shipper and receiver get only a combined name-and-address string and its emptiness flag.
		for (String person : Arrays.asList("SHIPPER", "RECEIVER")) {
			String info = getPersonInfo(person, inDocument);
			freemarkerDataMap.put(person + "_INFO_IS_EMPTY", info.isEmpty());
			freemarkerDataMap.put(person + "_INFO", info);
		}

		// Each payment becomes "N <number> от <date> г.", and the entries are joined with ", ". An
		// empty list yields the placeholder "N - от -".
		InfExportContentList payments = inDocument.getList("PAYMENTS");
		List<String> paymentsInfo = new ArrayList<>();
		for (InfExportContent paymentInfo : payments) {
			paymentsInfo.add("N " + paymentInfo.getValueByName("PAYMENT_DOC_NUM") + " от "
					+ DateExportUtils.date2Verbal((Date) paymentInfo.get("PAYMENT_DOC_DATE"), QuoteType.NO_QUOTES, true)
					+ " г.");
		}
		freemarkerDataMap.put("PAYMENTS_INFO",
				paymentsInfo.isEmpty() ? "N - от -" : Util.join(paymentsInfo, ", "));

		// Groups declaration numbers by GOODS_RECORD_ID. The goods loop looks them up by
		// BigInteger.valueOf(i), so the id is taken as the zero-based position in GOODS; for
		// example, two declarations with id 0 both attach to the first good. BigInteger keys
		// compare by value.
		InfExportContentList declarations = inDocument.getList("DECLARATIONS");
		Map<BigInteger, List<String>> declarationsByGoodsId = new HashMap<>();
		for (InfExportContent declaration : declarations) {
			BigInteger goodId = (BigInteger) declaration.get("GOODS_RECORD_ID");
			List<String> goodDeclarations = declarationsByGoodsId.get(goodId);

			if (goodDeclarations == null) {
				goodDeclarations = new ArrayList<>();
				declarationsByGoodsId.put(goodId, goodDeclarations);
			}

			goodDeclarations.add(declaration.getValueByName("DECLARATION_NUM"));
		}

		// The signer name is the last, first and optional middle name separated by spaces. Only
		// one of the two keys is set: SIGNER_NAME_MANAGER when CERTIFICATE_INFO is absent, and
		// SIGNER_NAME_INDIVIDUAL_BUSINESSMAN otherwise.
		String middleName = (String) inDocument.get("SIGNER_MIDDLE_NAME");
		String signerName = inDocument.get("SIGNER_LAST_NAME") + " " + inDocument.get("SIGNER_FIRST_NAME")
				+ (middleName == null ? "" : " " + middleName);
		freemarkerDataMap.put(
				inDocument.get("CERTIFICATE_INFO") == null ? "SIGNER_NAME_MANAGER" : "SIGNER_NAME_INDIVIDUAL_BUSINESSMAN",
				signerName);

		InfExportContentList goods = inDocument.getList("GOODS");
		List<Map<String, Object>> processedGoods = new ArrayList<>();
		// Goods are copied field by field into plain maps, and DECLARATION_NUM_LIST is added as
		// the comma-joined declarations for the good's index.
		for (int i = 0; i < goods.size(); i++) {
			InfExportContent good = goods.get(i);
			Map<String, Object> processedGood = new HashMap<>();
			processedGood.put("DECLARATION_NUM_LIST",
					Util.join(declarationsByGoodsId.get(BigInteger.valueOf(i)), ", "));
			processedGood.put("NAME", good.get("NAME"));
			processedGood.put("MEASURE_UNIT_CODE", good.get("MEASURE_UNIT_CODE"));
			processedGood.put("MEASURE_UNIT_NAME", good.get("MEASURE_UNIT_NAME"));
			processedGood.put("QUANTITY", good.get("QUANTITY"));
			processedGood.put("PRICE", good.get("PRICE"));
			processedGood.put("AMOUNT_WITHOUT_VAT", good.get("AMOUNT_WITHOUT_VAT"));
			processedGood.put("AMOUNT_VAT", good.get("AMOUNT_VAT"));
			processedGood.put("RATE_VAT", good.get("RATE_VAT"));
			processedGood.put("AMOUNT", good.get("AMOUNT"));
			processedGood.put("EXCISE_SUM", good.get("EXCISE_SUM"));
			processedGood.put("COUNTRY_CODE", good.get("COUNTRY_CODE"));
			processedGood.put("COUNTRY_NAME", good.get("COUNTRY_NAME"));

			processedGoods.add(processedGood);
		}

		freemarkerDataMap.put("GOODS", processedGoods);

	}

	/**
	 * Sets <ROLE>_INN_KPP_LABEL and <ROLE>_INN_KPP, and sets neither when both fields are null.
	 * For example, BUYER with INN 7701 and no KPP gives the label "ИНН покупателя" and the value
	 * 7701; with KPP 7702 as well, the value becomes "7701 / 7702". Roles other than SELLER and
	 * BUYER throw.
	 */
	private void setInnKppInfo(String person, InfExportDocument inDocument, Map<String, Object> freemarkerDataMap) {

		String value;

		switch (person) {
		case "SELLER":
			value = "продавца";
			break;
		case "BUYER":
			value = "покупателя";
			break;
		default:
			throw new IllegalArgumentException("Передан некорректный тип персоны: " + person);
		}

		String innKppValue = (String) inDocument.get(person + "_INN");
		String kppValue = (String) inDocument.get(person + "_KPP");
		if (innKppValue == null && kppValue == null) {
			return;
		}

		String label;
		String resultValue;

		if (innKppValue == null) {
			label = "КПП " + value;
			resultValue = kppValue;

		} else if (kppValue == null) {
			label = "ИНН " + value;
			resultValue = innKppValue;

		} else {
			label = "ИНН/КПП " + value;
			resultValue = innKppValue + " / " + kppValue;
		}

		freemarkerDataMap.put(person + "_INN_KPP_LABEL", label);
		freemarkerDataMap.put(person + "_INN_KPP", resultValue);
	}

	/**
	 * Name and address are joined with ", " only when both are non-empty.
	 */
	private String getPersonInfo(String person, InfExportDocument inDocument) {

		String personName = getPersonName(person, inDocument);
		String personAddress = getPersonAddress(person, inDocument);
		return personName + (personName.isEmpty() || personAddress.isEmpty() ? "" : ", ") + personAddress;
	}

	/**
	 * Uses the role's _NAME field when it is present; otherwise the name is built from the last,
	 * first and middle name fields separated by spaces, skipping null parts.
	 */
	private String getPersonName(String person, InfExportDocument inDocument) {
		String personName = (String) inDocument.get(person + "_NAME");
		if (personName == null) {
			personName = combineFieldValue(inDocument, " ", person, "LAST_NAME", "FIRST_NAME", "MIDDLE_NAME");
		}

		if (!personName.isEmpty()) {
			return personName;
		}

		return "";
	}

	/**
	 * A null _ADDRESS selects the itemized parts from ZIP to FLAT. A non-null one selects
	 * COUNTRY_NAME plus ADDRESS, so the value read here only picks which set of fields to use.
	 * Example: ZIP 101000, CITY X and HOUSE 5 give "101000, X, д. 5".
	 */
	private String getPersonAddress(String person, InfExportDocument inDocument) {
		String personAddress = (String) inDocument.get(person + "_ADDRESS");

		String[] addressFields;
		if (personAddress == null) {
			addressFields = new String[] { "ZIP", "REGION_NAME", "DISTRICT", "CITY", "SETTLEMENT", "STREET", "HOUSE",
					"BUILDING", "FLAT" };
		} else {
			addressFields = new String[] { "COUNTRY_NAME", "ADDRESS" };
		}
		personAddress = combineFieldValue(inDocument, ", ", person, addressFields);
		if (!personAddress.isEmpty()) {
			return personAddress;
		}

		return "";
	}

	/**
	 * Reads each role-prefixed field in the given order and skips nulls, while empty strings are
	 * kept. Each value is decorated and the results are joined with the separator.
	 */
	private String combineFieldValue(InfExportDocument document, String separator, String person, String... fieldNames) {

		List<String> values = new ArrayList<>();

		for (String fieldName : fieldNames) {
			String value = (String) document.get(person + "_" + fieldName);
			if (value != null) {
				value = addAdditionalDescription(fieldName, value);
				values.add(value);
			}
		}
		return Util.join(values, separator);
	}

	/**
	 * Prefixes house, building and flat numbers with their abbreviations; any other field passes
	 * through unchanged.
	 */
	private String addAdditionalDescription(String fieldName, String value) {

		String result;

		switch (fieldName) {
		case "HOUSE":
			result = "д. " + value;
			break;
		case "BUILDING":
			result = "стр. " + value;
			break;
		case "FLAT":
			result = "кв. " + value;
			break;
		default:
			result = value;
			break;
		}
		return result;
	}
}
