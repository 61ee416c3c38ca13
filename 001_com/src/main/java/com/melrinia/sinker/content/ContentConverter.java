/*
 * Converts documents between positional Object arrays, name-keyed maps, TypedContent, and Cp1251
 * text or bytes. Every conversion first gets the document's type definition from getDocDef. That
 * method returns a ContentMeta from a process-wide static Hashtable, or parses one from Handler's
 * template and caches it under the type the parsed definition reports. Types beginning with
 * "struct/" are never built on demand: they must have been registered through addRefDefinition
 * beforehand. Encoding and parsing are delegated to one shared TypedConverter.
 */
package com.melrinia.sinker.content;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Конвертер документов
 */
public class ContentConverter {

	/** парсер описания документа */
	private static final ContentMetaParser contentMetaParser = new ContentMetaParser();

	/** парсер секции описания ключей документа */
	private static final MetaSectionParser metaSectionParser = new MetaSectionParser();

	/** конвертер документа */
	private static final TypedConverter documentConverter = new TypedConverter();

	/** словарь шаблонов документов */
	private static final Hashtable<String, ContentMeta> docsDefs = new Hashtable<String, ContentMeta>();

	/**
	 * Every member is static, so instances are not needed.
	 */
	private ContentConverter() {
	}

	/**
	 * метод возвращает описание документа/типа данных, загружая его из метаинформации
	 *
	 * @param docType тип документа/данных
	 *
	 * @return описание типа
	 */
	public static ContentMeta getDocDef(final String docType) {
		// Hashtable rejects null keys, so a null docType throws NullPointerException here.
		ContentMeta result = ContentConverter.docsDefs.get(docType);

		if (result == null) {
			// A missing "struct/" definition is an error rather than a reason to load it, because
			// only addRefDefinition can supply one.
			if (docType.startsWith("struct/")) {
				throw new RuntimeException("Type definition '" + docType + "' is not found.");
			}

			MetaSection localMeta = MetaSection.EMPTY_SECTION;

			// Only "doc/" types get a per-type meta section; any other prefix is built with the
			// empty section.
			if (docType.startsWith("doc/")) {
				localMeta = loadMetaSection(docType);
			}

			result = addDocumentDefinition(Handler.getDocDefenition(docType), localMeta);
		}

		return result;
	}

	private static MetaSection loadMetaSection(final String docType) {
		final Map<String, Object> metaSectionContent = Handler.getDocMeta(docType);

		// Both a missing meta map and a null parse result fall back to EMPTY_SECTION, so the
		// caller never receives null.
		if (metaSectionContent == null) {
			return MetaSection.EMPTY_SECTION;
		}

		final MetaSection localMeta = ContentConverter.metaSectionParser.parseMeta(metaSectionContent);

		return (localMeta == null) ? MetaSection.EMPTY_SECTION : localMeta;
	}

	/**
	 * Создает и возвращает описание документа по его шаблону.
	 *
	 * @param def  шаблон документа
	 *
	 * @return описание документа
	 */
	public static ContentMeta addDocumentDefinition(final XmlElement def) {
		// Building a definition through this overload replaces any cached entry of the same type.
		return addDocumentDefinition(def, MetaSection.EMPTY_SECTION);
	}

	/**
	 * Добавляет описание дополнительного справочника в кеш
	 *
	 * @param refDef описание справочника
	 */
	public static void addRefDefinition(final ContentMeta refDef) {
		addRefDefinition(refDef.getType(), refDef);
	}

	/**
	 * Добавляет описание дополнительного справочника в кеш
	 *
	 * @param key    ключ в кеше
	 * @param refDef описание справочника
	 */
    public static void addRefDefinition(final String key, final ContentMeta refDef) {
        // The key can differ from refDef.getType(), which lets one definition be cached under an
        // alias.
        docsDefs.put(key, refDef);
    }

	private static ContentMeta addDocumentDefinition(final XmlElement def, final MetaSection meta) {
		final ContentMeta contentMeta = ContentConverter.contentMetaParser.parseMeta(def, meta, null);

		// The cache key is the type the parsed definition reports, not the docType the caller
		// asked for. If the two differ, later getDocDef calls for that docType miss the cache and
		// parse the template again.
		ContentConverter.docsDefs.put(contentMeta.getType(), contentMeta);
		return contentMeta;
	}

	/**
	 * Создает типизированный документ с заполненными значениями самих полей
	 *
	 * @param type   тип документа
	 * @param values значения полей
	 *
	 * @return типизированный документ
	 */
	public static TypedContent toTypedContent(final String type, final Object[] values) {
		// Passing true makes the keys field names rather than numeric ids.
		return toTypedContent(type, values, true);
	}

