package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.claddr.CladdrObjectsIterator;
import com.melrinia.sinker.claddr.SinkerHandler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.KeyFieldInfo;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CardTypesCurrencyInfo;
import com.melrinia.sinker.core.CashReportType;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.ClearingCurrencyInfo;
import com.melrinia.sinker.core.CommissionKind;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurmContractRemovalReason;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.CustomsInstitution;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.GeneralAgreement;
import com.melrinia.sinker.core.HcsProvider;
import com.melrinia.sinker.core.JeevesOrm;
import com.melrinia.sinker.core.KbkUnused;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PaymentType;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RateKind;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.ServiceType;
import com.melrinia.sinker.dao.IJeevesCladdrDao;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.OrderByFieldId;
import com.melrinia.sinker.query.Exp;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.services.impl.reference.FieldNameMapping;
import com.melrinia.sinker.services.impl.reference.ThesaurusRequest;
import com.melrinia.sinker.services.impl.reference.ThesaurusResponse;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.util.XmlElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Функциональный класс для выборки содержимого справочников.
 * 
 */
public class ReferenceContentsLoader implements RequestHandler {

	private final boolean namedContent;
	private final boolean onlineFormat;
	
	private static final String[] CLADDR_CONFORMITY = {
	    "code",
	    "name",
	    "name",
	    "parent",
	};

	
	public ReferenceContentsLoader() {
		this(false);
	}
	
