/*
 * Runs a step-by-step registration wizard, either as an applet or started on its own through one
 * of several static entry points. Each entry point sets the shared scenario type, runs a
 * registrator that loads the localized properties and settings, and then calls loadScenario, which
 * reads the scenario map and builds the WizardFrame. The navigator holds the step keys:
 * loadCurrentStep builds the form for the key at its cursor and shows it, and actionPerformed
 * moves that cursor when a button is pressed. Values gathered across steps sit in separate lazily
 * created DefaultContent buckets that are later saved through RegistrationHelper. The running
 * instance, device, current content and scenario type are static, so the last Scenario started is
 * the one other code sees.
 */
package com.melrinia.registrator;

import com.melrinia.ui.AppContext2;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.AppContext;
import com.melrinia.util.ScenarioLoadException;
import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.primitives.TextField;
import com.melrinia.registrator.primitives.USBInit;
import com.melrinia.registrator.primitives.USBUnblock;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceScanner;
import com.melrinia.security.token.DeviceStorageHelper;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

public class Scenario extends Applet implements ActionListener {
   
	private static final long serialVersionUID = 6541378152202723645L;
	
	/**
	 * Step map filled by loadScenario. advanceStep looks up the navigator's current key in it, and
	 * getScenarioCount reports its size.
	 */
	private HashMap scenarios;
    /**
     * Set by every start path and by init. Error handling in loadCurrentStep reaches the wizard
     * buttons through this reference rather than through this object.
     */
    private static Scenario instance = null;
    protected WizardFrame navigationPanel;
    protected Properties properties = null;
    private Date date;
    private String scenarioName = null;
	protected ControlContainer scenarioForm;
    private ProfileCursorList navigator;
    private DefaultContent clientContent = null;
	private DefaultContent keyContent = null;
    private DefaultContent certContent = null;
	private DefaultContent[] clientContents = null;
	private DefaultContent[] keyContents = null;
	private DefaultContent add2KeyContent = null;
	private DefaultContent p10Content = null;
	protected URL homePageUrl;
	public URL codeBaseUrl;
	private static Device device = null;
	/**
	 * When true, the next "next" press still saves the form but skips advanceStep once and resets
	 * the flag to false. restartScenario sets it, and resumeFromStep sets it from its argument.
	 */
	protected boolean suppressAction = false;
    /**
     * Static, so each entry point overwrites it before building a new Scenario; setScenarioType
     * also writes this shared field even though it is called on an instance.
     */
    private static String scenarioType = "firstStep";
    private static DefaultContent currentContent;
    /**
     * Cursor index that resumeFromStep jumps to.
     */
    private int pendingStep = 0;

	public static DefaultContent getCurrentContent() {
		return currentContent;
	}

	public static void setCurrentContent(DefaultContent currentContent) {
		Scenario.currentContent = currentContent;
	}

	/**
	 * When true, a newly created key bucket gets entry "12" set to "1" before any caller value is
	 * stored.
	 */
	private boolean withKeyDefaults;

    public void setWithKeyDefaults(boolean withKeyDefaults) {
        this.withKeyDefaults = withKeyDefaults;
    }

    public static Scenario getInstance() {
        return instance;
    }
    
    public void setDate(Date date) {
    	this.date = date;
    };
	
	public Date getDate() {
		return this.date;
	}
	
