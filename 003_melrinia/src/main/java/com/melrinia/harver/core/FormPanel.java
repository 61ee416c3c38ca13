/*
 * Shows a content container as a form whose fields map to a document built from an XML definition,
 * and moves values between the on-screen components and that document. The constructor builds the
 * document and attaches formatters to text components found through the registry. setContent
 * stores transport values such as record id, mode and owner in this panel and pushes string values
 * into matching fields. getContent rebuilds the document from the registered components that are
 * visible. Field lookups try the given key as a component id first, then as a field name
 * translated to an id by the document.
 */
package com.melrinia.harver.core;

import com.melrinia.util.ComponentEventBinder;
import com.melrinia.util.ComponentUtils;
import com.melrinia.util.FieldFormatter;
import com.melrinia.util.LinkButton;
import com.melrinia.util.XmlElement;
import com.melrinia.document.ContentHolder;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.document.TypedContent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.text.Format;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

public class FormPanel extends JPanel implements ContentHolder, IExtComponent {
	
	private Container contentContainer;
	private ComponentEventBinder registry;
	private DocumentData formDocument;
	
	//Содержит значения транспортных полей Документа
	private String recordId;
	private String categoryName;
	private String stExt;
	private String sgs;
	private String heightSpec;
	private String value;
	private String mode;
	private String category;
	private String categoryCode;
	private String ownerId;
	private Vector attributes;
	private String pageNumber = "1";
	
	/**
	 * Класс для работы с Документом. Позволяет просматривать значения полей, массив айдишников полей и т.д.
	 * @param contentPanel элемент, который содержит само контентное поле документа и кнопки доп. действий
	 * @param adapter адаптор экрана
	 * @param definitionElement XML-описание документа
	 */
	public FormPanel(Container contentPanel, ComponentEventBinder adapter, XmlElement definitionElement){
		// The content container goes in CENTER so that it fills the whole panel.
		setLayout(new BorderLayout());
		//Контейнер, в котором собран элемент для рендеренга полей формы, кнопки и т.п.
		add(contentPanel, BorderLayout.CENTER);
		//Адаптор экрана, по которому ищутся поля формы
		this.registry = adapter;
		
		this.contentContainer = contentPanel;
		//Создание документа по XML-описанию и привязка форматеров к полям
		formDocument = new DocumentData(definitionElement, "Cp1251");
		// Formatters attach only to components already registered under a field's ID, so the
		// adapter must be populated before construction.
		bindFields(adapter, definitionElement);
		
	}

	/**
	 * Only the document is replaced; bindFields is not run again, so components keep the
	 * formatters set from the earlier definition.
	 */
	public void resetDocument(XmlElement defDoc){
		formDocument = new DocumentData(defDoc, "Cp1251");
	}
	
	/**
	 * Проходим по полям документа и ищем их форматеры
	 */
	public void bindFields(ComponentEventBinder adapter, XmlElement definitionElement){
		// Only direct children tagged "field" are read, each supplying its ID, FORMATER and
		// FORMATER-RULE attributes.
		Enumeration en = definitionElement.childElements();
		while( en.hasMoreElements() ){
			XmlElement child = (XmlElement)en.nextElement();
			if( child.getTagName().equals("field") ){
				applyFormatter(
					child.getAttribute("ID") /**String id*/,
					child.getAttribute("FORMATER") /**String formatterName*/,
					child.getAttribute("FORMATER-RULE") /**String rule*/,
					adapter
				);
			}
		}
	}
	
	/**
	 * Returns without effect when the formatter name is null, when createFormat throws, when no
	 * component is registered under the id, or when the component is not a JTextComponent.
	 */
	private void applyFormatter(String id, String formatterName, String rule, ComponentEventBinder adapter){
		if( formatterName == null ){
			return;
		}
		Format format = null;
		try{
			format = FieldFormatter.createFormat(formatterName, rule); 
		}catch(Exception e){
			return;
		}
		Object component = adapter.getComponent(id);
		if( component == null ){
			return;
		}
		
		if( component instanceof JTextComponent ){
			ComponentUtils.setTextFormat(
				(JTextComponent)component,
				format
			);
		}
	}
	
	public String getDocumentType(){
		return formDocument.getType();
	}

	public String getSgs() {
		return sgs;
	}

