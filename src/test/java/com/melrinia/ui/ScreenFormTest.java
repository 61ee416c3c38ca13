package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.util.ComponentEventBinder;
import com.melrinia.util.MelriniaLookAndFeel;
import com.melrinia.util.ResourceManager;
import com.melrinia.util.XmlElement;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Locale;
import java.util.Vector;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.UIManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A screen built from its XML description (ScreenBuilder), then filled, read and cleared the way
 * the client's scripts do it (GuiHelper, ComponentUtils).
 */
class ScreenFormTest {

    private static final String FORM = "<form><panel id=\"main\"><layout name=\"flow\"/>"
        + "<textfield id=\"sum\" cols=\"10\"/>"
        + "<checkbox id=\"urgent\" text=\"Urgent\"/>"
        + "<choice id=\"currency\"/>"
        + "</panel></form>";

    private static final String PAGE = "<form><html id=\"info\"><body><p id=\"state\">new</p>"
        + "<p id=\"note\">draft</p></body></html></form>";

    private static XmlElement parse(String text) throws Exception {
        XmlElement xml = new XmlElement();
        xml.parse(new BufferedReader(new StringReader(text)));
        return xml;
    }

    @AfterEach
    void restoreLookAndFeel() throws Exception {
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }

    @Test
    void screenIsBuiltFilledReadAndCleared() throws Exception {
        // As the client's start does: its look and feel, and the locale its resources are read in.
        UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());
        ResourceManager.getInstance().setLocale(new Locale("ru", "RU"));
        ComponentEventBinder screen = new ComponentEventBinder("$");
        ScreenBuilder.buildContainer(parse(FORM), screen);
        ScreenBuilder.buildContainer(parse(PAGE), screen);

        Component sum = (Component) screen.getComponent("sum");
        GuiHelper.setComponentValue(sum, " 125.00 ", false);
        assertEquals("125.00", ComponentUtils.getComponentValue(sum, false));
        // The field paints with the look and feel's text field border.
        sum.setSize(100, 24);
        sum.paint(new BufferedImage(100, 24, BufferedImage.TYPE_INT_RGB).getGraphics());

        JCheckBox urgent = (JCheckBox) screen.getComponent("urgent");
        GuiHelper.setComponentValue(urgent, "1", false);
        assertEquals(Boolean.TRUE, ComponentUtils.getComponentValue(urgent, false));

        JComboBox currency = (JComboBox) screen.getComponent("currency");
        Vector items = new Vector();
        items.add("RUB");
        items.add("USD");
        GuiHelper.setComponentValue(currency, items, false);
        assertEquals(2, currency.getItemCount());

        Component info = (Component) screen.getComponent("info");
        GuiHelper.setComponentAttribute(info, "state", "sent");
        assertEquals("sent", GuiHelper.getComponentProperty(info, "state"));
        GuiHelper.setComponentHref(info, "note");
        assertNull(GuiHelper.getComponentProperty(info, "note"));

        GuiHelper.clearComponent(sum);
        GuiHelper.clearComponent(currency);
        assertEquals("", ComponentUtils.getComponentValue(sum, false));
        assertEquals(0, currency.getItemCount());
    }

    @Test
    void scriptsAddNamedItemsToTheScreensTree() throws Exception {
        ComponentEventBinder screen = new ComponentEventBinder("$");
        ScreenBuilder.buildRootPanel(parse("<screen><frameset><frame><tree/></frame>"
            + "<frame><label text=\"x\"/></frame></frameset></screen>"), screen);
        JTree tree = (JTree) screen.getComponent("tree");

        GuiHelper.addTreeItem(screen, tree, null, "Payments", null, null, null, "PAYMENTS");

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        ObservableItem item = (ObservableItem) ((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject();
        assertEquals("Payments", item.getLabel());
        assertEquals("PAYMENTS", item.getReference());
        assertEquals("PAYMENTS", item.getField("action"));
    }

    @Test
    void aMenuEnabledThroughTheDataModelIsEnabled() {
        JMenu menu = new JMenu("Documents");
        menu.setActionCommand("docs");
        menu.setEnabled(false);
        PropertyChangeSupport changes = new PropertyChangeSupport(this);
        changes.addPropertyChangeListener(new MenuEnableListener(menu));
        ControlStateManager model = new ControlStateManager(changes);

        model.markEnabled("docs");
        assertTrue(menu.isEnabled());
        model.markDisabled("docs");
        assertFalse(menu.isEnabled());
    }
}
