/*
 * Lists the code sections that a budget's items refer to. invoke returns an empty ref_list with
 * header CT when BUDGET_ID is missing or empty, and a code-4 error when it is not a number;
 * otherwise it returns the rows built by loadSections. loadSections collects the distinct section
 * ids from the budget items, loads those sections and converts each one to Content through
 * RefInformator. loadBudgetCodesSections reuses loadSections and maps the same rows to
 * BudgetCodesSectionsResponse objects.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetCodesSectionsResponse;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Выгрузка справочника разделов и подразделов кодов бюджета операций
 */
public class BudgetCodesSectionsLoader implements RequestHandler{

	@Override
	public Response invoke(Request request) throws SinkerException {

		RequestParam param = request.param;
		// ссылка на  dao
		IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
		
		Response response;
		
		ListResponse<Content> listResponse = new ListResponse<Content>();
		listResponse.setResponseType(ResponseType.ref_list);
		
		Content header = new Content();
		header.put("CT", "budget_codes_sections");
		
		listResponse.setHeader(header);
		
		String budgetId = param.getProperty("BUDGET_ID");
		
		// A missing or empty budget id is not an error; the caller just gets the header with no
		// content.
		if ((budgetId == null) || (budgetId.isEmpty()) ){
			response = new Response(request.uid, listResponse, "thesaurus");
			return response;
		}
		
		//Значение budgetId не пустое. Проверим, правильно ли оно пришло
		Long budgetIdLong;
		try{
			// A non-numeric id is reported as ParamNotFound for BUDGET_ID rather than as a format
			// error.
			budgetIdLong = new Long(budgetId);
		}
		catch (NumberFormatException e)
		{
			throw new SinkerException(4,
					Messages.get("ParamNotFound", "BUDGET_ID")); //$NON-NLS-1$	
		}
		
		try {
			List<Content> sectionsContent = loadSections(dao, budgetIdLong); 
			listResponse.setContent(sectionsContent);
			
		} catch (CountersException ff) {
			Handler.writeLog("BudgetCodesSectionsLoader: "+Messages.get("CanNotLoadBudgetCodesSectionsRef"), ff); //$NON-NLS-1$ //$NON-NLS-2$
			throw new SinkerException(4, 
							Messages.get("CanNotLoadBudgetCodesSectionsRef"), ff); //$NON-NLS-1$
		}
		
		response = new Response(request.uid, listResponse, "thesaurus");
		return response;
	
	}
	
	/**
	 * Возвращает список разделов, относящихся к бюджету
	 */
	public List<BudgetCodesSectionsResponse> loadBudgetCodesSections(IJeevesDao dao, Long budgetId) throws CountersException{
		List<Content> sectionsContent = loadSections(dao, budgetId); 
		List<BudgetCodesSectionsResponse> result = new ArrayList<BudgetCodesSectionsResponse>();
		
		for (Content sectionContent : sectionsContent){
			// Relies on the keys ID, 0, 1 and 2 in the converted rows. The flag is true only for
			// the exact string "1", and a missing or non-numeric value under key 2 makes
			// Integer.parseInt throw.
			result.add(new BudgetCodesSectionsResponse(
					sectionContent.get("ID"),
					sectionContent.get("0"),
					"1".equals(sectionContent.get("1")),
					Integer.parseInt(sectionContent.get("2"))
					));
		}
		
		return result;
	}
	
	private List<Content> loadSections(IJeevesDao dao, Long budgetId) throws CountersException{
		
		List<BudgetItemInfo> budgetItems = dao.listBudgetItemInfo(budgetId, null, null);
		List<Content> sectionsContent = new ArrayList<Content>();
		Vector<Long> sectionIds = new Vector<Long>();
		
		for (BudgetItemInfo bi : budgetItems){
			// The section id is element 14 of the item's content array. The indexOf check keeps
			// each id once in first-seen order, a null id included.
			Long sectionId = (Long) bi.content[14];
			if (sectionIds.indexOf(sectionId)==-1){
				sectionIds.addElement(sectionId);
			}
		}
		
		Long[] sectionIdsArray = new Long[sectionIds.size()];
        for(int i = 0; i < sectionIdsArray.length; i++){
        	sectionIdsArray[i] = sectionIds.elementAt(i);
        }

		// When the budget has no items, an empty id array is passed to the dao.
		List<BudgetCodeSectionInfo> sections = 
				dao.listBudgetCodeSectionInfo(sectionIdsArray);

		for (BudgetCodeSectionInfo section : sections){
			Content sectionContent = RefInformator.REF_INFORMATOR.toContent(false, section);
			sectionsContent.add(sectionContent);
		}
		
		return sectionsContent;
	}
	
	@Override
	public boolean isReadOnly()
	{
		return true;
	}
}
