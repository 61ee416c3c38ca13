package com.melrinia.document;

import com.melrinia.service.DefaultContent;
import com.melrinia.util.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * Данный класс используется для работы с электронным документом.
 * 
 * В классе представлена возможность получения значения полей по их названию и идентификатору, а так же 
 * установления значений в каждое из полей документа по имени или идентификатору. Так же имеется возможность
 * преобразования получаемого контента документа в DefaultContent и обратно.
 * 
 */
public class DocumentContent implements Serializable, java.util.Map{
	XmlElement desc = null;
	private String description;
	private String[] keys;
	private String[] ids;
	private String[] descs;
	private int[] excludedKeys;
	private int[] optionalKeys;
	private byte[] signature;
    private String type;
	private String encoding;
	private Object[] values;
	private Vector fields = new Vector();

	/**
	 * 
	 * @param desc - данные об электронном документе
	 * @param encoding - кодировка контента электронного документа
	 */
	public DocumentContent( XmlElement desc, String encoding ){
        initialize( desc, encoding );
    }

    
    public DocumentContent( DocumentContent doc ) {
        this.type = doc.type;
        this.encoding = doc.encoding;
        this.desc = doc.desc;
        this.description = doc.description;
        this.keys = doc.keys==null? null : doc.keys.clone();
        this.ids = doc.ids==null? null : doc.ids.clone();
        if( doc.values != null ){
            this.values = new Object[ doc.values.length ];
            for( int i = 0; i < doc.values.length; i++ ){
                if( doc.values[i] instanceof DocumentContentTable ){
                    this.values[i] = ((DocumentContentTable)doc.values[i]).copy();
                }
                else {
                    this.values[i] = doc.values[i];
                }
            }
        }
        this.descs = doc.descs==null? null : doc.descs.clone();
        this.excludedKeys = doc.excludedKeys==null? null : doc.excludedKeys.clone();
        this.optionalKeys = doc.optionalKeys==null? null : doc.optionalKeys.clone();
        this.signature = doc.signature==null? null : doc.signature.clone();
        this.fields = doc.fields;
    }

    protected void initialize( XmlElement desc, String encoding ){
		//DIAGNOSTIC
        if(desc == null) throw new IllegalArgumentException("Document description can't be null");
        if(encoding == null) throw new IllegalArgumentException("Document encoding can't be null");

        this.desc = desc;
        if(!this.desc.getTagName().equals("document"))
        	throw new IllegalArgumentException("XML description doesn't contains root tag <document>");

        String strtype = this.desc.getProperty("type");
        if(strtype == null) 
        	throw new IllegalArgumentException("XML description doesn't containts doc's type");
        type = strtype;

        String str = this.desc.getProperty("desc", "");
        if(str == null) 
        	throw new IllegalArgumentException("XML description doesn't containts doc's description");
        description = str;

        this.encoding = encoding;
		//END DIAGNOSTIC

		int crr = 0;
        int ecrr = 0;
        int ocrr = 0;

        Vector fds = this.desc.getChildren();

        int size = fds.size();
        String accKeys[] = new String[size];
        String accIds[]  = new String[size];
        Object accVals[] = new Object[size];
        String accDescs[]= new String[size];
        int accExcluded[]= new int[size];
        int accOptional[]= new int[size];

        for(int crrField = 0; crrField < size; crrField++){
        	XmlElement fld = (XmlElement)( fds.elementAt(crrField) );

			//DIAGNOSTIC
			if(!fld.getTagName().equals("field")
				|| fld.getProperty("name") == null) continue;
			//END DIAGNOSTIC
			
            accKeys[crr] = fld.getProperty("name");
            //возможно указание уникального идентификатора для поля документа
            accIds[crr]  = fld.getProperty("id", accKeys[crr]);
            accDescs[crr]= fld.getProperty("desc", accKeys[crr]);
            accVals[crr] = null;

            if(fld.getProperty("exclude", "0").equals("1")) { 
                accExcluded[ecrr] = crr;
                ecrr++;
            }

            if(fld.getProperty("required", "1").equals("0")) { 
                accOptional[ocrr] = crr;
                ocrr++;
            } 

            if( "list".equals( fld.getAttribute("formater") ) ){
                accVals[crr] = new DocumentContentTable( accKeys[crr], this.desc, this.encoding );
            }
            crr++;
        }

        this.keys = new String[crr];
        this.ids = new String[crr];
        this.values = new Object[crr];
        this.descs = new String[crr];
        this.excludedKeys = new int[ecrr];
        this.optionalKeys = new int[ocrr];
        System.arraycopy(accKeys, 0, this.keys, 0, crr);
        System.arraycopy(accIds, 0, this.ids, 0, crr);
        System.arraycopy(accDescs, 0, this.descs, 0, crr);
        System.arraycopy(accVals, 0, this.values, 0, crr);
        if(ecrr != 0)
            System.arraycopy(accExcluded, 0, this.excludedKeys, 0, ecrr);
        if(ocrr != 0)
            System.arraycopy(accOptional, 0, this.optionalKeys, 0, ocrr);

        loadFields( desc );
    }

