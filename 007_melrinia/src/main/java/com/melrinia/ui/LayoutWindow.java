/*
 * Builds a JFrame from an XML layout. The first child element gives the title, size and position,
 * and its children become the menu bar, toolbars and central screen. The constructor prepares a
 * BorderLayout content pane with north and south holder panels before loadLayout fills them, so
 * the layout cannot be loaded earlier. Toolbars that have a name are kept in toolBarsByName for
 * getToolBar, and the adapter is also stored as the "Adapter" client property of the content pane.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import com.melrinia.util.AppConfig;

import com.melrinia.util.XmlElement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Окно, создаваемое по формализованному описанию.
 */
public class LayoutWindow extends JFrame {
	/**
	 * Only toolbars whose layout element has a name attribute are stored here; getToolBar returns
	 * null for any other name.
	 */
	private Hashtable toolBarsByName;
	/**
	 * Holds toolbars whose alignment is 1; southPanel receives every other toolbar.
	 */
	private JPanel northPanel;
	private JPanel southPanel;
	private ComponentEventBinder adapter;

	/**
	 * Создает окно по заданной XML-разметке и адаптеру компонентов.
	 * @param layout XML-раскладка
	 * @param adapter адаптер компонентов
	 * @throws Exception
	 */
	public LayoutWindow(
			XmlElement layout,
			ComponentEventBinder adapter) throws Exception {
		JPanel contentPane = new JPanel();
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout());
		setBackground(AppConfig.getCurrent().getControl());
		northPanel = new JPanel(new BorderLayout());
		southPanel = new JPanel(new BorderLayout());
		contentPane.add(northPanel, BorderLayout.NORTH);
		contentPane.add(southPanel, BorderLayout.SOUTH);
		toolBarsByName = new Hashtable();
		// loadLayout gets the adapter as a parameter because the field is assigned only after it
		// returns.
		loadLayout(layout, adapter);
		this.adapter = adapter;
		contentPane.putClientProperty("Adapter", adapter);
	}

	/**
	 * Возвращает текущий адаптер компонентов.
	 * @return адаптер компонентов окна
	 */
	public ComponentEventBinder getAdapter() {
		return adapter;
	}

	/**
	 * Возвращает панель инструментов окна по ее имени, заданному в разметке.
	 * @param name имя панели инструментов.
	 */
	public ButtonPanel getToolBar(String name) {
		return (ButtonPanel) toolBarsByName.get(name);
	}

	private void loadLayout(XmlElement layout,
			ComponentEventBinder adapter) throws Exception {
		// Only the first child of the root element is read as the window description.
		XmlElement winLayout = layout.getChildren().elementAt(0);
		// The name attribute is a resource key, and its translated string becomes the title.
		setTitle(ResourceManager.getInstance().getString(winLayout.getAttributeValue("name")));
		applySize(winLayout);
		// A missing x or y defaults to "0". A present but non-numeric value throws
		// NumberFormatException out of the constructor.
		setLocation(
				Integer.parseInt(winLayout.getAttributeValue("x",
						"0")),
				Integer.parseInt(winLayout.getAttributeValue("y",
						"0")));
		GuiHelper.setWindowIcons(this, "laptop");
		
		Enumeration elem = winLayout.elements();
		while (elem.hasMoreElements()) {
			XmlElement subelem = (XmlElement) elem.nextElement();
			if (subelem.getTag().equals("menubar")) {
				setJMenuBar(ScreenBuilder.buildMenuBar(subelem));
			} else if (subelem.getTag().equals("toolbar")) {
				ButtonPanel toolbar = ScreenBuilder.buildToolBar(subelem, adapter);
				if(subelem.getAttributeValue("name") != null) {
					toolBarsByName.put(subelem.getAttributeValue("name"),
						toolbar);					
				}
				// Each toolbar is added at CENTER of its holder panel, so a later toolbar with the
				// same alignment takes that BorderLayout slot in place of the earlier one.
				if(toolbar.getAlignment() == 1)
				    northPanel.add(toolbar, BorderLayout.CENTER);
				else
					southPanel.add(toolbar, BorderLayout.CENTER);
			} else if (subelem.getTag().equals("screen")) {
				// Each "screen" element's panel is added at CENTER of the content pane, so with
				// several screens the last one fills the slot.
				getContentPane().add(
					ScreenBuilder.buildRootPanel(subelem, adapter),
					BorderLayout.CENTER);
			}
		}
	}
	
	private void applySize(XmlElement winLayout){
		// The size is decided in order: the defaults 760×480, then the layout's width and height,
		// then the saved screenWidth and screenHeight settings, and finally the result is clamped
		// to the display. For example, a layout width of 900, a saved 1200 and a 1024-wide screen
		// give 1024.
		int width = parseIntOrDefault(winLayout.getAttribute("width"), 760);
		int height = parseIntOrDefault(winLayout.getAttribute("height"), 480);
		
		String savedWidth = AppContext2.getInstance().getSetting("screenWidth");
		String savedHeight = AppContext2.getInstance().getSetting("screenHeight");
		
		width = parseIntOrDefault(savedWidth, width);
		height = parseIntOrDefault(savedHeight, height);
		
		Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
		if(width > ds.width)
			width = ds.width;
		if(height > ds.height)
			height = ds.height;
		
		this.setSize(width, height);
		// The final size also becomes the minimum size, so the window cannot be shrunk below it.
		ComponentUtils.limitMinimumSize(this, this.getSize());
	}
	
	private static int parseIntOrDefault(String value, int def) {
		try{
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing attribute or setting falls back to def.
			return Integer.parseInt(value);
		}catch(NumberFormatException e){
			return def;
		}
	}
}
