/*
 * Builds Swing forms from an XML description and gathers their interactive parts into a
 * ControlContainer. buildForm is the entry point. It creates a fresh container in the form field,
 * then buildPanel walks the XML tree recursively through addChildren. addChildren routes each
 * child to a nested panel, a radio-button branch group, a plain widget, or a field or control
 * described in FieldTypeRegistry. The creators of fields, controls and branch buttons all register
 * with the shared form field, so buildForm must set it before any panel is built. After the tree
 * is built, every BaseControl's linked names are checked against the registered controls; main
 * previews a form from an XML file in a bare frame.
 */
package com.melrinia.registrator;

import com.melrinia.awtx.WindowUtils;
import com.melrinia.registrator.controls.AnotherKey;
import com.melrinia.registrator.controls.BaseControl;
import com.melrinia.registrator.controls.BranchButton;
import com.melrinia.registrator.primitives.CheckInfo;
import com.melrinia.registrator.primitives.CheckKeyOwnerInfo;
import com.melrinia.registrator.primitives.ChoseKeyStore;
import com.melrinia.registrator.primitives.ComboBox;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.ImportCheckKeyOwnerInfo;
import com.melrinia.registrator.primitives.ImportTestKey;
import com.melrinia.registrator.primitives.ImportUSBTest;
import com.melrinia.registrator.primitives.PasswordField;
import com.melrinia.registrator.primitives.PersDataAgreement;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.registrator.primitives.TextArea;
import com.melrinia.registrator.primitives.TextField;
import com.melrinia.registrator.primitives.USBInit;
import com.melrinia.registrator.primitives.USBKey;
import com.melrinia.registrator.primitives.USBPass;
import com.melrinia.registrator.primitives.USBTest;
import com.melrinia.registrator.primitives.USBUnblock;
import com.melrinia.registrator.validators.ValidationHost;
import com.melrinia.registrator.validators.ValueFormatter;
import com.melrinia.util.ComponentUtils;
import com.melrinia.ui.IconButton;
import com.melrinia.util.UiBuilder;
import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Inherits the layout, constraint, border and alignment helpers called here (createLayout,
 * getConstraints, findBorder, indexOfIgnoreCase, ALIGN_NAMES, ALIGN_VALUES), since none of them is
 * declared in this class.
 */
public class FormBuilder extends UiBuilder {

    /**
     * Container being filled by the current buildForm call; each buildForm call replaces it, and
     * createControl, createPrimitive and buildBranchGroup add to it, so it must be set before
     * buildPanel runs.
     */
    private ControlContainer form;

    /**
     * Attribute whose integer value becomes the validation error level.
     */
    private final static String MIN_VALUE_KEY = "MIN_VALUE";
    /**
     * Attribute holding registry type names of value formatters, separated by TOKEN_SEPARATOR,
     * e.g. "A;B" yields two formatters.
     */
    private final static String VALIDATOR_KEY = "VALIDATOR";
    private final static String TOKEN_SEPARATOR = ";";

    /**
     * When handed a "form" element, switches to its first "panel" child, so both a whole form
     * element and a bare panel element are accepted; if no panel child exists, the form element
     * itself is laid out.
     */
    private Container buildPanel(XmlElement panel) {
        if (panel.getName().equals("form")) {
            for (Enumeration e = panel.getChildren(); e.hasMoreElements();) {
                XmlElement el = (XmlElement) e.nextElement();
                if (el.getName().equals("panel")){
                    panel = el;
                    break;
                }
            }
        }
        JPanel pane = new JPanel();
        XmlElement layoutEl = panel.getChild("layout");
        LayoutManager layout = null;
        if (layoutEl != null)
            layout = createLayout(layoutEl);
        // With no "layout" child the layout stays null, so the panel uses absolute positioning,
        // and the same null is passed to getConstraints for every child.
        pane.setLayout(layout);

        // задаем границу
        Border border = findBorder(panel);
        if (border != null)
            pane.setBorder(border);

        // getChildNodes also returns the layout, border and constraints elements; addChildren
        // skips those because they were already consumed above.
        addChildren(panel.getChildNodes(), layout, pane);

        // задаем цвет фона панели
        String strColor = panel.getAttribute("background");
        // Colouring runs after the children are added, so the recursive call reaches the widgets
        // just created.
        if (strColor != null) {
            Color color = WindowUtils.parseColor(strColor);
            ComponentUtils.setBackgroundRecursive(pane, color);
        }
        // если в форме используется скроллинг
        if (panel.getAttribute("type", "0").equals("2")) {
            return new JScrollPane(pane);
        }
        else
            return pane;
    }