  private void loadFields( XmlElement desc ) {
      Enumeration children = desc.enumerateChildren();
      while (children.hasMoreElements()) {
          XmlElement fld = (XmlElement) ( children.nextElement() );
          if (!(fld.getTagName().equals("field"))) {
              continue;
          }
          fields.addElement( new FieldInfo( fld ) );
      }
  }

  /**
   * 
   * Данный метод устанавливает значение поля документа. Поле предствлено в виде наименования
   * @param name - имя поля
   * @param value - устанавливаемое значение
   */
  public void setValueByName( String name, String value ) {
    //DIAGNOSTIC
    if(name == null)
        throw new IllegalArgumentException("Name can't be null!");
    //END DIAGNOSTIC

    int idx = -1;
    for(int crr = 0; crr < this.keys.length; crr++)
    {
      if(this.keys[crr].equals(name))
      {
        this.values[crr] = value;
        idx = crr;
        break;
      }

    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Field " + name + " not found!");
    //END DIAGNOSTIC
  }

  /**
   * 
   *  Данный метод устанавливает значение поля документа. Поле предствлено в виде идентификатора
   * @param ID - идентификатор поля
   * @param value - устанавливаемое значение
   */
  public void setValueByIdx(String ID, String value){
    if( ID == null )
        throw new IllegalArgumentException("Identifier can't be null!");

    int idx = -1;
    for(int crr = 0; crr < this.ids.length; crr++){
      if(this.ids[crr].equals(ID)){
        this.values[crr] = value;
        idx = crr;
        break;
      }
    }
    //DIAGNOSTIC
    if(idx == -1)
        return;
    //END DIAGNOSTIC
  }

  public String getDescription() {
      return this.description;
  }
    
  /**
   * 
   *  Данный метод получает значение поля документа по его наименованию
   * @param name - имя поля
   * @return значение поля документа
   */
  public String getValueByName(String name ){
    //DIAGNOSTIC
    if(name == null)
        throw new IllegalArgumentException("Name cann't be null!");

    //END DIAGNOSTIC

    int idx = -1;
    for(int crr = 0; crr < this.keys.length; crr++)
    {
      if(this.keys[crr].equals(name))
      {
        idx = crr;
        break;
      }

    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Field " + name + " not found!");
    //END DIAGNOSTIC
    if(! ( (this.values[idx] instanceof String) || (this.values[idx] == null) ) )
      throw new IllegalArgumentException("Type of field " + name + " is not \"String\"!");
    return (String)this.values[idx];
  }

  /**
   * 
   *  Данный метод получает значение поля документа по его идентификатору
   * @param ID - идентификатор поля
   * @return значение поля документа
   */
  public String getValueByIdx(String ID){
    
	  //DIAGNOSTIC
    int idx = -1;
    if(this.ids == null)
        throw new IllegalArgumentException("Identifier can't be null!");
    for(int crr = 0; crr < this.ids.length; crr++)
    {
      if(this.ids[crr].equals(ID))
      {
        idx = crr;
        break;
      }

    }
    if(idx == -1)
        throw new IllegalArgumentException("Identifier " + ID + " not found!");
    if(! ( (this.values[idx] instanceof String) || (this.values[idx] == null) ) )
      throw new IllegalArgumentException("Type of field with ID " + ID + " is not \"String\"!");
    //END DIAGNOSTIC
      
    return (String)(this.values[idx]);
  }

  private Object getFieldByIdx(String ID){

    int idx = -1;
    if(this.ids == null)
        throw new IllegalArgumentException("Identifier can't be null!");
    for(int crr = 0; crr < this.ids.length; crr++)
    {
      if(this.ids[crr].equals(ID))
      {
        idx = crr;
        break;
      }

    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Identifier " + ID + " not found!");
    //END DIAGNOSTIC
    return this.values[idx];
  }

  /**
   * 
   * Данный метод получает описание поля документа
   * @param ID - идентификатор поля
   * @return описание поля документа
   */
  public String getFieldDescByIdx(String ID){
    //DIAGNOSTIC
    int idx = -1;
    if(this.ids == null)
        throw new IllegalArgumentException("Identifier can't be null!");
    for(int crr = 0; crr < this.ids.length; crr++)
    {
      if(this.ids[crr].equals(ID))
      {
        idx = crr;
        break;
      }
    }
    if(idx == -1)
        throw new IllegalArgumentException("Identifier " + ID + " not found!");
    //END DIAGNOSTIC
    return this.descs[idx];
  }
  
  /**
   * 
   * Данный метод получает описание поля документа
   * @param name - имя поля
   * @return описание поля документа
   */
  public String getFieldDescByName(String name){
    return this.getFieldDescByIdx(this.getIdxByFieldName(name));
  }

  /**
   * 
   * Данный метод получает название поля документа
   * @param ID - идентификатор поля
   * @return название поля документа
   */
  public String getFieldNameByIdx(String ID){
    //DIAGNOSTIC
    int idx = -1;
    if ((this.ids == null)||(this.keys == null)) throw  new  IllegalArgumentException("Identifier can't be null!");
    for (int crr = 0; crr < this.ids.length; crr++){
       if (this.ids[crr].equals(ID)){
        idx = crr;
        break;
      }
    }
    if(idx == -1) throw new IllegalArgumentException("Identifier " + ID + " not found!");
    //END DIAGNOSTIC
    return this.keys[idx];
  }

  /**
   * 
   * Данный метод получает используемый формат по поля документа
   * @param ID - идентификатор поля
   * @return формат поля документа
   */
  public String getFieldFormaterByIdx(String ID){
    //DIAGNOSTIC
    int idx = -1;
    if(this.ids == null)
        throw new IllegalArgumentException("Identifier can't be null!");
    for(int crr = 0; crr < this.ids.length; crr++){
      if(this.ids[crr].equals(ID)){
        idx = crr;
        break;
      }
    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Identifier " + ID + " not found!");
    //END DIAGNOSTIC
    return ( (FieldInfo)fields.get(idx) ).formater;
  }

  /**
   * 
   * Данный метод получает используемый формат по поля документа
   * @param name - имя поля
   * @return формат поля документа
   */
  public String getFieldFormaterByName(String name){
    //DIAGNOSTIC
    int idx = -1;
    if(name == null)
        throw new IllegalArgumentException("Name cann't be null!");
    for(int crr = 0; crr < this.keys.length; crr++)
    {
      if(this.keys[crr].equals(name))
      {
        idx = crr;
        break;
      }

    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Field " + name + " not found!");
    //END DIAGNOSTIC
    return ((FieldInfo)fields.get(idx)).formater;
  }

  /**
   * 
   * Данный метод получает правило формата поля документа
   * @param ID - идентификатор поля
   * @return правило формата поля документа
   */
  public String getFieldFormaterRuleByIdx(String ID){
    //DIAGNOSTIC
    int idx = -1;
    if(this.ids == null)
        throw new IllegalArgumentException("Identifier can't be null!");
    for(int crr = 0; crr < this.ids.length; crr++)
    {
      if(this.ids[crr].equals(ID))
      {
        idx = crr;
        break;
      }

    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Identifier " + ID + " not found!");
    //END DIAGNOSTIC
    return ((FieldInfo)fields.get(idx)).formater_rule;
  }

  /**
   * 
   * Данный метод получает правило формата по имени поля документа
   * @param name - имя поля
   * @return правило формата поля документа
   */
  public String getFieldFormaterRuleByName(String name){
    //DIAGNOSTIC
    int idx = -1;
    if(name == null)
        throw new IllegalArgumentException("Name cann't be null!");
    for(int crr = 0; crr < this.keys.length; crr++)
    {
      if(this.keys[crr].equals(name))
      {
        idx = crr;
        break;
      }

    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Field " + name + " not found!");
    //END DIAGNOSTIC
    return ((FieldInfo)fields.get(idx)).formater_rule;
  }

  /**
   * 
   * Данный метод получает идентификатор поля документа по его имени
   * @param name -имя поля документа
   * @return идентификатор поля документа
   */
  public String getIdxByFieldName(String name) {
      if ((this.keys == null) || (this.ids == null)) {
          return "";
      }

      for (int crr = 0; crr < this.keys.length; crr++) {
          if (this.keys[crr].equals(name)) {
              return this.ids[crr];
          }
      }
      return "";
  }
  /**
   * 
   * Данный метод получает набор идентификаторов полей документа
   * @return набор идентификаторов полей документа
   */
  public String[] getIDS(){
    return this.ids;
  }

  public java.util.Iterator getFieldsInfo(){
    return fields.iterator();
  }

  public String checkRequiredFields(){
      for(int i = 0, len = this.ids.length; i < len; i++){
          if( this.values[i] instanceof DocumentContentTable ){
              DocumentContentTable tbl = (DocumentContentTable)this.values[i];
              if( ( tbl == null || tbl.size() == 0 ) &&
                  !contains(this.optionalKeys, i) ){
                  return this.ids[i];
              }
              int[] keys = tbl.keys();
              DocumentContent rec;
              String err;
              for( int k = 0; k < keys.length; k++ ){
                  rec = tbl.get( keys[k] );
                  err = rec.checkRequiredFields();
                  if( err != null ){
                      return this.ids[i] + "." + keys[k] + "." + err;
                  }
              }
              continue;
          }

          if((this.values[i] == null || "".equals(this.values[i])) &&
                 !contains(this.optionalKeys, i)
        		 ){
              return this.ids[i];
          }
      }
      return null;
  }

  /**
   * 
   *  Данный метод получает описания конструктора документа, описанное в XML
   * @return описание конструктора документа
   */
  public XmlElement getContentDefinition(){
    return this.desc;
  }

  /**
   * 
   *  Данный метод устанавливает ЭЦП документа
   * @param signature - ЭЦП документа
   */
  public void setSignature( byte[] signature ){
    this.signature = signature;
  }
  /**
   * 
   * Данный метод получает ЭЦП документа
   * @return ЭЦП документа
   */
  public byte[] getSignature(){
    return this.signature;
  }
  
  public final byte[] getEncoded( String charsetName ) {
      if(charsetName == null)
          return this.getEncoded();
      try {
          return this.toString().getBytes(charsetName);
      }catch( java.io.UnsupportedEncodingException uee ) {
          throw new RuntimeException( uee.getMessage() );
      }
  }

  /**
   * Данный метод представляет содержимое документа в виде массива байт.
   * @return содержимое документа в виде массива байт
   */  
  public final byte[] getEncoded(){
    return chars2Bytes( this.toString().toCharArray() );
  }

  public final byte[] getEncodedWithExcludedFields(){
      return chars2Bytes( this.toString(true).toCharArray() );
  }

  protected byte[] chars2Bytes( char[] s ){
      byte[] res = new byte[ s.length << 1 ];
      for(int i = 0; i < s.length; i++){
          res[ i << 1 ] = (byte)( ( s[i] & 0xFF00 ) >>> 8 );
          res[ ( i << 1 ) + 1 ] = (byte)( s[i] & 0x00FF );
      }
      return res;
  }

  public boolean isExcludedIdx( String ID ){
    int idx = -1;
    if(this.ids == null || this.keys == null)
        throw  new  IllegalArgumentException("Identifier can't be null!");
    for(int crr = 0; crr < this.ids.length; crr++)
    {
      if(this.ids[crr].equals(ID))
      {
        idx = crr;
        break;
      }

    }
    //DIAGNOSTIC
    if(idx == -1)
        throw new IllegalArgumentException("Identifier " + ID + " not found!");
    //END DIAGNOSTIC
    return contains(this.excludedKeys, idx);
  }

  /**
   * 
   * Данный метод представляет контент електронного документа в виде текста
   * @return контент документа в виде текста
   */
  public final String toString(){ 	
    return toString(false);
  }
  
  private String toString(boolean printExtFields){ 
    StringBuffer sb = new StringBuffer(256);
    for(int i = 0, len = keys.length; i < len ; i++){
      if(printExtFields || !contains(excludedKeys, i)){
           if( values[i] instanceof DocumentContentTable ) {
              sb.append( ( (DocumentContentTable) values[i] ).toString(printExtFields) );
          }else{
              sb.append(keys[i]).append('=').append(values[i]==null? "" : values[i].toString()).append('\n');
          }
      }
    }      
    return sb.toString();
  }

  public String toString( String fieldName, boolean printExtFields ){
      StringBuffer sb = new StringBuffer(256);
      for(int i = 0, len = keys.length; i < len ; i++){
        if(printExtFields || !contains(excludedKeys, i)){
             if( values[i] instanceof DocumentContentTable ) {
                sb.append( ( (DocumentContentTable) values[i] ).toString(printExtFields) );
            }else{
                sb.append(fieldName).append(keys[i]).append('=').append(values[i]==null? "" : values[i].toString()).append('\n');
            }
        }
      }      
      return sb.toString();  
  }

  boolean contains(int[] acc, int idx){
    for(int i = 0; i < acc.length; i++){
      if(idx == acc[i]){ return true; }
    }
    return false;
  }

  public DefaultContent toDefaultContent(){
    DefaultContent res = new DefaultContent( this.getType() );
    for(int i = 0; i < keys.length; i++){
      if( keys[i] == null ){
          continue;
      }

      if( values[i] instanceof DocumentContentTable ){
          DocumentContentTable table = (DocumentContentTable)values[i];
          int[] keys = table.keys();
          for( int k = 0; k < keys.length; k++ ){
              int rowId = keys[k];
              DocumentContent rec = table.get( keys[k] );
              String[] ids = rec.ids;
              for( int j = 0; j < ids.length; j++ ){
                  String fieldId = ids[j];
                  String fieldValue = rec.getValueByIdx( fieldId );
                  res.set( this.ids[i] + "." + rowId + "." + fieldId, fieldValue );
              }
          }
      }else{
          res.set( this.ids[i], (String)values[i] );
      }
    }
    return res;
  }

  public DefaultContent toDefaultContentWithNames(){
      DefaultContent res = new DefaultContent( this.getType() );
      for(int i = 0; i < keys.length; i++){
        if( keys[i] == null ){
            continue;
        }

        String fieldName = keys[i];
        if( values[i] instanceof DocumentContentTable ){
            DocumentContentTable table = (DocumentContentTable)values[i];
            int[] keys = table.keys();
            for( int k = 0; k < keys.length; k++ ){
                int rowId = keys[k];
                DocumentContent rec = table.get( keys[k] );
                String[] subKeys = rec.keys;
                for( int j = 0; j < subKeys.length; j++ ){
                    String subFieldName = subKeys[j];
                    String fieldValue = rec.getValueByName( subFieldName );
                    res.set( fieldName + "." + rowId + "." + subFieldName, fieldValue );
                }
            }
        }else{
            res.set( fieldName, (String)values[i] );
        }
      }
      return res;
  }

  public void fromDefaultContent(com.melrinia.service.ObjectContent cont){
    for( java.util.Iterator it = cont.keySet().iterator(); it.hasNext(); ){
      String idx = (String)( it.next() );
      if( idx == null ){
          continue;
      }

      Object val = cont.getFieldValue(idx);
      if( val instanceof String ){
          String strVal = (String)val;
          int dotIdx = idx.indexOf('.');
          if( dotIdx == -1 ){
              this.setValueByIdx( idx, strVal );
          }else{
              String fieldId = idx.substring( 0, dotIdx );
              String tblIdx = idx.substring( dotIdx + 1 );
              dotIdx = tblIdx.indexOf('.');
              String rowIdx = tblIdx.substring( 0, dotIdx );
              String cellId = tblIdx.substring( dotIdx + 1 );
              this.setFieldValueByIdx( fieldId, Integer.parseInt( rowIdx ), cellId, strVal );
          }
      }
    }
  }
  
  public void writeTo(java.io.OutputStream os) throws java.io.IOException {
      this.writeTo(os, encoding);
  }

  public void writeTo(java.io.OutputStream os, String encoding) throws java.io.IOException{
      this.writeTo(os, encoding, "");
      os.write('\n');
      os.flush();
      if(this.signature != null){
          os.write(this.signature);
          os.flush();
      }
  }

  private void writeTo( java.io.OutputStream os, final String encoding, String header ) throws java.io.IOException{
      //DIAGNOSTIC
      if(encoding == null)
          throw new IllegalArgumentException("Document encoding can't be null");
      //END DIAGNOSTIC
      for(int i = 0; i < keys.length; i++){
        if( keys[i] == null ){
            continue;
        }

        if( values[i] instanceof DocumentContentTable ){
            DocumentContentTable table = (DocumentContentTable)( values[i] );
            int[] keys = table.keys();

            for( int k = 0; k < keys.length; k++ ){
                int crrKey = keys[k];
                DocumentContent rec = table.get( crrKey );

                rec.writeTo( os, encoding, this.ids[i] + "." + crrKey + "." );
            }
        }else{
            String str = header + ids[i] + "=" + ( values[i]==null? "" : values[i] );
            byte[] buf = str.getBytes(encoding);
            for(int j = 0; j < buf.length; j++){
              switch(buf[j]){
                case '\n': {os.write('\\'); os.write('n'); break; }
                case '\\': {os.write('\\'); os.write('\\'); break; }
                default: {os.write(buf[j]);}
                }
             }
             os.write('\n');
           }
       }
  }

  public void writeTo( java.io.Writer wr, boolean didntprintExcluded ) throws java.io.IOException{
      this.writeTo( wr, "", didntprintExcluded );
  }

  private void writeTo( java.io.Writer wr, String header, boolean didntprintExcluded ) throws java.io.IOException{
      for(int i = 0; i < keys.length; i++){
        if( keys[i] == null ){
            continue;
        }

        if( values[i] instanceof DocumentContentTable ){
            DocumentContentTable table = (DocumentContentTable)( values[i] );
            int[] keys = table.keys();

            for( int k = 0; k < keys.length; k++ ){
                int crrKey = keys[k];
                DocumentContent rec = table.get( crrKey );

                rec.writeTo( wr, this.getFieldNameByIdx( this.ids[i] ) + "." + crrKey + ".", didntprintExcluded );
            }
        }else{
            if(didntprintExcluded){
                if(this.isExcludedIdx(this.ids[i])){
                  continue;
                }
            }
            String str = header + this.getFieldNameByIdx(this.ids[i]) + "=" + ( values[i]==null? "" : values[i] );
            for(int j = 0; j < str.length(); j++){
              switch(str.charAt(j)){
                case '\n': {wr.write('\\'); wr.write('n'); break; }
                case '\\': {wr.write('\\'); wr.write('\\'); break; }
                default: {wr.write(str.charAt(j));}
                }
             }
             wr.write('\n');
           }
       }
  }

  public void parseFrom( java.io.InputStream is ) throws java.io.IOException {
      byte[] buf = new byte[80];
      int curByte;
      curByte = is.read();
      String line;
      // строки вида "id=значение" до пустой строки, далее подпись
      while ((curByte != '\n') && (curByte >= 0)) {
          int j = 0;
          int nextByte;
          while (curByte != '\n' && curByte >= 0) {
              if(curByte == '\\'){
                  int escByte = is.read();
                  switch(escByte){
                      case '\\': {
                          curByte = '\\';
                          nextByte = is.read();
                          break;
                      }
                      case 'n': {
                          curByte = '\n';
                          nextByte = is.read();
                          break;
                      }
                      default: {
                          nextByte = escByte;
                          curByte = '\\';
                          break;
                      }
                  }
              } else {
                  nextByte = is.read();
              }
              if(j >= buf.length){
                  byte[] newBuf = new byte[buf.length * 2];
                  System.arraycopy(buf, 0, newBuf, 0, j);
                  buf = newBuf;
              }
              buf[j++] = (byte) curByte;
              curByte = nextByte;
          }
          curByte = is.read();
          if(this.encoding == null)
              line = new String(buf, 0, j);
          else line = new String(buf, 0, j, this.encoding);
          int idx = line.indexOf('=');
          if(idx != -1){
           String fieldAndIdx;
           fieldAndIdx = line.substring(0, idx);
           int dotIdx = fieldAndIdx.indexOf('.');
           if( dotIdx == -1 ){
               this.setValueByIdx(fieldAndIdx, line.substring(idx + 1));
           }else{
               String fieldId = fieldAndIdx.substring( 0, dotIdx );
               String tblIdx = fieldAndIdx.substring( dotIdx + 1 );
               dotIdx = tblIdx.indexOf('.');
               String rowIdx = tblIdx.substring( 0, dotIdx );
               String cellId = tblIdx.substring( dotIdx + 1 );
               String fieldValue = line.substring(idx + 1);
               this.setFieldValueByIdx( fieldId, Integer.parseInt( rowIdx ), cellId, fieldValue );
           }
          }
      }
      int i;
      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
      buf = new byte[32];
      while((i = is.read(buf)) >= 0){
          baos.write(buf, 0, i);
      }
      this.setSignature(baos.toByteArray());
  }

  /**Выполняет синтаксический и формат-контрольный разбор содержимого контента
     и возвращает идентификатор первого найденного некорректного поля или null, если ошибка не найдена
     @return идентификатор первого некорректного поля или null если ошибка не найдена
  */
  public String checkSyntax(){
      return checkSyntax(true);
  }


   /**Выполняет синтаксический и формат-контрольный разбор содержимого контента
     и возвращает идентификатор первого найденного некорректного поля или null, если ошибка не найдена
     @param forceRequired признак необходимости проверки обязательности заполнения полей
     @return идентификатор первого некорректного поля или null если ошибка не найдена
  */
  public String checkSyntax( boolean forceRequired ){
    java.text.SimpleDateFormat dateFormater = new java.text.SimpleDateFormat("dd.MM.yyyy");
    Enumeration fieldEnum = fields.elements();
    while (fieldEnum.hasMoreElements()) {
      FieldInfo fld = (FieldInfo)( fieldEnum.nextElement() );
      Object fieldVal = this.getFieldByIdx( fld.id );
      if( fieldVal instanceof DocumentContentTable ){
          DocumentContentTable table = (DocumentContentTable)fieldVal;
          int[] keys = table.keys();
          for( int k = 0; k < keys.length; k++ ){
              int crrKey = keys[k];
              DocumentContent rec = table.get(crrKey);
              String err = rec.checkSyntax( forceRequired );
              if( err != null ){
                  return  fld.id + "." + crrKey + "." + err;
              }
          }
          continue;
      }
      
      String fieldValue = (String)fieldVal;
      //проверяет на пустое значение
      if( ( fieldValue == null || fieldValue.length() == 0 ) == false ) {
          try {
              String formaterName = fld.formater.toLowerCase();
              if (formaterName.equals("date")) {//синтаксический разбор даты
                  java.util.Calendar cDate = java.util.Calendar.getInstance();
                  cDate.setTime(dateFormater.parse(fieldValue));
                  int year  = cDate.get(java.util.Calendar.YEAR);
                  if(year >= 1900 && year <= 2100){//формат-контрольный разбор даты
                      if(!dateFormater.format(cDate.getTime()).equals(fieldValue)){
                          return fld.id; //ошибка
                      }
                  } else
                      return fld.id;
              } else {// синтаксический разбор других типов форматов
                  java.text.Format ft = com.melrinia.text.FormaterFactory.getFormater( formaterName, fld.formater_rule );
                  //формат-контрольный разбор
                  if(!((ft.format(fieldValue).equals(fieldValue))
                          && (ft.parseObject(fieldValue).equals(fieldValue)))) {
                      return fld.id; //ошибка
                  }
              }
          } catch (Exception e) {
              return fld.id; //обрабатывает исключительную ситуацию как некорректность значения поля
          }
      } else {
          //пустое поле
          if( forceRequired && fld.isRequired ){
              return fld.id;
          }
      }
    }
    return null;
  }
  
  public String checkCp1251UnsupportedChars() {
      return checkUnsupportedChars(true);
  }
  
  public String checkUnsupportedChars(boolean ignoreConfiguredRestrictions) {
      if (!"Cp1251".equals(encoding)) {
          return null;
      }
      Enumeration fieldEnum = fields.elements();
      while (fieldEnum.hasMoreElements()) {
          FieldInfo fld = (FieldInfo) (fieldEnum.nextElement());
          Object fieldVal = this.getFieldByIdx(fld.id);
          if (fieldVal instanceof DocumentContentTable) {
              DocumentContentTable table = (DocumentContentTable) fieldVal;
              int[] keys = table.keys();
              for (int k = 0; k < keys.length; k++) {
                  int crrKey = keys[k];
                  DocumentContent rec = table.get(crrKey);
                  String err = rec.checkUnsupportedChars(ignoreConfiguredRestrictions);
                  if (err != null) {
                      return fld.id + "." + crrKey + "." + err;
                  }
              }
              continue;
          }
          String fieldValue = (String) fieldVal;
          String formaterName = fld.formater.toLowerCase();
          if(!("text".equals(formaterName) || "fixed-text".equals(formaterName))) continue;
          if (fieldValue != null && !fieldValue.isEmpty()) {
              String unsupportedChars;
              if (fld.restrictChars) {
                  unsupportedChars = com.melrinia.util.Utils.findUnsupportedChars(fieldValue, ignoreConfiguredRestrictions);
              } else {
                  unsupportedChars = com.melrinia.util.Utils.findCp1251UnsupportedChars(fieldValue);
              }
              if (unsupportedChars != null) {
                  return fld.id + ";" + unsupportedChars;
              }
          }
      }
      return null;
  }

  public class FieldInfo implements Serializable
    {
      public String name;
      public String comments;
      public String desc;
      public String id;
      public boolean isRequired;
      public String formater;
      public String formater_rule;
      public boolean restrictChars;

      public FieldInfo(XmlElement fld)
      {
        this.name = fld.getStringAttribute("name");
        comments = fld.getStringAttribute("comments");
        this.id = fld.getStringAttribute("id");
        this.desc = fld.getStringAttribute("desc");
        formater = fld.getStringAttribute("formater");
        formater_rule = fld.getStringAttribute("formater-rule");
        isRequired = fld.getBooleanAttribute("required", "1", "0", true );
        restrictChars = fld.getBooleanAttribute("restrict-chars", "1", "0", false );
      }
    }


  public String getType() {
    return this.type;
  }
    
  /**Метод возвращает кодировку документа*/
  public String getEncoding(){
    return this.encoding;
  }

  public int getFieldRecordCount( String fieldId ){
      if(fieldId == null)
          throw new IllegalArgumentException("Name can't be null!");
      DocumentContentTable ft = this.getDocumentContentTable( fieldId );
      return ft.size();
  }

  public String getFieldValue( String fieldId, int ln, String fname ){
      DocumentContentTable ft = this.getDocumentContentTable( fieldId );
      DocumentContent dc = ft.get( ln );
      if( dc == null ){
          dc = ft.createRecord();
          ft.set(ln, dc);
      }
      return dc.getValueByName(fname);
  }

  public DocumentContent getFieldRecord( String fieldName, int recordNum  ) {
      DocumentContentTable ft = this.getDocumentContentTable( fieldName );
      DocumentContent dc = ft.get( recordNum );
      return new DocumentContent( dc );
  }

  public void setFieldValue( String fieldId, int ln, String fname, String value ){
      DocumentContentTable ft = this.getDocumentContentTable( fieldId );
      DocumentContent dc = ft.get( ln );
      if( dc == null ){
          dc = ft.createRecord();
          ft.set(ln, dc);
      }
      dc.setValueByName( fname, value );
  }

  public void setFieldValueByIdx( String fieldId, int ln, String fname, String value ){
      DocumentContentTable ft = this.getDocumentContentTableByIdx( fieldId );
      DocumentContent dc = ft.get( ln );
      if( dc == null ){
          dc = ft.createRecord();
          ft.set(ln, dc);
      }
      dc.setValueByIdx( fname, value );
  }

  public void clearTable( String fieldId ){
      DocumentContentTable ft = this.getDocumentContentTable( fieldId );
      ft.clear();
  }

    public void clear() {
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof DocumentContentTable) {
                ((DocumentContentTable) (values[i])).clear();
            } else if (values[i] instanceof String) {
                values[i] = null;
            }
        }
    }

  private DocumentContentTable getDocumentContentTable( String fieldName ){
      int idx = -1;
      DocumentContentTable dct = null;
      for(int crr = 0; crr < this.keys.length; crr++){
        if(fieldName.equals(this.keys[crr])){
          idx = crr;
          break;
        }
      }
      if(idx == -1)
          throw new IllegalArgumentException("Field with name " + fieldName + " not found!");
      if( ! (this.values[idx] instanceof DocumentContentTable) )
        throw new IllegalArgumentException("Type of field " + fieldName + " is not \" list\"!");
      if( this.values[idx] == null )
          throw new IllegalArgumentException("Value of field " + fieldName + " is null!");
      dct = (DocumentContentTable)this.values[idx];
      return dct;
  }

  private DocumentContentTable getDocumentContentTableByIdx( String idx ){
      int i = -1;
      DocumentContentTable dct = null;
      for(int crr = 0; crr < this.keys.length; crr++){
        if(idx.equals(this.ids[crr])){
          i = crr;
          break;
        }
      }
      if(i == -1)
          throw new IllegalArgumentException("Field with name " + idx + " not found!");
      if( ! (this.values[i] instanceof DocumentContentTable) )
        throw new IllegalArgumentException("Type of field " + idx + " is not \" list\"!");
      if( this.values[i] == null )
          throw new IllegalArgumentException("Value of field " + idx + " is null!");
      dct = (DocumentContentTable)this.values[i];
      return dct;
  }

  static class DocumentContentTable implements Serializable{
      private java.util.Hashtable ht = new java.util.Hashtable();
      private XmlElement desc = null;
      private String encoding = null;
      private String fieldName = null;

      public DocumentContentTable( String fieldName, XmlElement fieldInfo, String encoding ){
          XmlElement fldInfo = createXMLDescription(fieldName,fieldInfo,encoding);
          if (fldInfo == null) {
              throw new IllegalArgumentException("Incorrect field :" + fieldName);
          }
          this.desc = fldInfo;
          this.encoding = encoding;
          this.fieldName = fieldName;
      }

      private DocumentContentTable(){
      }
      
      private XmlElement createXMLDescription( String fldName, XmlElement fieldInfo, String encoding ){
          Enumeration fieldEnum = fieldInfo.enumerateChildren();
          while (fieldEnum.hasMoreElements()) {
              XmlElement fld = (XmlElement) (fieldEnum.nextElement());
              if (fldName.equals(fld.getAttribute("name"))) {
                  XmlElement newDesc = new XmlElement();
                  newDesc.setName("document");
                  newDesc.setAttribute("type", "list");
                  newDesc.setAttribute("desc", "list");
                  Enumeration columnEnum = fld.enumerateChildren();
                  while (columnEnum.hasMoreElements()) {
                      XmlElement field = (XmlElement) (columnEnum.nextElement());
                      Enumeration attrNames = field.enumerateAttributeNames();
                      XmlElement newField = new XmlElement("field", true);
                      while (attrNames.hasMoreElements()) {
                          String attrName = (String) (attrNames.nextElement());
                          String attrVal = field.getStringAttribute(attrName);
                          newField.setAttribute(attrName, attrVal);
                      }
                      newDesc.addChild(newField);
                  }
                  return newDesc;
              }
          }
          return null;
      }

      public DocumentContent get( int key ){
          java.lang.Integer intKey = new Integer( key );
          DocumentContent dc = null;
          dc = (DocumentContent)ht.get( intKey );
          return dc;
      }

      public void set(int key, DocumentContent dc) {
          java.lang.Integer intKey = new Integer(key);
          ht.put(intKey, dc);
      }

      public int[] keys(){
          int len = ht.size();
          int[] tmpKeys = new int[ len ];
          if( len == 0 ) return tmpKeys;
          java.util.Enumeration keys = ht.keys();
          for( int k = 0; k < tmpKeys.length; k++ ){
              Integer ik = (Integer)keys.nextElement();
              tmpKeys[k] = ik.intValue();
          }
          sort( tmpKeys, 0, tmpKeys.length - 1 );
          return tmpKeys;
      }

      private void sort( int[] arr, int left, int right ){
          int i, x, r, l;
          l = left;
          r = right;
          x = arr[ (l + r)/2 ];

          do {
              while( (arr[l] < x) && (l < right) )
                  l++;

              while( (arr[r] > x) && (r>left) )
                  r--;

              if( l <= r ) {
                  i = arr[l];
                  arr[l++] = arr[r];
                  arr[r--] = i;
              }
          } while (l <= r);

          if( left < r )
              sort( arr, left, r );

          if( l < right )
              sort( arr, l, right );
      }

      public int size(){
          return this.ht.size();
      }

      public DocumentContent createRecord(){
          return new DocumentContent( this.desc, this.encoding );
      }

      public String toString( boolean printExt ){
          int[] keys = keys();
          StringBuffer sb = new StringBuffer();
          for( int i = 0; i < keys.length; i++ ){
              int crrKey = keys[i];
              DocumentContent rec = this.get( crrKey );
              StringBuffer field = new StringBuffer();
              field.append( this.fieldName );
              field.append('.');
              field.append(crrKey);
              field.append('.');
              sb.append(rec.toString(field.toString(), printExt ));
          }
          return sb.toString();
      }

      public DocumentContentTable copy() {
          DocumentContentTable copy = new DocumentContentTable();
          copy.fieldName = this.fieldName;
          copy.desc = this.desc;
          copy.encoding = this.encoding;
          Hashtable table = new Hashtable();
          java.util.Enumeration keys = this.ht.keys();
          while( keys.hasMoreElements() ){
              Object key = keys.nextElement();
              DocumentContent docContent = (DocumentContent)ht.get(key);
              table.put(key, new DocumentContent(docContent));
          }
          copy.ht = table;
          return copy;
      }

      public void clear() {
          this.ht.clear();
      }
  }

    public boolean containsKey(Object key) {
        if( !"".equals(this.getIdxByFieldName((String) key)) ) return true;
        else return false;
    }

    public boolean containsValue(Object value) {
        if ((value == null) || (this.values == null)) {
            return false;
        }

        for (int i = 0; i < this.values.length; i++) {
            if (value.equals(this.values[i])) {
                return true;
            }
        }
        return false;
    }

    public Set entrySet() {
        ArrayList tmpList = new ArrayList();
        for ( int i = 0; i < this.keys.length; i++ ) {
            Object key = this.keys[i];
            Object value = this.values[i];
            tmpList.add( new DocumentContent.Entry( key, value ) );
        }
        return new LinkedHashSet( tmpList );
    }

    public Object get(Object key) {
      return this.getValueByName((String)key);
    }

    public boolean isEmpty() {
        if (this.ids.length == 0) return true;
        else return false;
    }

    /**
     * Returns a Set view of the keys contained in this map.
     *
     * @return a Set view of the keys contained in this map
     */
    @SuppressWarnings("unchecked")
    public Set keySet() {
        return new LinkedHashSet( Arrays.asList( this.keys ) );
    }

    public Object put(Object key, Object value) {
      String result = this.getValueByName((String)key);
      this.setValueByName((String)key, (String)value);
      return result;
    }

    public void putAll(Map t) {
      Set set = t.entrySet();
      Iterator entryIt = set.iterator();
      while(entryIt.hasNext())
      {
        Map.Entry entry = (Map.Entry) entryIt.next();
        this.put( entry.getKey(), entry.getValue() );
      }
    }

    public Object remove(Object key) {
        return this.put( key, null );
    }

    public int size() {
        return this.ids.length;
    }

    public Collection values() {
        return new LinkedHashSet( Arrays.asList( this.values ) );
    }

    static class Entry implements Map.Entry
    {
      private Object key;
      private Object value;

      public Entry(Object key, Object value)
      {
        this.key = key;
        this.value = value;
      }

      public Object getKey()
      {
        return this.key;
      }

      public Object getValue()
      {
        return this.value;
      }

      public Object setValue(Object value)
      {
        Object tmpvalue = this.value;
        this.value = value;
        return tmpvalue;
      }


    }

}
