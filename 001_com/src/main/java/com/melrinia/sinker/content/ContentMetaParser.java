/*
 * Builds a ContentMeta from an XML element by reading its type, id and description attributes,
 * turning each <field> child into a ContentField and reading an optional <key> child into
 * KeyFieldInfo. A field whose formater is "list" becomes a ContentFields holding its own nested
 * <field> children. When a class is supplied, names from class_field_name and CLASS_FIELD_NAME are
 * resolved against the public fields of that class, and an unknown name aborts the parse with
 * IllegalStateException. The parser keeps no state between calls.
 */
package com.melrinia.sinker.content;

import com.melrinia.sinker.thesaurus.IRef;
import com.melrinia.util.XmlElement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/** <p>Парсер XML с метаданными содержимого. </p> */
public class ContentMetaParser {
	/**
	 * The only attribute names allowed on <key>; any other name aborts parsing of the whole
	 * element.
	 */
	private static final List<String> KEY_ATTRIBUTES = Arrays.asList("ABSENT", "CLASS_FIELD_NAME", "CONTENT_FIELD_NAME", "CONTENT_ID_NAME");

	/**
	 * With no class given, no reflection checks run and every parsed field has a null class Field.
	 */
	public ContentMeta parseMeta(XmlElement x) {
		return parseMeta(x, MetaSection.EMPTY_SECTION, null);
	}

	public ContentMeta parseMeta(XmlElement x, Class<IRef> classForFields) {
		return parseMeta(x, MetaSection.EMPTY_SECTION, classForFields);
	}

	public ContentMeta parseMeta(XmlElement x, MetaSection metaSection, Class<IRef> classForFields) {
		String type = x.getStringAttribute("type");
		String id = x.getStringAttribute("id");
		String desc = x.getStringAttribute("description");
		List<ContentField> fields = parseFields(x, classForFields);
		KeyFieldInfo key = parseKey(x, classForFields, type);
		return new ContentMeta(type, id, desc, fields, metaSection, key);
	}

	/**
	 * Returns null when there is no <key> child or when its ABSENT attribute reads as "true", so
	 * callers must allow a missing key.
	 */
	private KeyFieldInfo parseKey(XmlElement x, Class<IRef> classForFields, String type) {
		XmlElement key = x.getSingleNode("key");
		KeyFieldInfo keyInfo = null;
		if (key != null && !key.getBooleanAttribute("ABSENT", "true", "false", false)) {
			// Every attribute name is checked before any value is read, so a misspelt name such as
			// CLASS_FIELD fails even if the required ones are present.
			for (Enumeration<String> attributeNames = key.enumerateAttributeNames(); attributeNames.hasMoreElements();) {
				if (!KEY_ATTRIBUTES.contains(attributeNames.nextElement())) {
					throw new IllegalStateException("Не корректные атрибуты ключа для справочника " + type);
				}
			}
			String classFiledName = key.getStringAttribute("CLASS_FIELD_NAME");
			if (classFiledName == null) {
				throw new IllegalStateException("Не задан обязательный аттрибут CLASS_FIELD_NAME для ключа справочника " + type);
			}
			// Проверяем, существует ли такое поле в классе.
			getClassField(classFiledName, classForFields);
			String contentFieldName = key.getStringAttribute("CONTENT_FIELD_NAME");
			String idName = key.getStringAttribute("CONTENT_ID_NAME");
			// Without CONTENT_ID_NAME the id column name defaults to "ID".
			if (idName == null) {
				idName = "ID";
			}
			keyInfo = new KeyFieldInfo(classFiledName, contentFieldName, idName);
		}
		return keyInfo;
	}

	/**
	 * Строит список полей элемента по его дочерним узлам &lt;field>.
	 * 
	 * @param x
	 *            элемент с описанием полей.
	 * @return список полей типа {@link ContentField}.
	 */
	private List<ContentField> parseFields(XmlElement x, Class<IRef> classForFields) {
		List<ContentField> list = new ArrayList<ContentField>();
		Enumeration<?> e = x.getNodes("field");
		while (e.hasMoreElements()) {
			list.add(parseField((XmlElement) e.nextElement(), classForFields));
		}
		return list;
	}

	private ContentField parseField(XmlElement x, Class<IRef> classForFields) {
		String formater = x.getStringAttribute("formater");
		// The formater is compared ignoring case, so "LIST" also selects list parsing.
		return "list".equalsIgnoreCase(formater) ? parseListField(x) : parsePlainField(x, classForFields);
	}

	private ContentField parsePlainField(XmlElement x, Class<IRef> classForFields) {
		int id = x.getIntAttribute("id");
		// The name is upper-cased, and online_name falls back to its lower-case form, e.g.
		// name="Sum" gives "SUM" and online name "sum".
		String name = x.getStringAttribute("name").toUpperCase();
		String onlineName = x.getStringAttribute("online_name", name.toLowerCase());
		String desc = x.getStringAttribute("desc");
		// A plain field is required unless required is exactly "0", so a missing attribute means
		// required; list fields use the opposite default.
		boolean required = !"0".equals(x.getStringAttribute("required"));
		String formater = x.getStringAttribute("formater");
		String formaterRule = x.getStringAttribute("formater-rule");
		// Excluded only when exclude is exactly "1"; any other value or none keeps the field.
		boolean excluded = "1".equals(x.getStringAttribute("exclude"));
		String classFieldName = x.getStringAttribute("class_field_name");
		Field classField = getClassField(classFieldName, classForFields);
		boolean restrictChars = x.getBooleanAttribute("restrict-chars", "1", "0", false);
		return new ContentField(id, name, onlineName, desc, required, formater, formaterRule, excluded, classField, restrictChars);
	}

	/**
	 * Returns null when either the name or the class is missing. Class.getField sees only public
	 * fields, inherited ones included.
	 */
	private Field getClassField(String classFieldName, Class<?> classForFields) {
		if (classFieldName == null || classForFields == null) {
			return null;
		}
		try {
			return classForFields.getField(classFieldName);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException("Не найдено поле " + classFieldName + " в классе " + classForFields.getName(), e);
		}
	}

	/**
	 * Парсит поле-список (formater="list").
	 * 
	 * @param x
	 *            Узел поля.
	 * @return {@link ContentFields} объект списка.
	 */
	private ContentFields parseListField(XmlElement x) {
		int id = x.getIntAttribute("id");
		String name = x.getStringAttribute("name");
		// Unlike plain fields, a list field is required only when required is exactly "1".
		boolean required = "1".equals(x.getStringAttribute("required"));
		String desc = x.getStringAttribute("desc");
		// Subfields are parsed with no class, so none of them carries a class Field and none is
		// checked by reflection.
		List<ContentField> fields = parseFields(x, null);
		return new ContentFields(id, name, desc, required, fields);
	}

}
