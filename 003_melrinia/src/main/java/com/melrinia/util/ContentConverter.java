/*
 * Moves DefaultContent key/value sets through the buffer as strings, read in the Cp1251 encoding,
 * and stores a decoded set on a node whole or spreads it over the node's children.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.io.ByteArrayInputStream;

/**
 * Конвертор в формат Content. 
 */
public class ContentConverter extends ValueCodec {
	public ContentConverter(Class clazz) {
		super(17, clazz);
	}
	
	@Override
	public void decodeInto(DataNode node, ByteBuffer buff) {
		// A null node means the value is not wanted, so its length is read and skipped past.
		if (node == null) {
			int skip = buff.readLength();
			buff.skip(skip);
		} else {
			if (node.isFlag()) {
				node.setValue(decode(buff));
			} else {
				fillContent(node, buff);
			}
		}
	}

	private void fillContent(DataNode node, ByteBuffer buff) {
		DefaultContent content = (DefaultContent)decode(buff);
		// np counts filled children, so the loop ends once every child is set or the keys run out.
		for(int np = 0, k = 0; np < node.getChildCount() && k < content.getNumKeys(); k++) {
			DataNode child = node.getChild(content.getKey(k));
			if (child == null)
				continue;
			child.setValue((Object)content.getValue(child.getName()));
			np++;
		}
	}

	@Override
	public Object decode(ByteBuffer buff) {
		try {
			return DefaultContent.createFrom(
					new ByteArrayInputStream(buff.readString().getBytes("Cp1251")), "Cp1251");
		} catch (Exception e) {
			throw new ChainedException2("", e);
		}
	}

	@Override
	public void encode(Object value, ByteBuffer buff) {
		DefaultContent cnt = (DefaultContent)value;
		String key;
		for (int p = 0; p < cnt.getNumKeys(); p++) {
			key = cnt.getKey(p);
			// Each newline in a value becomes a backslash followed by n, which changes the passed
			// content before it is written.
			cnt.set(key, cnt.getValue(key).replaceAll("\n", "\\\\n"));
		}
		buff.writeString(value.toString());
	}
}
