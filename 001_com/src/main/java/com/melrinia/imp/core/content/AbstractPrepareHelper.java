/*
 * Abstract contract through which prepare handlers reach field metadata and the per-entity data
 * sources; implementations supply every getter. Field metadata comes two ways: looked up by a
 * session field name, or as the current source. Every getter except the lookup by field name
 * carries the Product annotation, which is fourteen methods in all.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.Product;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IBudgetOrderSource;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.ICladdrSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IContractSource;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.source.ILetterSource;
import com.melrinia.imp.core.source.IPaymentSource;
import com.melrinia.imp.core.source.IRateSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.source.ISubjectSource;

/**
 * Declares no state and no concrete methods, so a subclass must implement all fifteen getters
 * before it can be instantiated.
 */
public abstract class AbstractPrepareHelper {

	//----- IFieldMetaSource ----------------------------

	/**
	 * Поиск по имени поля
	 *
	 * @param fieldName имя поля в сессии
	 */
	public abstract IFieldMetaSource getFieldMetaSource(String fieldName);

	/**
	 * Текущий {@link IFieldMetaSource}
	 */
	@Product
	public abstract IFieldMetaSource getCurrentFieldMetaSource();

	//----- For cross product ---------------------------

	@Product
	public abstract IBankSource getBankSource();

	/**
	 * Each remaining getter returns one typed source with no arguments.
	 */
	@Product
	public abstract IClientSource getClientSource();

	@Product
	public abstract IContractSource getContractSource();

	@Product
	public abstract IDocumentSource getDocumentSource();

	@Product
	public abstract IReferenceSource getReferenceSource();

	@Product
	public abstract IAccountSource getAccountSource();

	@Product
	public abstract IBudgetOrderSource getBudgetOrderSource();

	@Product
	public abstract IPaymentSource getPaymentSource();

	@Product
	public abstract ILetterSource getLetterSource();

	@Product
	public abstract ICladdrSource getCladdrSource();

	@Product
	public abstract IBudgetSource getBudgetSource();

	@Product
	public abstract IRateSource getRateSource();

	@Product
	public abstract ISubjectSource getSubjectSource();

}
