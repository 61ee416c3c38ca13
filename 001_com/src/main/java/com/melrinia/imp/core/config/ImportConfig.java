package com.melrinia.imp.core.config;

/**
 * Конфигурация модуля по умолчанию.
 * Используется файл `import_config.xml` из classpath
 * 
 * <pre>
 * Пример содержимого конфигурации:
 * ========================
 * &lt;factories&gt;
 *   &lt;factory class="com.melrinia.imp.context.impl.DefaultContentFactory"/&gt;
 * &lt;/factories&gt;
 * ========================
 * </pre>
 */
public class ImportConfig {

	/**
	 * Holds the class name from the first factory element's class attribute; null when no such
	 * element was read.
	 */
	private String contentFactory;

	/** получить имя класса ContentFactory и наследников, кастомизация **/
	public String getContentFactory() {
		return contentFactory;
	}

	/** задать имя класса ContentFactory и наследников, кастомизация **/
	public void setContentFactory(String contentFactory) {
		this.contentFactory = contentFactory;
	}
	
	/**
	 * Проверка наличия определения фабрики контекста в файле настройки.
	 * 
	 * @return true - если содержит
	 */
	public boolean hasContentFactory() {
		// Only null counts as absent: a factory element without a class attribute yields an empty
		// string, which still reports true here.
		return contentFactory != null;
	}
}
