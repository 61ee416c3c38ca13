/*
 * A TraceLog subclass whose only constructor passes a new DiscardOutputStream to TraceLog.
 */
package com.melrinia.ui;

import com.melrinia.util.log.TraceLog;

public class DefaultCryptoEngine extends TraceLog
{
	public DefaultCryptoEngine()
	{
		super(new DiscardOutputStream());
	}
}
