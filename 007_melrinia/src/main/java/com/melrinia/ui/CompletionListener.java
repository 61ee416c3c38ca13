/*
 * Callback interface that receives a CallbackResult through onResult.
 */
package com.melrinia.ui;

public interface CompletionListener {
	void onResult(CallbackResult result);
}
