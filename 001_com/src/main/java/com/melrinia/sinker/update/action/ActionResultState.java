/*
 * Lists the three outcomes an action can report, each with a readable description.
 */
package com.melrinia.sinker.update.action;

public enum ActionResultState {
	AR_OK("Действие выполнено"),
	AR_CANCEL("Действие отменено"),
	AR_FAIL("Ошибка при выполнении");
	
	private final String desc;

	private ActionResultState(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the desc
	 */
	public final String getDesc() {
		return desc;
	}
	
	@Override
	public final String toString() {
		return desc;
	}
}
