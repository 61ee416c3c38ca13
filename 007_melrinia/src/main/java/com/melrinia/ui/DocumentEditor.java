/*
 * Hosts a form page inside a scrolling frame with toolbars and an optional menu bar, and signs
 * request documents built from that page. Frames are cached in a static table keyed by the
 * definition element's name, so getInstance returns the one frame per name until disposeAll clears
 * the table. The constructor lays out north and south toolbar strips around the scroll pane and
 * fills them from the definition's toolbar children. showPage swaps the page into the viewport and
 * sizes the frame through getPreferredSize, which prefers a per-page size string saved by saveSize
 * in the application context. sendSigned concatenates document bytes, sorted parameter bytes and
 * the namespace, signs them and returns the encoded signature.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import com.melrinia.util.AppConfig;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class DocumentEditor extends JFrame {
    /**
     * Lower bounds for getPreferredSize, applied after the screen clamp so they win over it;
     * changed through setMinimumSize(int, int).
     */
    int minWidth = 350;
    int minHeight = 200;
    public JScrollPane scrollPane = new JScrollPane();
    public BindingPanel page;
    private ComponentEventBinder actionManager;
    /**
     * Toolbars keyed by their "name" attribute; toolbars without that attribute are laid out but
     * cannot be found by getToolbar.
     */
    private Hashtable toolbars = new Hashtable();
    private JPanel northPanel;
    private JPanel southPanel;
    private String editorName;
    private ComponentEventBinder menuBarManager = new ComponentEventBinder("menubar");
    /**
     * Shared registry of every frame built by getInstance, keyed by definition name; it is read
     * and written only through the static methods.
     */
    private static Hashtable instances = new Hashtable();

    private DocumentEditor(XmlElement definition) {
        super("");
        JPanel paneElem = new JPanel();
        this.setContentPane(paneElem);
        String localeName = com.melrinia.ui.AppContext2.getInstance().getLocaleCode();
        // Default title, replaced only when the locale code is exactly "en_US".
        String docTitle = "\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432";
        if (localeName.equals("en_US")) {
            docTitle = "Document Editor";
        }
        this.setTitle(docTitle);
        this.setResizable(true);
        paneElem.setLayout(new BorderLayout());
        this.northPanel = new JPanel(new GridBagLayout());
        paneElem.add(this.northPanel, "North");
        paneElem.add((Component)this.scrollPane, "Center");
        this.southPanel = new JPanel(new GridBagLayout());
        paneElem.add(this.southPanel, "South");
        // Must run before the "Adapter" client property is set, because buildToolbars is what
        // creates actionManager; set earlier, the property would hold null.
        this.buildToolbars(definition);
        com.melrinia.ui.AppContext2.getInstance().addChildWindow(this);
        paneElem.putClientProperty("Adapter", this.actionManager);
        this.setFocusTraversalPolicy(new com.melrinia.ui.EditableFocusPolicy());
        // 0 is DO_NOTHING_ON_CLOSE, so the window's close button alone does not hide or dispose
        // the frame, and the frame stays in the instance table.
        this.setDefaultCloseOperation(0);
        com.melrinia.ui.GuiHelper.setWindowIcons(this, "laptop");
        this.scrollPane.addComponentListener(new com.melrinia.ui.ScrollPaneResizeListener(this.scrollPane));
        this.addComponentListener(new com.melrinia.ui.ResizeListener(this));
    }

    /**
     * The definition is used only on the first call for a name; a later call with another
     * definition of the same name gets the cached frame unchanged.
     */
    public static DocumentEditor getInstance(XmlElement definition) {
        String editorName = definition.getName();
        DocumentEditor instance = (DocumentEditor)instances.get(editorName);
        if (instance == null) {
            instance = new DocumentEditor(definition);
            instance.editorName = editorName;
            instance.setBackground(AppConfig.getCurrent().getControl());
            instances.put(editorName, instance);
        }
        return instance;
    }

    /**
     * Null until a definition named "document-editor" has gone through getInstance.
     */
    public static DocumentEditor getDefaultInstance() {
        return DocumentEditor.findInstance("document-editor");
    }

    public static DocumentEditor findInstance(String editorName) {
        return (DocumentEditor)instances.get(editorName);
    }

    public static Collection getInstances() {
        return instances.values();
    }

    public void setMinimumSize(int width, int height) {
        this.minWidth = width;
        this.minHeight = height;
    }

    public ButtonPanel getToolbar(String toolbarName) {
        return (ButtonPanel)this.toolbars.get(toolbarName);
    }

    public Object getSelection() {
        return null;
    }

    public void setSelection(Object selection) {
    }

    /**
     * Installs the page's container as the viewport view, focuses the page's text field for its
     * view mode if there is one, then shows the frame. A frame not yet on screen is always
     * repacked and prepared; a visible one is repacked only when the container changed, so showing
     * the same page again keeps the user's current size.
     */
    public void showPage(BindingPanel page) {
        try {
            Container container = page.getContainer();
            Component oldView = this.scrollPane.getViewport().getView();
            // Taken before setViewportView, which would otherwise make the old view equal the new
            // container.
            boolean viewUpdated = page.getContainer() != oldView;
            this.scrollPane.setViewportView(container);
            ComponentEventBinder registry = page.getRegistry();
            Object viewObj = registry.getComponent(page.getViewMode());
            if (viewObj != null && viewObj instanceof JTextComponent) {
                JTextComponent view = (JTextComponent)viewObj;
                view.requestFocusInWindow();
            }
            this.page = page;
            if (!this.isShowing()) {
                com.melrinia.ui.GuiHelper.repackWindow(this);
                com.melrinia.ui.GuiHelper.prepareWindow(this);
            } else if (viewUpdated) {
                com.melrinia.ui.GuiHelper.repackWindow(this);
            }
            this.show();
            this.repaint();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension pageSize;
        if (this.page == null) {
            pageSize = super.getPreferredSize();
        } else {
            Dimension savedSize = this.getSavedSize();
            if (savedSize != null) {
                pageSize = new Dimension();
                pageSize.setSize(savedSize.getWidth() - 10.0, savedSize.getHeight() - 10.0);
            } else {
                pageSize = super.getPreferredSize();
            }
        }
        Dimension screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
        pageSize.width = Math.min(pageSize.width, screenSize.width - 10);
        pageSize.height = Math.min(pageSize.height, screenSize.height - 10);
        pageSize.width = Math.max(pageSize.width, this.minWidth);
        pageSize.height = Math.max(pageSize.height, this.minHeight);
        pageSize.width += 10;
        pageSize.height += 10;
        return pageSize;
    }

    /**
     * Disposes each cached frame and then empties the table, so the next getInstance for any name
     * builds a new frame.
     */
    public static void disposeAll() {
        Enumeration enm = instances.elements();
        while (enm.hasMoreElements()) {
            ((DocumentEditor)enm.nextElement()).dispose();
        }
        instances.clear();
    }

    /**
     * Fails with IllegalStateException until showPage has set a page; getPage and getDocument
     * follow the same rule.
     */
    public ComponentEventBinder getPageActions() {
        if (this.page == null) {
            throw new IllegalStateException("Editor null");
        }
        return this.page.getRegistry();
    }

    public ComponentEventBinder getActions() {
        return this.actionManager;
    }

    public BindingPanel getPage() {
        if (this.page == null) {
            throw new IllegalStateException("Editor null");
        }
        return this.page;
    }

    public DocumentContent getDocument() {
        if (this.page == null) {
            throw new IllegalStateException("Editor null");
        }
        // Gathers a new DocumentContent from the page's fields on every call.
        return this.page.collectValues();
    }

    public String getPageName() {
        // Returns null instead of throwing when no page is shown.
        return this.page == null ? null : this.page.getStoredValue();
    }

    public String submitRequest(DocumentContent requestDocument, Hashtable namespaceMap, String namespace, String cert) throws Exception {
        return this.sendSigned(requestDocument, namespaceMap, namespace, cert);
    }

    public String sendRequest(DocumentContent requestDocument, String namespace) throws Exception {
        return this.sendRequest(requestDocument, null, namespace);
    }

    /**
     * The two sendRequest forms both sign with a null cert; submitRequest is the only one that
     * passes a cert through.
     */
    public String sendRequest(DocumentContent requestDocument, Hashtable namespaceMap, String namespace) throws Exception {
        return this.sendSigned(requestDocument, namespaceMap, namespace, null);
    }

    /**
     * Builds one byte buffer from the request and signs it with the key store from SecurityGuard,
     * returning the signature as text through Codec.encode. namespace must be non-null; a null
     * namespaceMap adds nothing to the buffer.
     */
    public String sendSigned(DocumentContent requestDocument, Hashtable namespaceMap, String namespace, String cert) throws Exception {
        com.melrinia.security.KeyStoreManager manager = com.melrinia.security.SecurityGuard.getKeyStore();
        URL url = manager.getKeyStoreUrl();
        com.melrinia.ui.GuiHelper.signDocumentFromUrl(null, manager, url);
        com.melrinia.ui.GuiHelper.signDocument(null, manager);
        byte[] signedData = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Byte order of the signed data: encoded document, then map values in sorted key order,
        // then the namespace as ASCII. The same inputs always yield the same bytes.
        outStream.write(requestDocument.getEncoded());
        this.writeParams(outStream, namespaceMap);
        outStream.write(namespace.getBytes("ASCII"));
        // signWithParams, which takes cert, is used only when the manager reports that support for
        // the key store URL; otherwise plain sign ignores cert.
        if (manager.isTrustSignSupported2(url)) {
            signedData = manager.signWithParams(outStream.toByteArray(), cert, true);
        } else {
            signedData = manager.sign(outStream.toByteArray());
        }
        System.gc();
        return com.melrinia.util.Codec.encode(signedData);
    }

    /**
     * Creates a new actionManager and registers this frame in it, then walks the definition's
     * direct children. A "menubar" child becomes the window menu bar wired to menuBarManager; each
     * "toolbar" child becomes a ButtonPanel wired to actionManager. Children with any other name
     * are skipped.
     */
    public void buildToolbars(XmlElement definition) {
        this.actionManager = new ComponentEventBinder("DocumentEditor");
        this.actionManager.register(this.getName(), this, 512);
        Vector menuBarItems = definition.getChildren();
        for (int i = 0; i < menuBarItems.size(); ++i) {
            GridBagConstraints gbc;
            ButtonPanel toolBar;
            XmlElement item = (XmlElement)menuBarItems.elementAt(i);
            if (item.getName().equals("menubar")) {
                JMenuBar winMenuBar = com.melrinia.ui.ScreenBuilder.buildMenuBar(item, this.menuBarManager);
                this.setJMenuBar(winMenuBar);
                continue;
            }
            if (!item.getName().equals("toolbar")) continue;
            toolBar = com.melrinia.ui.ScreenBuilder.buildToolBar(item, this.actionManager);
            if (item.getAttribute("name") != null) {
                this.toolbars.put(item.getAttribute("name"), toolBar);
            }
            gbc = new GridBagConstraints();
            // HORIZONTAL fill, NORTH anchor and REMAINDER width put each toolbar on its own
            // full-width row, stacked in document order.
            gbc.fill = 2;
            gbc.anchor = 11;
            gbc.gridwidth = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            // Only the exact value "NORTH" selects the top strip; every other orientation goes to
            // the south strip.
            if (item.getAttribute("orientation").equals("NORTH")) {
                this.northPanel.add(toolBar, gbc);
                continue;
            }
            this.southPanel.add(toolBar, gbc);
        }
    }

    public String getEditorName() {
        return this.editorName;
    }

    public ComponentEventBinder getMenuBarManager() {
        return this.menuBarManager;
    }

    /**
     * Writes the map's values, each cast to byte[], in ascending key order so the signed bytes do
     * not depend on Hashtable iteration order. Keys must be mutually comparable or the sort throws
     * ClassCastException.
     */
    private void writeParams(OutputStream outStream, Hashtable namespaceMap) throws IOException {
        if (namespaceMap != null) {
            ArrayList<Comparable> keys = new ArrayList<Comparable>();
            Enumeration<Comparable> enm = namespaceMap.keys();
            while (enm.hasMoreElements()) {
                keys.add(enm.nextElement());
            }
            Collections.sort(keys);
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                byte[] data = (byte[])namespaceMap.get(iter.next());
                outStream.write(data);
            }
        }
    }

    /**
     * Stores the current frame size as "WIDTHxHEIGHT", for example "800x600", under the page's
     * stored value plus "_size"; with no page nothing is stored.
     */
    final void saveSize() {
        if (this.page == null) {
            return;
        }
        Dimension size = this.getSize();
        String sizeStr = Integer.toString(size.width) + "x" + Integer.toString(size.height);
        com.melrinia.ui.AppContext2.getInstance().putValue(this.getSizeKey(), sizeStr);
    }

    /**
     * Returns null when there is no page, nothing is stored under the page's key, or the stored
     * text does not parse.
     */
    private Dimension getSavedSize() {
        Dimension sizeObj;
        if (this.page == null) {
            return null;
        }
        String sizeKey = this.getSizeKey();
        String sizeValue = com.melrinia.ui.AppContext2.getInstance().getValue(sizeKey);
        if (sizeValue != null && (sizeObj = this.parseSize(sizeValue)) != null) {
            return sizeObj;
        }
        return null;
    }

    private String getSizeKey() {
        return this.page.getStoredValue() + "_size";
    }

    private Dimension parseSize(String sizeStr) {
        // Accepts only digits, "x", digits with nothing around them, so "800x600" parses while
        // "800 x 600" or "800x" returns null.
        Pattern sizePattern = Pattern.compile("^(\\d+)x(\\d+)$");
        Matcher m = sizePattern.matcher(sizeStr);
        if (!m.find()) {
            return null;
        }
        int width = Integer.parseInt(m.group(1));
        int height = Integer.parseInt(m.group(2));
        return new Dimension(width, height);
    }

    public String getMode() {
        throw new UnsupportedOperationException("DocumentEditor: Method \"getMode\" is unsupported");
    }

    public void setMode(String s) {
        throw new UnsupportedOperationException("DocumentEditor: Method \"setMode\" is unsupported");
    }
}