	public static TypedContent toTypedContentWithType(final InputStream stream) throws IOException {
		// The definition is chosen by the type read from the stream itself. The overload below
		// takes the definition the caller names instead.
		return documentConverter.parseWithTypeFrom(stream);
	}

	public static TypedContent toNamedTypedContentWithType(final String defType, final InputStream stream) throws IOException {
		return documentConverter.parseWithTypeFrom(getDocDef(defType), stream);
	}

	/**
	 * values is indexed by field id. A list field's slot holds an array of rows, and each row is
	 * an Object[] passed to the list definition. Keys are flattened as list.row.field: a list
	 * field "rows" with id 3 and a row field "sum" with id 1 gives "rows.1.sum" for the second
	 * row, or "3.1.1" when useNames is false.
	 */
	public static TypedContent toTypedContent(final String defType, final Object[] values,
			final boolean useNames) {
		final TypedContent result = new TypedContent(defType);
		final ContentMeta def = getDocDef(defType);

		for (final ContentField field : def.getFields()) {
			if (field.isListField()) {
				final ContentMeta listDef = def.getRecordMeta(field.getName());
				// An array too short to reach this list field's id makes the whole list get
				// skipped instead of throwing. Scalar fields are not guarded this way.
				if (values.length > field.getId()) {
					final Object[] rows = (Object[]) values[field.getId()];

					for (int i = 0; i < rows.length; i++) {
						final Object[] rowValues = (Object[]) rows[i];

						for (final ContentField listField : field.getFields()) {
							result.put(useNames ? field.getName() + "." + i + "." + listField.getName()
									: field.getId() + "." + i + "." + listField.getId(),
									listDef.getStringValue(listField, rowValues));
						}
					}
				}
			} else {
				final String value = def.getStringValue(field, values);

				result.put(useNames ? field.getName() : String.valueOf(field.getId()), value);
			}
		}

		return result;
	}

	/**
	 * Every list field must map to a List of row maps. If it is absent, rows is null and
	 * rows.size() throws NullPointerException. Missing scalar values are passed to convertToString
	 * as null.
	 */
	public static TypedContent toTypedContent(final String defType, final Map<String, Object> values) {
		final TypedContent result = new TypedContent(defType);
		final ContentMeta def = getDocDef(defType);

		for (final ContentField field : def.getFields()) {
			if (field.isListField()) {
				final List<Map<String, Object>> rows =
						(List<Map<String, Object>>) values.get(field.getName());

				for (int i = 0; i < rows.size(); i++) {
					final Map<String, Object> rowValues = rows.get(i);

					for (final ContentField listField : field.getFields()) {
						result.put(field.getName() + "." + i + "." + listField.getName(),
								ContentField.convertToString(listField, rowValues.get(listField.getName())));
					}
				}
			} else {
				final String value = ContentField.convertToString(field, values.get(field.getName()));

				result.put(field.getName(), value);
			}
		}

		return result;
	}

	public static TypedContent convertImportDocument(final String defType, final Map<String, String> contentMap) {
		final TypedContent document = new TypedContent(defType);
		final ContentMeta docMeta = getDocDef(defType);

		// Only keys the definition accepts are copied. Values are trimmed and blank ones become
		// null, so "  12 " is stored as "12" and "   " as null.
		contentMap.keySet().stream().filter(docMeta::acceptKey).forEach(key -> {
			String value = contentMap.get(key);
			if (value != null) {
				value = value.trim();

				if (value.length() == 0) {
					value = null;
				}
			}

			document.put(key, value);
		});

		return document;
	}

	public static Map<String, Object> convertTypedContentToMap(final TypedContent document) {
		final Map<String, Object> map = new HashMap<String, Object>();
		final ContentMeta def = getDocDef(document.getType());

		for (int i = 0; i < def.getFieldCount(); i++) {
			final ContentField field = def.getField(i);

			if (field.isListField()) {
				final TypedContentList listField = document.getListField(field.getName());
				// List fields are stored as TypedContent rows, not as maps. Scalar fields keep
				// their string form.
				map.put(field.getName(), listField.getList());
			} else {
				map.put(field.getName(), document.get(field.getName()));
			}
		}

		return map;
	}

	/**
	 * Создает массив значений полей документа из типизированного документа
	 *
	 * @param document типизированный документ
	 *
	 * @return массив значений полей
	 */
	public static Object[] fromTypedContent(final TypedContent document) {
		return fromTypedContent(document, true);
	}

