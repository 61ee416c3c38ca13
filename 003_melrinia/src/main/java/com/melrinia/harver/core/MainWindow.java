/*
 * Builds the main frame from an XML declaration in which the first child element describes the
 * frame. That element's child tags become the menu bar, toolbars in a north panel, a panel in a
 * south panel, and the screen in the center. Before the children are built, size, position and
 * split-pane weight come from the "profile" configuration if a saved view state is there;
 * otherwise they come from the frame tag. Named toolbars are kept both in a local table and in the
 * adapter, and the adapter is also stored as the content pane's "Adapter" client property.
 */
package com.melrinia.harver.core;

import com.melrinia.util.AppContext;
import com.melrinia.util.ComponentEventBinder;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.FrameSplitPane;
import com.melrinia.util.OverflowToolBar;
import com.melrinia.util.ResourceManager;
import com.melrinia.util.UiBuilder;
import com.melrinia.util.XmlElement;
import com.melrinia.swing.table.TablesViewState;
import com.melrinia.awtx.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
* Главное окно программы
*/
public class MainWindow extends JFrame implements IExtComponent {
	//Содержит хэш табл. Ключ - имя компонента, значение - сам компонент
	private Hashtable components;
	private JPanel northPanel;
	private JPanel southPanel;
	//Адаптор 
	private ComponentEventBinder registry;
	
	/**
	* Конструктор
	* @param parentElement XML элемент, его дочерние эл-ты являются декларациями компонентов, которые будут размещены в форме
	* @see XmlElement
	*/
	public MainWindow(XmlElement parentElement, ComponentEventBinder adapter){
		JPanel cp = new JPanel();
		setContentPane(cp);
		cp.setLayout(new BorderLayout());
		setBackground(Theme.getInstance().getBackgroundColor());
		
		northPanel = new JPanel(new BorderLayout());
		southPanel = new JPanel(new BorderLayout());
		
		cp.add(northPanel, BorderLayout.NORTH); 
		cp.add(southPanel, BorderLayout.SOUTH);
	
		components = new Hashtable();
		
		// buildLayout runs before registry is assigned, so the registry checks in restoreViewState
		// and applyDefaultSize are false during construction. The restored weight is applied only
		// by being passed to createScreenPanel.
		buildLayout(parentElement, adapter);
		this.registry = adapter;
		
		cp.putClientProperty("Adapter", adapter);
	}

	public ComponentEventBinder getRegistry(){
		return registry;
	}
	
	/**
	* Поиск компонента по имени
	* @param componentName имя компонента
	* @return компонент или null, если такого нет
	*/
	public OverflowToolBar findComponent(String componentName){
		// Only toolbars are put in the table, so the result is a toolbar or null when the name is
		// unknown.
		return (OverflowToolBar)components.get(componentName);
	}

	private void buildLayout(XmlElement parentElement, ComponentEventBinder adapter) {
		XmlElement frameTag = parentElement.getChildren().elementAt(0);
		
		ResourceManager resources = ResourceManager.getInstance();
			
		setTitle( resources.getString(frameTag.getAttribute("name") ) );
		String splitPaneWeight = restoreViewState(frameTag);
		
		setIconImage(resources.getIcon(frameTag.getAttribute("icon") ) );

		Enumeration childrenTags = frameTag.childElements();
		//Идет по дочерним тегам эл-та и добавляет найденные в форму. 
		while(childrenTags.hasMoreElements()){
			XmlElement xmlElement = (XmlElement)childrenTags.nextElement();
	
			if( xmlElement.getTagName().equals("menubar") ){
				setJMenuBar( UiBuilder.createMenuBar(xmlElement) );
			} else if( xmlElement.getTagName().equals("toolbar") ){
				OverflowToolBar tb = UiBuilder.createToolBar(xmlElement, adapter);
				// A toolbar without a name attribute is still shown but is not stored in the table
				// or registered with the adapter.
				if( xmlElement.getAttribute("name") != null ){
					components.put(xmlElement.getAttribute("name"), tb);
					adapter.register(xmlElement.getAttribute("name"), tb);
				}
				northPanel.add(tb, BorderLayout.CENTER);
			}else if( xmlElement.getTagName().equals("panel") ){
				Component sp = UiBuilder.buildComponent(xmlElement, adapter);
				southPanel.add(sp, BorderLayout.CENTER);
			}else if( xmlElement.getTagName().equals("screen") ){
				Component sp = UiBuilder.createScreenPanel(xmlElement, adapter, splitPaneWeight);
				getContentPane().add(sp, BorderLayout.CENTER);
			}

		}
	}
	
	public String restoreViewState(XmlElement frameTag){
		ConfigSection configData;
		String splitPaneWeight = null;
		//Восстановление сохраненного состояния формы из профиля
		if( (configData = AppContext.getInstance().lookup("profile") ) != null ){
			TablesViewState tableViewState = TablesViewState.getInstance();
			ConfigEntry entry;			
			// Saved geometry is used only when the profile has a "save_view_state" entry and the
			// tables' clear-on-exit flag is not set. WIDTH, HEIGHT, X and Y are parsed as
			// integers.
			if( (entry = configData.getEntry("save_view_state") ) != null  && !tableViewState.isClearOnExit() ){	
				setSize(	
						Integer.parseInt((String)entry.getValue("WIDTH")),//w
	    				Integer.parseInt((String)entry.getValue("HEIGHT"))//h
				);
				setLocation(
						Integer.parseInt((String)entry.getValue("X")),//x
	    				Integer.parseInt((String)entry.getValue("Y"))//y
	    			);
				
				// LEFTPANELWEIGHT is kept as a string and parsed as a double. For example, "0.25"
				// puts the divider at a quarter of the split pane and gives the left side a
				// quarter of any extra space.
				splitPaneWeight = (String)entry.getValue("LEFTPANELWEIGHT");
				// The layout is recomputed so that the frame has its restored size before any
				// divider location is set.
				refreshLayout();
				//Восстанавливает положение разделителя левой панели окна
				if( registry != null ){
					FrameSplitPane frameSplitPane = (FrameSplitPane)registry.getComponent("frameset");
					frameSplitPane.setDividerLocation(
		    					Double.parseDouble(splitPaneWeight) 
		    		);
		    		frameSplitPane.setResizeWeight( Double.parseDouble(splitPaneWeight) );
				}
			}else{
				applyDefaultSize(frameTag);
			}
			//Сбрасываем флаг очистки состояния таблиц при выходе
			tableViewState.setClearOnExit(false);
		//Если профиль не найден, то размеры формы берутся по умолчанию
		}else{
			applyDefaultSize(frameTag);
		}
		return splitPaneWeight;
	}
	
	private void refreshLayout(){
    		invalidate();
    		repaint();	
    		validate();		
	}
	
	/**
	 * With a frame tag, the size comes from its width and height attributes, defaulting to 1004 by
	 * 748. With a null tag, the size is fixed at 1004 by 748 and the divider is set to 0.23 when a
	 * registry exists. Either path then centers the frame on the screen.
	 */
	private void applyDefaultSize(XmlElement mainFrameTag){
		if (mainFrameTag != null) {
			setSize(mainFrameTag.getIntAttribute("width",1004),//w
					mainFrameTag.getIntAttribute("height",748) //h
			);
		} else {
			setSize(1004,748);//w,h
			refreshLayout();

			if (registry != null) {
				FrameSplitPane frameSplitPane = (FrameSplitPane) registry.getComponent("frameset");
				frameSplitPane.setDividerLocation(0.23);
				frameSplitPane.setResizeWeight(0.23);
			}
		}
		setLocationRelativeTo(null);
	}
}
