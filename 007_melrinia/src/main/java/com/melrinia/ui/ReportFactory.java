/*
 * Maps a report suffix to a new report object, creating a fresh instance on every call. An unknown
 * suffix raises IllegalArgumentException, and a null suffix makes the string switch throw
 * NullPointerException.
 */
package com.melrinia.ui;

/**
 * Фабрика отчетов.
 */
 
public class ReportFactory {

private ReportFactory() {}


public static AbstractJasperReport createReport(String suffix) {
	switch (suffix) {
	case "sms_client_report": return new SmsClientReport();
	case "sms_detailed_report": return new SmsDetailedReport();

	case "contract" : return new ContractExecReport();
	case "overturn_balance" : return new OverturnBalanceReport();
	case "cash_flow" : return new CashFlowReport();
	case "doc/budget_item_extract" : return new BudgetItemExtractReport();
	case "budget_calendar" : return new BudgetCalendarReport();
	case "budget" : return new BudgetReport();
	case "doc/extract" : return new ExtractReport();
      default: throw new IllegalArgumentException("Неподдерживаемый тип отчета: " + suffix);
    }
  }
  
}
