package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * GUI-ячейка для отображения состояния работы
 */
public class TaskStatusPanel extends JPanel {

	/**
	 * Panel width; the height used is HEIGHT plus 10 so the title fits beneath the icon.
	 */
	public static final int WIDTH = 50;
	public static final int HEIGHT = 50;
	public static final int STATE_NONE = 0;
	public static final int STATE_WAIT = 1;
	public static final int STATE_OK = 2;
	public static final int STATE_ERROR = 3;
	public static final int STATE_WARNING = 4;
	
	private JLabel titleLabel;
	private StatusIconPanel statusIcon;
	/**
	 * Текущее состояние ячейки. 
	 * Может быть STATE_NONE, STATE_WAIT, STATE_OK, STATE_ERROR или STATE_WARNING
	 */
	private int status;
	/**
	 * Тип работы. Определяет иконку.
	 */
	private String taskType;
	
	/**
	 * Создает панель статуса работы с иконкой указанного типа
	 * @param taskType - имя типа. При создании используется имя файла в пакете rc 
	 * иконки задания
	 */	
	public TaskStatusPanel(String taskType) {
		this(taskType, "New item");
	}

	/**
	 * Создает панель статуса работы с иконкой указанного типа
	 * @param taskType - имя типа. При создании используется имя файла в пакете rc 
	 * иконки работы
	 * @param title - надпись, сопровождающая зачачу 
	 */
	public TaskStatusPanel(String taskType, String title) {
		this.taskType = taskType;
		this.status = STATE_NONE;
		// The title is wrapped in html so the JLabel wraps long text across lines.
		titleLabel =new JLabel(SwingTextUtils.wrapTag(title,"html",null)); 
		statusIcon = new StatusIconPanel();
		initLayout();
	}
	
	private void initLayout() {
		setBackground(AppConfig.getCurrent().getWindowBackground());
		setLayout(new GridBagLayout());
		SwingTextUtils.setComponentBold(titleLabel, false);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// REMAINDER width stacks the icon above the title in a single column.
		add(statusIcon, gbc);
		add(titleLabel, gbc);
		// Icons must be loaded before setStatus, which switches the icon panel to a state icon.
		loadStatusIcons();
		setStatus(STATE_NONE);
		setSize(WIDTH, HEIGHT+10);
	}
	
	private void loadStatusIcons() {
		// The task icon file name is built from taskType, so each type needs a matching
		// rc/task_<type>.gif resource.
		Image defaultImage = loadIcon("rc/task_"+taskType+".gif");
		statusIcon.setDefaultIcon(defaultImage);
		// The greyed copy is shown while the panel is in STATE_NONE and the icon is disabled.
		Image disabledImage = toGrayscale(defaultImage);
		statusIcon.setDisabledIcon(disabledImage);
		statusIcon.setStateIcon(STATE_WAIT, loadIcon("rc/task_status_wait.gif"));
		statusIcon.setStateIcon(STATE_OK, loadIcon("rc/task_status_ok.gif"));
		statusIcon.setStateIcon(STATE_ERROR, loadIcon("rc/task_status_error.gif"));
		statusIcon.setStateIcon(STATE_WARNING, loadIcon("rc/task_status_warning.gif"));
	}
	
	private static Image loadIcon(String path) {
		ImageHolder loader = new ImageHolder(SyncDialog.class, path);
		return loader.load();
	}
	
	public static Image toGrayscale(Image image) {
		RGBImageFilter filter = ComponentUtils.createGrayscaleFilter();
		FilteredImageSource fis = new FilteredImageSource(image.getSource(), filter);		
		return Toolkit.getDefaultToolkit().createImage(fis);
	}
	
	/**
	 * Установить текущее состояние выполнения работы.
	 * @param status - может принимать одно из значений:
	 *   STATE_NONE, STATE_WAIT, STATE_OK, STATE_ERROR, STATE_WARNING.
	 *   Если работа в состоянии STATE_WARNING, то состояние STATE_OK отбрасывается.
	 */
	public void setStatus(int status) {
		// Once a warning is shown, a later OK must not hide it; every other transition is applied.
		if (this.status==STATE_WARNING && status == STATE_OK) return;
		this.status = status;
		if (status == STATE_NONE) {
			// In STATE_NONE the title is shown in grey while the label itself stays enabled.
			titleLabel.setForeground(new Color(66, 66, 66));
			statusIcon.setEnabled(false);
		} else {
			statusIcon.setEnabled(true);
			statusIcon.setStatus(status);
			titleLabel.setEnabled(true);
		}
	}
	
	/**
	 * Получить текущее состояние выполнения работы
	 * @return одно из значений STATE_NONE, STATE_WAIT, STATE_OK, STATE_ERROR или STATE_WARNING
	 */
	public int getStatus() {
		return status;
	}
	
	public void setTitle(String title) {
		this.titleLabel.setText(SwingTextUtils.wrapTag(title,"html",null));
	}
	
	public String getTitle() {
		// Returns the component id of the label, not necessarily the text passed to setTitle.
		return SwingTextUtils.getComponentId(this.titleLabel);
	}
	
}
