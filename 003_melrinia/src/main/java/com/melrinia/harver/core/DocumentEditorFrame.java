/*
 * Swing window that hosts document editing forms, one frame per editor XML tag name, kept in a
 * static registry that getOrCreate fills and getById and getDefault read. The constructor
 * localizes the title, builds the menu bar and toolbars from the XML and registers the frame with
 * the application context. showEditor then puts a FormPanel's content into the scroll pane and
 * sizes the window within fixed limits. The frame also signs document bytes with the private key
 * and routes window events to named script handlers, and a closing handler can veto the close.
 */
package com.melrinia.harver.core;

import com.melrinia.ui.AppContext2;
import com.melrinia.document.DocumentData;
import com.melrinia.document.TypedContent;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.token.DeviceException;
import com.melrinia.util.Atoms;
import com.melrinia.util.MelriniaLookAndFeel;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.ComponentEventBinder;
import com.melrinia.util.ComponentUtils;
import com.melrinia.util.OverflowToolBar;
import com.melrinia.util.UiBuilder;
import com.melrinia.util.XmlElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Форма редактирования документов
 */
public final class DocumentEditorFrame extends JFrame
{
	/**
	 * Upper bounds applied in getPreferredSize before the extra width is added.
	 */
	static final int MAX_WIDTH = 660;
	static final int MAX_HEIGHT = 630;

	// хранилище всех окон редактирования документов
	private static Map editors = new HashMap();

	public FormPanel editor; // редактор документа в пределах этого окна
	public JScrollPane scrollPane = new JScrollPane(); // компонента нужна для установки документа конкретного типа

	/**
	 * Created in buildToolbars and bound to the toolbars it builds; the content panel exposes it
	 * as its "Adapter" client property.
	 */
	private ComponentEventBinder adapter;
	/**
	 * Lower bounds for getPreferredSize, changed through setMinSize; they are applied after the
	 * maximum clamp, so a minimum above the maximum wins.
	 */
	int minWidth = 350;
	int minHeight = 200;
	/**
	 * Toolbars keyed by their XML name attribute; unnamed toolbars are still shown but getToolbar
	 * cannot find them.
	 */
	private final Map toolbars = new HashMap();
	private final JPanel toolbarPanel;
	/**
	 * Registry key that getOrCreate assigns after construction; disposeEditor uses it to remove
	 * the frame.
	 */
	private String id;

	// отображение кода оконного события -> имя события
	private static final Map windowEventNames = new HashMap();
		/**
		 * Only these eight window event IDs can trigger script handlers; processWindowEvent passes
		 * every other event straight to the superclass.
		 */
		static
		{
			windowEventNames.put(new Integer(WindowEvent.WINDOW_OPENED),"window-opened");
			windowEventNames.put(new Integer(WindowEvent.WINDOW_CLOSING),"window-closing");
			windowEventNames.put(new Integer(WindowEvent.WINDOW_CLOSED),"window-closed");
			windowEventNames.put(new Integer(WindowEvent.WINDOW_ACTIVATED),"window-activated");
			windowEventNames.put(new Integer(WindowEvent.WINDOW_DEACTIVATED),"window-deactivated");
			windowEventNames.put(new Integer(WindowEvent.WINDOW_GAINED_FOCUS),"window-gained-focus");
			windowEventNames.put(new Integer(WindowEvent.WINDOW_LOST_FOCUS),"window-lost-focus");
			windowEventNames.put(new Integer(WindowEvent.WINDOW_STATE_CHANGED),"window-state-changed");
		};

	/**
	 * Maps an event name from windowEventNames to the script that processWindowEvent runs; a later
	 * addEventHandler for the same name replaces the earlier script.
	 */
	private final Hashtable eventHandlers = new Hashtable();

