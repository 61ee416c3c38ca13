/*
 * Runs a modal dialog that lists the backups found in a directory and restores the chosen one,
 * optionally saving the current state first. The constructor builds the layout, registers the
 * dialog as listener on a backup creator and on a restorer, and fills the table through
 * loadBackups. Button and field actions reach actionPerformed. Progress events from the two tasks
 * reach propertyChange, which drives the progress bar, locks the controls through the busy flag
 * and starts the restore after a successful backup. Tasks run on their own threads through
 * runInBackground, and the end of a restore ends the process with System.exit.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.AppConfig;
import com.melrinia.util.AliasTextField;
import com.melrinia.util.SingleInstanceLock;
import com.melrinia.util.ComponentUtils;
import com.melrinia.util.ProgressBarSync;
import com.melrinia.awtx.AnimatedThread;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.document.UnicodeContent;
import com.melrinia.harver.core.MainWindow;
import com.melrinia.swing.table.DocumentTable;

import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Класс мастера восстановления.
 */

public class RestoreWizard extends JDialog implements ActionListener, WindowListener, PropertyChangeListener {
	
	/**
	 * Owner of the dialog and of its message boxes; closeWindow checks whether it is a MainWindow
	 * to choose between disposing the dialog and exiting the process.
	 */
	private Frame parentFrame;
	/**
	 * Locale passed to every MessageDialog call, derived from the forced language at construction.
	 */
	private Locale locale;
	
	private DocumentTable backupTable;
	private JCheckBox saveCurrentCheck;
	private AliasTextField backupDirField;
	private JButton selectButton;
	private JButton restoreButton;
	private JButton cancelButton;
	private JProgressBar progressBar;
	/**
	 * Animates the progress bar while a task runs; it is started on a start event and stopped on
	 * an end event.
	 */
	private AnimatedThread progressTracker;
	
	/**
	 * Saves the current state before a restore when the save-current box is ticked; it also
	 * supplies the version shown at the top of the dialog.
	 */
	private OfflineBackupCreator backupTask;
	/**
	 * Reads the backup list from a directory and restores the source chosen by selectSource.
	 */
	private OfflineRestorer restoreTask;
	
	/**
	 * Step count announced by the last start event, shown as the denominator of the progress text.
	 */
	private int totalSteps;
	/**
	 * One-based number of the next step to display; reset to 1 on each start event and advanced
	 * after each next event.
	 */
	private int currentStep;
	
	/**
	 * Log name restored by closeWindow when the dialog is embedded in MainWindow; main passes
	 * null, and initLogger then does nothing.
	 */
	private String logName;
	/**
	 * True from a task's start event to its end event; while it is set, closeWindow ignores both
	 * the close box and the Cancel button.
	 */
	private boolean busy = false;
	
	/**
	 * Only these exact strings are accepted by parseLocale; anything else, including null, falls
	 * back to Russian.
	 */
	private static final HashSet SUPPORTED_LOCALES = new HashSet(3);
	
	static {
		SUPPORTED_LOCALES.add("ru_RU");
		SUPPORTED_LOCALES.add("uk_UA");
		SUPPORTED_LOCALES.add("en_US");
	}

