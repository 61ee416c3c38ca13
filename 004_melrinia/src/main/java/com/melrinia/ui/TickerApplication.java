/*
 * Provides the abstract base for the ticker application, held as a static singleton. A subclass
 * calls register, and static helpers such as request then reach its HTTP client through
 * getInstance. startApplication shows the tray icon, installs the look and feel, loads settings,
 * builds and configures the HTTP client, and shows a registration dialog when no properties are
 * stored. After that it hands control to the subclass's run. The class also owns the periodic
 * refresh timer and the login headers.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.signer.MelriniaSigner;

import java.awt.AWTException;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public abstract class TickerApplication {
    public static final String appId = "uticker";
    protected TrayNotifier trayIcon;
    protected TickerHttpClient httpClient;
    private JDialog dialog;
    private Timer refreshTimer;
    private RefreshAction2 refreshAction = new RefreshAction2();
    private UserInfo statusHandler;
    private static TickerApplication instance = null;
    static LookAndFeel lookAndFeel;
    private static AppMetalTheme theme;

    public static TickerApplication getInstance() {
        if (instance == null) {
            // Thrown until register has been called, so every static request depends on
            // registration happening first.
            throw new IllegalStateException("You must register ticker first"); //$NON-NLS-1$
        }
        return instance;
    }

    public static XmlElement request(String url) {
        return request(url, (Map) null);
    }

    /**
     * Any failure is logged and rethrown as ServiceTickerException, including a failed cast when
     * the response is not XML. The id map goes to post as per-call headers, and post adds a METHOD
     * entry to it, so the map must be mutable and the caller sees the added entry.
     */
    public static XmlElement request(String url, Map<String, String> id) {
        try {
            return (XmlElement) getInstance().httpClient.post(url, id);
        } catch (Exception ex) {
            TickerLog.error(ex);
            throw new ServiceTickerException(ex);
        }

    }

    protected static void register(TickerApplication tickerApplication) {
        instance = tickerApplication;
    }

    public abstract String getName();

    public abstract void init();

    public TrayNotifier getTrayIcon() {
        return trayIcon;
    }

    
    public JDialog getDialog() {
        return dialog;
    }

    
    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    public void startApplication() {
        TickerLog.info("Используется библиотека MelriniaSigner jni (ver. " + MelriniaSigner.getInstance().getVersion() + ")");
        SettingsStorage settingsStorage = SettingsStorage.getInstance();
        try {
            // A failure to set up the tray is only logged, and startup continues without the icon.
            trayIcon = TrayNotifier.getInstance();
            trayIcon.show();
            trayIcon.setTooltip("Тикер"); //$NON-NLS-1$
        } catch (AWTException ex) {
            TickerLog.error("TrayIconException", ex); //$NON-NLS-1$
        }
        try {
            setupLookAndFeel();
            UIManager
                    .addPropertyChangeListener(new LookAndFeelListener(this));
            // Settings are loaded before the client is built because the client reads the
            // preferences store. They are saved only after configure succeeds.
            settingsStorage.load();
            httpClient = new TickerHttpClient(settingsStorage.getConfig()
                    .getPreferencesStore(), true, true).configure();
            settingsStorage.save();
            // An empty property set sends the user to registration. A throwaway frame serves as
            // the dialog's owner so the dialog gets the ticker icon.
            if (settingsStorage.getConfig().getProperties().isEmpty()) {
                JFrame tempFrame = new JFrame();
                tempFrame.setIconImage(BundleLoader.loadImage(
                        TrayNotifier.class, "rc/fullTicker.gif")); //$NON-NLS-1$ //$NON-NLS-2$
                new RegisterDialog(tempFrame).showDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            TickerLog.error("RegisterNewUser", e); //$NON-NLS-1$
            // Any failure from the look and feel through registration ends the process, so run is
            // never reached.
            exit();
        }
        run();
    }

    public void showPanel(ServiceException error) {
        new LoginErrorDialog().showError(error);
    }

    public abstract void run();

    public void startRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        ConfigProvider context = SettingsStorage.getInstance().getConfig();
        // The default is 5 minutes, which the timer turns into 5 * 60 * 1000 = 300000 ms. The int
        // product overflows above 35791 minutes.
        int refreshPeriod = 5;
        XmlElement params = context.getLetterList().selectFirst("params");
        if (params != null) {
            // The value is used only when a params element contains a param whose NAME is
            // refreshPeriod. Its VALUE attribute is read as minutes.
            XmlElement param = params.selectFirst("param[@NAME=refreshPeriod]");
            if (param != null) {
                refreshPeriod = param.getIntAttribute("VALUE");
            }
        }
        refreshTimer = new Timer(refreshPeriod * 60 * 1000, refreshAction);
        refreshTimer.start();
    }

    public void restartRefreshTimer(int refreshPeriod) {
        // Does nothing until startRefreshTimer has created a timer. The old timer has its listener
        // removed and is stopped before it is replaced, so the action is not fired twice.
        if (refreshTimer == null) {
            return;
        }
        refreshTimer.removeActionListener(refreshAction);
        refreshTimer.stop();
        refreshTimer = new Timer(refreshPeriod * 60 * 1000, refreshAction);
        refreshTimer.start();
    }

    public void login(String name, char[] password) {
        // The headers built from the name and password are sent with every later request. The HTTP
        // client must already exist, so startApplication has to have run first.
        httpClient.setHeaders(new LoginParams(this, name, password));
    }

    public static void exit() {
        System.exit(0);
    }

    public void setStatusHandler(UserInfo handler) {
        statusHandler = handler;
    }

    public UserInfo getStatusHandler() {
        return statusHandler;
    }
    
    /**
     * The theme and the look and feel are created on the first call and reused on later calls. The
     * reflective step runs only once and writes a new IdentityComponentHasher into the static
     * swingManager field of AppLookAndFeel, which is why null is passed as the target. Any failure
     * here exits the process.
     */
    public static void setupLookAndFeel() {
        try {
            if (theme == null) {
                theme = new SansSerifFontTheme();
            }
            if(lookAndFeel == null) {
                lookAndFeel = new TableHeaderUIDefaults();
                Field manager = AppLookAndFeel.class
                    .getDeclaredField("swingManager"); //$NON-NLS-1$
                manager.setAccessible(true);
                manager.set(null, new IdentityComponentHasher());
            }
            MetalLookAndFeel.setCurrentTheme(theme);
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception e) {
            TickerLog.error("LookAndFeel", e); //$NON-NLS-1$
            exit();
        }
    }
}
