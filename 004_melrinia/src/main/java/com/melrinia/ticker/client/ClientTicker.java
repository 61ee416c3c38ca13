/*
 * Runs a tray ticker. main sets a Russian default locale and starts the application, run shows a
 * login frame, and startupSetup stores the user info, builds the tray menu and calls init. Each
 * init fetches state from the server and merges bank accounts into the stored configuration. It
 * creates the ticker window on the first pass, loads the state into the RemainderTracker, sets
 * icon blinking and an optional balloon, and stamps the refresh time. Menu listeners call back
 * into this object to show settings and to save the window size.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.BankAccountTracker;
import com.melrinia.ui.BundleLoader;
import com.melrinia.ui.ClientTickerDialog;
import com.melrinia.ui.DialogToggleListener;
import com.melrinia.ui.FocusHolder;
import com.melrinia.ui.LoginAction;
import com.melrinia.ui.NotificationText;
import com.melrinia.ui.OperationsDialogController;
import com.melrinia.ui.RemainderTracker;
import com.melrinia.ui.ServerResponse;
import com.melrinia.ui.SettingsDialog;
import com.melrinia.ui.SettingsStorage;
import com.melrinia.ui.TickerApplication;
import com.melrinia.ui.TickerViewState;
import com.melrinia.ui.TrayNotifier;
import com.melrinia.ui.UserInfo;
import com.melrinia.util.XmlElement;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ClientTicker extends TickerApplication {

    /**
     * This settings field is the RemainderTracker used by init; startupSetup and saveWindowSize
     * declare a local SettingsStorage named settings that shadows it.
     */
    private RemainderTracker settings = new RemainderTracker();
    private OperationsDialogController tickerState = new OperationsDialogController();
    private TickerViewState updateTracker = new TickerViewState();
    private BankAccountTracker accountManager;
    private ClientTickerDialog tickerWindow;
    /**
     * Formats the refresh time for the tooltip as hour and minute, e.g. 14:05.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SettingsDialog tickerDialog;

    private ResourceBundle resources = BundleLoader.loadBundle(getClass(), "rc/ClientTicker");

    protected ClientTicker() {
        TickerApplication.register(this);
    }

    @Override
    public String getName() {
        // Also the first segment of the state request path, giving /uticker/protected/StateMonitor
        // in init.
        return "uticker";
    }

    @Override
    public void run() {
        final FocusHolder frame = new FocusHolder();
        frame.setAction(new LoginAction(frame));
        frame.setVisible(true);
    }

    public void startupSetup(UserInfo userInfo) {
        setStatusHandler(userInfo);

        SettingsStorage settings = SettingsStorage.getInstance();
        settings.putEntry(userInfo);

        // Assigns the inherited trayIcon before init, which later writes the tooltip through this
        // field.
        trayIcon = getTrayIcon();
        PopupMenu pop = createPopupMenu();
        trayIcon.setPopupMenu(pop);
        init();
    }

    private PopupMenu createPopupMenu() {
        // Items appear as configuration, change password, start ibank, a separator, then exit;
        // ResourceBundle.getString throws MissingResourceException if a label key is absent.
        PopupMenu menu = new PopupMenu();
        MenuItem conf = new MenuItem(resources.getString("conf"));
        conf.addActionListener(new ConfigListener(this));
        menu.add(conf);
        MenuItem pwd = new MenuItem(resources.getString("change_password"));
        pwd.addActionListener(new ChangePasswordListener(this));
        menu.add(pwd);
        MenuItem ibank = new MenuItem(resources.getString("start_ibank"));
        ibank.addActionListener(new StartIbankListener(this));
        menu.add(ibank);
        menu.addSeparator();
        MenuItem exit = new MenuItem(resources.getString("exit"));
        exit.addActionListener(new ExitListener(this));
        menu.add(exit);
        return menu;
    }

    final void saveWindowSize() {
        // Does nothing until init has set the ticker window.
        if (tickerWindow == null) {
            return;
        }

        Integer width = new Integer(tickerWindow.getWidth());
        Integer height = new Integer(tickerWindow.getHeight());
        SettingsStorage settings = SettingsStorage.getInstance();

        XmlElement param = settings.getConfig().getLetterList();
        param = param.findElement("params");
        // Without a params element nothing is written, but the removeEntry call below still runs.
        if (param != null) {
            XmlElement w = param.findElement("param[@NAME=DWIDTH]");
            w.setAttribute("VALUE", (Object) width.toString());
            XmlElement h = param.findElement("param[@NAME=DHEIGHT]");
            h.setAttribute("VALUE", (Object) height.toString());
        }
        // init makes the same call after it edits the configuration.
        settings.removeEntry(TickerApplication.getInstance().getStatusHandler());
    }

    /**
     * Init updater (request actual data from server, show warning if any and
     * display new settings)
     */
    @Override
    public void init() {
        // The reply feeds account merging, the warning, the window settings and the state tracker
        // below.
        XmlElement requestInfo = TickerApplication.request(
                "/" + getName() + "/protected/StateMonitor");

        SettingsStorage storage = SettingsStorage.getInstance();
        XmlElement config = storage.getConfig().getLetterList();

        // Manage accounts
        if (accountManager == null) {
            // Runs once per ticker and builds the tracker from the stored AccountManager element,
            // or from a new empty one when the config has none.
            XmlElement manager = config.findElement("AccountManager");
            if (manager == null) {
                manager = new XmlElement("AccountManager");
            }
            accountManager = new BankAccountTracker(manager);
        }
        accountManager.mergeBanks(requestInfo);
        if (accountManager.isModified()) {
            // The old element is removed before the tracker's root is added, so the config keeps
            // one AccountManager child instead of gaining another on each change.
            XmlElement old = config.findElement("AccountManager");
            if (old != null) {
                config.removeChild(old);
            }
            config.addChild(accountManager.getRoot());
            storage.removeEntry(getStatusHandler());
        }

        // Init
        boolean isFirstRequest = false;
        // A null dialog counts as the first request: the block shows any warning, creates and
        // registers the window, starts the refresh timer and makes the tray icon toggle it.
        tickerWindow = (ClientTickerDialog) getDialog();
        if (tickerWindow == null) {
            String warning = requestInfo.getAttribute("WARN");
            // An empty WARN attribute is treated like a missing one and shows nothing.
            if (warning != null && warning.length() != 0) {
                JOptionPane.showMessageDialog(null, warning,
                        resources.getString("warning"), JOptionPane.WARNING_MESSAGE);
            }
            isFirstRequest = true;
            tickerWindow = new ClientTickerDialog();
            setDialog(tickerWindow);
            startRefreshTimer();
            tickerWindow.updateSettings(requestInfo);
            getTrayIcon().addActionListener(new DialogToggleListener(tickerWindow));
        }
        settings.load(requestInfo);

        // Filter
        Map filtered = settings.getChanges();
        // An empty change map is passed on unchanged without consulting the window.
        if (!filtered.isEmpty()) {
            filtered = tickerWindow.filterSettings(filtered);
        }
        ServerResponse resp = settings.diffStates();
        if (resp != null) {
            tickerWindow.applyFilter(resp);
        }
        updateIcon(settings, isFirstRequest);

        // Balloon
        String showBallon = null;
        XmlElement param = config.findElement("params");
        if (param != null) {
            param = param.findElement("param[@NAME=showBallon]");
            if (param != null) {
                showBallon = param.getAttribute("VALUE");
            }
        }
        // Only the exact string "true" turns balloons on; a missing param, a null value or "TRUE"
        // leaves them off.
        if ("true".equals(showBallon)) {
            boolean sysChanged = settings.hasChanges();
            String txt = NotificationText.build(settings.getCurrentState(), filtered,
                    isFirstRequest, sysChanged);
            // A text made only of whitespace shows no balloon.
            if (txt.trim().length() != 0) {
                getTrayIcon().showMessage("Произошли изменения", txt);
            }
        }

        tickerState.reload();
        updateTracker.refresh();
        Date now = new Date();
        trayIcon.setTooltip(resources.getString("lastRefreshTime") + timeFormat.format(now));
    }

    // Starts or stops blinking of the tray icon depending on the current state
    public void updateIcon(RemainderTracker settings, boolean isInitialRequest) {
        // A state that is not all zero is an alarm, but it forces blinking only on the initial
        // request. For example, a later request with a nonzero state and neither hasChanges nor
        // isChanged true gives isBlink false, so blinking stops.
        boolean isAlarm = settings.getCurrentState().isAllZero() == false;
        boolean isRedEvent = isInitialRequest && isAlarm;
        boolean isBlink = isRedEvent || settings.hasChanges() || settings.isChanged();
        TrayNotifier icon = TickerApplication.getInstance().getTrayIcon();
        if (isBlink) {
            icon.startBlink();
        } else {
            icon.stopBlink();
        }
    }

    public RemainderTracker getSettings() {
        return settings;
    }

    public BankAccountTracker getAccountManager() {
        return accountManager;
    }

    public OperationsDialogController getTickerState() {
        return tickerState;
    }

    public TickerViewState getUpdateTracker() {
        return updateTracker;
    }

    public void showTickerDialog() {
        // The dialog is created only once. Its owner is the ticker window if init has made one,
        // otherwise a fresh JDialog, and later calls keep that first owner.
        if (tickerDialog == null) {
            if (tickerWindow == null) {
                tickerDialog = new SettingsDialog(new JDialog());
            } else {
                tickerDialog = new SettingsDialog(tickerWindow);
            }
        }
        tickerDialog.show();
        tickerDialog.toFront();
    }

    public static void main(String[] args) {
        // Set before the ticker is constructed, so field initializers such as the time format
        // already see the Russian locale.
        Locale.setDefault(new Locale("ru", "RU"));
        new ClientTicker().startApplication();
    }
}