	/**
	 * Builds the form for the key at the navigator cursor and shows it in the wizard. If loading
	 * fails, both navigation buttons are disabled, a warning is shown and an
	 * IllegalArgumentException stops the caller, so scenarioForm still holds the previous step's
	 * form.
	 */
	private void loadCurrentStep() {
		FormBuilder fb = new FormBuilder();
        String currKey = (String)navigator.current();
		try {
			scenarioForm = fb.buildForm(ScenarioLoader.loadScenario(currKey));
		} catch (ScenarioLoadException sle) {
            getInstance().getNavigationPanel().getNextButton().setEnabled(false);
            getInstance().getNavigationPanel().getPrevButton().setEnabled(false);
			WizardFrame.showWarning(getLocalizedString("error"), sle.getMessage());
			throw new IllegalArgumentException("error_load_step");
		} catch (Exception e) {
			e.printStackTrace();
            getInstance().getNavigationPanel().getNextButton().setEnabled(false);
            getInstance().getNavigationPanel().getPrevButton().setEnabled(false);
			WizardFrame.showWarning(getLocalizedString("error"), getLocalizedString("error_load_step") + currKey);
			throw new IllegalArgumentException("error_load_step");
		}
        // parseBoolean is true only for "true" in any case, so any other property value takes this
        // branch: the three name fields stop being required and "next" is enabled for this step.
        if(currKey.equals("keyOwnerPki") && !Boolean.parseBoolean(RegistrationHelper.getInitProperty("pki.certificate_issue").toString())){
            setTextFieldEditable("LastNameKey", false);
            setTextFieldEditable("FirstNameKey", false);
            setTextFieldEditable("MiddleNameKey", false);
            getInstance().getNavigationPanel().getNextButton().setEnabled(true);
        }
        navigationPanel.setContent(scenarioForm.getContainer());
	}

    /**
     * Only changes the required flag of the control. An id with no control, or with a control that
     * is not a TextField, is ignored because instanceof is false for it.
     */
    private void setTextFieldEditable(String fieldId, boolean isEditable){
        Object obj = scenarioForm.getControl(fieldId);
        if(obj instanceof TextField){
            TextField tf = (TextField)obj;
            tf.setRequired(isEditable);
        }
    }
    
    public static void main(String args[]) {
    	Scenario.newScenario("newClient");
    }
    
    /**
     * Standalone path: the step map is read from the "scenario" key, with the code base taken from
     * the working folder.
     */
    public static void newScenario(String scenarioType) {
        Scenario.scenarioType = scenarioType;
        Scenario s = new Scenario();
        s.startFromLocalFile("scenario"); 
    }

	/**
	 * Marks the client info as creating a key from the client, then finds makekeys.xml beside the
	 * applet's "init" file. For example, "conf/reg/init.xml" has its last '/' at index 8, so the
	 * base path is "conf/reg/". With no '/', the base path stays empty and ScenarioLoader's base
	 * path is left unchanged.
	 */
	public static void newKeyCreateScenario(String scenarioType) {
		RegistrationHelper.getClientInfo().setValue("createKeyFromClient", Boolean.TRUE, "Boolean");
		Scenario.scenarioType = scenarioType;
		String scenarioFile = AppContext2.getInstance().getApplet().getParameter("init");
		String basePath = "";
		int separatorPos = scenarioFile.lastIndexOf('/');
		if (separatorPos != -1) {
			basePath = scenarioFile.substring(0, separatorPos + 1);
			ScenarioLoader.setBasePath(basePath);
		}
		// The key id is read from the current private key before the PKI startup runs.
		String keyId = CryptoHelper.getPrivateKey().getStringKeypairId();
		Scenario s = new Scenario();
		s.startPkiFromLoader(new DefaultRegistrator(basePath + "makekeys.xml", AppContext2.getInstance().getLocaleCode(), null, "client"));
		// Refers to s, since startPkiFromLoader made it the instance.
		Scenario scen = Scenario.getInstance();
        AppContext reg = AppContext.getInstance();
		com.melrinia.document.FieldContainer createKeyContainer = reg.lookup("keys").getEntry(keyId).getFields();

		// Copies fields of the stored key record into add2key entries "16" to "19". The
		// organisation id also selects the client record used below.
		String orgId = createKeyContainer.getFieldValue("CLIENT_ID").toString();
		scen.setAdd2KeyValue("16", orgId);
		scen.setAdd2KeyValue("17", createKeyContainer.getFieldValue("EMPL_ID").toString());
		scen.setAdd2KeyValue("18", (String)createKeyContainer.getFieldValue("SIGN_GROUP"));
		scen.setAdd2KeyValue("19", (String)createKeyContainer.getFieldValue("AMOUNT"));

		// Only the "createKey" type also fills the request subject fields, taking city and state
		// from the client record of that organisation.
		if ("createKey".equals(scenarioType)) {
			scen.setP10Value("FIRST_NAME", (String)createKeyContainer.getFieldValue("FIRST_NAME"));
			scen.setP10Value("LAST_NAME", (String)createKeyContainer.getFieldValue("LAST_NAME"));
			scen.setP10Value("MIDDLE_NAME", (String)createKeyContainer.getFieldValue("MIDDLE_NAME"));
			scen.setP10Value("OU", (String)createKeyContainer.getFieldValue("ORG_UNIT"));
			scen.setP10Value("T", (String)createKeyContainer.getFieldValue("POSITION"));
			scen.setP10Value("OKPO", (String)createKeyContainer.getFieldValue("INN_CODE"));
			com.melrinia.document.FieldContainer createdClientContainer = reg.lookup("clients").getEntry(orgId).getFields();
			scen.setP10Value("L", (String)createdClientContainer.getFieldValue("PKI_CITY"));
			scen.setP10Value("ST", (String)createdClientContainer.getFieldValue("PKI_STATE"));
		}
	}
    
