/*
 * ORM record whose only state is the Table held in refs.
 */
package com.melrinia.sinker.core;

public class RefsMetaInfo extends JeevesOrm {
	public Table refs;
}
