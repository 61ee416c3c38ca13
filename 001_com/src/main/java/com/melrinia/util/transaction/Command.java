package com.melrinia.util.transaction;

import com.melrinia.util.Utils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Named command with properties and attached contents.
 */
public class Command {
    /**
     * Имя команды.
     */
    private String name;
    /**
     * Коллекция ключ-значения, хранящая свойства команды.
     */
    private Properties properties = new Properties();
    /**
     * Collection of contents associated with the command.
     */
    private Vector contents = new Vector();
    /**
     * Имя свойства, хранящего идентификатор команды.
     */
    public static final String ID_PROPERTY_NAME = "_COMMAND_ID_";

    /**
     * Construct a command.
     *
     * @param name       Command name.
     * @param properties Command properties.
     * @param contents   List of contents.
     */
    public Command(final String name, final Properties properties, final Vector contents) {
        // The name is not checked. A null name is kept, and CommandWriter would then write the
        // text "null".
        this.name = name;
        if (properties != null) {
            // propertyNames also includes keys from the Properties defaults. They are flattened
            // into the command's own table.
            Enumeration p = properties.propertyNames();
            String key;
            while (p.hasMoreElements()) {
                key = (String) p.nextElement();
                // put fails on a null value, but getProperty returns non-null for every listed
                // name here.
                this.properties.put(key, properties.getProperty(key));
            }
        }
        if (contents != null) {
            // This is a shallow copy. The list is separate, but the content objects are shared.
            this.contents = (Vector) contents.clone();
        }
    }

    /**
     * Construct a command with a name only.
     */
    public Command(final String name) {
        this(name, null, null);
    }

    /**
     * Set value of a property.
     *
     * @param key   Property name.
     * @param value Property value.
     */
    public void setProperty(final String key, final String value) {
        properties.put(key, value);
    }

    /**
     * Доступ к свойству команды.
     *
     * @param key Property name.
     * @return Property value.
     */
    public String getProperty(final String key) {
        return properties.getProperty(key);
    }

    /**
     * Получить имя команды.
     *
     * @return имя команды.
     */
    public String getName() {
        return name;
    }

    /**
     * Set a command name.
     *
     * @param name Command name.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Set contents associated with a command.
     */
    public void setContents(final Vector contents) {
        // Unlike the constructor, this stores the caller's Vector itself, so later changes by the
        // caller show here. A null makes addContent and writeCommand fail.
        this.contents = contents;
    }

    /**
     * Get contents associated with a command.
     */
    public Vector getContents() {
        // This returns the live list, not a copy.
        return this.contents;
    }

    /**
     * Add content to a command.
     *
     * @param content Arbitrary content.
     */
    public void addContent(final Object content) {
        contents.addElement(content);
    }

    /**
     * Get command property names.
     *
     * @return Command property names.
     */
    public Enumeration propertyNames() {

        // This includes default values, if properties came from setProperties with defaults.
        return properties.propertyNames();
    }

    /**
     * Convert a command to a string.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
        return super.toString()
                + '[' + name + ':' + properties + ':' + contents + ']';
    }

    /**
     * Compare two commands.
     *
     * @param o Another command.
     * @return <code>true</code> if commands are equal.
     */
    @Override
    public boolean equals(final Object o) {
        // The null check must come before the cast. instanceof would also reject null.
        if (o == null) {
            return false;
        }
     
        if (this == o) {
            return true;
        }
      
        if (o instanceof Command) {
            final Command that = (Command) o;
            // The id is a property, so two commands differing only in id are unequal.
            if (Utils.eq(name, that.name)
                    && Utils.eq(properties, that.properties)
                    && Utils.eq(contents, that.contents)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set command properties.
     *
     * @param properties an map of command properties to set.
     */
    public void setProperties(final Properties properties) {
        // This replaces the table without copying, unlike the constructor.
        this.properties = properties;

    }

    /**
     * Get command properties.
     *
     * @return Command properties.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Set command Id.
     *
     * @param id Command Id.
     */
    public void setId(final String id) {
        // The id is stored as an ordinary property, so it is written and read along with the other
        // properties.
        setProperty(ID_PROPERTY_NAME, id);
    }

    /**
     * Get command Id.
     *
     * @return Command Id.
     */
    public String getId() {
        return getProperty(ID_PROPERTY_NAME);
    }
}
