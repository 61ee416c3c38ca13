package com.melrinia.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Панель с покадровой анимацией
 */
public class FlickerPanel extends JPanel {
	/**
	 * Количество возможных кадров анимации
	 */
	private static final int FRAME_COUNT = 64;

	/**
	 * Статический массив всех возможных кадров анимации
	 */
	private static final Image[] FRAMES = buildFrames();

	/**
	 * Текущий массив кадров анимации
	 */
	private Image[] currentFrames;

	/**
	 * Текущий номер кадра анимации
	 */
	private int frameIndex = 0;

	/**
	 * Таймер смены кадров
	 */
	private final Timer animationTimer = new Timer(10, new ActionForwarder3(FlickerPanel.this));

	/**
	 * Время запуска анимации
	 */
	private long startTime;

	/**
	 * Признак запущенной анимации
	 */
	volatile boolean running;

	/**
	 * Конструктор
	 */
	public FlickerPanel() {
		super(true);
	}

	/**
	 * Действие, выполняемое при удалении компонента из контейнера
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		// The timer is created at field initialisation, so stopping it here halts the animation
		// once the panel leaves its container.
		if (animationTimer != null) {
			animationTimer.stop();
		}
	}

	@Override
	public void paint(Graphics g) {
		if (running) {
			Graphics2D g2 = (Graphics2D) g;
			// Frames are drawn only while running, so a paint before the first start() or
			// mid-restart leaves the panel unpainted.
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.drawImage(currentFrames[frameIndex], 0, 0, this);
			Toolkit.getDefaultToolkit().sync();
			g.dispose();
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(460, 120);
	}

	/**
	 * Запуск анимации
	 *
	 * @param code номера кадров анимации, по две шестнадцатеричные цифры на кадр
	 */
	public synchronized void start(String code) {
		// Clearing running first keeps paint from reading currentFrames while decodeFrames
		// replaces it.
		running = false;
		if (animationTimer.isRunning()) {
			animationTimer.stop();
		}
		decodeFrames(code);
		startTime = System.currentTimeMillis();
		animationTimer.start();
		running = true;
	}

	/**
	 * Выполнение работы таймером по показу анимации
	 */
	final void advanceFrame() {
		// The frame advances every 50 ms of wall time, independent of the 10 ms timer; e.g. 230 ms
		// after start with 4 frames gives (230/50)%4 = 0.
		frameIndex = (int) ((System.currentTimeMillis() - startTime) / 50L)
						% currentFrames.length;
		paintImmediately(0, 0, 460, 120);
	}

	/**
	 * Декодирование кадров анимации
	 *
	 * @param code номера кадров анимации, по две шестнадцатеричные цифры на кадр
	 */
	private void decodeFrames(String code) {
		// Two hex digits per frame, so an odd trailing character is ignored; "0a3f" yields frames
		// 10 and 63. Values above 3f fall outside FRAMES and throw.
		int len = code.length() / 2;
		currentFrames = new Image[len];
		for (int i = 0; i < len; i++) {
			int ofs = i << 1;
			currentFrames[i] = FRAMES[Integer.parseInt(
							code.substring(ofs, ofs + 2),
							16)];
		}
	}

	/**
	 * Построение кадров анимации
	 *
	 * @return массив кадров анимации
	 */
	private static Image[] buildFrames() {
		Image[] frms = new Image[FRAME_COUNT];

		String[] codes = new String[]{"3e", "3d", "3b", "37", "2f", "1f"};
		Image[] imgs = new Image[codes.length];

		for (int i = 0; i < imgs.length; i++) {
			imgs[i] = loadImage(codes[i]);
		}

		Image base = loadImage("3f");

		// Frame i overlays the six images whose bit p is clear in i, so index 63 is the base image
		// alone and index 0 combines all six.
		for (int i = 0; i < FRAME_COUNT; i++) {
			Image frm = base;
			for (int p = 0; p < imgs.length; p++) {
				if ((i & (1 << p)) == 0) {
					// When the base image failed to load, the first overlay becomes the starting
					// frame instead of being combined with null.
					if (frm == null) {
						frm = imgs[p];
					} else {
						frm = combineFrames(frm, imgs[p]);
					}
				}
			}

			frms[i] = frm;
		}

		return frms;
	}

	/**
	 * Объединение кадров анимации
	 *
	 * @param a первый кадр для объединения
	 * @param b второй кадр для объединения
	 * @return объединенный кадр
	 */
	private static Image combineFrames(Image a, Image b) {
		ImageComposer composer = new ImageComposer(a, b);
		return composer.compose();
	}

	/**
	 * Загрузка изображения
	 *
	 * @param cd код загружаемого файла
	 * @return загруженное изображение
	 */
	private static Image loadImage(String cd) {
		ImageHolder loader = new ImageHolder(FlickerPanel.class, "/com/melrinia/swing/rc/flicker/".concat(cd).concat(".png"));
		return loader.getImage();
	}
}
