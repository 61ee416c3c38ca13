/*
 * Adapts an XmlElement to PathNode, passing name, attribute, value and text queries straight to
 * the element. getChildren resolves the parent of a path, then filters that parent's child
 * elements by the path's last segment.
 */
package com.melrinia.util;

import java.util.Enumeration;
import java.util.Vector;

class NodeWrapper extends PathNode{

    private XmlElement node;
    
    NodeWrapper(XmlElement node){
        this.node = node;
    }
    
    public String getName(){
        return node.getName();
    }
    
    /**
     * Returns null when the parent can't be resolved. The segment is a name or "*" for all
     * children; when parseSelector yields parts, index 2 is the name, and a child is kept only if
     * its attribute named by index 0 equals index 1.
     */
    public Enumeration getChildren(String pref){
       String query = lastSegment(pref);
       NodeWrapper parent = (NodeWrapper)resolveParent(pref);
       if(parent == null) return null;
       Vector vect = new Vector();
       Enumeration en = parent.node.getChildElements();
       String [] cond = parseSelector(query);
       if(cond.length != 0) query = cond[2];
       boolean allNodes = query.equals("*");
       while(en.hasMoreElements()){
           XmlElement el = (XmlElement)en.nextElement();
           if(allNodes || el.getName().equals(query)){
              NodeWrapper pt = null;
              if(cond.length == 0) pt = new NodeWrapper(el);
              else if(cond[1].equals(el.getAttribute(cond[0])))
                    pt = new NodeWrapper(el);
              if(pt != null) vect.addElement(pt);
           }
       }
       return vect.elements();
    }
    
    public String getAttribute(String name){
        return node.getAttribute(name);
    }
    
    public Enumeration getAttributeNames(){
        return node.getAttributeNames();
    }
    
    public String toString(){
        return node.toString();
    }
    
    public String getValue(){
        return node.getValue();
    }
}
