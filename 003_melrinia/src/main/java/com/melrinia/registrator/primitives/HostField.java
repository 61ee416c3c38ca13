/*
 * A proxy host field whose save writes the proxy settings and starts the transport. With UseProxy
 * checked it passes the host and port; otherwise it clears them. It then rebuilds the transport
 * config and starts the TransportEngine.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.controls.ProxyCheckBox;

import java.util.Properties;

/**
 * Поле для ввода имени хоста прокси-сервера<br>Сохраняет параметры прокси в настройки связи
 */

public class HostField extends TextField {

   @Override
   public void saveValue() {
        ProxyCheckBox cb = (ProxyCheckBox) getRegistry().getControl("UseProxy");
        // Without a UseProxy control nothing is saved or started, and without a Port control the
        // port defaults to "3128".
        if (cb == null)
            return;
        PortField pf = (PortField) getRegistry().getControl("Port");

        String port;

        if (pf == null) {
            port = "3128";
        } else {
            port = (String) pf.getValue2();
        }

        if (cb.isChecked()) {

            Properties props = new Properties();

            props.put("host", getValue2());
            props.put("port", port);
            com.melrinia.ui.AppContext2.getInstance().setConnectionProperties(props);
        } else {
            com.melrinia.ui.AppContext2.getInstance().setConnectionProperties(null);
        }
        com.melrinia.registrator.RegistratorApplication.buildTransportConfig();
        com.melrinia.ui.TransportEngine.getInstance().start();

    }

   @Override
   public void loadValue() {
        // The field is marked required, loaded and then disabled, so it always starts out
        // disabled.
        setRequired(true);
        super.loadValue();
       setEnabled(false);
    }

   @Override
   public boolean isValid() {
        // A disabled field is always valid, while an enabled one needs a non-empty value.
        return !getComponent().isEnabled() || (getComponent().isEnabled() && !"".equals(getValue2()));
    }
}