	/**
	 * Конструирует объект класса, инициализирует поля класса.
	 * @param parent ссылка на объект класса <code>Frame</code> порождающий главное окно
	 * @param logName имя Log-файла, который инициализируется заново при закрытии мастера, 
	 * либо <code>null</code> 
	 */
	public RestoreWizard(Frame parent, String logName) {
		// The third argument makes the dialog modal, so the show call at the end of the
		// constructor blocks until the dialog is hidden.
		super(parent, Messages.getMessage("RestoreWizardTitle"), true);
		this.parentFrame = parent;
		
		// Routes the window close box to closeWindow, which refuses to close while a task is
		// running.
		addWindowListener(this);
		
		this.locale = parseLocale(Messages.getForcedLanguage());
		
		this.logName = logName;
		// Switches logging to the wizard's own log for its lifetime; closeWindow switches back to
		// logName.
		initLogger("iBank");
		
		backupTask = new OfflineBackupCreator();
		// The dialog takes this task's start, next and end events in propertyChange; the restorer
		// below is registered the same way.
		backupTask.addBackupListener(this);
		
		restoreTask = new OfflineRestorer();
		restoreTask.addRestoreListener(this);
		
		GridBagLayout gbag = new GridBagLayout();
		
		getContentPane().setLayout(gbag);
		
		Insets defaultInsets = new Insets(2, 2, 2, 2);
		
		JPanel currentVersionPane = new JPanel(new GridBagLayout());
		currentVersionPane.setBorder(BorderFactory.createEtchedBorder());
		
		JTextArea tArea = new JTextArea();
		tArea.setOpaque(false);
		
		Font font = new Font(AppConfig.getCurrent().getFontName(), 0, 12);
		tArea.setFont(font);
		// The installed version is read once, at construction, and is not refreshed after a backup
		// or restore.
		tArea.setText(Messages.getMessage("RestoreWizardCurrentVersion") + " " + backupTask.readOfflineVersion());
		tArea.setEditable(false);
		
		GridBagConstraints cons = new GridBagConstraints();
		cons.weightx = 1;
		cons.anchor = GridBagConstraints.WEST;
		cons.insets = defaultInsets;
		
		currentVersionPane.add(tArea, cons);
		
		GridBagConstraints versionPaneCons = new GridBagConstraints();
		versionPaneCons.fill = GridBagConstraints.HORIZONTAL;
		versionPaneCons.gridwidth = GridBagConstraints.REMAINDER;
		versionPaneCons.insets = new Insets(2, 2, 0, 2);
		
		getContentPane().add(currentVersionPane, versionPaneCons);
		
		JPanel infoPane = new JPanel(new GridBagLayout());
		infoPane.setBorder(BorderFactory.createEtchedBorder());
		
		JTextArea infoArea = new JTextArea();
		infoArea.setOpaque(false);
		infoArea.setEditable(false);
		infoArea.setFont(font);
		infoArea.setText(Messages.getMessage("RestoreWizardInfo"));
		
		GridBagConstraints infoCons = new GridBagConstraints();
		infoCons.weightx = 1;
		infoCons.anchor = GridBagConstraints.WEST;
		infoCons.insets = defaultInsets;
		
		infoPane.add(infoArea, infoCons);
		
		GridBagConstraints infoPaneCons = new GridBagConstraints();
		infoPaneCons.fill = GridBagConstraints.HORIZONTAL;
		infoPaneCons.gridwidth = GridBagConstraints.REMAINDER;
		infoPaneCons.insets = new Insets(0, 2, 2, 2);
		
		getContentPane().add(infoPane, infoPaneCons);
		
		JPanel backupDirPane = new JPanel(new GridBagLayout());
		backupDirPane.setBorder(BorderFactory.createEtchedBorder());
		
		JLabel backupDirLabel = new JLabel(Messages.getMessage("RestoreWizardBackupsDir"));
		backupDirLabel.setFont(font);
		backupDirField = new AliasTextField();
		backupDirField.addActionListener(this);
		
		GridBagConstraints dirCons = new GridBagConstraints();
		dirCons.weightx = 1;
		dirCons.anchor = GridBagConstraints.WEST;
		dirCons.gridwidth = GridBagConstraints.REMAINDER;
		
		backupDirPane.add(backupDirLabel, dirCons);
		
		// Cloned so the field keeps the label's weight and anchor and only adds horizontal fill.
		GridBagConstraints backupDirCons = (GridBagConstraints)dirCons.clone();
		backupDirCons.gridwidth = GridBagConstraints.REMAINDER;
		backupDirCons.fill = GridBagConstraints.HORIZONTAL;
		
		backupDirPane.add(backupDirField, backupDirCons);
		
		GridBagConstraints backupDirPaneCons = new GridBagConstraints();
		backupDirPaneCons.fill = GridBagConstraints.BOTH;
		backupDirPaneCons.weightx = 1;
		backupDirPaneCons.insets = new Insets(0, 2, 2, 2);
		
		getContentPane().add(backupDirPane, backupDirPaneCons);
		
		GridBagConstraints selectButtonCons = new GridBagConstraints();
		selectButtonCons.anchor = GridBagConstraints.EAST;
		selectButtonCons.gridwidth = GridBagConstraints.REMAINDER;
		selectButtonCons.insets = new Insets(0, 2, 2, 2);
		selectButton = new JButton(Messages.getMessage("RestoreWizardSelectButton"));
		selectButton.setFont(font);
		selectButton.addActionListener(this);
		getContentPane().add(selectButton, selectButtonCons);
		
		GridBagConstraints backupTableCons = new GridBagConstraints();
		backupTableCons.weightx = 1;
		backupTableCons.weighty = 1;
		backupTableCons.fill = GridBagConstraints.BOTH;
		backupTableCons.gridwidth = GridBagConstraints.REMAINDER;
		backupTableCons.insets = defaultInsets;
		
		// Rows are keyed by each item's id value, which getSelectedBackupId later parses as an
		// int.
		backupTable = new DocumentTable("backups", 2);
		backupTable.addColumn("version", Messages.getMessage("RestoreWizardVersion"), "text", 150, JLabel.LEFT);
		backupTable.addColumn("date", Messages.getMessage("RestoreWizardDate"), "datetime", 200, JLabel.LEFT);
		
		JScrollPane scroll = new JScrollPane(backupTable);
		
		getContentPane().add(scroll, backupTableCons);
		
		GridBagConstraints saveCheckCons = new GridBagConstraints();
		saveCheckCons.weightx = 1;
		saveCheckCons.anchor = GridBagConstraints.WEST;
		saveCheckCons.gridwidth = GridBagConstraints.REMAINDER;
		saveCheckCons.fill = GridBagConstraints.HORIZONTAL;
		saveCheckCons.insets = defaultInsets;
		
		// Ticked by default, so a restore normally begins with a backup of the current state.
		saveCurrentCheck = new JCheckBox(Messages.getMessage("RestoreWizardSaveCurrentVersion"), true);
		saveCurrentCheck.setFont(font);
		getContentPane().add(saveCurrentCheck, saveCheckCons);
		
		GridBagConstraints restoreButtonCons = new GridBagConstraints();
		restoreButtonCons.weightx = 1;
		restoreButtonCons.anchor = GridBagConstraints.EAST;
		restoreButtonCons.insets = defaultInsets;

		restoreButton = new JButton(Messages.getMessage("RestoreWizardRestoreButton"));
		restoreButton.setFont(font);
		restoreButton.addActionListener(this);
		getContentPane().add(restoreButton, restoreButtonCons);
		
		GridBagConstraints cancelButtonCons = new GridBagConstraints();
		cancelButtonCons.gridwidth = GridBagConstraints.REMAINDER;
		cancelButtonCons.insets = defaultInsets;
		
		cancelButton = new JButton(Messages.getMessage("RestoreWizardCancelButton"));
		cancelButton.setFont(font);
		cancelButton.addActionListener(this);
		getContentPane().add(cancelButton, cancelButtonCons);
		
		GridBagConstraints progressCons = new GridBagConstraints();
		progressCons.weightx = 1;
		progressCons.fill = GridBagConstraints.HORIZONTAL;
		progressCons.gridwidth = GridBagConstraints.REMAINDER;
		progressCons.insets = defaultInsets;
		
		progressBar = new JProgressBar();
		progressBar.setString("");
		progressBar.setStringPainted(true);
		
		getContentPane().add(progressBar, progressCons);
		
		progressTracker = new ProgressBarSync(progressBar, 50);
		
		// Starts from the relative directory named backup; loadBackups writes the path the
		// restorer resolved back into the field.
		loadBackups("backup");
		
		setResizable(false);
		
		setSize(410, 350);
		ComponentUtils.placeWindow(this);
		
		// Blocks here until the dialog is closed, because the dialog is modal.
		show();
	}
	
