package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.claddr.CladdrObjectsIterator;
import com.melrinia.sinker.claddr.SinkerHandler;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.List;

public class GetIndexesHandler implements RequestHandler {
	
	@Override
	public Response invoke(Request rq) throws SinkerException {
		
		RequestParam params = rq.param;
		
		// This order must match CladdrObject.TYPES, because the position of each part selects the
		// object type used for the search.
		String[] claddrNames = {"REGION", "DISTRICT", "CITY", "SETTLEMENT", "STREET"};
		String selectedIndex = params.getProperty("SELECTED_INDEX");
		List<String> values = new ArrayList<String>();
		for(String name : claddrNames) {
			String addrPart = params.getProperty(name);
			values.add(addrPart);
		}
		
		try {
			String index = findIndex(values, selectedIndex);
			return new Response(rq.uid, index, "object");
		} catch(CountersException ce) {
			throw new SinkerException(4, Messages.get("CanFindCladdrCode"), ce);
		}
	}
	
	private static final int INDEX_LENGTH = 6; 
	/**
	 * наиболее подходящий индекс с учетом переданного
	 * @param addrValues список значений типов адреса
	 * @param selectedIndex переданный индекс
	 * @return индекс, наиболее подходящий для переданного значения адреса
	 * @throws SinkerException
	 * @throws CountersException
	 */
	private String findIndex(List<String> addrValues, String selectedIndex) throws SinkerException, CountersException {

		// parentCode carries the code of the last object found down to the next, narrower level,
		// so each search runs inside the previous result.
		long parentCode = 0;
		int itemIndex = -1;
		String index = null;
		int maxequals = -1;
		for(String val : addrValues) {
			itemIndex++;
			if(val == null || val.length() == 0) {
				continue; // если части адреса нет, то просто ее пропускаем
			}
			// A part with no space has no short name and is skipped, as an empty part is.
			int sp = val.lastIndexOf(" "); // после последнего пробела - сокращенное название объекта
			if(sp == -1) {
				continue;
			}
			String shortName = val.substring(sp + 1);
			String fullName = val.substring(0, sp); 
			
			SinkerHandler sh = new SinkerHandler(CladdrObject.TYPES[itemIndex]);
			
			CladdrObjectsIterator it = sh.getExact(parentCode, fullName, shortName);
			while(it.hasNext()) {
				CladdrObject obj = it.next();
				parentCode = obj.getCode();
				int equals = getEqualsCount(obj.getIndex(), selectedIndex);
				// Only a strictly longer common prefix replaces the result, so on a tie the first
				// index found wins; without a selected index a later, narrower valid index wins a tie.
				if(equals > maxequals || (selectedIndex == null && equals >= 0 && equals == maxequals)) {
					maxequals = equals;
					index = obj.getIndex();
				}
			}
		}
		return index;

	}
	
	private int getEqualsCount(String index1, String index2) {
		// An index that is not exactly six characters scores -1; a missing selected index scores 0.
		if(index1 == null || index1.length() != INDEX_LENGTH) {
			return -1;
		}
		if(index2 == null) {
			return 0;
		}
		int count = 0;
		// Counts the common leading characters: "123456" against "123999" gives 3.
		for(int i = 0; i < INDEX_LENGTH && i < index2.length(); i++) {
			if(index1.charAt(i) == index2.charAt(i)) {
				count++;
			} else {
				break;
			}
		}
		return count;
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
}