	public ReferenceContentsLoader(boolean sinkerThesaurus) {
		this.namedContent = !sinkerThesaurus;
		this.onlineFormat = !sinkerThesaurus;
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public Response invoke(Request req) throws SinkerException {
		String sid = req.param.getProperty("SID");
		Handler.writeLog("[ReferenceContentsLoader] : SID = " + sid);
		Handler.writeLog("[ReferenceContentsLoader] : FIELDS = " + req.param.getProperty("FIELDS"));
		Handler.writeLog("[ReferenceContentsLoader] : SORTING_FIELDS = " + req.param.getProperty("SORTING_FIELDS"));
		Handler.writeLog("[ReferenceContentsLoader] : PAGE_SIZE = " + req.param.getProperty("PAGE_SIZE"));
		if (sid == null) {
			throw new SinkerException(4,
					Messages.get("ParamNotFound", "SID"));
		}

		RequestParam param = req.param;
		String refType = sid.substring(2);

	    Contents contents = loadListResponseThesaurus(
	    		(IJeevesDao)param.get("$ibank_dao"),
	    		(IJeevesDao)param.get("$client_dao"),
	    		refType, param);
	    
	    contents.forEach((content)->OfflineUtils.setNullToEmptyString((Map) content));
	    
		Content content = new Content();
		content.put("CT", refType);
		content.put("SIZE", Integer.toString(contents.getTotalSize()));

		ListResponse resp = new ListResponse(
				ResponseType.ref_list, content, contents);
		
		return new Response(req.uid, resp, "object");
	}
	
	public ThesaurusResponse loadListResponseThesaurus(IJeevesDao ibankDao, IJeevesDao clientDao
    		, String refType, ThesaurusRequest req) throws SinkerException {

	    Contents contents = loadListResponseThesaurus(ibankDao, clientDao, refType, new RequestParam(req));
	    replaceFieldNames(contents, req);
	    
		Map<String, String> header = new HashMap<>();
		header.put("size", String.valueOf(contents.getTotalSize()));
	 		
		ThesaurusResponse response = new ThesaurusResponse();
		response.setHeader(header);
		response.setContent(new ArrayList(contents));
		
		return response;
	}
	
	/**
	 * Производит загрузку и перевод в строго типизированную таблицу
	 * заданного кэш-справочника.
	 * @param topic - имя справочника
	 * @param value - код требуемой записи справочника (в зависимости от типа
	 * справочника - SWIFT-код, код банка и т.п.).
	 * @return строго типизированная таблица, описывающая запись справочника
	 * @throws SinkerException
	 */
    public Map<String, String> loadTopic(IJeevesDao ibankDao, IJeevesDao clientDao,
			String topic, String value)
			throws SinkerException, CountersException {
        AbstractRef rec = null;
		AbstractRef ref = RefInformator.REF_INFORMATOR.createRef(topic);
		ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(ref.getType());
		KeyFieldInfo keyFieldInfo = meta.getKeyFieldInfo();
		if (keyFieldInfo != null) {

			IJeevesDao dao = RefInformator.REF_INFORMATOR.isClientSchema(ref.getClass()) ? clientDao : ibankDao;
			String keyField = keyFieldInfo.getClassFieldName();
			if ("oid".equalsIgnoreCase(keyField)) {
				rec = (AbstractRef)dao.load(Long.parseLong(value));
			} else if ("externalId".equalsIgnoreCase(keyField)) {
				rec = dao.loadContentRef(Long.parseLong(value), ((ContentRef)ref).getClass());
			} else {
				rec = dao.loadAbstractRef(keyField + " == \"" + value + "\"", ref.getClass());
			}			
		}	
		
		if (rec == null)
			throw new SinkerException(4,
					getTopicNotFoundErrorMessage(topic, value));
			
		Content content = RefInformator.REF_INFORMATOR.toContent(namedContent, rec, onlineFormat);
	    OfflineUtils.setNullToEmptyString((Map) content);
		return content;
	}
	
	private String getTopicNotFoundErrorMessage(String topic, String value) {
		switch (topic) {
		case "swift":
			return Messages.get("SwiftCodeNotFound", value);
		case "russian_swift":
			return Messages.get("BICNotFound", value);
		case "currency":
			return Messages.get("CurCodeNotFound", value);
		case "country":
			return Messages.get("CountryCodeNotFound", value);
		default:
			return "Ошибка при получении записи справочника '"+topic+"'";
		}
	}
	
	private void replaceFieldNames(Contents contents, ThesaurusRequest req) throws SinkerException {
		
		if(!req.hasAliasMap())
			return;
		
		if(null == req.getFields() || 0 == req.getFields().length)
			throw new SinkerException(4,
					"Отсутствует список запрошенных полей справочника");
		
		List<String> requestedFieldsList = Arrays.asList(req.getFields());
		
		Optional<String> incorrectField = 
				req.getFieldNameMappings().stream()
				.map(FieldNameMapping::getKey)  
				.filter((String key)->!requestedFieldsList.contains(key)).findFirst();
		
		if(incorrectField.isPresent())
			throw new SinkerException(4,
					"В списке запрошенных полей не найдено поле с идентификатором "+incorrectField.get());
			
		contents.forEach((c)->{
			req.getFieldNameMappings().forEach((m)->{
				
				String alias = m.getAlias();
				String key = m.getKey();
				
				c.put(alias, c.remove(key));
			});
			
		});
	}

	private Contents loadListResponseThesaurus(IJeevesDao ibankDao, IJeevesDao clientDao
    		,  String refType, RequestParam param) throws SinkerException {
		
	    Contents contents = null;
	    if ("currency".equals(refType))
	        contents = getCurrencies(ibankDao);
	    else if ("clearing_currency".equals(refType))
	        contents = getClearingCurrencies(ibankDao);
		else if ("country".equals(refType))
			contents = getCountries(ibankDao);
        else if ("bank_branches".equals(refType))
            contents = getBankBranches(ibankDao);
	    else if ("currency_rates".equals(refType))
	        contents = getCurrencyRates(param, ibankDao);
	    else if ("swift".equals(refType))
	        contents = getSwift(param, ibankDao);
	    else if ("cbc".equals(refType))
	        contents = getCbc(param, ibankDao);
	    else if ("russian_swift".equals(refType))
	        contents = getBic(param, ibankDao);
	    else if ("contract_payers".equals(refType))
	        contents = getContractPayers(param, ibankDao);
	    else if ("common_card_types".equals(refType))
	    	contents = getCommonCardTypes(param, ibankDao);
	    else if ("branches".equals(refType))
			contents = getBranches(param, ibankDao);
	    else if (refType.startsWith("claddr_"))
	    	contents = getCladdr(Handler.getCladdrDao(), refType, param);
	    else if ("payment_types".equals(refType))
	        contents = getPaymentTypes(ibankDao);
        else if ("banks_details_history".equals(refType))
            contents = getBanksDetailsHistory(ibankDao);
        else if ("accept_limits".equals(refType))
	        contents = getAcceptLimits(param, ibankDao);
        else if ("rcpt_charge_accounts".equals(refType))
        	contents = getRcptChargeAccounts(param, ibankDao);
        else if ("rate_kind".equals(refType))
        	contents = getRateKind(param, ibankDao);
        else if ("commission_kind".equals(refType))
        	contents = getCommissionKind(param, ibankDao);
        else if ("cash_report_type".equals(refType))
        	contents = getCashReportType(param, ibankDao);
        else if ("service_type".equals(refType))
        	contents = getServiceTypeRef(param, ibankDao);
        else if ("hcs_provider".equals(refType))
        	contents = getHcsProviderRef(param, ibankDao);
        else if ("kbk_unused".equals(refType))
        	contents = getKbkUnusedRef(param, ibankDao);
        else if ("customs_institution".equals(refType))
        	contents = getCustomsInstitutionRef(param, ibankDao);
        else if ("curm_contract_removal_ref".equals(refType))
        	contents = getRemovalReasonRef(param, ibankDao);
        else if (clientDao == null)
            throw new SinkerException(4, Messages.get("SyncPlease"));
		else if ("recipients".equals(refType))
			contents = getRecipients(param, clientDao);
		else if ("beneficiaries".equals(refType))
			contents = getBeneficiaries(param, clientDao);
        else if ("default_banks".equals(refType))
            contents = getDefaultBanks(clientDao);
        else if ("default_accounts".equals(refType))
            contents = getDefaultAccounts(clientDao);
        else if ("default_mailboxes".equals(refType))
            contents = getDefaultMailboxes(clientDao);
        else if ("budget".equals(refType))
            contents = getBudget(param, clientDao);
        else if ("budget_item".equals(refType))
            contents = getBudgetItem(param, clientDao);
        else if ("budget_accounts".equals(refType))
            contents = getBudgetAccounts(param, clientDao);
        else if ("budget_codes_sections".equals(refType))
            contents = getBudgetCodesSections(param, clientDao);
        else if ("salary_employees".equals(refType))
            contents = getSalaryEmployees(param, clientDao);
        else if ("salary_transit_accounts".equals(refType))
            contents = getSalaryTransitAccounts(param, clientDao);
        else if ("salary_payment_types".equals(refType))
            contents = getSalaryPaymentTypes(param, clientDao);
        else if ("salary_card_types".equals(refType))
            contents = getSalaryCardTypes(param, clientDao);
        else if ("card_types_currency".equals(refType))
            contents = getCardTypesCurrency(param, clientDao);
        else if ("mailboxes".equals(refType))
            contents = getMailboxes(param, clientDao);
        else if ("ext_accounts".equals(refType))
        	contents = getExtAccounts(param, clientDao);
        else if ("general_agreement".equals(refType))
        	contents = getGeneralAgreementRef(param, clientDao);
	    else
	        throw new SinkerException(4, Messages.get("UnknownRefernceType", refType));

	    return contents;
	}

    private Contents getKbkUnusedRef(RequestParam param, IJeevesDao dao)
			throws SinkerException {
		return loadIdableRef(param, KbkUnused.class,
				(int index, KbkUnused ref) ->
					convertContentRef(namedContent, index, ref), "CanNotLoadKbkUnusedRef", dao
		);
	}

	private Contents getSwift(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadAsRef("swift", param, (index, swift) ->
            RefInformator.REF_INFORMATOR.toContent(namedContent, swift, onlineFormat),
            "CanNotLoadSwiftRef", dao::listSwiftInfo);
    }

    private Contents getCurrencyRates(RequestParam param, IJeevesDao dao) throws SinkerException {
        try {
            List<Rate> rates = dao.listRate(param.getProperty("QUERY", ""), null);
            if (!rates.isEmpty()) {
                Rate firstRate = rates.get(0);
                param.put("QUERY", "[1]=='" + DateUtils.formatDate(firstRate.date) + "'");
            }
        } catch (CountersException ff) {
            Handler.writeLog("ReferenceContentsLoader: " +
            Messages.get("CanNotLoadRatesRef"), ff);
            throw new SinkerException(4,
            Messages.get("CanNotLoadRatesRef"), ff);
        }
        return loadAsRef("currency_rates", param, (index, rate) ->
            RefInformator.REF_INFORMATOR.toContent(namedContent, rate, onlineFormat),
            "CanNotLoadRatesRef", (query, orderBy) -> dao.listRate(query, orderBy));
    }

    private Contents getCbc(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadAsRef("cbc", param, (index, cbc) ->
            RefInformator.REF_INFORMATOR.toContent(namedContent, cbc, onlineFormat),
                "CanNotLoadCbcRef", dao::listCbcInfo);
    }

    private Contents getContractPayers(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadAsRef("contract_payers", param, (index, payer) ->
            RefInformator.REF_INFORMATOR.toContent(namedContent, payer, onlineFormat),
                "CanNotLoadContractPayers", dao::listContractPayer);
    }

    private Contents getBic(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadAsRef("russian_swift", param, (index, bic) ->
            RefInformator.REF_INFORMATOR.toContent(namedContent, bic, onlineFormat),
            "CanNotLoadRussianSwiftRef", dao::listRussianSwiftInfo);
    }

    private Contents getCurrencies(IJeevesDao dao) throws SinkerException {
        return loadOrmRef((index, currency) -> {
            Content content = RefInformator.REF_INFORMATOR.toContent(
                    namedContent, currency, onlineFormat);
            content.put("ID", currency.xid == -1 ? currency.num_code :
                    String.valueOf(currency.xid));
            return content;
        }, CurrencyInfo.class, "CanNotLoadCurRef", dao);
    }

    private Contents getClearingCurrencies(IJeevesDao dao) throws SinkerException {
        return loadOrmRef((index, clearingCurrency) ->
            RefInformator.REF_INFORMATOR.toContent(namedContent, clearingCurrency, onlineFormat),
            ClearingCurrencyInfo.class, "CanNotLoadClearingCurRef", dao);
    }
    
    private Contents getCountries(IJeevesDao dao) throws SinkerException {
        return loadOrmRef((index, countryInfo) -> 
	        RefInformator.REF_INFORMATOR.toContent(namedContent, countryInfo, onlineFormat),
            CountryInfo.class, "CanNotLoadCountryRef", dao);
    }

    private Contents getBankBranches(IJeevesDao dao) throws SinkerException {
        return loadOrmRef((index, branchInfo) ->
            RefInformator.REF_INFORMATOR.toContent(namedContent, branchInfo, onlineFormat),
            BankBranchInfo.class, "CanNotLoadBankBranchesRef", dao);
    }

    private Contents getRecipients(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, RcptInfo.class, "CanNotLoadRcptRef", dao);
	}

