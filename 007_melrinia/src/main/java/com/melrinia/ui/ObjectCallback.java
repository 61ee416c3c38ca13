package com.melrinia.ui;

/**
 * Обратный вызов с передачей произвольного объекта.
 * 
 */
interface ObjectCallback {
	
	/**
	 * Процедура обратного вызова.
	 * 
	 * @param obj произвольный объект, связанный с вызовом.
	 */
	
	void accept(Object obj);
}
