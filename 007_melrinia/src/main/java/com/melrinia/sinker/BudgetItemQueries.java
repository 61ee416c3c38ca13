package com.melrinia.sinker;

import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.DataSession;
import com.melrinia.ui.MergeSort;
import com.melrinia.ui.ObjectQuery;
import com.melrinia.ui.ObjectSet;

/**
 * Утилита упрощения работы с записями классификатора
 */
public class BudgetItemQueries
	{
	private BudgetItemQueries()
		{
		}

	public static BudgetItemInfo findBudgetItem(DataSession session, long transpId, String effectCode, long effectYear) throws ChainedException
		{
		ObjectQuery q = new ObjectQuery(BudgetItemInfo.class,
											"content.0=={0} && content.1=={1} && content.14=={2}");
		q.setParameter(0, Long.valueOf(transpId)).setParameter(1, effectCode);
		q.setParameter(2, Long.valueOf(effectYear));
		ObjectSet recs = session.execute(q);
		// Throws if no record matches; with several matches the first one returned is used.
		BudgetItemInfo rec = (BudgetItemInfo)recs.get(0);
		return rec;
		}

	public static BudgetItemInfo[] findEarlierItems(DataSession session, long transpId, String effectCode, long effectYear) throws ChainedException
		{
		BudgetItemInfo biinfo = findBudgetItem(session, transpId, effectCode, effectYear);
		BudgetItemInfo[] earlier = findBudgetItems(session, transpId, biinfo,
				"content.0=={0} && content.12<{1} && content.13>{2}");
		return earlier;
		}

	public static BudgetItemInfo[] findLaterItems(DataSession session, long transpId, String effectCode, long effectYear) throws ChainedException
		{
		BudgetItemInfo biinfo = findBudgetItem(session, transpId, effectCode, effectYear);
		BudgetItemInfo[] earlier = findBudgetItems(session, transpId, biinfo,
				"content.0=={0} && content.12>{1} && content.13<{2}");
		return earlier;
		}

	private static BudgetItemInfo[] findBudgetItems(DataSession session, long transpId,
														   BudgetItemInfo biinfo,
														   String query) throws ChainedException
		{
		ObjectQuery q = new ObjectQuery(BudgetItemInfo.class,
											query);
		q.setParameter(0, Long.valueOf(transpId)).setParameter(1, biinfo.content[12]);
		q.setParameter(2, biinfo.content[13]);
		ObjectSet recs = session.execute(q);
		// One extra slot holds the reference item itself, so the result is never empty and always
		// includes it.
		BudgetItemInfo[] earlier = new BudgetItemInfo[recs.size() + 1];
		for (int i = 0; i < recs.size(); i++)
			earlier[i] = (BudgetItemInfo)recs.get(i);
		earlier[earlier.length - 1] = biinfo;
		// The combined array, including the reference item, is ordered by MergeSort and not by the
		// query.
		MergeSort.sort(earlier);
		return earlier;
		}
	}
