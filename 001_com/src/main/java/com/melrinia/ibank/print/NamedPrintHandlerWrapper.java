/*
 * Wraps another print handler so that each filled report gets a file name unique within this
 * wrapper: the supplied function gives the name, and a repeat gets a numeric suffix. The data
 * provider, the form loaders and the storing of filled reports all pass through to the wrapped
 * handler, whose print list and export service the super constructor reuses.
 */
package com.melrinia.ibank.print;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.sf.jasperreports.engine.JasperPrint;

public class NamedPrintHandlerWrapper<InputType> extends AbstractPrintHandler<InputType> {

	private final Set<String> usedNames = new HashSet<String>();
	private final AbstractPrintHandler<InputType> wrapped;
	private final Function<InputType, String> getFileName;

	public NamedPrintHandlerWrapper(AbstractPrintHandler<InputType> wrapped, Function<InputType, String> getFileName) {
		super(wrapped.jasperPrintList, wrapped.exportService);
		this.wrapped = wrapped;
		this.getFileName = getFileName;
	}

	@Override
	protected final void prepareFilledData(InputType input, JasperPrint filledForm) {
		String name = getFileName.apply(input);
		// add returns false on a repeat, so the names act, act, act become act, act_(1), act_(2),
		// because the third call skips the act_(1) already taken.
		if (!usedNames.add(name)) {
			int i = 1;
			final String baseName = name;
			do {
				name = new StringBuilder(baseName).
						append("_").append("(").append(i++).append(")").toString();
			} while (!usedNames.add(name));
		}
		filledForm.setName(name);
	}

	@Override
	public IPrintDataProvider<InputType> getDataProvider() {
		return wrapped.getDataProvider();
	}

	@Override
	public AbstractPrintFormLoader<InputType> getPrintFormLoader(ExporterType exporterType) throws Exception {
		return wrapped.getPrintFormLoader(exporterType);
	}

	@Override
	public void addFilledData(int i, JasperPrint filledForm) {
		wrapped.addFilledData(i, filledForm);
	}
}