    /**
     * Adds each XML child to the pane with constraints computed from the parent's layout. Branch
     * groups place their own buttons directly, so control stays null for them and nothing more is
     * added; unknown elements also yield null and are skipped.
     */
    private void addChildren(Vector children, LayoutManager layout, JComponent pane) {
        for (int i = 0; i < children.size(); i++) {
            Container control = null;
            XmlElement xmlChild = (XmlElement) children.elementAt(i);
            // Constraints are computed for every child before its type is checked, including the
            // skipped layout, border and constraints elements.
            Object constraints = getConstraints(xmlChild, layout);
            String name = xmlChild.getName();
            if ("panel".equals(name)) {
                control = buildPanel(xmlChild);
            } else
            if ("branchgroup".equals(name)) {
                buildBranchGroup(pane, xmlChild);
            } else
            if ("border".equals(name) || "layout".equals(name) ||
                "constraints".equals(name)) {
                // для этих компонентов имеются специальные обработчики
            } else {
                control = createComponent(xmlChild);
            }
            if (control != null)
                pane.add(control, constraints);
        }
    }

    /**
     * Creates one radio button per "field" child and stacks them in grid rows 0, 1, 2 and so on,
     * anchored west. Each button's component name is the field's nextStep attribute, e.g.
     * nextStep="confirm" names the button "confirm". Every button is added to the form before
     * register and configureFocus run.
     */
    private void buildBranchGroup(JComponent pane, XmlElement xmlChild) {
        ButtonGroup group = new ButtonGroup();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        int y = 0;
        for (Enumeration it = xmlChild.getChildren("field"); it.hasMoreElements(); ) {
            BranchButton radioButton = new BranchButton();
            radioButton.makeFontPlain();
            XmlElement xmlField = (XmlElement) it.nextElement();
            radioButton.setButtonText(xmlField.getAttribute("text", ""));
            radioButton.setName2(xmlField.getAttribute("nextStep", ""));
            // The Swing button gets the same name as the control so later lookups by name find the
            // placed component.
            radioButton.getButton().setName(radioButton.getName2());
            group.add(radioButton.getButton());
            gbc.gridy = y++;
            pane.add(radioButton.getButton(), gbc);
            form.addControl(radioButton);
            radioButton.register();
            radioButton.configureFocus(xmlField);
        }
        // если ни одна радио-кнопка не выбрана, выбираем первую
        if (group.getSelection() == null) {
            Enumeration enRadio = group.getElements();
            JRadioButton btnRadio = (JRadioButton) enRadio.nextElement();
            btnRadio.setSelected(true);

        }
    }

    /**
     * Fixed widget names are checked before FieldTypeRegistry, so a registry type named "label",
     * "ipane", "separator", "image" or "textarealabel" is never reached here. Anything
     * unrecognised is printed and yields null, which addChildren skips.
     */
    public JComponent createComponent(XmlElement xmlElement) {
        String name = xmlElement.getName();
        // Interning keeps a null name null; the comparisons below still use equals.
        name = name == null? null : name.intern();
        if ("label".equals(name)) {
            return createLabel(xmlElement);
        } else
        if ("ipane".equals(name)) {
            return createIpane(xmlElement);
        } else
        if ("separator".equals(name)) {
            return createSeparator(xmlElement);
        } else
        if ("image".equals(name)) {
            // The attribute name is upper-case; with no PATH the bundled default image is used.
            String path = xmlElement.getAttribute("PATH");
            return createImage(path);
        } else
        if ("textarealabel".equals(name)) {
            return createTextAreaLabel(xmlElement);
        } else
        if (FieldTypeRegistry.hasType(name)) {
            return createTypedComponent(name, xmlElement);
        }
        else {
            System.out.println("необрабатываемый элемент - " + name);
            return null;
        }
    }

