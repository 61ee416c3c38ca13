package serial;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * FieldNode is used internally by Serializator for building tree represenatation of
 * document. Document is represented as a tree where each branch is named as nested
 * field name. Each field is represented by zero or one value.
 * <pre>
 *  Example: Let's we have an XML like the following.
 *
 *    &lt;cd id=2389872&gt;
 *      &lt;title&gt;Emoticons&lt;/title&gt;
 *      &lt;category id=1234&gt;
 *        &lt;name&gt;Fan-made&lt;/name&gt;
 *        &lt;band&gt;Fishbone&lt;/band&gt;
 *      &lt;/category&gt;
 *    &lt;/cd&gt;
 *
 *    Resulting FieldNode structure will be:
 *
 *                          FieldNode(root)
 *                                |
 *             -----------------------------------
 *             |         |       |                |
 *    FieldNode(id) FieldNode(title) FieldNode(category)
 *                               |                |
 *                               |           -----------
 *                               |           |         |
 *                               |    FieldNode(name) FieldNode(band)
 * </pre>
 *
 */
public final class FieldNode
{
  /**
   * Set only by ensurePath; reset clears values but leaves this flag and the children in place.
   */
  public boolean      present;
  private String      name;
  public Object       value;
  public Hashtable    children;

  public FieldNode()
  {
    // Children are keyed by field name, so a second child with the same name replaces the first.
    children = new Hashtable();
  }

  /**
   * Checks if this node's field is present in the document or not.
   * 
   * @return boolean indicating if field is present or not.
   */
  public final boolean isPresent()
  {
    return present;
  }

  /**
   * Sets a flag saying if a particular field is present or not.
   * 
   * @param b indicating if field is present or not.
   */
  private void setPresent(boolean b)
  {
    this.present = b;
  }

  /**
   * Gets current node's name if it's not a document node.
   * 
   * @return name of the node.
   */
  private String getName()
  {
    return name;
  }

  /**
   * Sets the name for the current node.
   * 
   * @param name to be assign.
   */
  private void setName(String name)
  {
    this.name = name;
  }

  /**
   * Finds the child by a given name.
   * 
   * @param name of the child to be found.
   * @return child with the name.
   */
  public final FieldNode getChild(String name)
  {
    return (FieldNode)children.get(name);
  }

  /**
   * Adds the child to the parent node.
   * 
   * @param child to be added to the parent.
   */
  private void addChild(FieldNode child)
  {
    // The name must be set before adding, since it is the key; Hashtable throws on a null key.
    children.put(child.name, child);
  }

  /**
   * Recursive reset of the serialization tree: clears the values of
   * this node and all its descendants.
   */
  public final void reset()
  {
    // Only values are cleared, so the tree shape and the presence flags built by ensurePath
    // survive between records.
    value = null;
    Enumeration elements = children.elements();
    while(elements.hasMoreElements())
    {
      FieldNode child;
      (child = (FieldNode)elements.nextElement()).reset();
    }
  }

  /**
   * Gets value associated with the serialization node.
   * 
   * @return node associated with the serialization node.
   */
  private Object getValue()
  {
    return value;
  }

  /**
   * Sets value to the serilization node.
   * 
   * @param value associated with the node.
   */
  public final void setValue(Object value)
  {
    this.value = value;
  }

  /**
   * Get number of children in order to iterate over them.
   * 
   * @return number of children.
   */
  public final int childCount()
  {
    return children.size();
  }

  /**
   * Looks up a specific field.
   *
   * @param path to the field to be found.
   * @return value for the particular field.
   */
  public final Object lookup(FieldPath path)
  {
    // Walks one level per path component, starting from this node's children, not from this node
    // itself.
    FieldNode curr = this;
    while(true)
    {
      FieldNode node;
      // Throws NullPointerException if the path is null.
      if ((node = curr.getChild(path.name)) == null)
      {
        // A missing component at any depth is an error rather than a null result; a present node
        // with no value still returns null.
        throw new DatabaseFormatException("Field " + path.name + " not found");
      }
      if (path.next == null)
      {
        return node.value;
      }
      path = path.next;
      curr = node;
    }
  }

  /**
   * Ensures that a particular path is reachable from the current one.
   *
   * @param path that needs to be reachable from the current one.
   */
  public final void ensurePath(FieldPath path)
  {
    FieldNode curr = this;
    while (true)
    {
      FieldNode node;
      // Missing intermediate nodes are created but left unmarked; only the last component is
      // flagged present.
      if ((node = curr.getChild(path.name)) == null)
      {
        /* insert new field in field node structure */
        node = new FieldNode();
        node.name = path.name;
        curr.addChild(node);
      }
      /* set presence flag */
      if (path.next == null)
      {
        // A node created only as an intermediate stays absent unless a path ends on it, so the
        // serializer skips its value.
        node.present = true;
        break;
      }
      // Repeated calls with the same path reuse the existing nodes, so the call is idempotent.
      path = path.next;
      curr = node;
    }
  }
}
