/*
 * Holds one typed interpreter value, built from a type index and a raw object. The constructor
 * checks the index, stores the matching TYPE_NAMES entry as the alias, and converts the raw value
 * by type. Strings are kept as text, numbers become BigDecimal, and bools come from a Boolean or a
 * #t/#f literal. Structures are rebuilt field by field, and every other value is stored as given.
 * The static factories fix the type and use "@" as the name for anonymous atoms. The shared NIL,
 * TRUE and FALSE instances are built once at class load. Only NAME, FUNCTION and RETURN atoms
 * accept a new value afterwards.
 */
package com.melrinia.util;

import com.melrinia.document.ObjectContent;

import java.math.BigDecimal;
import java.util.Vector;

/** A typed value used by the LISP interpreter. */
public class Atoms extends ExprValue {
    // type indexes into TYPE_NAMES
    public static final int TYPE_NIL_INDEX = 0;
    public static final int TYPE_STRING_INDEX = 1;
    public static final int TYPE_NUMBER_INDEX = 2;
    public static final int TYPE_BOOL_INDEX = 3;
    public static final int TYPE_VECTOR_INDEX = 4;
    public static final int TYPE_LIST_INDEX = 5;
    public static final int TYPE_NAME_INDEX = 6;
    public static final int TYPE_USER_INDEX = 7;
    public static final int TYPE_STRUCT_INDEX = 8;
    public static final int TYPE_JAVA_OBJECT_INDEX = 9;
    public static final int TYPE_MODULE_INDEX = 10;
    public static final int TYPE_FUNCTION_INDEX = 11;
    public static final int TYPE_RETURN_INDEX = 12;

    /**
     * The position of each name must match its index constant; for example, TYPE_BOOL_INDEX 3
     * selects "BOOL" and TYPE_RETURN_INDEX 12 selects "RETURN".
     */
    public static final String[] TYPE_NAMES = {
            "NIL", "STRING", "NUMBER", "BOOL", "VECTOR", "LIST",
            "NAME", "USER", "STRUCT", "JAVA_OBJECT",
            "MODULE", "FUNCTION", "RETURN"
    };

    /** Predefined atoms representing nil, true and false. */
    public final static Atoms NIL;
    public final static Atoms TRUE;
    public final static Atoms FALSE;

    /**
     * Set by the constructor after the range check; setValue switches on it and toString indexes
     * TYPE_NAMES with it.
     */
    public int type;

    static {
        // The constructor declares a checked exception, so it is caught here. The rethrow is
        // needed because the three finals must be assigned on every path out of the initializer,
        // and it makes class loading fail.
        try {
            NIL = new Atoms("@", null, Atoms.TYPE_NIL_INDEX);
            TRUE = new Atoms("@", Boolean.TRUE, Atoms.TYPE_BOOL_INDEX);
            FALSE = new Atoms("@", Boolean.FALSE, Atoms.TYPE_BOOL_INDEX);
        } catch (InterpreterException e) {
            e.printStackTrace();
            throw new Error(e.getMessage());
        }
    }

    /** Creates a new Atoms instance.
     * @param aliasName the name of this atom
     * @param value the object instance
     * @param type the type to use for this entry */
    public Atoms(String aliasName, Object value, int type) throws InterpreterException {
        // Passing a null function leaves the inherited text field unset.
        this(null, aliasName, value, type);
    }

    /** Creates a new Atoms instance.
     * @param function the function name, may be null
     * @param aliasName the name of this atom
     * @param value the object instance
     * @param type the type to use for this entry */
    public Atoms(String function, String aliasName, Object value, int type)
            throws InterpreterException {
        if (function != null)
            this.text = function.intern();
        this.type = type;
        // The check comes before TYPE_NAMES is indexed, so an index of 13 or -1 raises
        // IllegalArgumentException instead of an array index error.
        if (type < 0 || type >= TYPE_NAMES.length)
            throw new IllegalArgumentException("Type index out of range");
        if (aliasName != null)
            this.name = aliasName.intern();
        // Every entry in TYPE_NAMES is non-null, so an atom with a valid type always gets its type
        // name as alias.
        if (TYPE_NAMES[type] != null)
            this.alias = TYPE_NAMES[type].intern();
        assignByType(value, type);
    }

    private void assignByType(Object value, int type) throws InterpreterException {
        // VECTOR, LIST, NAME, USER, JAVA_OBJECT, MODULE, FUNCTION and RETURN have no case of their
        // own and take the default branch.
        switch (type) {
            case TYPE_NIL_INDEX:
                this.value = null;
                break;

            case TYPE_STRING_INDEX:
                setString(value);
                break;

            case TYPE_NUMBER_INDEX:
                setNumber(value);
                break;

            case TYPE_BOOL_INDEX:
                setBool(value);
                break;
            case TYPE_STRUCT_INDEX:
                setStruct(value);
                break;

            default:
                // String values are interned so that atoms with equal text share one instance; any
                // other object is stored by reference.
                if (value != null && value instanceof String)
                    this.value = value.toString().intern();
                else
                    this.value = value;
                break;
        }
    }

