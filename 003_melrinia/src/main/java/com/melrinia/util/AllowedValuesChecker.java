/*
 * Tests whether a DefaultContent keeps to a map of permitted values per key; a null map accepts
 * any content.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class AllowedValuesChecker{
	private HashMap allowedValues;
	final ContentOwner owner;
	
	AllowedValuesChecker(ContentOwner owner,HashMap allowedValues){
		this.owner=owner;
		this.allowedValues=allowedValues;
	}
	
	 final boolean matches(DefaultContent content){
		if(this.allowedValues==null){
			return true;
		}
		// Only keys the content has are checked, so with {Type=[A,B]} content whose Type is C
		// fails, while content lacking Type passes.
		for(Iterator it=allowedValues.keySet().iterator();it.hasNext();){
			String key=(String)it.next();
			if(content.hasKey(key)){
				ArrayList value=(ArrayList)allowedValues.get(key);
				if(!value.contains(content.getValue(key))){
					return false;
				}
			}
		}
		return true;
	}
}