	private DocumentEditorFrame(XmlElement element)
	{
		super("");// setTitle(...) ниже
		JPanel panel = new JPanel();
		setContentPane(panel);
        String locale = AppContext2.getInstance().getLocaleCode();
        String title;
        // Only en_US and uk_UA change the frame locale, which signDocument later passes to
        // ApplicationException; any other code keeps the default locale and gets the third title.
        if(locale.equals("en_US"))
        {
            title = "Document Editor";
            setLocale(new Locale("en", "US"));
        }
        else if(locale.equals("uk_UA"))
        {
            title = "Редактор документів";
            setLocale(new Locale("uk", "UA"));
        }
        else title = "Редактор документов";
        setTitle(title);
		setResizable(false);
		panel.setLayout(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);

		toolbarPanel = new JPanel(new GridBagLayout());
		panel.add(toolbarPanel, BorderLayout.SOUTH);

		// Sets the look and feel for the whole application; components created after this call,
		// such as the menu bar and toolbars from buildToolbars, use it.
		try {UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());} catch (Exception e) {e.printStackTrace();}

		// Must run before the client property below is set, because buildToolbars is what creates
		// adapter.
		buildToolbars(element);
		AppContext2.getInstance().addChildWindow(this);
		panel.putClientProperty("Adapter", adapter);
		setFocusTraversalPolicy(new EditableFocusTraversalPolicy());
	}

	/**
	 * Возвращает фрейм редактирования документов. Если фрейм не был создан
	 * раньше, то создает новый
	 * @param element - хмл формы редактирования
	 */
	public static DocumentEditorFrame getOrCreate(XmlElement element)
	{
		// The root tag name is the registry key, so a second call with the same tag returns the
		// existing frame and ignores the new element's menus and toolbars.
		String id = element.getTagName();
		DocumentEditorFrame frm = (DocumentEditorFrame)DocumentEditorFrame.editors.get(id);
		if(frm == null)
		{
			frm = new DocumentEditorFrame(element);
			frm.id = id;
			DocumentEditorFrame.editors.put(id, frm);
		}
		return frm;
	}

	/**
	 * Finds a frame only if one was created from an element whose tag name is document-editor.
	 */
	public static DocumentEditorFrame getDefault()
		{ return DocumentEditorFrame.getById("document-editor"); }

	public static DocumentEditorFrame getById(String id)
		{ return (DocumentEditorFrame)DocumentEditorFrame.editors.get(id); }

	public void setMinSize(int width, int height)
		{ minWidth = width; minHeight = height; }

	public OverflowToolBar getToolbar(String name)
		{ return (OverflowToolBar)toolbars.get(name); }

	public Object getValue()
		{ return null; }

	public void setValue(Object value)
		{ return; }

	public void showEditor(FormPanel editor)
	{
		try
		{
			Container __newPanel = editor.getContentContainer(); // new editor
			Component currentPanel = scrollPane.getViewport().getView(); // current editor
			// Compared before the viewport view is replaced, so it records whether a different
			// form is being shown; an already visible frame is repacked only in that case.
			boolean set = editor.getContentContainer() != currentPanel;
			scrollPane.setViewportView(__newPanel);
			ComponentEventBinder adapter = editor.getRegistry();
			// The window can be resized only while the shown document has at least one field whose
			// formatter is list.
			setResizable(hasListField((DocumentData)editor.getContent()));

			// Focuses the component registered under the editor's current page number, but only
			// when it is a text component.
			Object component = adapter.getComponent(editor.getPageNumber());
			if(component != null && component instanceof JTextComponent)
				((JTextComponent)component).requestFocusInWindow();
			this.editor = editor;
			String id = this.editor.getDocumentId();
			// An empty document id keeps the current title.
			if(id.length() > 0)
				setTitle(id);
			// The first display packs and positions the window; later calls keep its position.
			if(!isShowing())
			{
				pack();
				ComponentUtils.placeWindow(this);
			}
			else if(set)
				pack();
			setVisible(true);
			repaint();
		}
		catch (Exception e)
			{ e.printStackTrace(); }
	}

	private boolean hasListField(DocumentData data)
	{
		String[] ids = data.getIds();
		for(int i = 0; i < ids.length; i++)
			if(data.getFieldEntry(ids[i]).formatter.equals("list"))
				return true;
		return false;
	}

	/**
	 * Clamps the packed size. For a preferred 800x700 on a screen 600 pixels high, width becomes
	 * 660 and height 571, then 15 is added to give 675x571. On other screens the height cap is
	 * 630, and the minimums are applied last.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height == 600 ? (MAX_HEIGHT - 59) : MAX_HEIGHT;
		size.width = Math.min(size.width, MAX_WIDTH);
		if(size.height > maxHeight)
			size.height = maxHeight;
		size.width = Math.max(size.width, minWidth);
		size.height = Math.max(size.height, minHeight);
		size.width += 15;
		return size;
	}

	public void closeAll()
		{ disposeAll(); }

	/**
	 * A frame leaves the registry and loses its event handlers only while the application is
	 * initializing; otherwise it stays registered and getOrCreate can show it again.
	 */
	@Override
	public void dispose()
		{ disposeEditor(AppContext2.isInitializing()); }

	public void disposeEditor(boolean initializing)
	{
		if(initializing)
		{
			DocumentEditorFrame.editors.remove(id);
			eventHandlers.clear();
		}
		super.dispose();
	}

	/**
	 * Passes false so that no entry is removed while the key set is being iterated; the map is
	 * emptied after every frame has been disposed.
	 */
	private void disposeAll()
	{
		for(Iterator it = editors.keySet().iterator(); it.hasNext();)
			((DocumentEditorFrame)editors.get(it.next())).disposeEditor(false);
		editors.clear();
	}

	/**
	 * Callable only after showEditor has set an editor; getEditor and getDocument follow the same
	 * rule, while getEditorId returns null instead.
	 */
	public ComponentEventBinder getEditorAdapter()
	{
		if(editor == null)
			throw new IllegalStateException("Editor null");
		return editor.getRegistry();
	}

	public ComponentEventBinder getAdapter() { return adapter; }

	public FormPanel getEditor()
	{
		if(editor == null)
			throw new IllegalStateException("Editor null");
		return editor;
	}

	public TypedContent getDocument()
	{
		if(editor == null)
			throw new IllegalStateException("Editor null");
		return editor.getContent();
	}

	public String getEditorId() { return editor == null ? null : editor.getDocumentType(); }

	/**
	 * Signs the encoded document followed by the text as ASCII bytes with the private key's sign
	 * engine and returns the signature as hex. Device errors become ApplicationException in the
	 * frame's locale; any other exception is rethrown unchanged.
	 */
	public String signDocument(DocumentData document, String text)
	{
        ByteArrayInputStream __bistream = null;
        ByteArrayOutputStream __bostream = null;
		try
		{

				__bostream = new ByteArrayOutputStream();
				__bostream.write(document.getEncoded());
				__bostream.write(text.getBytes("ASCII"));
				__bostream.flush();

				byte[] docBuffer = __bostream.toByteArray();

				__bistream = new ByteArrayInputStream(docBuffer);
				return CodecUtils.bytesToHex(CryptoHelper.getPrivateKey().getSignEngine().sign(__bistream));
		}
		catch (DeviceException e)
		{
			throw new ApplicationException(e, getLocale());
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
        finally
        {
            if(__bistream != null) try { __bistream.close(); } catch(Exception e) { }
            if(__bostream != null) try { __bostream.close(); } catch(Exception e) { }
        }
	}

	/**
	 * Writes the byte-array values in the key order that NumericStringComparator gives, so the
	 * signed bytes do not depend on the Hashtable's enumeration order; a null table writes
	 * nothing.
	 */
	private void writeSortedTable(OutputStream __bostream, Hashtable table) throws IOException
	{
		if(table != null)
		{
			List list = new ArrayList();
			for(Enumeration e = table.keys(); e.hasMoreElements();)
				list.add(e.nextElement());
			Collections.sort(list, new NumericStringComparator(this));
			for(Iterator it = list.iterator(); it.hasNext();)
				__bostream.write((byte[])table.get(it.next()));
		}
	}

	/**
	 * Signs the encoded document, then each copy's bytes in sorted key order, then the text; with
	 * null copies it behaves the same as the two-argument overload.
	 */
	public String signDocument(DocumentData document, Hashtable copies, String text)
	{
		if(copies == null)
			return signDocument(document, text);
		ByteArrayInputStream __bistream = null;
        ByteArrayOutputStream __bostream = null;
		try
		{
				__bostream = new ByteArrayOutputStream();
				__bostream.write(document.getEncoded());

				Vector v = new Vector();
				for(Enumeration e = copies.keys(); e.hasMoreElements();)
					v.addElement(e.nextElement());

				writeSortedTable(__bostream, copies);

				__bostream.write(text.getBytes("ASCII"));

				byte[] docBuffer = __bostream.toByteArray();

				__bistream = new ByteArrayInputStream(docBuffer);
				return CodecUtils.bytesToHex(CryptoHelper.getPrivateKey().getSignEngine().sign(__bistream));
		}
		catch (DeviceException e)
		{
			throw new ApplicationException(e, getLocale());
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
        finally
        {
            if(__bistream != null) try { __bistream.close(); } catch(Exception e) { }
            if(__bostream != null) try { __bostream.close(); } catch(Exception e) { }
        	System.gc();
        }
	}

	private void buildToolbars(XmlElement element)
	{
		// Each call replaces adapter, and the frame registers itself in it before any toolbar is
		// bound.
		adapter = new ComponentEventBinder("DocumentEditor");
		adapter.register(getName(), this, 512);
		Vector children = element.getChildren();
		for(int i = 0; i < children.size(); i++)
		{
			XmlElement child = (XmlElement)children.elementAt(i);
			// If there are several menubar children, the last one replaces the earlier menu bars.
			if("menubar".equals(child.getTagName()))
				setJMenuBar(UiBuilder.createMenuBar(child));
			else if("toolbar".equals(child.getTagName()))
			{
				OverflowToolBar toolbar = UiBuilder.createToolBar(child, adapter);
				if(child.getAttribute("name") != null)
					toolbars.put(child.getAttribute("name"), toolbar);

				// REMAINDER puts each toolbar on its own row, so toolbars stack vertically in XML
				// order and stretch to the panel width.
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.anchor = GridBagConstraints.NORTH;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.weightx = 1;
				constraints.weighty = 0;
				toolbarPanel.add(toolbar, constraints);
			}
		}
	}

	public void addEventHandler(String windowEventName, String eventHandler)
		{ eventHandlers.put(windowEventName, eventHandler); }

	public void removeEventHandler(String windowEventName)
		{ eventHandlers.remove(windowEventName); }

	public void clearEventHandlers()
		{ eventHandlers.clear(); }

	/**
	 * В зависимости от типа прихода события вызывает соответствующий обработчик
	 */
	@Override
	public void processWindowEvent(WindowEvent event)
	{
		// An event with no mapped name, or with no registered script, goes straight to default
		// handling.
		String eventName = (String)windowEventNames.get(new Integer(event.getID()));
		if(eventName != null)
		{
			String script = (String)eventHandlers.get(eventName);
			if(script != null)
			{
				try
				{
					// If the script fails, the error is logged and the event still reaches default
					// handling, so a failing closing handler does not block the close.
					Object rc = AppContext2.invokeScript(script, new Object[]{null, null});
					// Returning before super.processWindowEvent skips the window listeners and the
					// default close operation, so a closing script that yields stop keeps the
					// window open.
					if(WindowEvent.WINDOW_CLOSING == event.getID() && "stop".equals(((Atoms)rc).getValue(null, null)))
						return;
				}
				catch(Throwable ex)
				{
					System.out.println("event: " + eventName + ", err invoke: " + script + "-->" + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
		super.processWindowEvent(event);
	}

	public String getId() { return id; }

	// пробрасывает проверяемое исключение без объявления в сигнатуре
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
