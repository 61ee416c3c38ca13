package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

	// Listener for dialog controls
	class BrowserActionListener implements ActionListener {
		final Properties props;
		final CustomDialog owner;

		BrowserActionListener(CustomDialog owner, Properties props)
		{
			this.owner = owner;
			this.props = props;
		}

		/**
		 * Any action except CANCEL goes to the owner's handler function with the form; CANCEL and
		 * errors leave the result null or unchanged, and the dialog is closed in finally unless the
		 * handler returns INVALID_DATA.
		 */
		public void actionPerformed(ActionEvent e)
		{
			String action;
			action = props.getProperty("action");
			boolean keepOpen = false;
			try {
				if(!"CANCEL".equals(action))
				{
					if(owner.handlerFunction != null)
						owner.result = owner.callFunction(owner.handlerFunction, new Object[] {action, owner.form});
					// the handler keeps the dialog open by returning INVALID_DATA
					if(owner.result instanceof ExprValue && "INVALID_DATA".equals(((ExprValue)owner.result).resolveValue(null, null)))
					{
						owner.result = null;
						keepOpen = true;
					}
				}
			}catch(Throwable err) {
				owner.result = null;
				try {
					owner.callFunction("documentBrowser.handleError", new Object[] {err});
				}catch(Exception e2){}
				err.printStackTrace();
			}
			finally {
				if(!keepOpen)
					owner.closeDialog();
			}
		}
	}
