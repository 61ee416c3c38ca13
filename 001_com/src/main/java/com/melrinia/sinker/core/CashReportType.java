package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Fields come from the meta registered under this type name.
 */
@Ref(type = "cash_report_type", scheme = RefUpdateScheme.TUS_IBANK)
public class CashReportType extends ContentRef {

}