    /** Creates a number atom. */
    public static Atoms newNumber(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_NUMBER_INDEX));
    }

    /** Creates a string atom. */
    public static Atoms newString(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_STRING_INDEX));
    }

    /** Creates a vector atom. */
    public static Atoms newVector(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_VECTOR_INDEX));
    }

    /** Creates a name atom. */
    public static Atoms newName(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_NAME_INDEX));
    }

    /** Creates a name atom with the given name. */
    public static Atoms newNamed(String aliasName, Object from) throws InterpreterException {
        return (new Atoms(aliasName, from, Atoms.TYPE_NAME_INDEX));
    }

    /** Creates a new fully-qualified name. */
    public static Atoms newQualifiedName(String qName, String nickName, Object from)
            throws InterpreterException {
        // The qualified name goes to the inherited text field and the nickname becomes the atom's
        // name.
        return (new Atoms(qName, nickName, from, Atoms.TYPE_NAME_INDEX));
    }

    /** Creates a list atom. */
    public static Atoms newList(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_LIST_INDEX));
    }

    /** Creates a user data atom. */
    public static Atoms newUser(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_USER_INDEX));
    }

    /** Creates a Java object atom. */
    public static Atoms newJavaObject(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_JAVA_OBJECT_INDEX));
    }

    public static Atoms newReturn(Object from) throws InterpreterException {
        return (new Atoms("@", from, Atoms.TYPE_RETURN_INDEX));
    }


    public static Atoms newStruct(String aliasName, VariableRef from) throws InterpreterException {
        return (new Atoms(aliasName, from, Atoms.TYPE_STRUCT_INDEX));
    }

    public static Atoms newModule(String aliasName, AttributeStore2 from) throws InterpreterException {
        return (new Atoms(aliasName, from, Atoms.TYPE_MODULE_INDEX));
    }

    public static Atoms newFunction(String aliasName, ScopedContext from) throws InterpreterException {
        return (new Atoms(aliasName, from, Atoms.TYPE_FUNCTION_INDEX));
    }

    /**
     * A null argument throws NullPointerException from toString. Only the empty string is
     * interned; other text is stored as a plain String.
     */
    private void setString(Object o) {
        if (o.toString().length() == 0)
            this.value = o.toString().intern();
        else
            this.value = o.toString();
    }

    /** Stores a copy of the given structure. */
    private void setStruct(Object o) {
        // Each key, value and field type is re-added to a fresh ObjectContent, so the atom keeps
        // its own container rather than the one passed in. A non-ObjectContent argument raises
        // ClassCastException.
        ObjectContent from = (ObjectContent) o;
        ObjectContent to = new ObjectContent();
        for (int i = 0; i < from.getNumKeys(); i++)
            to.add(from.getKey(i), from.getFieldValue(i), from.getFieldType(i));
        this.value = to;
    }


    /**
     * A BigDecimal is kept as is; anything else is parsed from its text. For example, Integer 42
     * gives "42" and then BigDecimal 42, while "abc" or null fails inside the try and becomes an
     * InterpreterException.
     */
    private void setNumber(Object o) throws InterpreterException {
        if (o instanceof BigDecimal) {
            this.value = o;
        } else {
            try {
                this.value = new BigDecimal(o.toString());
            } catch (Exception e) {
                throw new InterpreterException("Cann't create number from : " + o, null);
            }
        }
    }

    /**
     * A Boolean is stored directly. Other values must print exactly as #t, #true, #f or #false,
     * compared case-sensitively, so "#T" is rejected. A null argument throws NullPointerException
     * before the comparison.
     */
    private void setBool(Object o) throws InterpreterException {
        if (o instanceof Boolean) {
            this.value = o;
        } else {
            String aux = o.toString();
            if (aux.equals("#t") || aux.equals("#true")) {
                this.value = new Boolean(true);
            } else if (aux.equals("#f") || aux.equals("#false")) {
                this.value = new Boolean(false);
            } else {
                throw new InterpreterException("Cann't create bool from : " + aux, null);
            }
        }
    }

    @Override
    public void setValue(Vector args, ScopedContext env) {
        switch (type) {
            case TYPE_NAME_INDEX:
            case TYPE_FUNCTION_INDEX:
            case TYPE_RETURN_INDEX:

                // Takes the first argument only; an empty vector throws NoSuchElementException.
                value = args.firstElement();
                break;

            default:
                // All other types refuse reassignment, including NIL and the shared TRUE and
                // FALSE.
                throw new RuntimeException("Assert: Can't assign value to " + TYPE_NAMES[type]);
        } // end switch()
    }

    @Override
    public Object getValue(Vector args, ScopedContext env) {
        // Arguments and context are ignored; the stored value is returned as is.
        return value;
    }

    @Override
    public String toString() {
        // The format is name,alias=[value] with "?" for missing parts; for example, NIL prints as
        // "@,NIL=[?]".
        return (name == null ? "?" : orPlaceholder(valueToString(name))) + "," +
                (alias == null ? "?" : orPlaceholder(valueToString(alias))) + "=[" +
                (value == null ? "?" : orPlaceholder(valueToString(value))) + "]";
    }

    private String orPlaceholder(String ret) {
        return (ret == null) ? "?" : ret;
    }

    /**
     * A non-Vector value uses its own toString. A Vector is printed element by element, with null
     * elements as "?"; for example, elements 1 and null give "[1, ?]".
     */
    private String valueToString(Object value) {
        if (!(value instanceof Vector))
            return value.toString();
        Vector v = (Vector) value;
        // For an empty vector fin is -1, the loop is skipped and the result is "[]".
        int fin = v.size() - 1;
        StringBuffer acc = new StringBuffer();
        v.elements();
        acc.append("[");
        for (int i = 0; i <= fin; i++) {
            Object obj = v.elementAt(i);
            if (obj == null)
                obj = "?";
            acc.append(obj.toString());
            if (i < fin)
                acc.append(", ");
        }
        acc.append("]");
        return acc.toString();
    }



}
