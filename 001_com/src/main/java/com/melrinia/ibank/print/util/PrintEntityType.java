/*
 * Divides print entities into documents and everything else, each with a Russian display label.
 */
package com.melrinia.ibank.print.util;

/**
 * Тип сущности перечня печатных форм.
 */
public enum PrintEntityType {

	DOC("Документы"),
	OTHER("Прочее");

	private final String description;

	PrintEntityType(String description) {
		this.description = description;
	}

	public final String getDescription() {
		return this.description;
	}

}