    /**
     * With a path, the image bytes come from ScenarioLoader under the "raw" kind; without one,
     * rc/key.gif is copied byte by byte from the classpath. On an I/O error the trace is printed,
     * data stays null and the method returns null, which addChildren skips.
     */
    private JComponent createImage(String imagePath) {
        Object data = null;
        if (imagePath != null) {
            data = ScenarioLoader.loadRawResource(imagePath, "raw");
        }
        else {
            InputStream in = FormBuilder.class.getResourceAsStream("rc/key.gif");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                for (int ch = in.read(); ch >= 0; ch = in.read()) {
                    bos.write(ch);
                }
                data = bos.toByteArray();
                bos.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (data != null) {
            // The loaded object is cast to byte[], so whatever loadRawResource returns must be a
            // byte array.
            ImageIcon icon = new ImageIcon((byte[]) data);
            return new JLabel(icon);
        }
        return null;
    }

    /**
     * A registry kind of exactly "Primitive" builds a FormField; any other kind builds a
     * BaseControl. Any exception from reflection or setup is printed and null is returned, so that
     * element is left out while the rest of the form still builds.
     */
    private JComponent createTypedComponent(String name, XmlElement xmlElement) {
        try {
            if ("Primitive".equals(FieldTypeRegistry.getType(name).kind))
                return createPrimitive(xmlElement);
            else
                return createControl(xmlElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A border of "1" draws an etched frame; any other value pads 2 px vertically and 3 px
     * horizontally. The align text is matched case-insensitively against ALIGN_NAMES, and the same
     * index selects the Swing constant in ALIGN_VALUES.
     */
    private JLabel createLabel(XmlElement xmlElement) {
        String text = xmlElement.getAttribute("text", "");
        JLabel label = new JLabel(text);
        if (xmlElement.getAttribute("border", "0").equals("1")) {
            label.setBorder(BorderFactory.createEtchedBorder());
        } else {
            label.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        }
        if (xmlElement.getAttribute("align") != null) {
            int index = indexOfIgnoreCase(xmlElement.getAttribute("align"), ALIGN_NAMES);
            label.setHorizontalAlignment(ALIGN_VALUES[index]);
        }
        // The id attribute, or "" when absent, becomes the label's component name.
        label.setName(xmlElement.getAttribute("id", ""));
        Font font = label.getFont();
        label.setFont(font.deriveFont(Font.PLAIN));
        return label;
    }

    /**
     * Instantiates the registry class through its no-argument constructor, and uses the element
     * name as both the control's name and its button's component name. Only the button is
     * returned, so only the button is placed in the layout.
     */
    private JComponent createControl(XmlElement xmlElement)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String type = xmlElement.getName();
        BaseControl control;
        control = (BaseControl) Class.forName(FieldTypeRegistry.getType(type).className).newInstance();
        control.setName2(type);
        control.getButton().setName(type);
        control.setButtonText((String) xmlElement.getObject("text", ""));
        String stepName;
        // Only AnotherKey controls take a stepName alias; other controls ignore the attribute.
        if (control instanceof AnotherKey && (stepName = (String) xmlElement.getObject("stepName")) != null) {
            ((AnotherKey) control).setAlias(stepName);
        }
        control.makeFontPlain();
        // The control joins the form before validators are applied and before register runs.
        form.addControl(control);
        if (control instanceof ValidationHost)
            applyValidators(xmlElement, (ValidationHost) control, type);
        control.register();
        control.configureFocus(xmlElement);
        return control.getButton();
    }

    /**
     * Instantiates the registry class for the element, registers it with the form, then applies
     * type-specific settings, validators, the loaded value and finally the element's own
     * attributes.
     */
    private JComponent createPrimitive(XmlElement xmlElement)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String name = xmlElement.getName();
        String text;
        FormField field = (FormField)Class.forName(FieldTypeRegistry.getType(name).className).newInstance();
        field.setName(name);
        field.getComponent().setName(name);

        // считываем атрибуты примитива
        int maxLength = xmlElement.getIntAttribute("maxSize", 0);
        // в этом месте устанавливается размер поля
        String strMaxlen = FieldTypeRegistry.getType(name).defaultMaxSize;
        // A missing or zero maxSize falls back to the registry default when that default is
        // non-empty, e.g. no maxSize and default "40" gives 40, while maxSize="10" gives 10
        // regardless of the default.
        if (maxLength == 0 && !"".equals(strMaxlen))
            maxLength = Integer.parseInt(strMaxlen);
        form.addControl(field);
        if (field instanceof ComboBox) {
            ((ComboBox) field).fillItems();
        }
        // The TextArea, TextField and PasswordField checks are separate ifs, so an object of
        // several of these types receives every matching setup; the maximum length is set after
        // the defaults are applied.
        if (field instanceof TextArea) {
            applyTextAreaAttributes(xmlElement, field, name);
            ((TextArea) field).setMaxLength(maxLength);
        }
        if (field instanceof TextField) {
            applyTextFieldAttributes(xmlElement, field, name);
            ((TextField) field).setMaxLength(maxLength);
        }
        // From here to the PersDataAgreement branch only the first matching type is configured.
        // The info types take their text from the element's Description value.
        if (field instanceof CheckInfo) {
            ((CheckInfo) field).setInfo(xmlElement.getValue("Description"));
        } else
        if (field instanceof CheckKeyOwnerInfo) {
            ((CheckKeyOwnerInfo) field).setInfo(xmlElement.getValue("Description"));
        } else
        if (field instanceof ImportCheckKeyOwnerInfo) {
            ((ImportCheckKeyOwnerInfo) field).setInfo(xmlElement.getValue("Description"));
        } else
        if (field instanceof ChoseKeyStore) {
            // ChoseKeyStore reads "media" children, while the USB and import types below read
            // "field" children.
            Enumeration en = xmlElement.getChildren("media");
            ((ChoseKeyStore) field).loadSteps(en);
        } else
        if (field instanceof USBInit) {
            Enumeration en = xmlElement.getChildren("field");
            ((USBInit) field).loadLabels(en);
            ((USBInit) field).setMaxLength(maxLength);
        } else
        if (field instanceof USBTest) {
            Enumeration en = xmlElement.getChildren("field");
            ((USBTest) field).loadStrings(en);
        } else
        if (field instanceof ImportUSBTest) {
            Enumeration en = xmlElement.getChildren("field");
            ((ImportUSBTest) field).loadProcessSteps(en);
        } else
        if (field instanceof ImportTestKey) {
            Enumeration en = xmlElement.getChildren("field");
            ((ImportTestKey) field).loadProcessSteps(en);
        } else
        if (field instanceof USBUnblock) {
            Enumeration en = xmlElement.getChildren("field");
            ((USBUnblock) field).loadStrings(en);
            ((USBUnblock) field).setMaxLength(maxLength);
        } else
        if (field instanceof USBPass) {
            Enumeration en = xmlElement.getChildren("field");
            ((USBPass) field).loadLabels(en);
            ((USBPass) field).setMaxLength(maxLength);
        } else
        if (field instanceof USBKey) {
            ((USBKey) field).setMaxLength(maxLength);
        } else
        if (field instanceof StorageTable) {
            // StorageTable reads its column widths from "columnWidth" children.
            Enumeration en = xmlElement.getChildren("columnWidth");
            ((StorageTable) field).loadSettings(en);
        } else
        if (field instanceof PersDataAgreement) {
            text = xmlElement.getAttribute("text", "");
            ((PersDataAgreement) field).setText(text);
        }

        // Runs after the else-if chain, so a password field still gets its settings when it also
        // matched a branch above.
        if (field instanceof PasswordField) {
            applyPasswordAttributes(field, xmlElement);
            ((PasswordField) field).setMaxLength(maxLength);
        }
        if (field instanceof ValidationHost)
            applyValidators(xmlElement, (ValidationHost) field, name);
        // loadValue runs before applyAttributes, so the element's attributes are applied last.
        field.loadValue();
        field.applyAttributes(xmlElement);
        return field.getComponent();
    }

    /**
     * Required counts only for the exact string "true". DefaultValue is always set, "" when
     * absent. Columns and Rows must be integers; a NumberFormatException reaches
     * createTypedComponent, which drops the element.
     */
    private void applyTextAreaAttributes(XmlElement xmlElement, FormField field, String name) {
        Object required = xmlElement.getObject("Required", "false");
        ((TextArea)field).setRequired("true".equals(required));
        Object defaultValue = xmlElement.getObject("DefaultValue", "");
        field.setValue(defaultValue);
        String columns = xmlElement.getAttribute("Columns");
        if (columns != null)
            ((TextArea)field).setColumns(Integer.parseInt(columns));
        String rows = xmlElement.getAttribute("Rows");
        if (rows != null)
            ((TextArea)field).setRows(Integer.parseInt(rows));
    }

    private void applyTextFieldAttributes(XmlElement xmlElement, FormField field, String name) {
        Object required = xmlElement.getObject("Required", "false");
        ((TextField)field).setRequired("true".equals(required));
        // Enabled defaults to "true", and any other value disables the field, e.g. "TRUE" disables
        // it because the comparison is case-sensitive.
        Object enabled = xmlElement.getObject("Enabled", "true");
		((TextField)field).setEnabled("true".equals(enabled));
		boolean isReadonly = "true".equals(xmlElement.getObject("ReadOnly", "false"));
        ((TextField)field).setEditable(!isReadonly);
		Object defaultValue = xmlElement.getObject("DefaultValue", "");
        field.setValue(defaultValue);
        ((TextField) field).setInitialText(FieldTypeRegistry.getType(name).initialText);
        Object columns = xmlElement.getObject("Columns");
        if (columns != null)
            ((TextField)field).setColumns(Integer.parseInt((String)columns));
    }

    /**
     * Without a passwordHelper attribute visibility is left untouched; "linear" in any case makes
     * the password visible, and any other value hides it.
     */
    private void applyPasswordAttributes(FormField field, XmlElement xmlElement) {
        String passwordHelper = xmlElement.getAttribute("passwordHelper");
        if (passwordHelper != null) {
            ((PasswordField) field).setPasswordVisible("linear".equalsIgnoreCase(passwordHelper));
        }
    }

    /**
     * Each VALIDATOR token is looked up in FieldTypeRegistry and instantiated as a formatter.
     * StringTokenizer skips empty tokens, so "a;;b" adds two formatters.
     */
    private void applyValidators(XmlElement xmlElement, ValidationHost field, String name)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Object validators = xmlElement.getObject(VALIDATOR_KEY, "");
        if (validators.toString().length() != 0) {
            StringTokenizer tokenizer = new StringTokenizer(validators.toString(), TOKEN_SEPARATOR);
            while (tokenizer.hasMoreTokens()) {
                field.addFormatter((ValueFormatter) Class.forName(
                    FieldTypeRegistry.getType(tokenizer.nextToken()).className).newInstance());
            }
        }
        // The same variable is reused for MIN_VALUE; a non-empty value must parse as an integer.
        validators = xmlElement.getObject(MIN_VALUE_KEY, "");
        if (validators.toString().length() != 0)
            field.setErrorLevel(Integer.parseInt(validators.toString()));
    }

    private JSeparator createSeparator(XmlElement xmlElement) {
        // Only the exact value "VERTICAL" gives a vertical separator; anything else, including an
        // absent attribute, gives a horizontal one.
        return new JSeparator(xmlElement.getAttribute("orientation", "HORIZONTAL").equals("VERTICAL")? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
    }

    /**
     * Makes a read-only, word-wrapped, non-focusable, transparent and borderless text area that
     * reads as a multi-line label.
     */
    private JTextArea createTextAreaLabel(XmlElement xmlElement) {
        JTextArea ta = new JTextArea();
        if (xmlElement.getAttribute("text") != null)
            ta.setText(xmlElement.getAttribute("text"));
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setFocusable(false);
        ta.setOpaque(false);
        ta.setBorder(null);
        Font font = ta.getFont();
        ta.setFont(font.deriveFont(Font.PLAIN));
        return ta;
    }

    public ControlContainer buildForm(XmlElement panel) {
        form = new ControlContainer();
        // Only the exact value "false" deactivates the form; an absent attribute leaves its
        // default.
        if (panel.getObject("pevStepEnable") != null &&
                "false".equals(panel.getObject("pevStepEnable"))) {
            form.setActive(false);
        }
        form.setContainer(buildPanel(panel));
        // Every BaseControl's linked names must match a control registered during the build; the
        // first missing one shows a warning and aborts the build.
        Iterator it = form.getControls().iterator();
        while (it.hasNext()) {
            Object component = it.next();
            if (component instanceof BaseControl) {
                String[] nextNames = ((BaseControl) component).getControlNames();
                if (nextNames != null) {
                    for (int i = 0; i < nextNames.length; ++i) {
                        if (form.getControl(nextNames[i]) == null) {
                            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                                    Scenario.getInstance().getLocalizedString("absence_linked_element"));
                            // The checked Exception escapes without being declared, so callers
                            // receive an Exception with message "Absence linked element". The
                            // throw keyword only tells the compiler this path ends, since
                            // sneakyThrow never returns.
                            throw FormBuilder.<RuntimeException>sneakyThrow(new Exception("Absence linked element"));
                        }
                    }
                }
            }
        }
        // Button state is updated only after every link check has passed.
        form.updateButtons();
        return form;
    }

    /**
     * Previews the form from the XML file named by args[0]: the form fills row 0 of the frame, a
     * separator takes row 1 and the button panel row 2. The buttons are disabled and have no
     * listeners, so the preview cannot navigate.
     */
    public static void main(String[] args) throws IOException {
        XmlElement xmlel = new XmlElement();
        FormBuilder creator = new FormBuilder();
        BufferedReader rdr = new BufferedReader(new FileReader(args[0]));
        xmlel.load(rdr);
        rdr.close();
        JFrame frame = new JFrame();
        GridBagLayout mainLayout = new GridBagLayout();
        frame.getContentPane().setLayout(mainLayout);
        frame.setSize(600, 400);
        frame.setResizable(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        ControlContainer container;
        container = creator.buildForm(xmlel);
        frame.getContentPane().add(container.getContainer(), gbc);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("АРМ \"Регистратор\"");

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBackground(new Color(237, 237, 237));
        ImageIcon iconLeft = loadIcon("rc/left.gif");
        ImageIcon iconRight = loadIcon("rc/right.gif");
        ImageIcon iconExit = loadIcon("rc/exit.gif");
        IconButton buttonPrev = new IconButton(iconLeft);
        buttonPrev.setText("Назад");
        buttonPrev.setEnabled(false);
        IconButton buttonNext = new IconButton(iconRight);
        buttonNext.setText("Вперед");
        buttonNext.setEnabled(false);
        IconButton buttonExit = new IconButton(iconExit);
        buttonExit.setText("Выход");
        buttonExit.setEnabled(false);
        // Spare width is split 3:2 between the Prev and Next cells. With Prev anchored east and
        // Next west, the pair meet right of centre, and Exit is packed at the end with weight 0.
        GridBagConstraints buttonGbc = new GridBagConstraints();
        buttonGbc.weightx = 3;
        buttonGbc.anchor = GridBagConstraints.EAST;
        panel.add(buttonPrev, buttonGbc);
        buttonGbc.weightx = 2;
        buttonGbc.anchor = GridBagConstraints.WEST;
        panel.add(buttonNext, buttonGbc);
        buttonGbc.weightx = 0;
        panel.add(buttonExit, buttonGbc);
        // The shared constraints are reused, so fill and weights are reset so that the lower rows
        // stretch only horizontally.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridy = 1;
        frame.getContentPane().add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
        gbc.gridy = 2;
        frame.getContentPane().add(panel, gbc);
        frame.setVisible(true);
    }

    /**
     * Copies the resource, resolved relative to FormBuilder's package, byte by byte into an
     * ImageIcon; on an I/O error the trace is printed and null is returned.
     */
    protected static ImageIcon loadIcon(String name) {
        ImageIcon icon = null;
        InputStream in = FormBuilder.class.getResourceAsStream(name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (int ch = in.read(); ch >= 0; ch = in.read()) {
                bos.write(ch);
            }
            icon = new ImageIcon(bos.toByteArray());
            bos.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return icon;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // original exception is thrown unchanged. The RuntimeException return type lets callers
        // write throw before the call.
        throw (T) thrown;
    }

}
