package com.melrinia.ui;

import java.util.Enumeration;
import java.util.StringTokenizer;

public abstract class ResourceNode
{

  public final ResourceNode lookupChild(String path)
  {
    Enumeration children = listChildren(path);
    // No match gives null, but a second match throws, so callers get either nothing or the single
    // child.
    if(!children.hasMoreElements())
    {
      return null;
    }

    ResourceNode result = (ResourceNode) children.nextElement();
    if(children.hasMoreElements())
      throw new LookupException("Элемент с именем " + baseName(path) + " не единственный");

    return result;
  }

  public abstract Enumeration listChildren(String pattern);

  public final Enumeration listAllChildren()
  {
    return listChildren("*");
  }

  public abstract String getName();

  public abstract String getAttribute(String attrName);

  public final String getAttributeOrDefault(String attrName, String defVal)
  {
    String value = getAttribute(attrName);
    return value == null ? defVal : value;
  }

  public abstract Enumeration listAttributeNames();

  protected String baseName(String path)
  {
    return path.lastIndexOf('/') == -1 ? path : path.substring(path.lastIndexOf('/') + 1);
  }

  protected ResourceNode resolveParent(String path)
  {
    ResourceNode current = this;
    if(baseName(path).equals(path))
    {
      return current;
    }

    // For "a/b/c" the segments "a" then "b" are looked up in turn and node b is returned, leaving
    // "c" to the caller.
    path = path.substring(0, path.lastIndexOf('/'));
    StringTokenizer st = new StringTokenizer(path, "/");

    while(st.hasMoreTokens())
    {
      String token = st.nextToken();
      current = current.lookupChild(token);
      if(current == null)
        throw new LookupException("Элемент " + token + " не найден");

    }

    return current;
  }

  public String[] parseQueryArgs(String queryString)
  {
    if(queryString.indexOf("[") == -1)
      return new String[0];

    try
    {
      String queryArgs = queryString.substring(queryString.indexOf("[") + 1, queryString.indexOf("]"));
      if(queryArgs.indexOf("@") != 0)
        throw new LookupException();

      queryArgs = queryArgs.substring(1);
      StringTokenizer st = new StringTokenizer(queryArgs, "=");
      // For "item[@id=5]" the result is {"id", "5", "item"}; a missing "]", a missing leading "@"
      // or a missing value all end in the catch below as a LookupException.
      return new String[]{
        st.nextToken(),
        st.nextToken(),
        queryString.substring(0, queryString.indexOf("[")),
      };
    }
    catch(Exception e)
    {
      throw new LookupException("Ошибка формата запроса " + queryString);
    }
  }

  public abstract String getPath();

}