    /**
     * Uses the same base path derivation as the key-create path, but starts through a
     * TransportRegistrator on the "scenario" step map.
     */
    public static void newClientKeyScenario(String scenarioType) {
        Scenario.scenarioType = scenarioType;

        String scenarioFile = AppContext2.getInstance().getApplet().getParameter("init");
        String basePath = "";
		int separatorPos = scenarioFile.lastIndexOf('/');
        if (separatorPos != -1) {
            basePath = scenarioFile.substring(0, separatorPos + 1);
            ScenarioLoader.setBasePath(basePath);
        }

        Scenario s = new Scenario();
        s.startFromLoader(new TransportRegistrator(basePath + "makekeys.xml", 
        		AppContext2.getInstance().getLocaleCode(), null, "client"));
    }

    /**
     * Here makekeys.xml is passed without a base path, so it resolves against whatever base
     * ScenarioLoader already has.
     */
    public static void newOfflineKeyChangeScenario(String scenarioType) {
        Scenario.scenarioType = scenarioType;
        Scenario s = new Scenario();
        UsbTokenRegistrator registrator = new UsbTokenRegistrator
        	("makekeys.xml", AppContext2.getInstance().getLocaleCode(), null, "client");
        s.startFromLoader(registrator); 
    }

    /**
     * The order matters: the properties must be loaded before loadScenario uses them for the
     * wizard title and buttons. The shutdown handler is set only after the wizard exists. If the
     * code base URL is malformed, codeBaseUrl keeps its previous value.
     */
    private void startFromLoader(TransportRegistrator registrator) {
        setInstance(this);
        try {
            codeBaseUrl = AppContext2.getInstance().getCodeBaseUrl();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        properties = registrator.loadRegProperties();
		registrator.execute();
		loadScenario("scenario", true);
		WizardFrame.setShutdownHandler(registrator.createAction());
    }

    /**
     * Same sequence as startFromLoader, but CryptoHelper is frozen after the registrator runs and
     * the "scenarioPki" map is loaded. A failure to freeze is printed and ignored.
     */
    private void startPkiFromLoader(DefaultRegistrator registrator) {
        setInstance(this);
        try {
            codeBaseUrl = AppContext2.getInstance().getCodeBaseUrl();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        properties = registrator.loadRegProperties();
		registrator.execute();
		try {
			CryptoHelper.getInstance().freeze();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadScenario("scenarioPki", true);
		WizardFrame.setShutdownHandler(registrator.createAction());
    }

	private void startFromLocalFile(String scenarioName) {
    	setInstance(this);
    	try {
    		File file = new File("");
    		// The working folder becomes a file URL; for example, "/home/u/app" gives
    		// "file:/home/u/app".
    		codeBaseUrl = new URL("file:"+file.getAbsoluteFile());
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	}
    	// Run on its own (main), no host program has registered its "init" settings nor started the
    	// transport: they are set as the applet sets them, from init.xml in the working folder.
    	if (AppContext.getInstance().lookup("init") == null) {
    		new RegistratorApplication("init.xml", null, null, "client").initTransport();
    		RegistratorApplication.buildTransportConfig();
    	}
    	// Uses the application's current locale instead of one passed in by a caller.
    	BaseRegistrator registrator = new StartupInitializer
    		(null, AppConfig.getCurrentLocale(), null, "client");
        properties = registrator.loadRegProperties();
    	registrator.execute();
    	loadScenario(scenarioName, true);
	}

    /**
     * Lazily creates the client bucket, so the first set also creates it. getClientValue, by
     * contrast, returns null while no bucket exists.
     */
    public void setClientValue(String name, String value) {
        if(clientContent == null)
            clientContent = new DefaultContent("client");
        clientContent.set(name, value);
    }

	public void clearClientContent() {
		clientContent = null;
	}

	public void clearKeyContent() {
		keyContent = null;
	}

	public void clearCertContent() {
		certContent = null;
    }

    public String getClientValue(String name) {
        return clientContent == null ? null : clientContent.getValue(name);
    }

    /**
     * The bucket is created here or in getKeyValue, whichever runs first, and the default entry is
     * applied only at creation.
     */
    public void setKeyValue(String name, String value) {
        if(keyContent == null) {
            keyContent = new DefaultContent("key");
            if(withKeyDefaults)
                keyContent.set("12","1");
        }
        keyContent.set(name, value);
    }

    /**
     * Even a read creates the bucket, so a default entry can appear before any value is stored.
     */
    public String getKeyValue(String name) {
        if(keyContent == null) {
            keyContent = new DefaultContent("key");
            if(withKeyDefaults)
                keyContent.set("12","1");
        }
        return keyContent.getValue(name);
    }

	/**
	 * Never returns null; the bucket is created empty on first use.
	 */
	public DefaultContent getAdd2KeyContent() {
		if (add2KeyContent == null)
			add2KeyContent = new DefaultContent("add2key");
		return add2KeyContent;
	}

	public void setAdd2KeyValue(String name, String value) {
		if(add2KeyContent == null)
			add2KeyContent = new DefaultContent("add2key");
		add2KeyContent.set(name, value);
	}

	public String getP10Value(String name) {
		if (p10Content == null)
			p10Content = new DefaultContent("p10");
		return p10Content.getValue(name);
	}

	public void setP10Value(String name, String value) {
		if(p10Content == null)
			p10Content = new DefaultContent("p10");
		p10Content.set(name, value);
	}

    public void setCertValue(String name, String value) {
        if(certContent == null)
            certContent = new DefaultContent("cert");
        certContent.set(name, value);
    }

    public String getCertValue(String name) {
        if(certContent == null)
            certContent = new DefaultContent("cert");
        return certContent.getValue(name);
    }

	public DefaultContent[] getClientContents() {
		return clientContents;
	}

	public void setClientContents(DefaultContent[] clientContents) {
		this.clientContents = clientContents;
	}

	public DefaultContent[] getKeyContents() {
		return keyContents;
	}

	public void setKeyContents(DefaultContent[] keyContents) {
		this.keyContents = keyContents;
	}

    protected static void setInstance(Scenario scenario) {
        instance = scenario;
    }
	
    /**
     * Applet entry point, driven by the page parameters init, locale, crypto_type, client_type,
     * scenario_name and jnlp. The locale code is taken from the JVM default after the registrator
     * runs. The applet is registered in AppContext2 only after the wizard is loaded, and the
     * static key scenario entry points read their "init" parameter through that registration.
     */
    public void init() {
        setInstance(this);
        resolveCodeBase();
        String location = getParameter("init");
        RegistratorApplication ap = new RegistratorApplication(location, getParameter("locale"), getParameter("crypto_type"), getParameter("client_type"));;
        properties = ap.loadRegProperties();
        ap.execute();
        AppContext2.getInstance().setLocaleCode(Locale.getDefault().toString());
        AppContext reg = AppContext.getInstance();
        try {
            // The home page comes from the "url" field of the "homePage" entry in the init
            // settings. If the URL is malformed, homePageUrl stays null.
            homePageUrl = new URL((String)reg.lookup("init").getEntry("homePage").getValue("url"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String basePath = "";
        int separatorPos = location.lastIndexOf('/');
        if (separatorPos != -1) {
            basePath = location.substring(0, separatorPos + 1);
            ScenarioLoader.setBasePath(basePath);
        }
		// A name that is already set wins over the page parameter.
		if (scenarioName == null)
			scenarioName = getParameter("scenario_name");
        loadScenario(scenarioName, true); // true - create wizard.
        AppContext2.getInstance().setApplet(this);
    }

    public String getScenarioName() {
        return scenarioName;
    }
    
    public void start() {}

    /**
     * Tears down in order: the app context, the crypto state, the file and device storages
     * (stopping the scan only when a driver is installed), the registry, the transport and finally
     * the wizard window.
     */
    public void stop() {
    	AppContext2.getInstance().shutdown(false);
    	CryptoHelper.clear();
		FileStorageLoader.initFileStorages();
		DeviceStorageHelper.initDeviceHelpers();
		if (DeviceStorageHelper.isDriverInstalled()) {
			DeviceScanner.getInstance().stopScan();
			DeviceStorageHelper.cleanUp();
		}
    	AppContext.getInstance().dispose();
        TransportEngine.getInstance().shutdown();
        WizardFrame.getFrame().dispose();
        System.out.println("Registry.shutdown");		
	}
    
    public void destroy() {}

    public void paint(Graphics g) {}

	/**
	 * Overrides the applet method so callers get the rebuilt URL from resolveCodeBase or the one
	 * set by a start path.
	 */
	public URL getCodeBase() {
		return codeBaseUrl;
	}

    private void resolveCodeBase() {
        URL orig = super.getCodeBase();
        try {
            String protocol = orig.getProtocol()+"://";
            String url;
            if (orig.getHost() == null || orig.getHost().length() == 0) {
                url = protocol + orig.getPath();
            } else {
                url = protocol + orig.getHost() + (orig.getPort() == -1 ? "" : ":" + String.valueOf(orig.getPort())) + orig.getPath();
            }
            codeBaseUrl = new URL(url);
        } catch (MalformedURLException e) {
            codeBaseUrl = orig;
        }
	}

	/**
	 * Saves three buckets through RegistrationHelper: the client bucket, the key array as accounts
	 * and the client array as cards.
	 */
	public void clearContents() {
		RegistrationHelper.saveClient(clientContent);
		RegistrationHelper.saveAccounts(keyContents);
		RegistrationHelper.saveCards(clientContents);
	}

    public void actionPerformed(ActionEvent e) {
        // The previous button reloads the form values and then moves the navigator back one step.
        if (e.getSource() == navigationPanel.getPrevButton()) {
			scenarioForm.loadAll();
            navigator.previousItem();
            loadCurrentStep();
        } else if (e.getSource() == navigationPanel.getExitButton()) {
            // A JNLP launch ends the JVM. A plain active applet goes back to the home page, and a
            // wizard with no active applet runs the registered shutdown handler.
            if (isActive() && "true".equals(getParameter("jnlp")))
            	System.exit(0);
            if (isActive())
            	getAppletContext().showDocument(homePageUrl);
            else
            	WizardFrame.runShutdown();
        } else { // to next step
           	// The form values are saved before the step changes, even when suppressAction skips
           	// the move.
           	scenarioForm.saveAll();
			if (!suppressAction)
				advanceStep();
			else
				suppressAction = false;
        }
    }

    public WizardFrame getNavigationPanel() {
        return navigationPanel;
    }

    public int getStepIndex() {
        return navigator.getCursor();
    }

    /**
     * The step count is one less than the map size, so an empty map gives -1.
     */
    public int getScenarioCount() {
        return scenarios.size() - 1;
    }

	public void storeKeyContent() {
		RegistrationHelper.saveKeyRecord(keyContent);
	}

	public void persistKeyContent() {
		RegistrationHelper.saveKeyAndCreate(keyContent);
	}

    public void persistCertContent() {
        RegistrationHelper.saveCertRecord(certContent);
    }


	/**
	 * Properties.getProperty returns null for a missing key, so callers get null rather than an
	 * exception.
	 */
	public String getLocalizedString(String key) {
		try{
			return properties.getProperty(key);
		} catch(MissingResourceException e){
			return null;
		}
	}

	public static void setDevice(Device device) {
		Scenario.device = device;
	}
	
	public static Device getDevice() {
		return device;
	}

	/**
	 * Clears the client and key buckets and arrays; the cert, add2key and p10 buckets are kept. It
	 * then makes the given key step 0 and sets suppressAction, so the next "next" press is not
	 * turned into advanceStep. It also empties the stored storage path and resets the file and
	 * device storages before showing step 0.
	 */
	public void restartScenario(String key) {
		clientContent = null;
		keyContent = null;
		clientContents = null;
		keyContents = null;
		navigator.set(0, key);
		navigator.setCursor(0);
		suppressAction = true;
        RegistrationHelper.getClientInfo().setValue("storageFullPath", "", "text/plain");
		FileStorageLoader.initFileStorages();
		DeviceStorageHelper.initDeviceHelpers();
		if (DeviceStorageHelper.isDriverInstalled()) {
			DeviceScanner.getInstance().stopScan();
			DeviceStorageHelper.cleanUp();
		}
		loadCurrentStep();
	}

    /**
     * Reads the step map and, if asked, builds a new wizard with this object as its button
     * listener. loadCurrentStep reads the navigator, so initNavigator must have set it before this
     * runs.
     */
    protected void loadScenario(String key, boolean createWizard) { 
        try {
            scenarios = BaseRegistrator.loadScenario(ScenarioLoader.loadScenario(key));
        } catch (ScenarioLoadException e) {
            WizardFrame.showWarning(getLocalizedString("error"), e.getMessage());
            throw new IllegalArgumentException("error_load_scenario");
        }
        if (createWizard) {
            navigationPanel = new WizardFrame(getLocalizedString("title"), 
                    getLocalizedString("prev"), getLocalizedString("next"), getLocalizedString("exit"));
            navigationPanel.addButtonListener(this);
        }
        loadCurrentStep();
    }

    public void goNext() {
        navigator.nextItem();
        loadCurrentStep();
    }

    /**
     * Moves the cursor back by two; for example, cursor 5 becomes 3, and that step is shown.
     */
    public void goBack() {
    	navigator.setCursor(navigator.getCursor() - 2);
    	loadCurrentStep();
    }

    /**
     * The value stored under the navigator's current key becomes the key written back into the
     * navigator.
     */
    public void advanceStep() {
		String currentKey = (String)scenarios.get(navigator.current());

		// On a branch step, the client and key buckets, the key storage and the crypto state are
		// all cleared, so the new branch starts empty.
		if (navigator.current().equals("branch") || navigator.current().equals("branchPki")) {
			clearClientContent();
			clearKeyContent();
			KeyStorageHelper.getInstance().clear();
			CryptoHelper.clear();
		}
		String nextKey;
		boolean useNext = false;
		// USB init/unblock steps replace the current entry instead of moving the navigator first
		Iterator iter = scenarioForm.getControls().iterator();
		while (iter.hasNext())
		{
			Object o = iter.next();
			// A step whose form holds a USB init or unblock control keeps the navigator cursor
			// where it is. Any other step moves the cursor forward once before its entry is replaced.
			if (o instanceof USBUnblock || o instanceof USBInit)
			{
				useNext = true;
				break;
			}
		}
		if (useNext)
		{
			nextKey = currentKey;
		} else {
			navigator.nextItem();
			nextKey = currentKey;
		}
		// Replaces the entry at the cursor with the next key instead of appending, so the cursor
		// moves only through the step forward above.
		navigator.replaceCurrent(nextKey);
    	loadCurrentStep();
    }

    public ProfileCursorList getNavigator() {
    	return navigator;
    }
    
    /**
     * The cursor list holds all the map's values, in the map's iteration order, and entry 0 is
     * then overwritten with the given first key.
     */
    public void initNavigator(HashMap scenarios, String firstScenarioKey) {
        navigator = new ProfileCursorList(scenarios.values());
        navigator.set(0, firstScenarioKey);
    }
    
    public HashMap getScenarios() {
    	return scenarios; 
    }

    public String getScenarioType() {
        return scenarioType;
    }

    public void setScenarioType(String scenarioType) {
        this.scenarioType = scenarioType;
    }

    public void setPendingStep(int pendingStep) {
        this.pendingStep = pendingStep;
    }

    /**
     * Jumps to the step saved by setPendingStep and shows it, setting whether the next "next"
     * press skips advanceStep.
     */
    public void resumeFromStep(boolean suppressAction) {
        this.suppressAction = suppressAction;
        navigator.setCursor(pendingStep);
        loadCurrentStep();
    }
}