	/**
	 * Точка входа. Устанавливает язык по первому аргументу, проверяет через
	 * <code>SingleInstanceLock</code>, не запущен ли мастер уже, и открывает окно мастера.
	 * @param args первый аргумент - язык в виде <code>ru_RU</code>, <code>uk_UA</code> или <code>en_US</code>
	 */
	public static void main(String args[]) {
		String language = null;
		if (args.length > 0) {
			language = args[0];
		}
		
		// A missing argument gives null, which parseLocale maps to ru_RU.
		Locale locale = parseLocale(language);
		
		Messages.setForcedLanguage(locale.toString());
		
		try {
			// A failure to install the look and feel is ignored and the default one stays.
			UIManager.setLookAndFeel("com.melrinia.util.MelriniaLookAndFeel");
		}
		catch (Exception e) {
		}
		
		// Only one wizard may run at a time; a second copy shows a notice and exits.
		if (!SingleInstanceLock.acquire()) {
			MessageDialog.showMessageDialog(null, Messages.getMessage("RestoreWizardTitle"),
					Messages.getMessage("RestoreWizardAlreadyRunning"), JOptionPane.INFORMATION_MESSAGE, locale);
			
			System.exit(0);
		}
		
		// A fresh JFrame is not a MainWindow, so closing this wizard exits the process instead of
		// only disposing it.
		new RestoreWizard(new JFrame(), null);
	}
	
