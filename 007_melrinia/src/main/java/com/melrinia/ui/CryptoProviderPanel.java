/*
 * Abstract Swing panel for a crypto provider. createForType picks the concrete panel from the type
 * CryptoFactory reports: ccom or ccom33, crc2 (which receives certHash), or a default panel for
 * anything else. Only the factory installs the PropertyChangeSupport, so a panel built by direct
 * construction throws NullPointerException from the listener methods and fireEnableChanged.
 * Subclasses report changes through the active flag and fireEnableChanged.
 */
package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;

public abstract class CryptoProviderPanel extends JPanel {

    private PropertyChangeSupport changeSupport;

    protected boolean active = false;

    /**
     * Фабричный метод, позволяет создать необходимую реализацию панели
     * в зависимости от типа, заданного в CryptoFactory.
     *
     * @param certHash передаётся панели для типа crc2
     */
    public static CryptoProviderPanel createForType(String certPath, String keyPath, String kpPath, String certHash) {
        CryptoProviderPanel rv;
        CryptoFactory cf = CryptoFactory.getInstance();
        String type = cf.getType();
        if ("ccom".equals(type)||"ccom33".equals(type)) {
            rv = new CcomCryptoPanel();
        }
        else if ("crc2".equals(type)) {
            rv = new InitButtonPanel(certHash);
        }
        else {
            rv = new DefaultCryptoPanel();
        }
        // Must happen after construction, because the support's event source is the finished
        // panel.
        rv.changeSupport = new PropertyChangeSupport(rv);
        return rv;
    }

    public abstract void start2();

    public abstract void stop();

    public abstract String getType2();

    protected void fireEnableChanged() {
        // Old true and new false always differ, so listeners get the event whatever the panel's
        // real state is.
        this.changeSupport.firePropertyChange("enable", true, false);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        this.changeSupport.addPropertyChangeListener(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        this.changeSupport.removePropertyChangeListener(l);
    }

    public boolean isActive() {
        return active;
    }
}
