/*
 * Checks a single client's budget order import document against reference data and fills in the
 * fields derived from it. prepareContent resolves the financial control center (CFC) by name among
 * the client's assigned multiclients. It then checks the CFC's budget codes reference and
 * validates each BUDGET_CODES record, resolving its section and code and setting its CHECK_LIMIT
 * and FORCE_ACCEPT flags. Finally it either checks the ACCOUNTS records that carry a BIC, or
 * rebuilds ACCOUNTS from the account source. The first failure sets an ERROR result and returns,
 * so fields and records handled before it stay modified.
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
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handler for preparing content
 */
@Bean
public class BudgetOrderClContentPrepareHandler {

	/**
	 * Both names are read at the start of prepareContent, to find the CFC and the budget codes
	 * reference.
	 */
	@Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
	public static final List<String> REQUIRED_FIELDS = Arrays.asList("CFC_NAME", "BUDGET_CODES_REF_NAME");

	/**
	 * Bank name written for account records whose BIC is "0". Such records skip both the bank
	 * lookup and the account lookup.
	 */
	private static final String CASH_DESK = "Касса";

	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument importDocument,
							   @Inject ImportResult importResult,
							   @Inject IClientSource clientSource,
							   @Inject IBankSource bankSource,
							   @Inject IAccountSource accountSource,
							   @Inject IReferenceSource referenceSource) {
		String clientName = clientSource.getClientName();
		long clientId = clientSource.getClientId();
		String cfcName = importDocument.get("CFC_NAME");

		Long cfcId;
		// cfcId is null when no assigned multiclient has exactly this name, including when
		// CFC_NAME is absent.
		if ( null == (cfcId = getMiltiClientId(importDocument.get("CFC_NAME"), clientSource))) {
			String message = new StringBuilder()
					.append("Вашему предприятию не назначен Центр финансового контроля ")
					.append(cfcName)
					.toString();
			makeError(importResult, message);
			return;
		}

		String refName = importDocument.get("BUDGET_CODES_REF_NAME");
		// The lookup is scoped by cfcId, so a reference with this name that belongs to another CFC
		// yields an empty topic.
		InfTopic refTopic = referenceSource.getReferenceTopic("budget_codes_ref",
				new InfFilter("NAME", refName),
				cfcId);
		if (refTopic.isEmpty()) {
			String message = new StringBuilder()
					.append("Справочник ")
					.append(refName)
					.append(" не принадлежит указанному ЦФК")
					.toString();
			makeError(importResult, message);
			return;
		}
		// Only status "1" is accepted. Any other value, including a missing one, stops the import.
		if (!"1".equals(refTopic.get("status"))) {
			String message = new StringBuilder()
					.append("Справочник ")
					.append(refName)
					.append(" заблокирован")
					.toString();
			makeError(importResult, message);
			return;
		}
		// The reference id is stored before the record loop. Each budget code lookup inside the
		// loop also filters by it.
		String cfcBudgetCodesRefId = refTopic.get("id");
		importDocument.put("BUDGET_CODES_REF_ID", cfcBudgetCodesRefId);

		importDocument.put("CLN_NAME", clientName);
		importDocument.put("CFC_ID", String.valueOf(cfcId));

		/**
		 * Проверка лимита обязательна, если запрещено редактировать этот параметр
		 */
		boolean isCheckLimitRequired =
				"false".equals(
						clientSource.getClientProperty("DOCUMENTS.BUDGET_ORDER_CL.CHECK_LIMIT.CAN_EDIT"));

		/**
		 * ЕСли секция не указана, то считается, что секция по умолчанию.
		 * Получаем секцию по умолчанию для ЦФК
		 */
		InfTopic defaultSection = getDefaultSection(cfcId, referenceSource);
		// i counts fully processed records. Any failure returns, so i is the current record's
		// zero-based index; the third record with an empty code is reported as N 3.
		Iterator<ImportDocumentRecord> budgetCodesIterator = importDocument.getListField("BUDGET_CODES").iterator();
		int i = 0;
		while (budgetCodesIterator.hasNext()) {
			ImportDocumentRecord record = budgetCodesIterator.next();
			InfTopic sectionRef;
			String sectionName = record.get("SECTION");
			// A record without SECTION uses the default section. That section is fetched once
			// before the loop, from sections of TYPE "0" in this CFC.
			if (ImportUtils.isEmpty(sectionName)) {
				sectionRef = defaultSection;
			} else {
				/**
				 * Иначе ищем секцию по ее названию
				 */
				sectionRef = getSectionRefByName(sectionName, referenceSource);
			}
			/**
			 * Проверяем существование статьи бюджета из справочника ЦФК с параметрами:
			 * ID справочника с кодами бюджета
			 * Код статьи
			 * ID секции
			 */
			final String budgetCode = record.get("CODE");
			String sectionId = sectionRef.get("ID");
			// The code must exist in this reference under this section id, scoped to the CFC.
			InfTopic cfcBudgetCodeRef = getBudgetCodes(cfcBudgetCodesRefId, budgetCode, sectionId, cfcId,
					referenceSource);
			if (null == budgetCode || budgetCode.isEmpty()) {
				final String msg = new StringBuilder()
						.append("Не заполнено обязательное поле 'Код статьи' в записи N ")
						.append(i+1)
						.toString();
				makeError(importResult, msg);
				return;
			}
			if (cfcBudgetCodeRef.isEmpty()) {
				String message = new StringBuilder()
						.append("Статья с кодом '")
						.append(budgetCode)
						.append("' не найдена в справочнике статей '")
						.append(refName)
						.append("' в разрезе '")
						.append(sectionRef.get("name", sectionName))
						.append("'")
						.toString();
				makeError(importResult, message);
				return;
			}
			// STATE "0" and "2" are rejected. Any other value, including null, passes.
			String budgetCodeStatus = cfcBudgetCodeRef.get("STATE");
			if ("0".equals(budgetCodeStatus)) {
				String message = new StringBuilder()
						.append("Статья ")
						.append(budgetCode)
						.append(" является новой")
						.toString();
				makeError(importResult, message);
				return;
			}
			if ("2".equals(budgetCodeStatus)) {
				String message = new StringBuilder()
						.append("Статья ")
						.append(budgetCode)
						.append(" исключена из справочника")
						.toString();
				makeError(importResult, message);
				return;
			}
			/**
			 * Параметр CHECK_LIMIT ставится только для статей расхода, если он задан в записи
			 * или его запрещено редактировать.
			 *
			 * Параметр FORCE_ACCEPT сохраняется только для статей расхода, если общий
			 * параметр FORCE_ACCEPT равен 1.
			 */
			boolean isConsumptionSection = "0".equals(sectionRef.get("TYPE"));
			// CHECK_LIMIT is always overwritten. For example, with section TYPE "0", record value
			// "0" and the CAN_EDIT property "false", it becomes "1". With TYPE other than "0" it
			// becomes "0" whatever the record held.
			if (isConsumptionSection &&
					("1".equals(record.get("CHECK_LIMIT")) || isCheckLimitRequired)) {
				record.put("CHECK_LIMIT", "1");
			} else {
				record.put("CHECK_LIMIT", "0");
			}
			// When the section TYPE is "0" and the document's FORCE_ACCEPT is "1", the record
			// keeps its own FORCE_ACCEPT value unchanged. Otherwise the value is reset to "0".
			boolean isForceAccept = "1".equals(importDocument.get("FORCE_ACCEPT"));
			if (!isConsumptionSection || !isForceAccept) {
				record.put("FORCE_ACCEPT", "0");
			}

			/**
			 * Проставляем ID и описание статьи из справочника ЦФК
			 */
			record.put("BUDGET_CODE_ID", cfcBudgetCodeRef.get("ID"));
			record.put("DESCRIPTION", cfcBudgetCodeRef.get("DESCRIPTION"));
			i++;
		}

		/**
		 * Если ни в одной записи не указан БИК, то список заменяется всеми активными текущими счетами
		 * организации в валюте RUB.
		 */
		boolean areBankAndAccountSet = false;
		/** BEGIN Проверка заполнения полей по банку и счету */
		Iterator<ImportDocumentRecord> accountsItr = importDocument.getListField("ACCOUNTS").iterator();
		// Records with an empty BANK_BIC are left untouched. One record with a BIC is enough to
		// keep the supplied list instead of rebuilding it.
		while (accountsItr.hasNext()) {
			ImportDocumentRecord accountsRecord = accountsItr.next();
			String bankBic = accountsRecord.get("BANK_BIC");
			if (!ImportUtils.isEmpty(bankBic)) {
				String bankName;
				if("0".equals(bankBic)) {
					bankName = CASH_DESK;
				} else {
					bankName = bankSource.getBankName(bankBic);
					if (bankName == null) {
						String message = new StringBuilder()
								.append("БИК ")
								.append(bankBic)
								.append(" не найден в справочнике")
								.toString();
						makeError(importResult, message);
						return;
					}
					String account = accountsRecord.get("ACCOUNT");
					// The account must match both the BIC and the number, have type 0 or 200, and
					// carry the external flag. The first match supplies the comments.
					List<InfAccount> accounts = accountSource.getAccounts(
							new InfAccountFilter()
									.setBic(bankBic)
									.setAccount(account)
									.addTypes(0, 200)
									.setExternalFlag(true)
					);
					if(accounts.isEmpty()) {
						String message = new StringBuilder()
								.append("Счет ")
								.append(account)
								.append(" не принадлежит предприятию")
								.toString();
						makeError(importResult, message);
						return;
					} else {
						accountsRecord.put("ACCOUNT_COMMENTS", accounts.get(0).getComments());
					}
				}
				// These client and bank fields are set on every record with a BIC, cash desk
				// records included.
				accountsRecord.put("CLIENT_ID", String.valueOf(clientId));
				accountsRecord.put("CLIENT_NAME", clientName);
				accountsRecord.put("BANK_NAME", bankName);
				areBankAndAccountSet = true;
			}
		}
		/** END Проверка заполненности полей по банковскому счету */
		if (!areBankAndAccountSet) {
			final String valueRUR = "RUB";
			ImportDocumentList accountsList = importDocument.getListField("ACCOUNTS");
			// The new records are created at indexes counted by j from 0.
			accountsList.remove();
			// A one-element array lets the lambda below advance the counter, because captured
			// locals must be effectively final.
			final int[] j = {0};
			Map<String, String> bankNames = new HashMap<>();
			// Takes every account of type 0 and state 2 in RUB.
			accountSource.getAccounts(new InfAccountFilter()
					.addType(0)
					.setCurrency(valueRUR)
					.addState(2))
					.forEach(infAccount -> {
						ImportDocumentRecord newRecord = accountsList.createRecord(j[0]);
						String bic = infAccount.getBic();
						newRecord.put("BANK_BIC", bic);
						// Caches bank names per BIC, so each distinct BIC is looked up once. A
						// null name is not stored by computeIfAbsent, so it is requested again.
						String bankName = bankNames.computeIfAbsent(bic,
								(bic1 -> bankSource.getBankName(bic)));
						newRecord.put("BANK_NAME", bankName);
						newRecord.put("CLIENT_ID", String.valueOf(clientId));
						newRecord.put("CLIENT_NAME", clientName);
						newRecord.put("ACCOUNT", infAccount.getAccount());
						newRecord.put("ACCOUNT_COMMENTS", infAccount.getComments());
						j[0]++;
					});
		}
	}

	/**
	 * Returns the key of the first entry, in the map's iteration order, whose name equals cfcName.
	 * A null cfcName matches nothing.
	 */
	private Long getMiltiClientId(String cfcName, IClientSource clientSource) {
		Map<Long, String> clients = clientSource.getAssignedMulticlients();
		for (Map.Entry<Long, String> entry : clients.entrySet()) {
			if (entry.getValue().equals(cfcName)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Получение справочника разреза по его имени
	 *
	 * @param sectionName     - Имя разреза
	 * @param referenceSource - Источник данных
	 * @return - Разрез бюджета
	 */
	private InfTopic getSectionRefByName(String sectionName, IReferenceSource referenceSource) {
		// Unlike getDefaultSection, this lookup passes no CFC id.
		return referenceSource.getReferenceTopic(
				"budget_codes_sections",
				new InfFilter("NAME", sectionName));
	}

	/**
	 * Получает разрез по умолчанию
	 *
	 * @param referenceSource - Источник данных
	 * @return - Разрез по умолчанию
	 */
	private InfTopic getDefaultSection(Long cfcId, IReferenceSource referenceSource) {
		// Takes the section flagged IS_DEFAULT "1" with TYPE "0", scoped to the given CFC.
		return referenceSource.getReferenceTopic(
				"budget_codes_sections",
				new InfFilter("IS_DEFAULT", "1")
						.set("TYPE", "0"),
				cfcId);
	}

	/**
	 * The clientId parameter receives cfcId from prepareContent and scopes the lookup.
	 */
	private InfTopic getBudgetCodes(String cfcBudgetCodesRefId, String budgetCode, String sectionId, long clientId,
									IReferenceSource referenceSource) {
		return referenceSource.getReferenceTopic(
				"budget_codes",
				new InfFilter("REF_ID", cfcBudgetCodesRefId)
						.set("SECTION_ID", sectionId)
						.set("CODE", budgetCode),
				clientId);
	}

	/**
	 * Callers return right after this, so the result carries only the first error found.
	 */
	private void makeError(ImportResult importResult, String errorMessage) {
		importResult.setState(ImportResultState.ERROR);
		importResult.setMessage(errorMessage);
	}
}
