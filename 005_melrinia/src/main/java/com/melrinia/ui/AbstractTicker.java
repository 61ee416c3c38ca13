/*
 * Holds the single registered ticker and runs its startup. start logs the signer library version,
 * installs the tray icon, applies the shared look and feel and loads users; when there are none it
 * opens a frame through FrameController, and then it hands control to the subclass's runUiLoop.
 * registerInstance must run before getInstance, which throws until then. A refresh timer, rebuilt
 * by startRefreshTimer or setRefreshPeriod, fires the same RefreshListener every few minutes. The
 * theme and look-and-feel objects are static and created once, so they are shared across the
 * process.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.signer.MelriniaSigner;

import java.awt.AWTException;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

// abstract класс - Значки Около часов в трее
public abstract class AbstractTicker {
	public static final String APP_ID = "uticker";

	protected TrayIconWrapper trayIcon;

	private JDialog dialog;
	private Timer refreshTimer;
	/**
	 * One listener object is reused by every Timer this class creates.
	 */
	private RefreshListener refreshListener = new RefreshListener();
	private com.melrinia.ui.ComboPlaceholders profile;
	private static AbstractTicker instance = null;
    static LookAndFeel lookAndFeel;
	private static ThemeManager theme;
	
    public static AbstractTicker getInstance() {
        // A null instance means registerInstance has not run yet; nothing is created lazily here.
        if (instance == null)
            throw new IllegalStateException("You must register ticker first");
            
		return instance;
	}

	protected static void registerInstance(AbstractTicker ticker) {
		instance = ticker;
	}
	
	public abstract String getTrayTitle();

	public abstract void runTicker();

	public TrayIconWrapper getTrayIcon() {
		return trayIcon;
	}

	public JDialog getDialog() {
		return dialog;
	}

	public void setDialog(JDialog value) {
		this.dialog = value;
	}

	public void start() {
		
		Log.log("Используется библиотека MelriniaSigner jni (ver. "+ MelriniaSigner.getInstance().getVersion() +")");

		AppContext context = AppContext.getInstance();		
		
		// A tray failure is only logged and startup goes on, so trayIcon can stay null or stay
		// uninstalled.
		try {
			trayIcon = TrayIconWrapper.create();
			trayIcon.install();

			trayIcon.setToolTip("Тикер");
		}
		catch (AWTException e) {
			Log.log("TrayIconException", e);
		}

		try {
			initLookAndFeel();        
            UIManager.addPropertyChangeListener(new LookAndFeelChangeListener(this));
			context.loadUsers();
						
			// Нет пользователей - регистрация нового
			if(context.getData().getUsers().isEmpty()){
				JFrame frame=new JFrame();
				frame.setIconImage(BundleLoader.loadImage(TrayIconWrapper.class, "rc/fullTicker.gif"));
				new FrameController(frame).show();
			}
		}
		catch (Exception e) {

			// Any failure while setting up the UI or loading users ends the process through
			// exitApp, so runUiLoop is reached only after a successful load.
			e.printStackTrace();
			Log.log("RegisterNewUser", e);
			
			exitApp();
		}
		
		runUiLoop();		
		
	} // End of start()

	// Показать диалог с уведомлением
    public void showMessage(TickerMessage message) {
    	new WindowOpener().open(message);        
	}

    public abstract void runUiLoop();

	public void startRefreshTimer() {
		// Stopping the old timer first keeps two timers from firing the listener at once.
		if (refreshTimer != null)
			refreshTimer.stop();

		// The period is in minutes. A param named refreshPeriod under the config node's params
		// child overrides it; for example, VALUE 5 gives 1000*60*5 = 300000 ms between ticks.
		int refreshPeriod = 5;
        ConfigSettings data = AppContext.getInstance().getData();
        XmlElement params = data.getConfigNode().getChild("params");
        if (params != null) {
            XmlElement param = params.getChild("param[@NAME=refreshPeriod]");
            if (param != null) {
                refreshPeriod = param.getIntAttribute("VALUE");
            }
        }
        
		refreshTimer = new Timer(1000 * 60 * refreshPeriod, refreshListener);
		refreshTimer.start();
	}

	public void setRefreshPeriod(int value) {
		// Does nothing until startRefreshTimer has created a timer.
		if (refreshTimer == null)
			return;

		// The listener is detached from the old timer and the timer is stopped before a new one is
		// built; value is in minutes, like refreshPeriod.
		refreshTimer.removeActionListener(refreshListener);
		refreshTimer.stop();

		refreshTimer = new Timer(1000 * 60 * value, refreshListener); 
			    
		refreshTimer.start();
	}
	
	public static void exitApp() {
		System.exit(0);
	}

	protected void setProfile(ComboPlaceholders value) {
		profile = value;
	}

	public ComboPlaceholders getProfile() {
		return profile;
	}

    public static void initLookAndFeel() {
    	try {
	    	// The theme and look and feel are created once and kept in static fields, and later
	    	// calls reapply the same objects.
	    	if (theme == null){
				theme = new TickerTheme();
	    	}
	    	
	    	if (lookAndFeel == null){
				lookAndFeel = new TickerLookAndFeel();
				
		        // The static swingManager field of LafBootstrap is set by reflection, and only
		        // when the look and feel is first created.
		        Field field = LafBootstrap.class.getDeclaredField("swingManager");
		        field.setAccessible(true);
	        	field.set(null, new SwingManagerImpl());
	    	}
	    	
	    	// The Metal theme is set before the look and feel is installed; any failure in this
	    	// method is logged and exits the process.
	    	MetalLookAndFeel.setCurrentTheme(theme);
	    	UIManager.setLookAndFeel(lookAndFeel);
    	}
    	catch (Exception e) {
    		Log.log("LookAndFeel", e);
    		exitApp();
    	}
    }


} // End if class AbstractTicker;