	/**
	 * Reverses the array form of toTypedContent: storeName chooses name keys or id keys. Top-level
	 * slots follow field position i, while row slots follow each row field's id. Row ids must
	 * therefore lie between 0 and the row field count minus 1.
	 */
	public static Object[] fromTypedContent(final TypedContent document, final boolean storeName) {
		final ContentMeta meta = getDocDef(document.getType());
		final Object[] fields = new Object[meta.getFieldCount()];

		for (int i = 0; i < fields.length; i++) {
			final ContentField field = meta.getField(i);

			if (field.isListField()) {
				final TypedContentList listField =
						document.getListField(storeName ? field.getName() : String.valueOf(field.getId()));
				final List<TypedContent> list = listField.getList();
				// The row definition is looked up by name even when the row keys are ids.
				final ContentField listMeta = meta.getListField(field.getName());
				final Object[] rows = new Object[list.size()];

				for (int j = 0; j < list.size(); j++) {
					final TypedContent rowContent = list.get(j);
					final Object[] rowFields = new Object[listMeta.getFieldCount()];

					for (final ContentField rowField : listMeta.getFields()) {
						final String stringValue =
								rowContent.get(storeName ? rowField.getName() : String.valueOf(rowField.getId()));
						final Object typedValue = rowField.getTypedValue(stringValue);

						rowFields[rowField.getId()] = typedValue;
					}

					rows[j] = rowFields;
				}

				fields[i] = rows;
			} else {
				final String stringValue =
						document.get(storeName ? field.getName() : String.valueOf(field.getId()));
				final Object typedValue = field.getTypedValue(stringValue);

				fields[i] = typedValue;
			}
		}

		return fields;
	}

	/** Кодирует документ в последовательность байтов */
	public static byte[] getEncoded(final boolean useRec, final boolean useTab,
			final TypedContent doc) {
		final ContentMeta meta = getDocDef(doc.getType());

		return ContentConverter.documentConverter.getEncoded(useRec, useTab, meta, doc);
	}

	public static String fromTypedContentToString(final TypedContent param) throws IOException {
		try (ByteArrayOutputStream content = new ByteArrayOutputStream()) {
			ContentConverter.documentConverter.writeTypedContent(ContentConverter.getDocDef(param.getType()), param, content);

			// Cp1251 is also used by mapToBytes, toContent and toContentList, so text written here
			// parses back the same way.
			return content.toString("Cp1251");
		}
	}

	/**
	 * Метод записывает TypedContent в OutputStream для аттачей */
	public static void toOutputStreamForAttach(final TypedContent content, final OutputStream out)
			throws IOException {
		// Unlike the other writers, this one does not look up a type definition.
		ContentConverter.documentConverter.writeContent(content, out);
	}


	public static void toOutputStreamFromMap(final Map<String, String> content, final OutputStream out)
			throws IOException {

		ContentConverter.documentConverter.writeMap(content, out);
	}

	/**
	 * Преобразует Map<String, Object> в последовательность байтов.
	 *
	 * @param type          тип документа
	 * @param contentRecord значения полей
	 *
	 * @return последовательность байтов в кодировке Cp1251
	 *
	 * @throws IOException ошибка записи
	 */
	public static byte[] mapToBytes(final String type, final Map<String, Object> contentRecord)
			throws IOException {
		final TypedContent result = toTypedContent(type, contentRecord);

		return fromTypedContentToString(result).getBytes("Cp1251");
	}

	public static String toDocumentString(final Content content) throws IOException {
		try (ByteArrayOutputStream data = new ByteArrayOutputStream()) {
			ContentConverter.documentConverter.writeContent(content, data);
			return data.toString("Cp1251");
		}
	}

	public static Content toContent(final String s) throws IOException {
		return toContent(new ByteArrayInputStream(s.getBytes("Cp1251")));
	}

	@SuppressWarnings("UnusedCatchBlock")
	public static List<Content> toContentList(final String s) {
		final List<Content> result = new ArrayList<Content>();

		try (ByteArrayInputStream src = new ByteArrayInputStream(s.getBytes("Cp1251"))) {
			// ByteArrayInputStream.available reports the bytes left, so one document is parsed
			// after another until the input is used up. An empty string yields an empty list, and
			// any exception ends the loop while keeping the documents already parsed.
			while (src.available() != 0) {
				result.add(toContent(src));
			}
		} catch (final Exception e) {
		}

		return result;
	}

	public static Map<String, Object> toObjectMap(
			@SuppressWarnings("TypeMayBeWeakened") final PersistentDocument document) {
		// The content goes through TypedContent first, so the map is keyed by field names.
		final TypedContent content = toTypedContent(document.getType(), document.getContent());
		return ContentConverter.convertTypedContentToMap(content);
	}

	private static Content toContent(final InputStream src) throws IOException {
		final TypedContent result = ContentConverter.documentConverter.parseWithTypeFrom(src);
		// Drops the "Content-Type" entry so that it is not returned as a document field.
		result.remove("Content-Type");

		return result;
	}

}
