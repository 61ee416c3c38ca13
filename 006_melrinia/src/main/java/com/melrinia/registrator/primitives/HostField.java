/*
 * Proxy host text field whose apply reads the UseProxy checkbox and the Port field from the same
 * scene, then either installs host and port as the session proxy or clears it. After that it
 * resets, initialises and starts the application services, in that order.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.harver.core.SessionHolder;
import com.melrinia.registrator.AppLifecycle;
import com.melrinia.registrator.controls.ProxyCheckBox;

import java.util.Properties;

/**
 * Text field for the proxy host.
 */

@SuppressWarnings("serial")
public class HostField extends TextField {

	@Override
	public void apply() {
		ProxyCheckBox proxyBox = (ProxyCheckBox) getScene().getPrimitive("UseProxy");
		// Without a UseProxy primitive in the scene nothing changes, and the services are not
		// restarted.
		if (proxyBox == null)
			return;
		PortField port = (PortField) getScene().getPrimitive("Port");
		// Falls back to port "3128" when the scene has no Port primitive.
		String portStr = port == null ? "3128" : port.getValue();
		if (proxyBox.isChecked()) {
			Properties properties = new Properties();
			properties.put("host", getValue()); //$NON-NLS-1$
			properties.put("port", portStr); //$NON-NLS-1$
			SessionHolder.getInstance().setProxy(properties);
		} else {
			SessionHolder.getInstance().setProxy(null);
		}
		AppLifecycle.resetServices();
		AppLifecycle.initServices();
		AppLifecycle.startServices();
	}

	@Override
	public void loadValue() {
		bindListeners(true);
		super.loadValue();
		setEnabled(false);
	}

	@Override
	public boolean isValid(){
    	// Valid when the field is disabled, or when it is enabled and not empty; loadValue leaves
    	// it disabled, so it passes until something enables it.
    	return (!getComponent().isEnabled() || (getComponent().isEnabled() && !"".equals(getValue())));
    }
}
