/*
 * Shows a splash.gif image in a borderless window centred on the screen, with a wait cursor,
 * through one lazily created shared instance. show loads the image, and hide restores the default
 * cursor and disposes the window.
 */
package com.melrinia.support;

import com.melrinia.awtx.ResourceLocator;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;

public class SplashScreen {

	private static SplashScreen instance = null;
	
	private Window window;

	/**
	 * Конструктор
	 */
	private SplashScreen() {
//создание формы
		window = new Window(new JFrame());
	}
	
	/**
	 * Получить экземпляр Singleton
	 * @return экземпляр класса
	 */
	public static SplashScreen getInstance() {
		if (instance == null) {
			// The instance, and with it the window, is created on the first call only.
			instance = new SplashScreen();
		}
		return instance;
	}

	/**
	 * Показать окно
	 */
	public void show() {
//получение изображения
        try {
			// The resource is read fully into a byte array before ResourceLocator builds the image
			// from those bytes.
			BufferedInputStream contentAsStream = new BufferedInputStream(getClass().getResourceAsStream("splash.gif"));
			try {
				byte[] bytes = readAll(contentAsStream);
				ResourceLocator resourceLocator = new ResourceLocator("splash", bytes);
		        ImagePanel splash = new ImagePanel(resourceLocator);
//получение размера экрана пользователя
				Dimension screenSize = window.getToolkit().getScreenSize();
//изменение курсора
				window.setCursor(new Cursor(Cursor.WAIT_CURSOR));
//установка размера фрейма
				int sWidth = resourceLocator.getImage().getWidth(null);
				int sHeight = resourceLocator.getImage().getHeight(null);
				// The window takes the exact size of the image.
				window.setSize(sWidth, sHeight);
//позиционирование фрейма
				window.setLocation((int) (screenSize.width/2 - sWidth/2),
				       			   (int)(screenSize.height/2 - sHeight/2 ));
//добавление изображения
				window.add(splash);
//отображение окна
				window.show();
			} finally {
				// readAll has already closed this stream through its own wrapper; closing it again
				// here also covers a failure before that point.
				contentAsStream.close();
			}		
        } catch (IOException e) {
        	//не удалось загрузить заставку
        }

	}

	/**
	 * Скрыть окно
	 */
	public void hide() {
		// The cursor is reset before the window is hidden and disposed.
		if (window != null) {
			window.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			window.hide();
			window.dispose();
		}
	}
	
	/**
	 * Copies the stream into memory in chunks of up to 256 bytes until read returns -1, then
	 * closes the wrapper, which also closes the stream passed in.
	 */
	private byte[] readAll(InputStream contentAsStream) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(contentAsStream);
		byte[] buf = new byte[256];
		try {
			for (;;) {
	            int l = bufferedInputStream.read(buf);
	            if (l == -1) break;
	            byteArrayOutputStream.write(buf,  0, l);
			}
			return byteArrayOutputStream.toByteArray();
		} finally {
			bufferedInputStream.close();
			byteArrayOutputStream.close();
		}
	}
}
