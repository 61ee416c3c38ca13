/*
 * Maps an action name to a new handler instance, matching "copy", "delete" and "exec" without
 * regard to case.
 */
package com.melrinia.sinker.update.action;

public class ActionFactory {
	private ActionFactory() {
	}

	public static IAction createAction(final String name) {
		final String actionName = normalizeActionName(name);

		// Each call builds a fresh handler; a null name, or any other name such as "move", ends in
		// IllegalStateException.
		if ("copy".equals(actionName))
			return new CopyFileDistAction();
		else if ("delete".equals(actionName))
			return new DeleteFileDistAction();
		else if ("exec".equals(actionName))
			return new ExecJavaAction();
		else
			throw new IllegalStateException("Для действия с именем '" + name + "' не найден класс обработчик");
	}

	private static String normalizeActionName(final String actionName) {
		if (actionName == null)
			throw new IllegalStateException("Отсутствует имя действия");
		return actionName.toLowerCase();
	}
}
