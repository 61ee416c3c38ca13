/*
 * Fills the budget code and account fields of a budget order import document whose ACCOUNTS rows
 * may name several organizations. prepareContent calls setBudgetCodesFields and then
 * setAccountFields unconditionally, so the account step still runs after a budget code error, and
 * a later error replaces the earlier message. Budget codes are resolved against reference topics
 * and cached per call. Account rows are matched to sub-clients by name, expanded or checked,
 * collected without duplicates in a separate list, and copied back into ACCOUNTS only when every
 * row passed.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IBudgetOrderSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Handler for preparing content
 */
@Bean
public class BudgetOrderContentPrepareHandler {
	/**
	 * Seeded into bankNames under BIC "0", so cash desk rows never reach the bank source.
	 */
	private static final String CASH_DESK = "Касса";

	/**
	 * None of these fields is read by this handler.
	 */
	@Fields(FieldsType.UNUSED_FIELDS)
	private static final List<String> UNUSED_FIELDS = Arrays.asList(
			"SUB_CLIENT_ID",
			"CLN_NAME",
			"CLN_BANK_NAME",
			"CLN_BANK_BIC",
			"CLN_ACCOUNT");

	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument importDocument,
							   @Inject ImportResult importResult,
							   @Inject IBankSource bankSource,
							   @Inject IReferenceSource referenceSource,
							   @Inject IBudgetOrderSource budgetOrderSource) {

		setBudgetCodesFields(importDocument, importResult, referenceSource);
		setAccountFields(importDocument, importResult, budgetOrderSource, bankSource);
	}

	private void setBudgetCodesFields(ImportDocument importDocument,
									  ImportResult importResult,
									  IReferenceSource referenceSource) {
		// Both maps live for one call. sections is keyed by section name; cfcBudgetCodes is keyed
		// by section id and code, so repeated rows query the reference once.
		InfTopic defaultSection = BudgetCommonUtils.getDefaultSection(referenceSource);
		Map<String, InfTopic> sections = new HashMap<>();
		Map<String, InfTopic> cfcBudgetCodes = new HashMap<>();
		// Получаем CFC_BUDGET_CODES_REF_ID
		String refId = getRefId(importDocument, referenceSource);
		// A null id, meaning no reference id was returned for this name, ends the budget code step
		// before any record is touched.
		if (refId == null) {
			makeError(importResult, "Не найдено справочника с наименованием " + importDocument.get("BUDGET_CODES_REF_NAME"));
			return;
		}
		Iterator<ImportDocumentRecord> budgetCodesIterator = importDocument.getListField("BUDGET_CODES").iterator();
		while (budgetCodesIterator.hasNext()) {
			InfTopic sectionRef;
			ImportDocumentRecord record = budgetCodesIterator.next();
			String sectionName = record.get("SECTION");
			if (ImportUtils.isEmpty(sectionName)) {
				sectionRef = defaultSection;
			} else {
				// Получаем ID разреза в CFC
				if(null == (sectionRef = sections.get(sectionName))) {
					sectionRef = BudgetCommonUtils.getSectionRefByName(referenceSource, sectionName);
					if (sectionRef.isEmpty()) {
						makeError(importResult, "Не найдено разреза с именем " + sectionName);
						return;
					}
					sections.put(sectionName, sectionRef);
				}
			}

			// Получаем ID статьи бюджета в CFC
			String budgetCode = record.get("CODE");
			String sectionId = sectionRef.get("ID");
			// For example, section id "12" and code "A1" give the key "12_A1". A null code gives
			// "12_null" through string concatenation.
			String key = sectionId + '_' + budgetCode;
			InfTopic cfcBudget;
			if(null == (cfcBudget = cfcBudgetCodes.get(key))) {
				cfcBudget = BudgetCommonUtils.getBudgetCode(referenceSource, sectionId, refId, budgetCode);
				// An empty result is never cached. The error names the code, the reference and the
				// section.
				if (cfcBudget.isEmpty()) {
					makeError(importResult, MessageFormat.format(
							"Статья с кодом {0} не найдена в справочнике статей {1} в разрезе {2}",
							budgetCode, importDocument.get("BUDGET_CODES_REF_NAME"), sectionRef.get("name")));
					return;
				}
				cfcBudgetCodes.put(key, cfcBudget);
			}
			// Проставляем ID и описание статьи из справочника ЦФК
			record.put("BUDGET_CODE_ID", cfcBudget.get("ID"));
			record.put("DESCRIPTION", cfcBudget.get("DESCRIPTION"));
			// Параметры CHECK_LIMIT FORCE_ACCEPT устанавливаются в зависимости от типа секции(доход/расход)
			boolean isIncomeSection;
			// Only INCOME sections force CHECK_LIMIT to "0"; other sections keep the record's own
			// value.
			if (isIncomeSection = (BudgetSectionType.valueOfCode(sectionRef.get("TYPE"))
					== BudgetSectionType.INCOME)) {
				record.put("CHECK_LIMIT", "0");
			}
			// FORCE_ACCEPT is reset to "0" unless the budget code itself has FORCE_ACCEPT "1" and
			// the section is not INCOME. When both hold, the record's value is kept.
			if (!("1".equals(cfcBudget.get("FORCE_ACCEPT"))) || isIncomeSection) {
				record.put("FORCE_ACCEPT", "0");
			}
		}

		// Written only after every record passed, so an early return leaves BUDGET_CODES_REF_ID
		// unset.
		importDocument.put("BUDGET_CODES_REF_ID", refId);
	}

	private void setAccountFields(ImportDocument importDocument,
								  ImportResult importResult,
								  IBudgetOrderSource budgetOrderSource,
								  IBankSource bankSource) {
		ImportDocumentList accounts = importDocument.getListField("ACCOUNTS");
		// valid is a list on a throwaway document that gathers the resulting rows. ACCOUNTS itself
		// is changed only at the end.
		ImportDocumentList valid = new ImportDocument().getListField("ACCOUNTS");
		// Holds clients whose accounts were already expanded, so further empty rows for the same
		// client add nothing.
		List<Long> clientIds = new ArrayList<>();
		int j = 0;
		Map<String, String> bankNames = new HashMap<>();
		bankNames.put("0", CASH_DESK);
		for (ImportDocumentRecord record : accounts) {
			// Проверка имени клиента
			String clientName = record.get("CLIENT_NAME");
			// Sub-clients are fetched for each row and matched on the exact name.
			List<InfOrganization> subClients = budgetOrderSource.getSubClients().stream()
					.filter(infOrganization -> infOrganization.getName().equals(clientName))
					.collect(Collectors.toList());
			if (subClients.isEmpty()) {
				String msg = new StringBuilder()
						.append("Не найдено организаций с именем ")
						.append(clientName)
						.append(" среди клиентов данного ЦФК")
						.toString();
				makeError(importResult, msg);
				return;
			}
			// Проверка имени уникального клиента
			if (subClients.size() != 1) {
				String account = record.get("ACCOUNT");
				String bic = record.get("BANK_BIC");
				if (account == null || bic == null) {
					String msg = new StringBuilder()
							.append("Найдено несколько организаций с именем ")
							.append(clientName)
							.append(" среди клиентов данного ЦФК")
							.toString();
					makeError(importResult, msg);
					return;
				}
				// Проверка заданного сочетания БИК + счет
				List<InfOrganization> clients = budgetOrderSource.getClientsByAccountAndBic(account, bic);
				subClients = clients != null ? clients.stream()
						.filter(infOrganization -> infOrganization.getName().equals(clientName))
						.collect(Collectors.toList()) : null;
				if (subClients == null || subClients.size() != 1) {
					String msg = new StringBuilder(subClients == null ? "Не найдено" : "Найдено несколько")
							.append(" организаций со счетом ")
							.append(account)
							.append(" среди клиентов данного ЦФК")
							.toString();
					makeError(importResult, msg);
					return;
				}
			}
			InfOrganization infOrganization = subClients.get(0);
			Long clientId = infOrganization.getId();
			// Если счет не задан, то находим все действующие счета в валюте RUB и добавляем их с комментариями
			if (isEmptyBankFields(record)) {
				if (!clientIds.contains(clientId)) {
					List<InfAccount> clientAccounts = budgetOrderSource.getClientAccounts(clientId, "RUB", "SETTLEMENT", "ACTIVE");
					Map<String, List<InfAccount>> clientAccountsGroupedByBic = clientAccounts.stream()
							.collect(Collectors.groupingBy(InfAccount::getBic));
					for (Map.Entry<String, List<InfAccount>> e : clientAccountsGroupedByBic.entrySet()) {
						for (InfAccount clientAccount : e.getValue()) {
							String bic = e.getKey();
							String account = clientAccount.getAccount();
							// Skips an account already present for this client, whether it came
							// from an earlier row or an earlier expansion.
							if (isNotAdded(valid, bic, account, infOrganization.getId())) {
								String bankName = bankNames.computeIfAbsent(bic, (String k) -> bankSource.getBankName(bic));
								addItemToAccountsList(valid, infOrganization, bic, account, bankName,
										clientAccount.getComments(), j++);
							}
						}
					}
					clientIds.add(clientId);
				}
				continue;
			}
			// Если счета еще нет в списке, то добавляем его с комментарием из источника данных,
			// если БИК = 0 (касса) комментарий не запрашивается
			String account = record.get("ACCOUNT");
			String bic = record.get("BANK_BIC");
			// For an explicit account, comments are requested only for a non-cash BIC and stay
			// null when no account is found.
			if (isNotAdded(valid, bic, account, infOrganization.getId())) {
				String bankName = bankNames.computeIfAbsent(bic, (String k) -> bankSource.getBankName(bic));
				String comments = null;
				if (!"0".equals(bic)) {
					InfAccount clientAccount = budgetOrderSource.getClientAccount(new InfAccountFilter()
							.setClientId(clientId)
							.setBic(bic)
							.setAccount(account)
							.addType(-1));
					if (clientAccount != null) {
						comments = clientAccount.getComments();
					}
				}
				addItemToAccountsList(valid, infOrganization, bic, account, bankName, comments, j++);
			}
		}
		// Reached only when every row passed. ACCOUNTS is then refilled from valid, in valid's
		// iteration order.
		accounts.remove();
		for (ImportDocumentRecord record : valid) {
			accounts.createRecord(record);
		}
	}

	private String getRefId(ImportDocument importDocument, IReferenceSource referenceSource) {
		String refName = importDocument.get("BUDGET_CODES_REF_NAME");
		InfTopic refTopic = referenceSource.getReferenceTopic(
				"budget_codes_ref",
				new InfFilter("NAME", refName));
		// The reference is searched by name alone, with no CFC scope.
		return refTopic.get("id");
	}

	/**
	 * True only when both BIC and account are empty. A row with either one filled is handled as an
	 * explicit account.
	 */
	private boolean isEmptyBankFields(ImportDocumentRecord record) {
		String[] bankFields = new String[]{"BANK_BIC", "ACCOUNT"};
		return Arrays.stream(bankFields).allMatch(field -> ImportUtils.isEmpty(record.get(field)));
	}

	private void addItemToAccountsList(ImportDocumentList valid,
									   InfOrganization infOrganization,
									   String bic,
									   String account,
									   String bankName,
									   String comments,
									   int j) {
		// The caller passes j and then increments it, so new rows get indexes 0, 1, 2 in order of
		// addition.
		ImportDocumentRecord newRecord = valid.createRecord(j);
		newRecord.put("BANK_BIC", bic);
		newRecord.put("CLIENT_ID", String.valueOf(infOrganization.getId()));
		newRecord.put("CLIENT_NAME", infOrganization.getName());
		newRecord.put("BANK_NAME", bankName);
		newRecord.put("ACCOUNT", account);
		newRecord.put("ACCOUNT_COMMENTS", comments);
	}

	/**
	 * A linear scan. A row counts as a duplicate only if the BIC, the account and the client id
	 * are all equal, so the same account under another client is added again.
	 */
	private boolean isNotAdded(ImportDocumentList valid, String bic, String account, long clientId) {
		for (ImportDocumentRecord validRecord : valid) {
			// BIC and account may be null in a row of valid; the client id is always set by
			// addItemToAccountsList from the arguments it is given.
			if (Objects.equals(validRecord.get("BANK_BIC"), bic) &&
					Objects.equals(validRecord.get("ACCOUNT"), account) &&
					validRecord.get("CLIENT_ID").equals(Long.toString(clientId))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Callers return right after this, so within one step only the first error is reported.
	 */
	private void makeError(ImportResult importResult, String errorMessage) {
		importResult.setMessage(errorMessage);
		importResult.setState(ImportResultState.ERROR);
	}
}
