/*
 * Empty IRef whose @Ref annotation binds reference type claddr to update scheme TUS_CLADDR; it has
 * no fields or methods.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.IRef;
import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type="claddr", scheme=RefUpdateScheme.TUS_CLADDR)
public class CladdrRef implements IRef{

}
