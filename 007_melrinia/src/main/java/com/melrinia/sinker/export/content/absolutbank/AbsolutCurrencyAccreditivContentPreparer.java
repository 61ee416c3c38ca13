/*
 * Fills the content map for a currency letter-of-credit form from the document's record fields.
 * prepare converts the document into a DocumentContent record and keeps it in a field that every
 * helper reads, then writes text labels and check-box marks, followed by composed paragraphs for
 * expiry, execution method, delivery, document presentation, the governing-rules clause and the
 * bargain passport line.
 */
package com.melrinia.sinker.export.content.absolutbank;

import static com.melrinia.ui.StringUtils.isEmpty;
import static com.melrinia.ui.StringUtils.isNotEmpty;
import static com.melrinia.ui.StringUtils.orEmpty;

import com.melrinia.ibank.export.DateUtils2;
import com.melrinia.ibank.export.QuoteStyle;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.ui.DateUtils;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AbsolutCurrencyAccreditivContentPreparer implements
		IUserDataContentPreparer {
	/**
	 * Set by prepare and overwritten on each call; the helpers read it, so they give meaningful
	 * results only after that assignment.
	 */
	private DocumentContent documentData;

	@Override
	public void prepare(PersistentDocument doc, Map content) {
		documentData = RecordConverter.buildRecord(doc.getType(), doc.getContent() );
		putAccreditivFlags(content);
		
		content.put("EXPIRATION_PERIOD_INFO", buildExpirationPeriod());
		content.put("EXECUTION_METHOD_INFO", buildExecutionMethod());
		content.put("DELIVERY", buildDelivery());
		content.put("DISCOVERY_INFO", buildDiscoveryInfo());
		content.put("GUARANTEE", buildGuarantee());
		content.put("BARGAIN_PASSPORT_INFO", buildBargainPassport());
	}
	
	private void putAccreditivFlags(Map content){
		// Each row is field name, text for value "1", text otherwise; e.g. IRREVOCABLE_ACCREDITIV
		// = "1" yields IRREVOCABLE_ACCREDITIV_TEXT = "безотзывный".
		String[][] sel = {
			{"IRREVOCABLE_ACCREDITIV", "безотзывный", "отзывный"},
			{ "CONFIRMED_ACCREDITIV", "подтвержденный", "неподтвержденный" },
			{ "TRANSFERABLE_ACCREDITIV", "трансферабельный", "нетрансферабельный" } };
		String suffix = "_TEXT";
		for( String[] s : sel ){
			content.put(s[0] + suffix, selectMark("1", s[0], s[1], s[2]) );
		}
		content.put("BL_TYPE" + suffix, buildBlType() );
		
		suffix = "_CHECK_BOX";
		// Each field yields FIELD_CHECK_BOX; names already ending in _CHECK produce keys like
		// QUALITY_CERTIFICATE_CHECK_CHECK_BOX.
		String[] docs = {"INVOICE", "BILL_OF_LADING", "TRANSPORT_DOC", "AVIA_BL", "RY_BL",
				"AUTO_BL", "QUALITY_CERTIFICATE_CHECK", "ORIGIN_CERTIFICATE_CHECK", 
				"SANITARY_CERTIFICATE_CHECK", "PACKING_LIST_CHECK", "INSURANCE", "ACCEPT_OLD_DOCS", "TRANSFER", "CHARGE_OFF" };
		for( String doc : docs ){
			content.put(doc + suffix, checkMark("1", doc));
		}
		// Unlike the others, this box is ticked by an exact text value rather than "1".
		content.put("ACCREDITIV_TYPE" + suffix, checkMark("stand-by аккредитив", "ACCREDITIV_TYPE"));
	}
	private String checkMark(String recValue, String field){
		return selectMark(recValue, field, "[X]", "[  ]");
	}
	
	private String selectMark(String recValue, String field, String ifTrue, String ifFalse){
		// recValue is the receiver, so a missing field compares against null and simply gives
		// ifFalse; matching is exact and case-sensitive.
		return recValue.equals(documentData.getValueByName(field)) ? ifTrue : ifFalse;
	}
	
	private String buildBlType(){
		StringBuilder sb = new StringBuilder();
		sb.append(orEmpty(documentData.getValueByName("BL_TYPE"))).append(" из ")
				.append(orEmpty(documentData.getValueByName("ORIGINAL_BL_TYPE_QUANT")))
				.append(" оригиналов и ")
				.append(orEmpty(documentData.getValueByName("DUPLICATE_BL_TYPE_QUANT")))
				.append(" экз. копий чистых бортовых коносаментов, выписанных по приказу ")
				.append(orEmpty(documentData.getValueByName("ORDER_NUM")));
		
		// Any note other than "см. ниже" (case-insensitive) adds " с пометкой", quoting the note
		// only when non-empty; an empty note ends the sentence as "... с пометкой.".
		String orderNote = orEmpty(documentData.getValueByName("ORDER_NOTE"));
		if (!"см. ниже".equalsIgnoreCase(orderNote)) {
			sb.append(" с пометкой");
			if (isNotEmpty(orderNote)) {
				sb.append(" \"").append(orderNote).append("\"");
			}
		}
		sb.append(".");
		return sb.toString();		
	}
	
	private String buildExpirationPeriod(){
		StringBuilder sb = new StringBuilder();
		String expiraionPeriod = documentData.getValueByName("EXPIRATION_PERIOD");
		
		// Only the literal "указанная дата" triggers parsing EXPIRATION_DATE and reformatting it
		// with quotes; any other period text is copied as is.
		if ("указанная дата".equalsIgnoreCase(expiraionPeriod)){			
			try {
				Date date = DateUtils.getDateFormat().parse(documentData.getValueByName("EXPIRATION_DATE"));
				sb.append(DateUtils2.formatQuotedDate(date, QuoteStyle.SIMPLE_QUOTES, true) );
			} catch (ParseException e) {
				throw new RuntimeException("Неверный формат даты истечения аккредитива", e );
			}
		} else {
			sb.append(expiraionPeriod);
		}
		
		sb.append(", ").append(orEmpty(documentData.getValueByName("EXPIRATION_COUNTRY") ) );
		return sb.toString();
	}
	
	private String buildExecutionMethod(){
		String executionMethod = documentData.getValueByName("EXECUTION_METHOD");
		StringBuilder sb = new StringBuilder( executionMethod );
		// The free-text addition is appended for every method except payment on presentation.
		if (!"оплаты по предъявлению".equalsIgnoreCase(executionMethod)) {
			sb.append(". ").append(orEmpty(documentData.getValueByName("EXECUTION_METHOD_OTHER")));
		}
		return sb.toString();
	}
	
	private String buildDelivery(){
		String type = documentData.getValueByName("DELIVERY_TERMS");
		String other = documentData.getValueByName("DELIVERY_TERMS_OTHER");

		// Returns just the terms when the extra text is empty, otherwise joins both with "; ".
		if (isEmpty(other)) {
			return type;
		}
		return type + "; " + other;
	}
	
	private String buildDiscoveryInfo(){
		String discovery = documentData.getValueByName("DISCOVERY");
		// Two exact values are expanded (the first into DISCOVERY_OTHER, the second into a
		// sentence around DISCOVERY_PERIOD); every other value is returned unchanged.
		switch (discovery) {
		case "см. ниже":
			return documentData.getValueByName("DISCOVERY_OTHER");

		case "дн. после выписки трансп. документов, но в пределах срока действия аккредитива":
			return "Документы должны быть представлены в течение "
					+ documentData.getValueByName("DISCOVERY_PERIOD")
					+ " дней после выписки транспортных документов, но в пределах срока действия аккредитива";
		}
		return discovery;
	}	
	
	private String buildGuarantee(){
		SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy"); 
		StringBuilder sb = new StringBuilder(
				"Аккредитив подчиняется Унифицированным Правилам и Обычаям для документарных аккредитивов "); 
		try {
			Date docDate = fmt.parse(documentData.getValueByName("DATE_DOC") );
			// before() is strict, so a document dated on the switch date itself gets the newer
			// edition of the rules; both dates are parsed with the same format.
			if( docDate.before(fmt.parse("01.07.2007")) ){
				sb.append("(редакция 1993 г.), публикация МТП No.500.");
			} else {
				sb.append("(редакция 2007 г.), публикация МТП No.600.");
			}
			sb.append(" Мы гарантируем оплату всех Ваших издержек, которые могут возникнуть в результате")
			.append(" неверной, неразборчивой или неоднозначно толкуемой информации, которую мы указали выше.");
		} catch (ParseException e) {
			throw new RuntimeException("Неверный формат даты документа", e );
		}
		return sb.toString();
	}
	private String buildBargainPassport(){
		StringBuilder sb = new StringBuilder();
		// Each part is padded by padRight against its own blank template, widest for BP_1, and
		// every part, including the last, is followed by "/" before " от " and the date.
		sb.append( StringUtils.padRight(documentData.getValueByName("BP_1"), "                  ") ).append("/");
		sb.append( StringUtils.padRight(documentData.getValueByName("BP_2"), "         ") ).append("/");
		sb.append( StringUtils.padRight(documentData.getValueByName("BP_3"), "         ") ).append("/");
		sb.append( StringUtils.padRight(documentData.getValueByName("BP_4"), "   ") ).append("/");
		sb.append( StringUtils.padRight(documentData.getValueByName("BP_5"), "   ") ).append("/");
		sb.append(" от ").append(StringUtils.orEmpty(documentData.getValueByName("BP_DATE")));
		return sb.toString();
	}

}
