/*
 * Marks a labeled item bold when it has the rule's attribute, or, if a value was given, when that
 * attribute equals it; any other object is returned unchanged.
 */
package com.melrinia.util;

import com.melrinia.awtx.LabeledItem;

public class StyleRule {
  Object value;
  String key;
     public StyleRule(String key){
        this.key = key;
     }

     public StyleRule(String key,Object value){
        this.key = key;
        this.value = value;
     }

     public Object applyStyle(Object object){
        LabeledItem item;

        if (object instanceof LabeledItem){
            item = (LabeledItem)object;

            if (item.getAttribute(key) != null )
                if (value == null)
			item.setAttribute("fontStyle", "bold");
		else
			if (item.getAttribute(key).equals(value))
				item.setAttribute("fontStyle", "bold");
		}
        return object ;
     }

}
