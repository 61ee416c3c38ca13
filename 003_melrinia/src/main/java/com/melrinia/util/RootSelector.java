/*
 * Matches a target only when it is the container itself, or, for a ContainerNode, its first child.
 */
package com.melrinia.util;

final public class RootSelector extends ItemComparator{


    public RootSelector(){}
    
    public boolean compare(Element2 container, Element2 target){
       Element2 el = container instanceof ContainerNode ? container.getChild(0) : container;
       return (target == el );
    }
    
    public String toString(){
        return ":root";
    }
}
