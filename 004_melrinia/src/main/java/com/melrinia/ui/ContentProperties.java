/*
 * Holds string entries and moves them to and from a line format of key=value, one entry per line,
 * with newline and backslash bytes escaped as \n and \\ and a blank line closing the block. The
 * store methods walk keySet and write each line. loadWithEncoding and loadLines read until a blank
 * line or the end of the stream, pass each line to setString split at its first '=', and then
 * refresh contentType from the Content-Type entry. Values can also be copied into a DocumentRecord
 * by numeric position, and countAll includes a tally of overwrites made through putValue.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

public class ContentProperties extends BaseContent implements Serializable {
	/**
	 * Number of putValue calls whose put returned a non-null earlier value; countAll adds it to
	 * getBaseCount.
	 */
	private int replaceCount;

	protected ContentProperties() {
	}
	
	/**
	 * The type is also stored as the Content-Type entry, so store writes it out and load restores
	 * it into contentType.
	 */
	public ContentProperties(String contentType) {
		this.contentType = contentType;
		setString("Content-Type", contentType);
	}
	
	public ContentProperties(InputStream in, String charset) throws IOException {
		loadWithEncoding(in, charset);
	}
	
	public void setString(String key, String value) {
		putValue(key, value, "String");	
	}

	/**
	 * The type argument is not used here; only a non-null result from put raises replaceCount.
	 */
	public void putValue(String key, Object value, String type) {
		if(put(key, value) != null) {
			replaceCount++;		
		}
	}

	public void addString(String key, String value) {
		addValue(key, value, "String");
	}

	public void setStringAt(int index, String value) {
		setValueAt(index, value, "String");
	}

	public String getString(String key) {
		return (String)getValue(key);
	}
	
	public String getStringAt(int index) {
		return (String)getValueAt(index);
	}
	
	public int countAll() {
		return getBaseCount() + replaceCount;
	}
	
	/**
	 * Position follows the order of values(). A negative index gives null, and an index at or past
	 * size() is clamped to the last entry, so on an empty store the clamped index is -1 and the
	 * array access throws ArrayIndexOutOfBoundsException.
	 */
	public Object getValueAt(int index) {
		if(index < 0) return null;
		
		if(index >= size()) {
			System.out.println("[WARNING] DefaultContent. method getFieldValue. index >= size()");
			index = size() - 1;
		}
		
		return values().toArray()[index];
	}
	
	/**
	 * Clamps large indexes like getValueAt but has no check for negative ones.
	 */
	public String getKeyAt(int index) {
		if(index >= size()) {
			System.out.println("[WARNING] DefaultContent. method getKey. index >= size()");
			index = size() - 1;
		}
		
		return (String)keySet().toArray()[index];
	}
	
	public void store(OutputStream out)	throws IOException {
		storeWithEncoding(out, "Cp1251");
	}
	
	/**
	 * Escaping works on the encoded bytes, mirroring load, which unescapes before decoding; a null
	 * value is written as an empty string. Example: key a with value x, newline, y is written as
	 * a=x\ny followed by a real newline.
	 */
	public void storeWithEncoding(OutputStream out, String charset) throws IOException {
		String key;
		
		for(Iterator iter = keySet().iterator(); iter.hasNext();) {
			key = (String)iter.next();
			if(key == null) continue;

			Object value = get(key);
			String line = key + "=" + (value == null? "" : value);
			byte buf[];
			if(charset == null) {
				buf = line.getBytes("Cp1251");
			} else {
				buf = line.getBytes(charset);
			}
			
			for(int i = 0; i < buf.length; i++) {
				switch(buf[i]) {
					case '\n':
						out.write('\\');
						out.write('n');
					break;
					
					case '\\':
						out.write('\\');
						out.write('\\');
					break;
					
					default:
						out.write(buf[i]);
				}			
			}
			
			out.write('\n');
		}
		
		// The extra newline forms the blank line that stops the load methods, so more data may
		// follow in the same stream.
		out.write('\n');
		out.flush();
	}

	// param names is list of names of fields by order
	public void storeOrdered(OutputStream out, String charset, String names[]) throws IOException {
		// Here keySet only counts positions, and null keys still advance index. The written name
		// is names[index] or the decimal index, and the value is looked up under that name.
		// Example: names {a, b} and three keys give lines a=, b= and 2=, the last empty unless an
		// entry named 2 exists.
		String key, name;
		int index = 0;
		
		for(Iterator iter = keySet().iterator(); iter.hasNext();) {
			key = (String)iter.next();
			if(key == null) {
				index++;
				continue;
			}
			
			if(names != null && names.length > index) name = names[index];
			else name = Integer.toString(index);

			Object value = get(name);
			String line = name + "=" + (value == null? "" : value);
			byte buf[];
			if(charset == null) {
				buf = line.getBytes("Cp1251");
			} else {
				buf = line.getBytes(charset);
			}
			
			for(int i = 0; i < buf.length; i++) {
				switch(buf[i]) {
					case '\n':
						out.write('\\');
						out.write('n');
					break;
					
					case '\\':
						out.write('\\');
						out.write('\\');
					break;
					
					default:
						out.write(buf[i]);
				}			
			}
			
			out.write('\n');
			index++;
		}
		
		out.write('\n');
		out.flush();
	}
	
	public void load(InputStream in) throws IOException {
		loadWithEncoding(in, null);
	}
	
	public void loadWithEncoding(InputStream in, String charset) throws IOException {
		// The line buffer starts at 80 bytes and doubles whenever it is full.
		byte buf[] = new byte[80];
		// Because one byte is read ahead, an empty stream or a leading blank line loads nothing.
		int c = in.read();

		while(c != '\n' && c >= 0) {
			int i = 0;
			int next;
			
			// c holds the current decoded byte, next the byte read ahead
			for(; c != '\n' && c >= 0; c = next) {
				// \\ becomes a backslash and \n a newline. Any other escape keeps the backslash,
				// and the byte after it becomes the next current byte, so \t stays two characters.
				if(c == '\\') {
					switch (next = in.read()) {
						case '\\':
							c = '\\';
							next = in.read();
						break;

						case 'n':
							c = '\n';
							next = in.read();
						break;
						
						default:
							c = '\\';
					}
				} else {
					next = in.read();
				}
				
				if(i >= buf.length) {
					byte nb[] = new byte[buf.length * 2];
					System.arraycopy(buf, 0, nb, 0, i);
					buf = nb;
				}
				
				buf[i++] = (byte)c;
			}
			
			// This is the first byte of the next line; the outer loop ends when it is a newline (a
			// blank line) or the end of the stream.
			c = in.read();
			
			String key;
			if(charset == null) {
				key = new String(buf, 0, i, "Cp1251");
			} else {
				key = new String(buf, 0, i, charset);
			}
			
			// The line is split at the first '=', so name=a=b gives key name and value a=b.
			i = key.indexOf('=');
			if(i == -1) {
				// skip lines without '='
				continue;
			}
			
			setString(key.substring(0, i), key.substring(i + 1));
		}

		contentType = getString("Content-Type");
	}
	
	public void loadFromStream(InputStream in, String charset) throws IOException {
		loadLines(in, charset);
	}

	/**
	 * Works like loadWithEncoding but also accepts CR LF line ends.
	 */
	public void loadLines(InputStream in, String charset) throws IOException {
		byte buf[] = new byte[80];
		int c = 0, nextSymb = 0;

		c = in.read();
		// A leading CR is dropped.
		if(c == '\r') {
			c = in.read();
		}
		
		while(c != '\n' && c >= 0) {
			int i = 0;
			int next;

			// c holds the current decoded byte, next the byte read ahead
			for(; c != '\n' && c >= 0; c = next) {
				if(c == '\\') {

					switch (next = in.read()) {
					case '\\':
						c = '\\';
						next = in.read();
						break;

					case 'n':
						c = '\n';
						next = in.read();
						break;

					default:
						c = '\\';
					}
				} else {
					next = in.read();
					// CR LF after an ordinary byte ends the line like a plain LF. A lone CR is
					// remembered in nextSymb and appended right after the current byte.
					if(next == '\r') {
						next = in.read();
						if(next != '\n') {
							nextSymb = '\r';
						}
					}
				}

				if(i >= buf.length) {
					byte nb[] = new byte[buf.length * 2];
					System.arraycopy(buf, 0, nb, 0, i);
					buf = nb;
				}

				buf[i++] = (byte) c;

				if(nextSymb != 0) {
					if(i >= buf.length) {
						byte nb[] = new byte[buf.length * 2];
						System.arraycopy(buf, 0, nb, 0, i);
						buf = nb;
					}

					buf[i++] = (byte) nextSymb;
					nextSymb = 0;
				}
			}

			c = in.read();

			// After a line, CR LF counts as the closing blank line. A CR followed by anything else
			// is appended to the line just read, and the byte after it starts the next line.
			// Example: a=1 CR LF CR LF loads one entry, a with value 1, and stops.
			if(c == '\r') {
				c = in.read();
				if(c != '\n') {
					if(i >= buf.length) {
						byte nb[] = new byte[buf.length * 2];
						System.arraycopy(buf, 0, nb, 0, i);
						buf = nb;
					}

					buf[i++] = '\r';
				}
			}

			String key;
			if(charset == null) {
				key = new String(buf, 0, i, "Cp1251");
			} else {
				key = new String(buf, 0, i, charset);
			}

			i = key.indexOf('=');
			if(i == -1) {
				// skip lines without '='
				continue;
			}

			setString(key.substring(0, i), key.substring(i + 1));
		}

		contentType = getString("Content-Type");
	}

	/**
	 * Returns null instead of throwing when reading fails.
	 */
	public static ContentProperties fromStream(InputStream stream, String encoding) {
		ContentProperties content = null;
		try {
			content = new ContentProperties(stream, encoding);
		} catch(java.io.IOException ioe) {
			// null is returned on a read failure
		}
		
		return content;
	}

	public byte[] getRawBytes() {
		return null;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for
	 * non-numeric keys; an index equal to size() passes the check.
	 */
	private int parseIndex(String key) {
		int index = Integer.parseInt(key);
		if(index > size()) return -1;
		else return index;
	}
	
	/**
	 * Each id of the DocumentRecord is read as a position in this store. Example with three
	 * entries: id 3 is clamped by getValueAt to entry 2, id 4 is skipped, and id -1 equals the
	 * skip value, so it is skipped too.
	 */
	public DocumentRecord createBinding(XmlElement root, String documentName) {
		DocumentRecord binding = new DocumentRecord(root, documentName);
		String ids[] = binding.getIds();
		
		for(int i = 0; i < ids.length; i++) {
			try {
				int index = parseIndex(ids[i]);
				if(index != -1) {
					// Takes the value at the position named by the id.
					binding.setValueById(ids[i], getStringAt(index));
				}
			} catch(IllegalArgumentException iae) {
				// skip ids that are not numeric
			}
		}
		
		return binding;
	}
	
	public DocumentRecord createBindingFrom(XmlElement root, String documentName) {
		DocumentRecord binding = new DocumentRecord(root, documentName);
		binding.loadProperties(this);
		return binding;
	}

	/**
	 * The copy starts with this contentType, and so with its own Content-Type entry, then receives
	 * every String-valued entry through addString; values of other types are left out.
	 */
	public ContentProperties copyStringEntries() {
		ContentProperties copy = new ContentProperties(contentType);
		for(Enumeration enu = getKeys(); enu.hasMoreElements();) {
			String key = (String)enu.nextElement();
			Object value = getValue(key);
			if(value instanceof String) copy.addString(key, (String)value);
		}
		
		return copy;
	}
}
