/*
 * Searches address objects of one kind in the database returned by SinkerServer.getCladdrDb. The
 * kind given to the constructor picks the persistent class through typeClassMap and also bounds
 * the code range used for child searches. findByName, findParent and findChildren wrap the set
 * returned by queryObjects in a CladdrResultAdapter, while findObject picks a single object from
 * that set. queryObjects builds one filter string that joins, with " && ", an optional name test,
 * an optional code range under a parent and an optional type taken from an abbreviation lookup.
 */
package com.melrinia.ui;

import com.melrinia.sinker.claddr.CladdrObjectsIterator;

import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CladdrCity;
import com.melrinia.sinker.core.CladdrDistrict;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.CladdrObjectType;
import com.melrinia.sinker.core.CladdrRegion;
import com.melrinia.sinker.core.CladdrSettlement;
import com.melrinia.sinker.core.CladdrStreet;
import com.melrinia.sinker.ServiceException;

import java.util.Enumeration;
import java.util.HashMap;

public class CladdrSearch extends CladdrHandler {
	
	public static final Class regionClass = CladdrRegion.class;
	public static final Class districtClass = CladdrDistrict.class;
	public static final Class cityClass = CladdrCity.class;
	public static final Class settlementClass = CladdrSettlement.class;
	public static final Class streetClass = CladdrStreet.class;
	
	/**
	 * Keys are Long, so every lookup must pass a Long as classForType does; an Integer key with
	 * the same value would not be equal and would find nothing.
	 */
	public static final HashMap typeClassMap = new HashMap(CladdrObject.TYPES.length);
	static  {
		typeClassMap.put(new Long(16L), regionClass);
		typeClassMap.put(new Long(8L), districtClass);
		typeClassMap.put(new Long(4L), cityClass);
		typeClassMap.put(new Long(2L), settlementClass);
		typeClassMap.put(new Long(1L), streetClass);
	}
	 
	/**
	 * An unmapped kind is only reported here, when a query is built, not when the search object is
	 * constructed.
	 */
	private static Class classForType(Long type) {
		Class r = (Class)typeClassMap.get(type);
		if (r != null)
			return r;
		throw new IllegalArgumentException("Unknown claddr object type: " + type);
		   
	}
	
	private DatabaseSession repository;

	public CladdrSearch(int kind) throws ServiceException {
		super(kind);
		// The repository is fetched once per search object and reused by every query it runs.
		repository = SinkerServer.getCladdrDb();
	}
	/**
	 * Find claddr object by name among all items.
	 * @param code long
	 * @param name String
	 * @return CladdrObjectsIterator
	 * @throws ChainedException
	 */
	public CladdrObjectsIterator findByName(long code, String name) throws ChainedException {
		// With a null abbreviation no type lookup happens, so the result is every object of this
		// kind whose name matches exactly.
		return findParent(code, name, null);
	}
	/**
	 * Find objects with the exact name and abbreviation.
	 * @param code long
	 * @param name String
	 * @param abbrev String
	 * @return CladdrObjectsIterator
	 * @throws ChainedException
	 */
	@Override
	public CladdrObjectsIterator findParent(long code, String name, String abbrev) throws ChainedException {
		// Passing true selects the exact "name==" test.
		SortableObjectSet fv = queryObjects(code, name, abbrev, true);
		return new CladdrResultAdapter(fv);
	}

	@Override
	public CladdrObjectsIterator findChildren(long parentCode, String namePrefix, String abbrev) throws ChainedException {
		// Passing false makes queryObjects use the "hasIgnoreCase" operator instead of the exact
		// "==" test on the name.
		return  new CladdrResultAdapter(queryObjects(parentCode, namePrefix, abbrev, false));
	}

	
	@Override
	public CladdrObject findObject(long code, String name, String abbr, String index)
			throws ChainedException {
			// Uses the exact-name query; the index argument only matters when more than one object
			// matches.
			SortableObjectSet objectSet = queryObjects(code, name, abbr, true);
			int l = objectSet.size();
			// With several matches, the first object whose getIndex equals index wins; a null
			// index means no match, so null is returned.
			if (l > 1) {
				Enumeration enumeration = objectSet.enumerate();
				while (enumeration.hasMoreElements()) {
					CladdrObject cObject = (CladdrObject) enumeration.nextElement();
					if (index != null && cObject.getIndex().equals(index)) {
						// The returned object gets the caller's abbreviation written into it, even
						// when abbr is null.
						cObject.setAbbrev(abbr);
						return cObject;
					}
				}
			} else if (l == 1)	{
				// A single match is returned without comparing its index.
				CladdrObject cobject = (CladdrObject) objectSet.getObject(0);
				cobject.setAbbrev(abbr);
				return cobject;
			}
			// Reached on zero matches, or on several matches with none carrying the given index.
			return null;
	}

    /**
     * The address object type stored under the given abbreviation, or null when there is none.
     */
    private CladdrObjectType lookupType(String abbrev) throws ChainedException {
        // The abbreviation goes in as query parameter {0} instead of being pasted into the text;
        // when several types share it, the first one is used.
        SortableObjectSet types = repository.query(new ObjectQuery(CladdrObjectType.class, "abbrev == {0}", abbrev));
        return types.size() == 0 ? null : (CladdrObjectType) types.getObject(0);
    }

    private SortableObjectSet queryObjects(long parentCode, String name, String abbrev, boolean wholeWord) throws ChainedException {
               CladdrObjectType typeDesc = null;
               // An abbreviation with no stored type leaves typeDesc null, so no type condition is
               // added and the search is not narrowed.
               if (abbrev != null)
                       typeDesc = lookupType(abbrev);
               StringBuffer query = new StringBuffer();
               String qbasicname = name;
               // Null, empty or whitespace-only names add no name condition.
               if (qbasicname != null && qbasicname.trim().length() > 0) {
                       if (wholeWord)
                               query.append("name==\"").append(qbasicname).append("\"");
                       else
                    	   query.append("name hasIgnoreCase \"").append(qbasicname).append("\"");
               }
               
               // A parent code of 0 means no parent, so no range is added; for example, a name, a
               // parent and a type give name=="X" && code>=min && code<=max && type==t.
               if (parentCode != 0) {
               	CladdrObject.ChildsRange exchm = CladdrObject.getChildsRange(parentCode, this.getKind()); 
               	   if (query.length() > 0)
               		   query.append(" && ");
                  query.append("code>=").append(exchm.getMinValue()).append(" && code<=").append(exchm.getMaxValue());
               }
               if (typeDesc != null) {
                       if (query.length() > 0)
                               query.append(" && ");
                       query.append("type==").append(new Integer(typeDesc.type));
               }
               // When no condition was added, null is passed as the filter in place of an empty
               // string.
               ObjectQuery oq  = new ObjectQuery(classForType(new Long(getKind())), 
            		   						(query.length() == 0)? null: query.toString());
               return repository.query(oq);
               
       }

}