	/**
	 * Выполняет загрузку списка архивов в таблицу.
	 * @param path путь к каталогу с архивами
	 */
	private void loadBackups(String path) {
		try {
			// Cleared first, so a directory that cannot be read leaves an empty table rather than
			// the previous list.
			backupTable.clearRows();
			
			restoreTask.initialize(path);
			
			Vector records = restoreTask.getItems();
			for (int i = 0; i < records.size(); i++) {
				UnicodeContent item = (UnicodeContent)records.elementAt(i);
				backupTable.addContentToColumn(item, item.getValue("id"));
			}
		}
		catch (FileNotFoundException e) {
			// каталог не найден - таблица остаётся пустой
		}
		finally {
			// Runs even when the directory is missing, so the field always shows the path the
			// restorer holds afterwards.
			backupDirField.setText(restoreTask.getBackupPath());
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		closeWindow();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source.equals(restoreButton)) {
			
			// With no row selected the index is -1 and only a notice is shown.
			if (backupTable.getSelectedRowIndex() > -1) {
			
				if (MessageDialog.showConfirmDialog(parentFrame, Messages.getMessage("RestoreWizardTitle"), 
						Messages.getMessage("RestoreWizardConfirmation"), 3, 1, 
						locale) == JOptionPane.YES_OPTION) {
					
					// With "save current" on, only the backup is started here. Its successful "end"
					// event starts the restore below, so the two never run at the same time.
					if (saveCurrentCheck.isSelected()) {
						// The restore is not started here; the backup's successful end event
						// starts it in propertyChange.
						runInBackground(backupTask);
					}
					else {
						restoreTask.selectSource(getSelectedBackupId());
						runInBackground(restoreTask);
					}
				}
			}
			else {
				MessageDialog.showMessageDialog(parentFrame, Messages.getMessage("RestoreWizardTitle"), 
						Messages.getMessage("RestoreWizardNotChoosed"), JOptionPane.INFORMATION_MESSAGE, locale);
			}
		}
		else if (source.equals(cancelButton)) {
			closeWindow();
		}
		else if (source.equals(selectButton)) {
			// The user picks any file and only its directory is loaded; a cancelled dialog gives a
			// null file and nothing changes.
			FileDialog fd = new FileDialog(parentFrame);
			fd.show();
			
			if (fd.getFile() != null) {
				loadBackups(fd.getDirectory());
			}
		}
		else if (source.equals(backupDirField)) {
			// Enter in the path field reloads the list from the typed directory, with surrounding
			// spaces removed.
			loadBackups(backupDirField.getText().trim());
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		
		Object newValue = evt.getNewValue();
		
		// Event names are matched by suffix, so the same code serves both tasks; the backup prefix
		// is checked only on the end event.
		if (name.endsWith("start")) {
			// For a start event the new value is the total step count; for example, 4 gives
			// progress texts ending in ( 1 / 4 ) through ( 4 / 4 ) on the following next events.
			totalSteps = ((Integer)newValue).intValue();
			currentStep = 1;
			
			// Passing true marks the dialog busy and disables every input, Cancel included.
			setControlsEnabled(true);
			progressTracker.start();
		}
		else if (name.endsWith("next")) {
			// Post-increment shows the current step and then advances it.
			progressBar.setString(newValue + " ( " + String.valueOf(currentStep++) + " / " + String.valueOf(totalSteps) + " )");
		}
		else if (name.endsWith("end")) {
			setControlsEnabled(false);
			
			progressBar.setString("");
			
			progressTracker.stop();
			
			// A null new value on an end event means success; any other value is reported as a
			// failure.
			if (newValue == null) {
				MessageDialog.showMessageDialog(parentFrame, Messages.getMessage("RestoreWizardTitle"),
						(name.startsWith("backup") ? Messages.getMessage("RestoreWizardBackupSuccess") :
							Messages.getMessage("RestoreWizardRestoreSuccess")), 2, locale);
			}
			else {
				MessageDialog.showMessageDialog(parentFrame, Messages.getMessage("RestoreWizardTitle"),
						(name.startsWith("backup") ? Messages.getMessage("RestoreWizardBackupFail") :
							Messages.getMessage("RestoreWizardRestoreFail")), JOptionPane.ERROR_MESSAGE, locale);
			}
			
			// When the backup succeeds, the restore is started; after a failed backup nothing is
			// restored and the controls stay enabled. When the restore ends, the process exits.
			if (name.startsWith("backup")) {
				if (newValue == null) {
					restoreTask.selectSource(getSelectedBackupId());
					runInBackground(restoreTask);
				}
			}
			else {
				// The end of a restore, successful or not, ends the process.
				System.exit(0);
			}
		}
	}
	
	/**
	 * Возвращает Id выбранного пользователем архива.
	 * @return значение Id выбранного архива или -1 если архив не выбран.
	 */
	private int getSelectedBackupId() {
		int id;
		
		LabeledItem selected = backupTable.getSelectedRecord();
		
		if (selected != null) {
			// The row key is stored as a string and must parse as an int, otherwise
			// Integer.parseInt throws NumberFormatException.
			id = Integer.parseInt((String)selected.getAttribute("id"));
		}
		else {
			id = -1;
		}
		
		return id;
	}
	
	/**
	 * Запускает задачу в фоновом потоке.
	 * @param r запускаемая задача
	 */
	private void runInBackground(Runnable r) {
		// A new thread is created for every run and no reference to it is kept.
		new Thread(r).start();
	}
	
	/**
	 * Делает компоненты формы неактивными на время выполнения операции создания копии или восстановления системы.
	 * @param enabled <b>true</b> - операция выполняется и компоненты блокируются, <b>false</b> - компоненты снова активны
	 */
	private void setControlsEnabled(boolean enabled) {
		// True means a task is running: busy is set and all inputs are disabled; false clears busy
		// and enables them again.
		busy = enabled;
		
		backupDirField.setEditable(!enabled);
		selectButton.setEnabled(!enabled);
		backupTable.setEnabled(!enabled);
		
		saveCurrentCheck.setEnabled(!enabled);
		restoreButton.setEnabled(!enabled);
		cancelButton.setEnabled(!enabled);
	}
	
	/**
	 * Разбирает строку параметров на два значения: язык и country.
	 * Для неподдерживаемого значения возвращается ru_RU.
	 * @param language строка параметров
	 * @return <code>Locale</code>
	 */
	private static Locale parseLocale(String language) {
		// HashSet.contains accepts null, so a missing language also takes this branch; for
		// example, de_DE and null both give ru_RU.
		if (!SUPPORTED_LOCALES.contains(language)) {
			return new Locale("ru", "RU");
		}
		
		// For a supported value such as uk_UA the tokens are uk and UA; the defaults below apply
		// only when a token is absent.
		StringTokenizer tokenizer = new StringTokenizer(language, "_");
		
		String lang = "ru";
		if (tokenizer.hasMoreTokens()) {
			lang = tokenizer.nextToken();
		}
		String country = "RU";
		if (tokenizer.hasMoreTokens()) {
			country = tokenizer.nextToken();
		}
		
		return new Locale(lang, country);
	}
	
	/**
	 * Закрывает окно.
	 */
	private void closeWindow() {
		// Ignored while a task runs, so the window cannot be closed mid-operation.
		if (!busy) {
			// Inside the main application the wizard restores that application's logger and closes
			// itself; run standalone, it releases the instance lock and exits.
			if (parentFrame instanceof MainWindow) {
				initLogger(logName);
				dispose();
			}
			else {
				SingleInstanceLock.release();
				System.exit(0);
			}
		}
	}
	
	/**
	 * Инициализация лог-файла данной процедуры.
	 * @param name имя лог-файла
	 */
	private void initLogger(String name) {
		try {
			// A null name, as passed from main, leaves the current logger unchanged;
			// initialisation errors are only printed.
			if (name != null) {
				Handler.initLogger(name);
			}
		}
		catch (SinkerException e) {
			e.printStackTrace();
		}
	}
}