    private Contents getBeneficiaries(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadIdableRef(param, BenInfo.class, "CanNotLoadBenRef", dao);
    }

    private Contents getDefaultBanks(IJeevesDao dao) throws SinkerException {
        return loadIdableRef(DefBankInfo.class, "CanNotLoadDefBankRef", dao);
    }

    private Contents getDefaultAccounts(IJeevesDao dao) throws SinkerException {
        return loadIdableRef(DefAccountInfo.class, "CanNotLoadDefAccountRef", dao);
    }

    private Contents getDefaultMailboxes(IJeevesDao dao) throws SinkerException {
        return loadIdableRef(DefMailboxInfo.class, "CanNotLoadDefMailboxRef", dao);
    }

    private Contents getBudget(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadNamedRef(param, BudgetInfo.class, "CanNotLoadBudgetRef", dao);
    }

    private Contents getBudgetItem(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadIdableRef(param, BudgetItemInfo.class, "CanNotLoadBudgetItemRef", dao);
    }

    private Contents getBudgetAccounts(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadIdableRef(param, BudgetAccountsInfo.class, "CanNotLoadBudgetAccountsRef", dao);
    }

    private Contents getBudgetCodesSections(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadNamedRef(param, BudgetCodeSectionInfo.class, "CanNotLoadBudgetCodesSectionsRef", dao);
    }

