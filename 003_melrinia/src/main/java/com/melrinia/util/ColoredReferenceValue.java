/*
 * Resolves template keys of the form id;path into display text. The VALUE entry for that id in the
 * config section replaces the id, and the parts are formatted by a PlaceholderFormatter built from
 * the reference format. The result is wrapped in a ColoredItem when the section has a COLOR for
 * that id; other keys fall back to the superclass or pass through unchanged.
 */
package com.melrinia.util;

import java.util.StringTokenizer;
import java.util.Vector;

import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.WindowUtils;

public class ColoredReferenceValue extends TemplateField
{
    private PlaceholderFormatter valueResolver;
    
    public ColoredReferenceValue(String a_key, ConfigSection a_source, String a_referenceFormat)
    {
        super(a_key, a_source);
        valueResolver = new PlaceholderFormatter(this, a_referenceFormat);
    }

    private Vector splitValue(String a_value)
    {
    	Vector vResult = new Vector();

    	// For example 42;a/b splits into 42, a and b; forward and back slashes both separate path
    	// parts, empty parts are dropped, and a key with no semicolon stays a single element.
    	int semicolon = a_value.indexOf(';');
    	if (semicolon == -1)
    	{
    		vResult.addElement(a_value);
    	}
    	else
    	{
    		vResult.addElement(a_value.substring(0, semicolon));
    		
    		String strPaths = a_value.substring(semicolon+1);
    		StringTokenizer st = new StringTokenizer(strPaths, "/\\");
    		while (st.hasMoreTokens())
    			vResult.addElement(st.nextToken());
    	}
    	
    	return vResult;
    }
    
    @Override
    public Object resolveValue(Object a_key)
    {
        if (a_key instanceof String)
        {
            Vector vKey = splitValue((String) a_key);
            
            if (vKey.size() == 1)
                return super.resolveValue(vKey.firstElement());
            if (vKey.size() < 2)
                return super.resolveValue(a_key);
                
            String id = vKey.elementAt(0).toString();
            vKey.setElementAt(source.lookupValue("VALUE", "ID", id).toString(), 0);
            String resultText = valueResolver.format(vKey);
            
            String color = (String) source.lookupValue("COLOR", "ID", id);
            if (color != null)
            {
	            ColoredItem coloredItem = new ColoredItem(
	                resultText,
	                WindowUtils.parseColor(color));
	            
	            return coloredItem;
            }
            else
            	return resultText;
        }
        else
            return a_key;
    }
}
