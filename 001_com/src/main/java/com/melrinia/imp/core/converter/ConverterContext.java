/*
 * Carries the document type, input file, output file and prepare helper that a converter receives,
 * in final fields set once by the constructor and stored without null checks.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.content.AbstractPrepareHelper;

import java.io.File;

public class ConverterContext {
	
	private final String docType;
	private final File inputFile;
	private final File outputFile;
	private final AbstractPrepareHelper helper;
	
	public ConverterContext(String docType, File inputFile, File outputFile, AbstractPrepareHelper helper) {
		this.docType = docType;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		this.helper = helper;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public File getInputFile() {
		return inputFile;
	}

	public String getDocType() {
		return docType;
	}
	
	public AbstractPrepareHelper getHelper() {
		return helper;
	}
	
}