    private Contents getSalaryEmployees(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadIdableRef(param, SalaryEmployeesInfo.class, (index, employee) -> {
            Content content = RefInformator.REF_INFORMATOR.toContent(
                    namedContent, employee, onlineFormat);
            content.put("id", String.valueOf(employee.externalId));
            return content;
        }, "CanNotLoadSalaryEmployeesRef", dao);
    }

    private Contents getSalaryTransitAccounts(RequestParam param,
                                              IJeevesDao dao)
            throws SinkerException {
        return loadIdableRef(param, SalaryTransitAccountsInfo.class,
                "CanNotLoadSalaryTransitAccountsRef", dao);
    }

    private Contents getSalaryPaymentTypes(RequestParam param,
                                           IJeevesDao dao)
            throws SinkerException {
        return loadIdableRef(param, SalaryPaymentTypesInfo.class,
                "CanNotLoadSalaryPaymentTypesRef", dao);
    }

    private Contents getSalaryCardTypes(RequestParam param, IJeevesDao dao)
            throws SinkerException {
        return loadIdableRef(param, SalaryCardTypesInfo.class, "CanNotLoadSalaryCardTypesRef", dao);
    }

	private Contents getCommonCardTypes(RequestParam param, IJeevesDao dao)
            throws SinkerException {
        return loadIdableRef(param, CommonCardTypesInfo.class, "CanNotLoadCommonCardTypesRef", dao);
    }

