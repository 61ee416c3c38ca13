/*
 * Reads and writes content as lines of name=value text ended by an empty line. In values the
 * escapes \\ and \n stand for a backslash and a newline. parseWithTypeFrom decodes lines with the
 * configured encoding and, when given a ContentMeta, maps numeric ids such as "7.0.2" to field
 * names. writeTypedContent writes fields in metadata order using ids, writeMap writes any map as
 * it stands, and getEncoded builds an unescaped text view packed two bytes per character. Writers
 * always encode with Cp1251, whatever encoding was set.
 */
package com.melrinia.sinker.content;

import com.melrinia.sinker.web.protocol.Content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class TypedConverter {
	/**
	 * Used only to decode lines while parsing.
	 */
	private final String encoding;

	public TypedConverter() {
		this("Cp1251");
	}

	public TypedConverter(String encoding) {
		this.encoding = encoding;
	}

	public TypedContent parseWithTypeFrom(InputStream input) throws IOException {
		return parseWithTypeFrom(null, input);
	}

	/**
	 * Reads one line per outer pass and stops at an empty line or at the end of the stream. A
	 * single leading '\r' is dropped before the first line.
	 */
	public TypedContent parseWithTypeFrom(ContentMeta meta, InputStream input) throws IOException {
		TypedContent content = new TypedContent();
		// Grows by doubling whenever a line does not fit.
		byte[] line = new byte[80];
		// Байт, который нужно дописать после текущего (одиночный '\r').
		int pending = 0;
		int current = input.read();
		if (current == '\r') {
			current = input.read();
		}
		// A line that starts with '\n' is the empty terminator line.
		while (current != '\n' && current >= 0) {
			int pos = 0;
			int nextChar;
			while (current != '\n' && current >= 0) {
				// "\\\\" becomes one backslash and "\\n" a newline. Any other character after a
				// backslash keeps the backslash and is handled in the next step, so "\\x" stays as
				// a backslash followed by x.
				if (current == '\\') {
					int escaped = input.read();
					switch (escaped) {
					case '\\':
						current = '\\';
						nextChar = input.read();
						break;
					case 'n':
						current = '\n';
						nextChar = input.read();
						break;
					default:
						nextChar = escaped;
						current = '\\';
					}
				} else {
					nextChar = input.read();
					// CRLF collapses to LF, while a lone '\r' is kept through pending and written
					// right after the current byte.
					if (nextChar == '\r') {
						nextChar = input.read();
						if (nextChar != '\n') {
							pending = '\r';
						}
					}
				}
				// Checking pos + 1 leaves room for both the current byte and a pending '\r'.
				if (pos + 1 >= line.length) {
					byte[] larger = new byte[line.length * 2];
					System.arraycopy(line, 0, larger, 0, pos);
					line = larger;
				}
				line[pos++] = (byte) current;
				if (pending != 0) {
					line[pos++] = (byte) pending;
					pending = 0;
				}
				current = nextChar;
			}
			// The line has ended at '\n' or at the end of the stream; this reads the first
			// character of the next line.
			current = input.read();
			// "\r\n" here becomes the empty terminator line, but a lone '\r' is appended to the
			// line just read.
			if (current == '\r') {
				current = input.read();
				if (current != '\n') {
					if (pos >= line.length) {
						byte[] larger = new byte[line.length * 2];
						System.arraycopy(line, 0, larger, 0, pos);
						line = larger;
					}
					line[pos++] = '\r';
				}
			}
			String s = new String(line, 0, pos, encoding);
			// The line is split at its first '=', so values may contain '='; a line with no '=' is
			// skipped.
			int i = s.indexOf('=');
			if (i != -1) {
				String name = s.substring(0, i);
				if (meta != null) {
					int mainId = name.indexOf('.');
					// "5" maps to field 5; "7.0.2" maps to list field 7, row 0, subfield with
					// id 2.
					if (mainId == -1) {
						name = meta.getField(Integer.valueOf(name)).getName();
					} else {
						ContentField mainField = meta.getField(Integer.valueOf(name.substring(0, mainId)));
						String mainName = mainField.getName();
						// Only the subfield id comes after the second dot, and the row index text
						// is kept as it is: with field 7 named ITEMS and subfield 2 named PRICE,
						// "7.0.2" becomes "ITEMS.0.PRICE", the form TypedContentList reads.
						int underId = name.indexOf('.', mainId + 1);
						int subId = Integer.parseInt(name.substring(underId + 1));
						ContentField underField = null;
						for (ContentField uf : mainField.getFields()) {
							if (uf.getId() == subId) {
								underField = uf;
								break;
							}
						}
						String underName = underField.getName();
						name = mainName + '.' + name.substring(mainId + 1, underId) + '.' + underName;
					}
				}
				String value = s.substring(i + 1);
				// An empty value is stored as null, so "5=" leaves field 5 null.
				content.put(name, value.isEmpty() ? null : value);
			}
		}
		return content;
	}

	/**
	 * Возвращает текстовое представление контента, закодированное по два
	 * байта на символ.
	 * 
	 * @param useIdex
	 *            Включать ли исключённые поля.
	 * @param useNames
	 *            Использовать имена полей вместо их id.
	 * @param meta
	 *            Метаданные контента.
	 * @param content
	 *            Источник контента.
	 * @return Закодированное представление.
	 */
	public final byte[] getEncoded(boolean useIdex, boolean useNames, ContentMeta meta, TypedContent content) {
		// The text is not escaped and no charset is used: each char becomes two big-endian bytes.
		StringBuilder sb = getContentView(useIdex, useNames, meta, content);
		return chars2Bytes(sb.toString().toCharArray());
	}

	/**
	 * Пишет контент в поток.
	 * 
	 * @throws IOException
	 *             Если произошла ошибка при работе с потоками.
	 */
	public void writeTypedContent(ContentMeta meta, TypedContent content, OutputStream out) throws IOException {

		// Walks the metadata, not the content, so every field is written even without a value and
		// excluded fields are not skipped. List rows are numbered by their position in getList,
		// starting at 0.
		for (ContentField f : meta.getFields()) {
			if (!f.isListField()) {
				String key = String.valueOf(f.getId());
				String value = content.get(f.getName());
				writeStringValue(key, out);
				out.write('=');
				writeStringValue(value, out);
				out.write('\n');
			} else {
				TypedContentList contentList = content.getListField(f.getName());
				List<TypedContent> list = contentList.getList();
				ContentField metaList = meta.getListField(f.getName());
				String mainIdx = String.valueOf(f.getId());
				for (int i = 0; i < list.size(); i++) {
					TypedContent rec = list.get(i);
					for (ContentField uf : metaList.getFields()) {
						String fieldName = mainIdx + "." + i + "." + uf.getId();
						String value = rec.get(uf.getName());
						writeStringValue(fieldName, out);
						out.write('=');
						writeStringValue(value, out);
						out.write('\n');
					}
				}
			}
		}
		// The empty line marks the end of the record, matching where parseWithTypeFrom stops.
		out.write('\n');
		out.flush();
	}

	/**
	 * Пишет данные в поток без преобразования значений полей.
	 * 
	 * @param content
	 *            Контент.
	 * @param out
	 *            Выходной поток.
	 * @throws IOException
	 *             Если произошла ошибка при работе с потоками.
	 */
	public void writeContent(Content content, OutputStream out) throws IOException {
		writeMap(content, out);
	}

	/**
	 * Keys are written as they are, in the map's own iteration order, with no id mapping.
	 */
	public void writeMap(Map<String, String> m, OutputStream out) throws IOException {
		for (Map.Entry<String, String> e : m.entrySet()) {
			String name = e.getKey();
			String value = e.getValue();
			writeStringValue(name, out);
			out.write('=');
			writeStringValue(value, out);
			out.write('\n');
		}
		out.write('\n');
		out.flush();
	}

	/**
	 * With useIdex false, excluded fields and subfields are left out. useNames picks
	 * "ITEMS.0.PRICE" over "7.0.2", null values become empty, and nothing is escaped.
	 */
	private StringBuilder getContentView(boolean useIdex, boolean useNames, ContentMeta meta, TypedContent content) {
		StringBuilder result = new StringBuilder();
		for (ContentField field : meta.getFields()) {
			if (!useIdex && field.isExcluded()) {
				continue;
			}
			if (!field.isListField()) {
				String name = useNames ? field.getName() : String.valueOf(field.getId());
				String value = content.get(field.getName());
				if (value == null) {
					value = "";
				}
				result.append(name).append("=").append(value).append("\n");
			} else {
				TypedContentList contentList = content.getListField(field.getName());
				List<TypedContent> list = contentList.getList();
				for (int i = 0; i < list.size(); i++) {
					TypedContent rec = list.get(i);
					for (ContentField uf : field.getFields()) {
						if (!useIdex && uf.isExcluded()) {
							continue;
						}
						String name = useNames ? field.getName() + "." + i + "." + uf.getName() : field.getId() + "." + i + "." + uf.getId();
						String value = rec.get(uf.getName());
						if (value == null) {
							value = "";
						}
						result.append(name).append("=").append(value).append("\n");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Преобразует массив символов в массив байтов.
	 * 
	 * @param src
	 *            Исходный массив.
	 * @return Преобразованный массив.
	 */
	private byte[] chars2Bytes(char[] src) {
		// Each char becomes two big-endian bytes, e.g. 'A' (0x0041) gives 0x00, 0x41.
		byte[] res = new byte[src.length << 1];
		for (int i = 0; i < src.length; i++) {
			res[i << 1] = (byte) ((src[i] & 0xff00) >>> 8);
			res[(i << 1) + 1] = (byte) (src[i] & 0xff);
		}
		return res;
	}

	/**
	 * A null value is written as empty. Text is converted to Cp1251 bytes first, and only newline
	 * and backslash are escaped, the two escapes parseWithTypeFrom undoes.
	 */
	private void writeStringValue(String text, OutputStream out) throws IOException {
		if (null == text) {
			text = "";
		}
		for (byte b : text.getBytes("Cp1251")) {
			switch (b) {
			case '\n':
				out.write('\\');
				out.write('n');
				break;
			case '\\':
				out.write('\\');
				out.write('\\');
				break;
			default:
				out.write(b);
				break;
			}
		}
	}

}