	/**
	 * Unlike the other setters, this one returns the value it has just stored.
	 */
	public String setSgs(String sgs) {
		return this.sgs = sgs;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getStExt() {
		return stExt;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
	
	public void setCategory(String category){
		this.category = category;
	}
	
	public String getCategory(){
		return category;
	}
	
	public void setHeightSpec(String heightSpec){
		this.heightSpec = heightSpec;
	}

	public String getHeightSpec(){
		return heightSpec;
	}
	
	public void setMode(String mode){
		this.mode = mode;
	}
	
	public String getMode(){
		return mode;
	}
	
	public String getCategoryName(){
		return categoryName;
	}

	public Vector getAttributes(){
		return attributes;
	}
	
	public void setCategoryName(String categoryName){
		this.categoryName = categoryName;
	}
	
	public void setStExt(String stExt){
		this.stExt = stExt;
	}

	public void setAttributes(Vector attributes){
		this.attributes = attributes;
	}

	public void setOwnerId(String ownerId){
		this.ownerId = ownerId;
	}
	
	public String getOwnerId(){
		return ownerId;
	}
	
	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public ComponentEventBinder getRegistry(){
		return registry;
	}

	public Container getContentContainer(){
		return contentContainer;
	}
	
	public void resetField(String fieldId) {
		Component c = findField(fieldId);
		ComponentUtils.clearComponent(c);
	}	
		
	public void setFieldEnabled(String fieldId, boolean enabled){
		Component c = findField(fieldId);
		if( c != null ){
			c.setEnabled(enabled);	
		}
	}
	
	/**
	 * Ids that resolve to null or to a non-text component are ignored, because instanceof is false
	 * for both.
	 */
	public void setFieldEditable(String fieldId, boolean editable){
		Component c = findField(fieldId);
		if( c instanceof JTextComponent ){
			((JTextComponent)c).setEditable(editable);
		}
	}
	
	public void setFieldValue(String fieldId, Object value){
		setFieldValue(fieldId, value, false);
	}

	/**
	 * setUnformatted is handed straight to ComponentUtils, which decides how the formatter is
	 * applied.
	 */
	public void setFieldValue(String fieldId, Object value, boolean setUnformatted){
		ComponentUtils.setComponentValue(findField(fieldId), value, setUnformatted);
	}
	
	public Object getFieldValue(String FieldId){
		return getFieldValue(FieldId, false);
	}
	
	//Возвращает значение поля. Если установлен флаг, то вернет его значение в неформатированном виде
	public Object getFieldValue(String fieldId, boolean getUnformatted){
		return ComponentUtils.getComponentValue(findField(fieldId), getUnformatted);
	}
	
	/**
	 * If the key is not registered as an id, it is treated as a field name and mapped through the
	 * document's getIdByName. The result is null unless the registry object is an AWT Component.
	 */
	private Component findField(String fieldId){
		Object c = registry.getComponent(fieldId);
		if( c == null ){
			c = registry.getComponent(formDocument.getIdByName(fieldId));
		}
		return (c instanceof Component ? (Component)c : null );
	}
	

	@Override
	public void setContent(TypedContent content) {
		// Any Throwable is printed and stops the remaining steps. A ClassCastException is raised
		// when the content is not a DefaultContent, and values assigned before a failure stay set.
		try{
			DefaultContent dc = (DefaultContent)content;
			setSgs(dc.getValue("SGS"));
			setRecordId(dc.getValue("ID"));
			setStExt(dc.getValue("ST_EXT"));
			setValue(dc.getValue("V"));
			setMode(dc.getValue("M"));
			setHeightSpec(dc.getValue("H"));
			setCategory(dc.getValue("C"));
			setCategoryCode(dc.getValue("CC"));
			setAttributes((Vector)dc.getFieldValue("ATTS"));			
			setOwnerId(dc.getValue("OWNER_ID"));

			// Every key is visited, but only String values are pushed. Non-string values such as
			// the ATTS vector are skipped here.
			for(int i = 0; i < dc.getNumKeys(); i++){
				String id = dc.getKey(i);
				Object value = dc.getFieldValue(i);
				if( value instanceof String ){
					String strVal = (String)value;
					setFieldValue(id, strVal);
					//Если в форме нет поля с таким именем
					if( registry.getComponent(id) == null ){
						// Keys with no registered component are written into the document by id
						// instead of into a field.
						formDocument.setValueById(id, strVal);
					}				
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	public void disableAllFields() {
		// The registry's components are walked while the AWT tree lock is held. Text components
		// are made read-only rather than disabled, other components are disabled, and LinkButton
		// and JTabbedPane instances are left untouched.
		synchronized(getTreeLock()) {
			for(Enumeration e = registry.getComponents(); e.hasMoreElements();) {
				Object o = e.nextElement();
				if(o instanceof JTextComponent)
					((JTextComponent)o).setEditable(false);
				else if(o instanceof Component 
						&& !(o instanceof LinkButton) 
						&& !(o instanceof JTabbedPane)) 
					((Component)o).setEnabled(false);
			}
		}
	}

	public void lockFields(){
		disableAllFields();
	}
	
	@Override
	public TypedContent getContent(){
 		// Values are cleared first, so document ids without a registered Component keep whatever
 		// clearValues leaves for them.
 		formDocument.clearValues();
 		String ids[] = formDocument.getIds();

 		for(int i = 0; i < ids.length; i++){
 			String id = ids[i];
 			Object c = registry.getComponent(id);
 			
 			if( (c instanceof Component) ){
 				Component fc = (Component)c;
 				// Each registered field is first set to an empty string, so a hidden field
 				// contributes "" instead of its current contents.
 				formDocument.setValueById(id, "");					
 				if( !fc.isVisible() ){
 					continue;
 				}
 				// Visible fields supply their formatted value, since false asks ComponentUtils for
 				// the formatted form.
 				Object value =  ComponentUtils.getComponentValue(fc, false);
				formDocument.setValueById(ids[i], value.toString());				
 			}
 		}
	
 		return formDocument;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * The id reported for the form is the document's description.
	 */
	public String getDocumentId(){
		return formDocument.getDescription();
	}
}
