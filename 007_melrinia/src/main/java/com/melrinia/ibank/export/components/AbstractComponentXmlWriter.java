/*
 * Base for writing a custom report component to JRXML as a single element. writeToXml stores the
 * report writer and its helper in fields and checks the component's class. It then builds the XML
 * namespace from the component key and from the schema location of the bundle registered for that
 * namespace. Finally it opens the element named by getComponentName, lets the subclass add
 * attributes and closes the element, so attributes must be written inside addAttributes.
 */
package com.melrinia.ibank.export.components;

import java.io.IOException;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.component.ComponentXmlWriter;
import net.sf.jasperreports.engine.component.ComponentsEnvironment;
import net.sf.jasperreports.engine.util.JRXmlWriteHelper;
import net.sf.jasperreports.engine.util.XmlNamespace;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public abstract class AbstractComponentXmlWriter implements ComponentXmlWriter {
    /**
     * These three fields are set during writeToXml before addAttributes runs, so subclasses should
     * read them only from inside addAttributes.
     */
    protected JRXmlWriter reportWriter;
    protected JRXmlWriteHelper writer;
    protected XmlNamespace xmlNamespace;

    /**
     * Components of any other class are skipped and produce no output.
     */
    private Class componentClass;

    protected AbstractComponentXmlWriter(Class componentClass) {
        this.componentClass = componentClass;
    }

    protected abstract String getComponentName();

    protected abstract void addAttributes(Component component) throws IOException;

    /**
     * Accepts every element; the class filter is applied later in writeToXml.
     */
    public boolean isToWrite(JRComponentElement componentElement, JRXmlWriter reportWriter) {
        return true;
    }

    public void writeToXml(JRComponentElement componentElement, JRXmlWriter reportWriter) throws IOException {
        this.reportWriter = reportWriter;
        this.writer = reportWriter.getXmlWriteHelper();

        Component component = componentElement.getComponent();
        if (componentClass.isInstance(component)) {
            ComponentKey componentKey = componentElement.getComponentKey();
            String namespace = componentKey.getNamespace();

            ComponentsEnvironment componentsEnv =
                    ComponentsEnvironment.getInstance(DefaultJasperReportsContext.getInstance());
            String publicSchemaLocation =
                    componentsEnv.getBundle(namespace).getXmlParser().getPublicSchemaLocation();

            xmlNamespace = new XmlNamespace(namespace, componentKey.getNamespacePrefix(), publicSchemaLocation);

            writer.startElement(getComponentName(), xmlNamespace);
            addAttributes(component);
            writer.closeElement();
        }
    }
}
