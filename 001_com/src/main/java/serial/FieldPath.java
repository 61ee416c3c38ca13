package serial;

import java.util.StringTokenizer;

/**
 * The <code>FieldPath</code> is a path in schema tree where each name is
 * a field name. The field path for the node "title" nested in the node
 * "author" nested in the node "book" is the following: book.author.title.
 */
public final class FieldPath
{
  public String     name;
  public FieldPath  next;

  /**
   * Private constructor for the FieldPath. Instances are created by
   * the parse method.
   *
   * @param name of the particular field.
   */
  private FieldPath(String name)
  {
    // Interning lets equals compare names with == instead of equals.
    this.name = name.intern();
  }

  /**
   * Gets the name of the field from the path.
   *
   * @return name of the field.
   */
  public final String getName()
  {
    return name;
  }

  /**
   * Gets the next node of the path.
   *
   * @return next node of the path.
   */
  public final FieldPath getNext()
  {
    return next;
  }

  /**
   * Sets ref to the next node.
   *
   * @param next node to set.
   */
  private void setNext(FieldPath next)
  {
    this.next = next;
  }

  /**
   * Represent FieldPath as a string.
   *
   * @return string representation of the FieldPath.
   */
  @Override
  public final String toString()
  {
    if (next == null)
    {
      return name;
    }
    else
    {
      return name + "." + next.toString();
    }
  }

  /**
   * Checks two paths for equality.
   *
   * @param obj to be compared against.
   *
   * @return true if the two FieldPaths are the same.
   */
  @Override
  public final boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (!(obj instanceof FieldPath))
    {
      return false;
    }

    FieldPath that = (FieldPath)obj;

    // Compare the field names; they are interned.
    if (this.name != that.name)
    {
      return false;
    }

    // Compare the rest of the paths.
    if ((this.next != null) ? !this.next.equals(that.next) : that.next != null)
    {
      return false;
    }

    return true;
  }

  /**
   * Creates field path from a string.
   *
   * @param path in a string representation to be parsed.
   *
   * @return tree of field paths.
   */
  public static FieldPath parse(String path)
  {
    // Throws NullPointerException on a null path.
    if (path.length() == 0)
    {
      throw new IllegalArgumentException("Syntax Error: field name len==0");
    }

    StringTokenizer tok = new StringTokenizer(path, ".");
    // StringTokenizer drops empty tokens, so "a..b" gives 2 tokens against 3 expected fields and
    // is rejected; so are a leading or trailing dot.
    int nTokens = tok.countTokens();

    // Count the dots so that empty names between dots are rejected.
    int dots = 0;
    for (int i = 0; i < path.length(); ++i)
    {
      if (path.charAt(i) == '.')
      {
        ++dots;
      }
    }

    // This should be the number of fields.
    int fields = 1 + dots;

    // Example: "book.author.title" has 2 dots, 3 fields and 3 tokens, so it is accepted.
    if (nTokens != fields)
    {
      throw new IllegalArgumentException("Syntax Error: illegal field name " + path);
    }

    String[] components = new String[nTokens];
    for (int i = 0; i < nTokens; i++)
    {
      components[i] = tok.nextToken();
    }

    /* define field path nodes in reverse order */
    FieldPath prevNode = null;
    // Building from the last component backwards lets each node link to the node already made, so
    // the returned head is the first name.
    for (int i = nTokens - 1; i >= 0; i--)
    {
      FieldPath newNode = new FieldPath(components[i]);
      if (prevNode == null)
      {
        prevNode = newNode;
      }
      else
      {
        newNode.setNext(prevNode);
        prevNode = newNode;
      }
    }
    return prevNode;
  }
}
