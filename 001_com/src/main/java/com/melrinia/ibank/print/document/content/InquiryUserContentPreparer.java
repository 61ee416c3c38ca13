/*
 * Adds correction-marking and table-layout parameters for inquiry printing, and does so only when
 * the document carries CORRECTION_INDICATOR. prepareContent first replaces the CUR_INQUIRY and
 * COMMENTS_INQUIRY row lists with sorted copies. It then picks the correction sign or the layout
 * flag from the indicator value and DATE_DOC.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Prepares data for user content in inquiries
 */
public class InquiryUserContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService exportService, InfExportDocument data,
			Map<String, Object> contentParameters) {
		final String correctionIndicator = data.getValueByName("CORRECTION_INDICATOR");
		// With no indicator, nothing is added, IS_OLD_138i_TABLE included, and both row lists keep
		// their original order.
		if(correctionIndicator == null)
			return;
		
		sortList(contentParameters);
		
		boolean isOldTableLayout = false;
		// For indicator "1", the old layout is chosen only when the serial number is missing.
		// Serial "2" gives sign "*(2)"; no serial gives "*".
		if("1".equals(correctionIndicator)){
			final String correctionNum = data.getValueByName("CORRECTION_SERIAL_NUM");
			isOldTableLayout = correctionNum == null; 
			String sign = isOldTableLayout ? "*" : ("*(" + correctionNum + ")");
			contentParameters.put("CORRECTION_SIGN", sign);
		} else {
			
			final String startDate = "28.12.2015";
			
			try {
				// For any other indicator value, the date decides. A DATE_DOC of 27.12.2015 is
				// before 28.12.2015, so the old layout is used; 28.12.2015 itself is not before
				// it, so the new layout is used.
				isOldTableLayout = ((Date)data.get("DATE_DOC")).before(DateExportUtils.parseDate(startDate));
			} catch (ParseException e) {
				throw exportService.createException("Неверный формат даты: '" + startDate + "'", e);
			}
			
		}
		
		contentParameters.put("IS_OLD_138i_TABLE", isOldTableLayout);
	}

	private void sortList(Map<String, Object> contentParameters) {
		// Each list is copied and sorted by ROW_ID, with null ROW_ID values last. The copy then
		// replaces the map entry, so the caller's list object keeps its order.
		getFieldsList().parallelStream().forEach(s -> {
			List rows = (List) contentParameters.get(s);
			rows = (List) rows.stream().collect(Collectors.toList());
			rows.sort(Comparator.comparing(t -> (Comparable<Object>) ((Map<String, Object>) t).get("ROW_ID"), Comparator.nullsLast(Comparator.naturalOrder())));
			contentParameters.put(s, rows);
		});
	}

	private List<String> getFieldsList() {
		return Arrays.asList("CUR_INQUIRY", "COMMENTS_INQUIRY");
	}

}
