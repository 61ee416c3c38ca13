package com.melrinia.document;

import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/** This class represents content of abstruct document
 */
public class DefaultContent extends ObjectContent implements java.io.Serializable {

  protected DefaultContent() {}

  public DefaultContent(String contentType) {
    type = contentType;

    add("Content-Type", contentType);
  }

  /** constructs new instance of document content
   * data is stored as sequential list of lines of form:
   * <code>
   * Header=Value
   * </code>
   */
  public DefaultContent(InputStream in, String charset) throws IOException {
    parseFrom(in, charset);
  }

  /** adds header-value pair
   */
  public void add(String header,String value) {
    add(header, value, "String");
  }
  /** sets value for header.
   * if there no such header, then it is added as if it has added with method
   * add().
   * @see add
   */
  public void set(String header,String value) {
    set(header, value, "String");
  }

  /** sets value for header with given index.
   */
  public void set(int i, String value) {
    set(i, value, "String");
  }

  /** returns value of header
   */
  public String getValue(String header) {
    return (String) getFieldValue(header);
  }

  public String getValue(int i) {
    return (String) getFieldValue(i);
  }

  /** writes this content to given stream, with Cp1251 encoding
   */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, "Cp1251");
  }

  /** writes this content to given stream, using given encoding
   */
  public void writeTo(OutputStream os, String charset) throws IOException {
    for(int i = 0; i < count; i++) {
      if (keys[i] == null) continue;
      
      // Null values are written as an empty string after '='.
      String line = keys[i] 
        + "=" + (values[i] == null ? "" : values[i].toString());

      byte[] bytes;

      if (charset == null)
        bytes = line.getBytes("Cp1251");
      else
        bytes = line.getBytes(charset);

      // Escaping newline as backslash-n and backslash as double backslash keeps each pair on one
      // line; parseFrom reverses it.
      for(int j = 0; j < bytes.length; j++)
        switch(bytes[j]) {
          case '\n':
            os.write('\\');
            os.write('n');
            break;
          case '\\':
            os.write('\\');
            os.write('\\');
            break;
          default:
            os.write(bytes[j]);
        }
      // mark of line end
      os.write('\n');
    }
    // mark of record end
    os.write('\n');

    os.flush();
  }

  /** writes this content using given ids (or indices) as keys
   */
  public void writeTo(OutputStream os, String charset, String[] ids) throws IOException {
    for(int i = 0; i < count; i++) {
      if (keys[i] == null) continue;
      
      String line;
      // Keys come from ids by position; missing entries fall back to the decimal index, e.g. the
      // fourth field becomes "3=...".
      if (ids != null && ids.length > i) {
        line = ids[i];
      } else {
        line = Integer.toString(i);
      }

      line += "=" + (values[i] == null ? "" : values[i].toString());

      byte[] bytes;

      if (charset == null)
        bytes = line.getBytes("Cp1251");
      else
        bytes = line.getBytes(charset);

      for(int j = 0; j < bytes.length; j++)
        switch(bytes[j]) {
          case '\n':
            os.write('\\');
            os.write('n');
            break;
          case '\\':
            os.write('\\');
            os.write('\\');
            break;
          default:
            os.write(bytes[j]);
        }
      // mark of line end
      os.write('\n');
    }
    // mark of record end
    os.write('\n');

    os.flush();
  }

  /** parses document content from stream
   */
  public void parseFrom(InputStream is) throws IOException {
    parseFrom(is, null);
  }

  /** parses content from stream,
   * decoding given stream according to given standart
   */
  public void parseFrom(InputStream is, String charset) throws IOException {
    byte[] buff = new byte[80];

    int posSign = is.read();

    // Reading stops at an empty line or end of stream; a stream starting with '\n' yields no
    // fields.
    while(posSign != '\n' && posSign >= 0) {
      int i = 0;

      // read content while not met line delimiter
      while(posSign != '\n' && posSign >= 0) {
        int c = 0;
        if(posSign == '\\') {
          c = is.read();

          switch(c) {
            case 'n':
              posSign = '\n';
              c = is.read();
              break;
            case '\\':
              posSign = '\\';
              c = is.read();
              break;
            // A backslash followed by any other byte is stored as a literal backslash, and that
            // following byte is read next as ordinary content.
            default:
              posSign = '\\';
          }
        } else {
          c = is.read();
        }

        // if buff[] is not enough
        if (i >= buff.length) {
          byte[] buff2 = new byte[2*buff.length];
          System.arraycopy(buff, 0, buff2, 0, i);
          buff = buff2;
        }

        buff[i++] = (byte) posSign;

        posSign = c;
      }

      // skip current delimited
      posSign = is.read();

      String line;
      if (charset == null) {
    	  line = new String(buff, 0, i, "Cp1251");
      } else {
        line = new String(buff, 0, i, charset);
      }
      
      int pos = line.indexOf('=');

      // Lines without '=' are silently dropped; only the first '=' splits, so values may contain
      // '='.
      if (pos == -1) continue;

      add(line.substring(0, pos), line.substring(pos + 1));

    } // end of while

    // type becomes null when no Content-Type line was read.
    type = getValue("Content-Type");

  } // end of parseFrom


  /** parses content from stream,
   * decoding given stream according to given standart
   */
  public void parseFromWidnowsStream(InputStream is, String charset) throws IOException {
    byte[] buff = new byte[80];

    int posSign = is.read();
    int ch2=0;
    // A leading CR before the first line is skipped.
    if (posSign == '\r'){
  	    posSign = is.read();
    }
    while(posSign != '\n' && posSign >= 0) {
        int i = 0;
        // read content while not met line delimiter
        while(posSign != '\n' && posSign >= 0) {
          int c = 0;
          if(posSign == '\\') {
            c = is.read();

            switch(c) {
              case 'n':
                posSign = '\n';
                c = is.read();
                break;
              case '\\':
                posSign = '\\';
                c = is.read();
                break;
              default:
                posSign = '\\';
            }
          } else {
            c = is.read();
            // \r\n ends the line; a lone \r stays in the value
            if (c == '\r') {
            c = is.read();
            // Only a CR not followed by LF is kept; ch2 makes it be appended after the current
            // byte.
            if (c != '\n') ch2='\r';
            }
          }

          // if buff[] is not enough
          if (i >= buff.length) {
            byte[] buff2 = new byte[2*buff.length];
            System.arraycopy(buff, 0, buff2, 0, i);
            buff = buff2;
          }

          buff[i++] = (byte) posSign;
          if (ch2!=0){
           if (i >= buff.length) {
             byte[] buff2 = new byte[2*buff.length];
             System.arraycopy(buff, 0, buff2, 0, i);
             buff = buff2;
           }
           buff[i++] = (byte)ch2;
           ch2=0;
          }
          posSign = c;

        }

        // skip current delimited
        posSign = is.read();
       	// A CR after the line end that is not part of CRLF is appended to the just-finished line
       	// before decoding.
       	if (posSign == '\r') {
        	  posSign = is.read();
        	  if (posSign != '\n')
        	  {
        		  // Если нет \r\n - вставим \r.
        		  if (i >= buff.length) {
        		    byte[] buff2 = new byte[2*buff.length];
        		    System.arraycopy(buff, 0, buff2, 0, i);
        		    buff = buff2;
        		  }
        		  buff[i++] = '\r';
        	  }
        }

        String line;
        if (charset == null) {
            line = new String(buff, 0, i, "Cp1251");
        }  else {
            line = new String(buff, 0, i, charset);
        }
        int pos = line.indexOf('=');
        if (pos == -1) continue;

        add(line.substring(0, pos), line.substring(pos + 1));

    } // end of while

    type = getValue("Content-Type");
  } // end of parseFrom


  /** removes whitespaces
   */
  public void trim() {
    for(int i = 0; i < count; i++) {
      Object value = values[i];
      if (value instanceof String)
        values[i] = ((String) value).trim();
    }
  }
  
  /** reeturns new instance of <code>DefaultContent</code> from
   * given stream.
   */
  public static DefaultContent createFrom(InputStream in, String charset) {
    DefaultContent dc = null;
    try {
      dc = new DefaultContent(in, charset);
    }
    catch(IOException ioe) {}

    return dc;
  }

  /** returns this document content as series of key=value lines.
   * Lines are separated by char '\n'
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(256);

    for(int i = 0; i < count; i++) {
      if (keys[i] == null) continue;

      sb.append(keys[i]).append('=')
        .append(values[i] == null ? "" : values[i].toString())
        .append('\n');
    }
    return sb.toString();
  }

  @Override
  public byte[] getEncoded() {
    return null;
  }
  
  private int parseIndex(String id) {
    int idx = Integer.parseInt(id);
    // Only indices of stored fields are accepted; values are read by the parsed index.
    if (idx < 0 || idx >= count) idx = -1;

    return idx;
  }
  
  public DocumentData toDocumentContent(XmlElement xml, String lang) {
    DocumentData context = new DocumentData(xml, lang);

    String[] ids = context.getIds();
    for(int i = 0; i < ids.length; i++) {
      // skip illegal inices for ids
      try {
        int idx = parseIndex(ids[i]);
        if (idx != -1)
          context.setValueById(ids[i], (String) values[idx]);  
      }
      catch(IllegalArgumentException iae) {}
    }
  
    return context;
  }
  
  public DocumentData toDocumentContent2(XmlElement xml, String lang) {
    DocumentData context = new DocumentData(xml, lang);
    
    context.applyContent(this);

    return context;
  }

  public DefaultContent copy() {
    DefaultContent copy = new DefaultContent(type);

    for(Enumeration en = keys(); en.hasMoreElements(); ) {
      String id = (String) en.nextElement();
      Object value = getFieldValue(id);
      
      // Only String values are copied; other field types are dropped from the copy.
      if (value instanceof String) {
        copy.set(id, (String) value);
      }
    }
    
    return copy;
  }
}