    private Contents getCardTypesCurrency(RequestParam param, IJeevesDao dao)
            throws SinkerException {
        return loadNamedRef(param, CardTypesCurrencyInfo.class, "CanNotLoadCardTypesCurrencyRef", dao);
    }

    private Contents getBranches(RequestParam param, IJeevesDao dao)
			throws SinkerException {
		return loadIdableRef(param, BranchInfo.class, "CanNotLoadBranchesRef", dao);
	}

    private Contents getCladdr(IJeevesCladdrDao dao, String refType, RequestParam param)
            throws SinkerException {
        if (dao == null) {
            return new Contents(0);
        }
        try {
        	String query = param.getProperty("QUERY");
        	long code = 0;
        	String name = null, abbr = null;
        	if (query != null) {
        		QueryTranslator tr = new QueryTranslator("claddr", query, CLADDR_CONFORMITY);
        		for (Enumeration e = tr.getParsed().elements(); e.hasMoreElements();) {
        			Object obj = e.nextElement();
        			if (obj instanceof Exp) {
        				Exp exp = (Exp) obj;
        				if (exp.getName().equals(CLADDR_CONFORMITY[1])) 
        				{
        					name = ((String)exp.getValue()).replaceAll("%", "");
        					int pos = name.lastIndexOf(" ");
        					if (pos != -1)
        					{
        						abbr = name.substring(pos + 1);
        						name = name.substring(0, pos);
        					}
        				}
        				else if (exp.getName().equals(CLADDR_CONFORMITY[3])) 
        				{
        					BigDecimal c = (BigDecimal)exp.getValue();
        					code = CladdrObject.digit(Long.toString(c.longValue()));
        				}
                    }
        		}
        	}

        	SinkerHandler h = new SinkerHandler(getCladdrCategory(refType));
        	CladdrObjectsIterator it = h.getExact(code, name, abbr);
        	if (!it.hasNext())
        		it = h.getFuzzy(code, name, abbr);
        	
            Contents contents = new Contents(10, -1);
            while (it.hasNext())
            {
            	CladdrObject ref = it.next();
            	String id = CladdrObject.getCodeCanonic(ref.code);
				Content content = new Content();
				content.put("ID", id);
				content.put("0", id);
				content.put("1", ref.name);
				content.put("2", ref.getAbbrev());
				boolean useRegionsFieldsIndexes = "claddr_regions".equals(refType);
				content.put(useRegionsFieldsIndexes ? "3" : "4", Byte.toString(ref.childs));
				content.put(useRegionsFieldsIndexes ? "4" : "5", ref.index);
				contents.add(content);
            }
            return contents;
        } catch (CountersException ff) {
            Handler.writeLog("ReferenceContentsLoader: " +
                Messages.get("CanNotLoadCladdrRef"), ff);
            throw new SinkerException(4, Messages.get("CanNotLoadCladdrRef"), ff);
        }
    }

