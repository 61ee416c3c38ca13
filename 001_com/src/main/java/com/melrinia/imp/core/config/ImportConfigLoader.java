/*
 * Builds an ImportConfig from the classpath resource /import_config.xml, looked up through the
 * caller's class, and reads only the class attribute of the first factory element. If the resource
 * is absent, an empty config is returned and hasContentFactory reports false. Any parse or I/O
 * failure is wrapped in ImportCoreException.
 */
package com.melrinia.imp.core.config;

import com.melrinia.imp.core.exception.ImportCoreException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportConfigLoader {

	/**
	 * Загрузка конфигурации с настройками импорта.
	 * 
	 * @param clazz клиентский класс
	 * @return конфигурация импорта
	 */
	public ImportConfig load(Class<?> clazz) {
		ImportConfig importConfig = new ImportConfig();
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// The leading slash makes the lookup absolute from the classpath root instead of relative
		// to the caller's package. Try-with-resources closes the stream even when parsing throws.
		try (InputStream config = clazz.getResourceAsStream("/import_config.xml")) {
			if (config != null) {
				// внешние сущности и DTD не загружаются
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(config);
				
				NodeList factoryNodes = doc.getElementsByTagName("factory");
				for (int i = 0; i < factoryNodes.getLength(); i++) {
					Node factoryNode = factoryNodes.item(i);
					if (factoryNode.getNodeType() == Node.ELEMENT_NODE) {
						Element factoryElement = (Element) factoryNode;
						// The break means later factory elements are ignored. A factory element
						// without a class attribute yields an empty string from DOM getAttribute,
						// not null.
						importConfig.setContentFactory(factoryElement.getAttribute("class"));
						break;
					}
				}
			}
		} catch (Exception ex) {
			String errorLabel = "Ошибка при парсинге настроек импорта";
			throw new ImportCoreException(errorLabel, ex);
		}
		
		return importConfig;
	}
}
