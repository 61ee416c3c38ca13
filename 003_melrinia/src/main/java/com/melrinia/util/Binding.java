/*
 * Holds an optional tag key together with a decoder scope, a fixed flag, an active flag, a matched
 * flag and an optional handler. matches() compares a tag to the key, or asks the scope when no key
 * is set.
 */
package com.melrinia.util;

class Binding {

  private Asn1Tag key;
  private boolean active = true;
  private final boolean fixed;
  private final Decoder2 scope;
  private TaggedEncodable handler;
  private boolean matched;


/**
 * Delegates with active set to true.
 */
public Binding(Asn1Tag key, Decoder2 scope, boolean fixed) 
{
	this(key, scope, fixed, true);
}



public Binding(Asn1Tag key, Decoder2 scope, boolean fixed, boolean source) 
{
	this.scope = scope;
	this.fixed = fixed;
	this.key = key;
	this.active = source;
}



/**
 * Active keeps its initializer value true, and fixed is always false here.
 */
public Binding(Asn1Tag key, Decoder2 scope, TaggedEncodable callback) 
{
	this.scope = scope;
	this.handler = callback;
	fixed = false;
	this.key = key;
}



final boolean isActive() { return active; }



final void markMatched() { matched = true; }



final boolean isMatched() { return matched; }



public boolean isFixed() { return fixed; }



public Asn1Tag getKey() { return key; }



public boolean matches(Asn1Tag value) 
{
	// A null key defers the test to the scope's matchesTag.
	if (key == null)
		return scope.matchesTag(value);

	return key.equals(value);
}



public Decoder2 getScope() { return scope; }



public TaggedEncodable getHandler() { return handler; }



}