    private int getCladdrCategory(String refType) {
    	if (refType.equals("claddr_regions"))
    		return 16;
    	if (refType.equals("claddr_districts"))
    		return 8;
    	if (refType.equals("claddr_cities"))
    		return 4;
    	if (refType.equals("claddr_settlements"))
    		return 2;
    	if (refType.equals("claddr_streets"))
    		return 1;
    	return 0;
    }

    private Contents getMailboxes(RequestParam param, IJeevesDao dao)
            throws SinkerException {
        return loadIdableRef(param, MailboxInfo.class, "CanNotLoadMailboxesRef", dao);
    }

    private Contents getAcceptLimits(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadNamedRef(param, AcceptLimitsInfo.class, "CanNotLoadAcceptLimitsRef", dao);
    }

    private Contents getPaymentTypes(IJeevesDao dao) throws SinkerException {
        return loadIdableRef(PaymentType.class, "CanNotLoadPaymentTypesRef", dao);
    }

    private Contents getBanksDetailsHistory(IJeevesDao dao) throws SinkerException {
        return loadNamedRef(BanksDetailsHistory.class, "CanNotLoadBanksDetailsHistoryRef", dao);
    }

    private Contents getExtAccounts(RequestParam param, IJeevesDao dao) throws SinkerException {
    	return loadIdableRef(param, ExtAccountsInfo.class, "CanNotLoadExtAccountsRef", dao);
    }

    private Contents getRcptChargeAccounts(RequestParam param, IJeevesDao dao) throws SinkerException {
        return loadIdableRef(param, RcptChargeAccountsInfo.class,
				"CanNotLoadRcptChargeAccountsRef", dao);
	}
	
