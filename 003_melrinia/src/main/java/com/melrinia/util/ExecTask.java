package com.melrinia.util;

/**
 * Задача вызова события
 */
class ExecTask implements Runnable {
	/**
	 * Ключ события
	 */
	final String key;

	/**
	 * Наблюдаемый компонент
	 */
	final ComponentEventBinder value;

	/**
	 * Модель <-> Представление связка
	 */
	final ComponentEventBinder link;

	/**
	 * Создание задачи вызова события
	 *
	 * @param link модель <-> представление связка
	 * @param key ключ события
	 * @param value наблюдаемый компонент
	 */
	ExecTask(ComponentEventBinder link, String key, ComponentEventBinder value) {
		this.link = link;
		this.key = key;
		this.value = value;
	}

	/**
	 * Вызов события
	 */
	@Override
	public void run() {
		// Each run fires ACTION_EVENT through the shared HotkeyManager with the stored key and
		// component; link is not used here.
		HotkeyManager.getInstance().fireAction(ComponentEventBinder.ACTION_EVENT, key, value);
	}
}
