package com.melrinia.registrator.primitives;

import com.melrinia.security.KeyStorageHelper;

/**
 * Скрипт-примитив. Отображает имя USB-носителя
 */
public class USBName extends TextField {	

	/**
	 * Отображает имя USB-носителя
	 */
	@Override
	public void loadValue() {
		// Shows the name of the device storage currently selected in KeyStorageHelper.
		setValue(KeyStorageHelper.getInstance().getDeviceStorage().getName());	 
	}		
	
	/**
	 * Не имеет смысла для данного примитива
	 * @see TextField#saveValue()
	 */
	@Override
	public void saveValue() {}
}
