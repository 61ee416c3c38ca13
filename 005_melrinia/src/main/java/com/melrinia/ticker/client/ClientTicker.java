/*
 * Runs a system-tray status ticker. main sets the locale, limits crypto to the standard provider,
 * and starts the ticker. startTicker loads a profile, attaches a four-item popup menu wired to
 * this package's listeners, and performs the first refresh. Each runTicker call fetches server
 * state, keeps the account data in the profile XML in sync, builds the view on the first pass,
 * applies changes, sets the tray icon and tooltip, and may show a balloon. The stateMonitor,
 * accountManager and tickerFrame fields persist between refreshes.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.AbstractTicker;
import com.melrinia.ui.AccountManager;
import com.melrinia.ui.AppContext;
import com.melrinia.ui.BundleLoader;
import com.melrinia.ui.ChangeMessageFormatter;
import com.melrinia.ui.ComboPlaceholders;
import com.melrinia.ui.DialogToggleAction;
import com.melrinia.ui.IbtpTransport;
import com.melrinia.ui.LettersDialogController;
import com.melrinia.ui.PasswordDialog2;
import com.melrinia.ui.PasswordDialogActions;
import com.melrinia.ui.SecondaryTicker;
import com.melrinia.ui.SettingsDialog;
import com.melrinia.ui.StateSummary;
import com.melrinia.ui.TickerLetterBatch;
import com.melrinia.ui.TickerView;
import com.melrinia.ui.TrayIconWrapper;
import com.melrinia.util.XmlElement;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.provider.FaultyCryptoException;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ClientTicker extends AbstractTicker {
    private TickerLetterBatch stateMonitor;
    private SecondaryTicker secondaryTicker;
    private LettersDialogController tertiaryTicker;
    private AccountManager accountManager;
    private TickerView tickerFrame;

    private SimpleDateFormat timeFormat;
    private SettingsDialog settingsDialog;

  /**
   * Loaded from "rc/ClientTicker". ResourceBundle.getString throws MissingResourceException for
   * any key used below that is absent.
   */
  private ResourceBundle messages;

  protected ClientTicker() {
    stateMonitor = new TickerLetterBatch();
    secondaryTicker = new SecondaryTicker();
    tertiaryTicker = new LettersDialogController();
    timeFormat = new SimpleDateFormat("HH:mm");
    messages = BundleLoader.load(getClass(), "rc/ClientTicker");
	registerInstance(this);

  }
  
  @Override
  public String getTrayTitle() {
	    // Also serves as the first path segment of the state request, giving
	    // "/uticker/protected/StateMonitor".
	    return "uticker";
  }
  
  @Override
  public void runUiLoop() {
		PasswordDialog2 lDlg = new PasswordDialog2();
		lDlg.initializeActions(new PasswordDialogActions(lDlg));
		lDlg.setVisible(true);
  }

  /**
   * Order matters. The profile must be loaded into AppContext before runTicker reads its XML
   * config. The trayIcon field must be set before runTicker writes the tooltip.
   */
  public void startTicker(ComboPlaceholders profile) {
	  setProfile(profile);
	  AppContext.getInstance().loadProfile(profile);
	  trayIcon = getTrayIcon();

	  PopupMenu lMenu = createPopupMenu();
	  trayIcon.setPopupMenu(lMenu);
	  runTicker();
	  }

  private PopupMenu createPopupMenu() {
    PopupMenu lMenu = new PopupMenu();
    MenuItem lMenuItem = new MenuItem(messages.getString("conf"));
    lMenuItem.addActionListener(new ConfigListener(this));
    lMenu.add(lMenuItem);
    
    lMenuItem = new MenuItem(messages.getString("change_password"));
    lMenuItem.addActionListener(new ChangePasswordListener(this));
    lMenu.add(lMenuItem);

    lMenuItem = new MenuItem(messages.getString("start_ibank"));
    lMenuItem.addActionListener(new StartIbankListener(this));
    lMenu.add(lMenuItem);

    lMenu.addSeparator();
    lMenuItem = new MenuItem(messages.getString("exit"));
    lMenuItem.addActionListener(new ExitListener(this));
    lMenu.add(lMenuItem);

    return lMenu;
  }

  /**
   * Does nothing before the first refresh has created the view. When a params node exists, both
   * the DWIDTH and DHEIGHT param nodes must exist too, because they are used without null checks.
   */
  final void saveWindowSize() {
    if (tickerFrame == null) {
		return;
      }

    Integer dWidth = new Integer(tickerFrame.getWidth());
    Integer dHeight = new Integer(tickerFrame.getHeight());

    AppContext lcomboApp = AppContext.getInstance();
    XmlElement cpsNode = lcomboApp.getXmlConfig().getRootNode();
    XmlElement params = cpsNode.selectNode("params");
    if (params != null) {
      XmlElement lsNode = params.selectNode("param[@NAME=DWIDTH]");
      lsNode.setAttribute("VALUE", dWidth.toString());
      lsNode = params.selectNode("param[@NAME=DHEIGHT]");
      lsNode.setAttribute("VALUE", dHeight.toString());
      }
    // Saves the profile even when no params node was found.
    lcomboApp.saveProfile(AbstractTicker.getInstance().getProfile());
    }

  @Override
  public void runTicker() {
    IbtpTransport lTransport = IbtpTransport.getInstance();
    String lURI = "/" + getTrayTitle() + "/protected/StateMonitor";
    XmlElement response = lTransport.sendRequest(lURI, Collections.EMPTY_MAP);
    AppContext lcomboApp = AppContext.getInstance();
    XmlElement cpsNode = lcomboApp.getXmlConfig().getRootNode();

	// The account manager is built lazily on the first refresh, from the stored node or from an
	// empty one.
	if(accountManager == null){
		  XmlElement accs = cpsNode.selectNode("AccountManager");
		  if(accs == null) { accs = new XmlElement("AccountManager"); }
		  accountManager = new AccountManager(accs);
	}
	accountManager.update(response);
    if (accountManager.isChanged()) {
		// Swaps the old node for the fresh XML so the config holds one AccountManager node.
		XmlElement accs = cpsNode.selectNode("AccountManager");
		if(accs != null) cpsNode.removeChild(accs);
		cpsNode.addChild(accountManager.toXml());
		lcomboApp.saveProfile(getProfile());
	}
    
    boolean startup = false;
    tickerFrame = (TickerView)getDialog();
    // A null dialog marks the first refresh. The code shows any WARN text, creates and registers
    // the view, starts the refresh timer, and makes the tray's default action toggle the view.
    if (tickerFrame == null) {
		String infoLine = response.getAttribute("WARN");
		if ((infoLine != null) && (infoLine.length() != 0)) {
            JOptionPane.showMessageDialog(null,
                                          infoLine, messages.getString("warning"), JOptionPane.WARNING_MESSAGE);
          }

		startup = true;
		tickerFrame = new TickerView();

		setDialog(tickerFrame);
		startRefreshTimer();

		tickerFrame.initialize(response);
		DialogToggleAction dToggle = new DialogToggleAction(tickerFrame);
		getTrayIcon().setDefaultAction(dToggle);
      }

    stateMonitor.update(response); 
    Map changes = stateMonitor.getChanges();
    if (!changes.isEmpty()) {
      // The view may return a different map, and that returned map is what the balloon formatter
      // receives.
      changes = tickerFrame.applyChanges(changes);
      }

    StateSummary summary = stateMonitor.getSummary();
    if (summary != null) {
      tickerFrame.setSummary(summary);
      }

    updateIcon(stateMonitor, startup);

    String text = null;
    XmlElement paramsNode = cpsNode.selectNode("params");
    if (paramsNode != null) {
		XmlElement alertNode = paramsNode.selectNode("param[@NAME=showBallon]");
		if (alertNode != null) {
			text = alertNode.getAttribute("VALUE");
		}
    }

    // The balloon appears only when the showBallon param's VALUE is exactly "true". A missing node
    // leaves text null, which does not match.
    if ("true".equals(text)) {
		boolean forceWarn = stateMonitor.hasWarnings();
		
		String message = ChangeMessageFormatter.format(stateMonitor.getSessions(), changes,
												startup, forceWarn);
		// A message containing only whitespace is suppressed.
		if (message.trim().length() != 0) {
          getTrayIcon().showMessage("Произошли изменения", message);
          }
      }
    
    secondaryTicker.refresh();
    tertiaryTicker.refreshLetters();
    Date date = new Date();
    // The time is formatted as HH:mm, so the tooltip ends in something like "14:05".
    trayIcon.setToolTip(messages.getString("lastRefreshTime") + timeFormat.format(date));
  }

  
  /**
   * Raises the alert icon on warnings, on changes, or on errors during startup. For example,
   * errors with startup false, no warnings and no changes give the normal icon.
   */
  public void updateIcon(TickerLetterBatch aStateMonitor, boolean startup) {
	  boolean statusFlag = false;

    boolean allOk = aStateMonitor.getSessions().hasNoErrors();
    if (startup && !allOk) {
    	statusFlag = true;
      }

    boolean lWarn = aStateMonitor.hasWarnings();
    if (lWarn) {
    	statusFlag = true;
      }

    boolean changes = aStateMonitor.hasChanges();
    if (changes) {
    	statusFlag = true;
      }

    TrayIconWrapper trayIcon = AbstractTicker.getInstance().getTrayIcon();
    if (statusFlag) {
		trayIcon.showAlert();
      } else {
		trayIcon.showNormal();
      }
    }

  public TickerLetterBatch getStateMonitor() {
    return stateMonitor;
  }

  public AccountManager getAccountManager() {
    return accountManager;
  }

  public SecondaryTicker getSecondaryTicker() {
    return secondaryTicker;
  }

  public LettersDialogController getTertiaryTicker() {
    return tertiaryTicker;
  }

  /**
   * The dialog is created once. Its owner is fixed at the first call: the view if it exists,
   * otherwise a new JDialog. Later calls only reshow it.
   */
  public void showSettings() {
    if (settingsDialog == null) {
      if (tickerFrame == null) {
		settingsDialog = new SettingsDialog(new JDialog());
      } else {
		settingsDialog = new SettingsDialog(tickerFrame);
        }
      }
    
    settingsDialog.show();
    settingsDialog.toFront();
  }

  public static void main(String[] args) throws FaultyCryptoException  {
    // Set before the constructor, which loads the message bundle.
    Locale.setDefault(new Locale("ru", "RU"));
	  ClientTicker clientTicker = new ClientTicker();
	  
	    // Blocking all crypto first means STANDARD ends up as the only allowed provider.
	    CryptoFactory.disallowAllCrypto();
	    CryptoFactory.allowCrypto(CryptoProviderType.STANDARD);
	  
	  clientTicker.start();
  }
  
  }
