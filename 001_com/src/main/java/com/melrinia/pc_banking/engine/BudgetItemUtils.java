package com.melrinia.pc_banking.engine;

import serial.CountersException;

import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.ArraySort;

import java.text.MessageFormat;
import java.util.List;

public class BudgetItemUtils {
	private BudgetItemUtils() {}

	/**
	 *  Получает статью бюджета по коду и разрезу
	 *
	 * @param dao dao
	 * @param budgetId идентификатор бюджета
	 * @param code код статьи бюджета
	 * @param sectionId разрез бюджета
	 *
	 * @return статья бюджета
	 */
	public static BudgetItemInfo loadBudgetItem(IJeevesDao dao, long budgetId, String code, long sectionId)
			throws CountersException {
		// A missing item is a RuntimeException, not CountersException, so callers expecting the
		// checked type will not catch it.
		BudgetItemInfo bii = dao.loadBudgetItemInfo(budgetId, sectionId, code);
		if (bii == null) {
			throw new RuntimeException(
					MessageFormat.format("Статья не найдена по индентификатору бюджета: {0}, " +
							"идентификатору разреза: {1} и коду: {2}", budgetId, sectionId, code));
		}
		return bii;
	}

	/**
	 * Находит все родительские статьи бюджета
	 *
	 * @param dao dao
	 * @param budgetId идентификатор бюджета
	 * @param code код статьи бюджета
	 * @param sectionId разрез бюджета
	 *
	 * @return список родительских статей и статья бюджета
	 */
	public static BudgetItemInfo[] loadItemAndParents(IJeevesDao dao, long budgetId, String code, long sectionId)
			throws CountersException {
		BudgetItemInfo bii = loadBudgetItem(dao, budgetId, code, sectionId);
		// Elements 12 and 13 of the item content are passed as the bounds used to find its
		// ancestors.
		return buildSortedBudgetItemsArray(dao.listParentsBudgetItemInfo(budgetId, (Long) bii.content[12], (Long) bii.content[13]), bii);
	}

	/**
	 * Находит все дочерние статьи бюджета
	 *
	 * @param dao dao
	 * @param budgetId идентификатор бюджета
	 * @param code код статьи бюджета
	 * @param sectionId разрез бюджета
	 *
	 * @return список дочерних статей и статья бюджета
	 */
	public static BudgetItemInfo[] loadItemAndChildren(IJeevesDao dao, long budgetId, String code, long sectionId)
			throws CountersException {
		BudgetItemInfo bii = loadBudgetItem(dao, budgetId, code, sectionId);
		// Same bounds as for parents, used here to find descendants.
		return buildSortedBudgetItemsArray(dao.listChildrenBudgetItemInfo(budgetId, (Long) bii.content[12], (Long) bii.content[13]), bii);
	}

	/**
	 * Объединяет найденную статью бюджета с ее дочерними/родительскими, отсортировывает и возвращает
	 *
	 * @param list список найденных статей бюджета
	 * @param parent первоначальная статья бюджета
	 *
	 * @return отсортированные статью и ее дочерние/родительские статьи
	 */
	private static BudgetItemInfo[] buildSortedBudgetItemsArray(List<BudgetItemInfo> list, BudgetItemInfo parent)
			throws CountersException {
		// One slot more than the list so the starting item itself is included; an empty list
		// yields an array holding only that item.
		BudgetItemInfo[] ans = new BudgetItemInfo[list.size() + 1];
		int length = list.size();
		for (int i = 0; i < length; ++i) {
			ans[i] = list.get(i);
		}
		ans[ans.length - 1] = parent;
		// Сортируем результат
		ArraySort.sort(ans);
		return ans;
	}
}