	private Contents getRateKind(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, RateKind.class, (i, rk) ->
				convertContentRef(namedContent, i, rk), "CanNotLoadRatesKindRef", dao);
	}

	private Contents getCommissionKind(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, CommissionKind.class, (i, ck) ->
				convertContentRef(namedContent, i, ck), "CanNotLoadCommissionKindRef", dao);
	}

	private Contents getCashReportType(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, CashReportType.class, "CanNotLoadCashReportTypeRef", dao);
	}

	private Contents getServiceTypeRef(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, ServiceType.class, "CanNotLoadServiceTypeRef", dao);
	}
	
	private Contents getGeneralAgreementRef(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, GeneralAgreement.class, (i, ga) ->
			convertContentRef(namedContent, i, ga), "CanNotLoadGeneralAgreementRef", dao);
	}

	private Contents getHcsProviderRef(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, HcsProvider.class, "CanNotLoadHcsProviderRef", dao);
	}

	private Contents getCustomsInstitutionRef(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, CustomsInstitution.class, (i, ci) ->
		    convertContentRef(namedContent, i, ci), "CanNotLoadCustomsInstitutionRef", dao);
	}

	private Contents getRemovalReasonRef(RequestParam param, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, CurmContractRemovalReason.class, (i, r) ->
			convertContentRef(namedContent, i, r), "CanNotLoadRemovalReasonRef", dao);
	}

	private Content convertContentRef(boolean namedContent, Object i,
	                                  ContentRef ref) {
		Content content = RefInformator.REF_INFORMATOR.toContent(namedContent, ref, onlineFormat);
		content.put(onlineFormat ? "id" : "ID", String.valueOf(i));
		return content;
	}

	private <Orm extends ContentRef> Contents loadNamedRef(Class<Orm> clazz, String errorMessage, IJeevesDao dao) throws SinkerException {
		return loadNamedRef(null, clazz, errorMessage, dao);
	}

	 private <Orm extends ContentRef> Contents loadNamedRef(RequestParam param,
	                                                           Class<Orm> clazz,
	                                                           OrmConverter<Orm> converter,
	                                                           String errorMessage, IJeevesDao dao) throws SinkerException {
 		return loadRef(true, param, clazz, converter, errorMessage, dao);
 	}

	private <Orm extends ContentRef> Contents loadNamedRef(RequestParam param, Class<Orm> c, String errorMessage, IJeevesDao dao)
			throws SinkerException {
		return loadRef(true, param, c, null, errorMessage, dao);
	}

	private <Orm extends ContentRef> Contents loadIdableRef(Class<Orm> c, String errorMessage, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(null, c, errorMessage, dao);
	}

	private <Orm extends ContentRef> Contents loadIdableRef(RequestParam param,
	                                                        Class<Orm> c,
	                                                        String errorMessage, IJeevesDao dao) throws SinkerException {
		return loadIdableRef(param, c, null, errorMessage, dao);
	}

	 private <Orm extends ContentRef> Contents loadIdableRef(RequestParam param,
	                                                            Class<Orm> c,
	                                                            OrmConverter<Orm> converter,
	                                                            String errorMessage, IJeevesDao dao) throws SinkerException {
 		return loadRef(namedContent, param, c, converter, errorMessage, dao);
 	}

	private <Orm extends ContentRef> Contents loadRef(boolean named, RequestParam param, Class<Orm> c,
	                                                  OrmConverter<Orm> converter, String errorMessage,
	                                                  IJeevesDao dao) throws SinkerException {
		try {
			List<Orm> refList = param == null ?
				 dao.listRef(null, c) :
				 dao.listRef(param.getProperty("QUERY"), c);
			
			FetchParams fp = FetchParams.make(refList.size(), param);
			Contents contents = new Contents(fp.to - fp.from + 1, refList.size());
			boolean needSyncInfo = needSyncInfo(c);
			Set<Long> rsOids = needSyncInfo ? loadReplicationStatusOids(dao) : Collections.emptySet();
			for (int i = fp.from; i < fp.to; i++) {
				ContentRef ref = refList.get(i);
				Content content = converter != null ?
						converter.convert(i, refList.get(i)) :
						RefInformator.REF_INFORMATOR.toContent(named, ref, onlineFormat);
				if (needSyncInfo) {
					boolean sync = ref.externalId == 0 || rsOids.contains(ref.oid);
					content.put("sync", sync ? "1" : "0");
				}
				
				contents.add(content);
			}
			return contents;
		} catch (CountersException ff) {
			Handler.writeLog("ReferenceContentsLoader: " +
				Messages.get(errorMessage), ff);
			throw new SinkerException(4, Messages.get(errorMessage), ff);
		}
	}

	private boolean needSyncInfo(Class<?> contentRefClass) {
		if (contentRefClass == RcptInfo.class) {
			return true;
		}
		return false;
	}

	private Set<Long> loadReplicationStatusOids(IJeevesDao dao) throws CountersException {
		return dao.listReplicationStatus().stream().map(status -> status.doc_id).collect(Collectors.toSet());
	}
	
	 private <Orm extends JeevesOrm> Contents loadOrmRef(OrmConverter<Orm> converter, Class<Orm> clazz, String errorMessage, IJeevesDao dao) throws SinkerException {
         try {
             List<Orm> refList = dao.list(clazz);
             Contents contents = new Contents(refList.size());
             for (int i = 0; i < refList.size(); i++)
                 contents.add(converter.convert(i, refList.get(i)));
             return contents;
         } catch (CountersException ff) {
             Handler.writeLog("ReferenceContentsLoader: " +
                     Messages.get(errorMessage), ff);
             throw new SinkerException(4, Messages.get(errorMessage), ff);
         }
     }

    private <Orm extends JeevesOrm> Contents loadAsRef(String refType, RequestParam param,
            OrmConverter<Orm> converter, String errorMessage,
            IRefLoader<Orm> loader) throws SinkerException {
        try {
            String defname = "struct/" + refType;
            try {
			    ContentConverter.getDocDef(defname);
            } catch (Exception e) {
			    XmlElement refDef = Handler.getDocDefenition(defname);
			    if (refDef != null) {
				    refDef.setAttribute("TYPE", defname);
				    ContentConverter.addDocumentDefinition(refDef);
					Handler.writeLog("[ReferenceContentsLoader] : " + refType +
							" def = \n" + refDef);
				} else
					throw new SinkerException(4,
						Messages.get(errorMessage));
		    }
	        List<Orm> refList = loader.list(param.getProperty("QUERY", ""),
	        		getConformityOrderBy(refType, param.getProperty("SORTING_FIELDS",""))
	        		);
	        FetchParams fp = FetchParams.make(refList.size(), param);
			Handler.writeLog("[ReferenceContentsLoader] : fetching = " + fp);
			Contents contents = new Contents(fp.to - fp.from + 1, refList.size());
	        for (int i = fp.from; i < fp.to; i++)
	        	contents.add(converter.convert(i, refList.get(i)));
	        return contents;
        } catch (CountersException ff) {
            Handler.writeLog("ReferenceContentsLoader: " +
                Messages.get(errorMessage), ff);
            throw new SinkerException(4, Messages.get(errorMessage), ff);
        }
    }

	private OrderByFieldId getConformityOrderBy(String refType, String sortingFields) {
		if (sortingFields.isEmpty())
			return null;
		//sortingFields e.g. "+numCode;+name"
		String firstSortingField = sortingFields.split(";")[0]; //e.g. "+numCode"
		String symbol = firstSortingField.substring(0, 1);
		String sortingOrder = "+";
		String fieldNameOrNumber = firstSortingField;
		if (!"+".equals(symbol) && !"-".equals(symbol)) {
			//sorting field without "+" or "-" before field name: using default sorting order "+"
			fieldNameOrNumber = firstSortingField;
		} else {
			sortingOrder = symbol;
			fieldNameOrNumber = firstSortingField.substring(1);
		}

		ContentField field = RefInformator.REF_INFORMATOR.getRefMeta(refType)
				.getField(fieldNameOrNumber);
		int fieldNumber = field == null ?
				Integer.parseInt(fieldNameOrNumber) : field.getId();

		Handler.writeLog("[ReferenceContentsLoader] : sortingOrder = " + sortingOrder);
		Handler.writeLog("[ReferenceContentsLoader] : sortingField = " + fieldNameOrNumber);
		Handler.writeLog("[ReferenceContentsLoader] : sort by " + fieldNumber);
		return new OrderByFieldId(fieldNumber, sortingOrder);
	}

	/**
	 * Класс для представления записей справочника в виде списка 
	 * отображений "имя поля - значение поля".
	 */
	static class Contents extends ArrayList<Content> {
		private int totalSize;

		Contents(int size) {
			this(size + 1, size);
		}

		Contents(int size, int totalSize) {
	        super(size);
			this.totalSize = totalSize;
        }

		int getTotalSize() {
			return totalSize == -1 ? size() : totalSize;
		}
	}
	
	static class FetchParams {
        private final int from;
        private final int to;

		private FetchParams(int from, int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public String toString() {
			return from + "-" + to;
		}

		static FetchParams make(int size, RequestParam param) {
            if (param != null && param.getProperty("PAGE_SIZE") != null
                    && param.getProperty("PAGE_NUMBER") != null) {
                int pageSize = Integer.parseInt(param.getProperty("PAGE_SIZE"));
				int pageNumber = Integer.parseInt(param.getProperty("PAGE_NUMBER"));
				int from = Math.min(pageNumber * pageSize, size);
                int to = from + pageSize <= size ? from + pageSize : size;
                return new FetchParams(from, to);
            }
            return new FetchParams(0, size);
		}
	}
	
	@FunctionalInterface
    interface IRefLoader<Orm extends JeevesOrm> {
    	List<Orm> list(String query, OrderByFieldId sortingOrderBy) throws CountersException;
	}

	@FunctionalInterface
	interface OrmConverter<OrmType> {
		Content convert(int index, OrmType ormObject);
	}
}
