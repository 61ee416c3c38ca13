/*
 * Writes a report component back out as one XML element, but only when the component is an
 * instance of the class given to the constructor. For such a component, writeToXml looks up the
 * component bundle registered for the element's namespace and takes that bundle's public schema
 * location. It then opens an element whose name comes from getComponentName, lets addAttributes
 * write the component's data, and closes the element. The writer, reportWriter and xmlNamespace
 * fields are reassigned at the start of every writeToXml call, so subclasses should read them only
 * from inside addAttributes.
 */
package com.melrinia.ibank.print.components;

import java.io.IOException;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentsBundle;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.component.ComponentXmlWriter;
import net.sf.jasperreports.engine.component.ComponentsEnvironment;
import net.sf.jasperreports.engine.component.ComponentsXmlParser;
import net.sf.jasperreports.engine.util.JRXmlWriteHelper;
import net.sf.jasperreports.engine.util.XmlNamespace;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public abstract class AbstractComponentXmlWriter<T extends Component> implements ComponentXmlWriter {

    /**
     * Kept as a Class object because the generic T is erased at runtime, so this is the only way
     * to check the component's type.
     */
    private Class<T> componentClass;

    protected JRXmlWriteHelper writer;

    protected JRXmlWriter reportWriter;

    protected XmlNamespace xmlNamespace;

    protected AbstractComponentXmlWriter(Class<T> componentClass) {
        this.componentClass = componentClass;
    }

    /**
     * Returns true for every element, so the real filtering happens in the type check inside
     * writeToXml.
     */
    @Override
    public boolean isToWrite(JRComponentElement element, JRXmlWriter writer) {
        // write all components
        return true;
    }

    @Override
    public void writeToXml(JRComponentElement element, JRXmlWriter reportWriter) throws IOException {

        // Assigned before the type check, so these fields follow the latest call even when nothing
        // gets written.
        this.reportWriter = reportWriter;
        writer = reportWriter.getXmlWriteHelper();

        Component component = element.getComponent();
        // A component of any other class produces no output at all, not even an empty element.
        if (componentClass.isInstance(component)) {

            ComponentKey componentKey = element.getComponentKey();
            String componentNamespace = componentKey.getNamespace();

            ComponentsEnvironment componentsEnvironment =
                    ComponentsEnvironment.getInstance(DefaultJasperReportsContext.getInstance());
            ComponentsBundle componentBundle = componentsEnvironment.getBundle(componentNamespace);
            ComponentsXmlParser xmlParser = componentBundle.getXmlParser();
            String schemaLocation = xmlParser.getPublicSchemaLocation();

            // The namespace carries the element's own prefix together with the bundle's schema
            // location, so the written element keeps the prefix it was read with.
            xmlNamespace = new XmlNamespace(
                    componentNamespace,
                    componentKey.getNamespacePrefix(),
                    schemaLocation
            );

            writer.startElement(getComponentName(), xmlNamespace);

            // This unchecked cast cannot fail, because the isInstance test above already passed.
            addAttributes((T) component);

            writer.closeElement();
        }

    }

    protected abstract String getComponentName();

    /**
     * Runs between startElement and closeElement, and may use writer and xmlNamespace as set for
     * the current element.
     */
    protected abstract void addAttributes(T component) throws IOException;

}
