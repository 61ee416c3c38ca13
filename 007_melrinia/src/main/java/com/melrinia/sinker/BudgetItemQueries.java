/*
 * Looks up BudgetItemInfo classifier records and the records related to one of them. Both public
 * finders first fetch a base record by transport id, code and year. They then run a second query
 * for records with the same transport id whose content[12] and content[13] fall on opposite sides
 * of the base record's values: earlier takes smaller 12 and larger 13, later the reverse. The base
 * record is added to the matches and the whole array is sorted with MergeSort before it is
 * returned.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.MergeSort;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

/**
 * Утилита упрощения работы с записями классификатора
 */
public class BudgetItemQueries
	{
	private BudgetItemQueries()
		{
		}

	/**
	 * Binds {0}, {1} and {2} to content[0], content[1] and content[14] and returns the first
	 * record of the result.
	 */
	public static BudgetItemInfo findBudgetItem(DatabaseSession session, long transpId, String effectCode, long effectYear) throws ChainedException
		{
		ObjectQuery q = new ObjectQuery(BudgetItemInfo.class,
											"content.0=={0} && content.1=={1} && content.14=={2}");
		q.setParameter(0, Long.valueOf(transpId)).setParameter(1, effectCode);
		q.setParameter(2, Long.valueOf(effectYear));
		SortableObjectSet recs = session.query(q);
		return (BudgetItemInfo)recs.getObject(0);
		}

	public static BudgetItemInfo[] findEarlierItems(DatabaseSession session, long transpId, String effectCode, long effectYear) throws ChainedException
		{
		BudgetItemInfo biinfo = findBudgetItem(session, transpId, effectCode, effectYear);
		BudgetItemInfo[] earlier = findBudgetItems(session, transpId, biinfo,
				"content.0=={0} && content.12<{1} && content.13>{2}");
		return earlier;
		}

	public static BudgetItemInfo[] findLaterItems(DatabaseSession session, long transpId, String effectCode, long effectYear) throws ChainedException
		{
		BudgetItemInfo biinfo = findBudgetItem(session, transpId, effectCode, effectYear);
		BudgetItemInfo[] earlier = findBudgetItems(session, transpId, biinfo,
				"content.0=={0} && content.12>{1} && content.13<{2}");
		return earlier;
		}

	/**
	 * The array has one slot more than the query result, so the base record always goes last and
	 * is then moved by the sort like any other entry.
	 */
	private static BudgetItemInfo[] findBudgetItems(DatabaseSession session, long transpId,
														   BudgetItemInfo biinfo,
														   String query) throws ChainedException
		{
		ObjectQuery q = new ObjectQuery(BudgetItemInfo.class,
											query);
		// Parameters {1} and {2} take the base record's own content[12] and content[13] as they
		// are, so the template decides which way each comparison points.
		q.setParameter(0, Long.valueOf(transpId)).setParameter(1, biinfo.content[12]);
		q.setParameter(2, biinfo.content[13]);
		SortableObjectSet recs = session.query(q);
		BudgetItemInfo[] earlier = new BudgetItemInfo[recs.size() + 1];
		for (int i = 0; i < recs.size(); i++)
			earlier[i] = (BudgetItemInfo)recs.getObject(i);
		earlier[earlier.length - 1] = biinfo;
		MergeSort.sort(earlier);
		return earlier;
		}
	}
