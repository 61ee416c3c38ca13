/*
 * Loads Jasper report templates and images for offline printing through ExportHelper. Reports are
 * looked up by entity and form name. Images come from the entity's custom form map of name to
 * bytes, and each image is preloaded so it is complete before use. Subclasses choose the entity
 * and form for a given input in setLoadParameters.
 */
package com.melrinia.sinker.print;

import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportHelper;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;

import sun.awt.image.ToolkitImage;

/**
 * Загрузчик форм для печати 
 * Реализует интерфейс 
 * @see AbstractPrintFormLoader 
 * Предоставляет реализации методов 
 * @see OfflinePrintFormLoader#loadImage, 
 * @see OfflinePrintFormLoader#loadReport. Реализация метода <br> 
 * <code> setLoadParameters(InputType)</code> остается на совесть разработчика
 * 
 */
public class OfflinePrintFormLoader<InputType> extends AbstractPrintFormLoader<InputType> {

	private final ExportHelper exportHelper;

	/**
	 * Leaves moduleName and formName null; subclasses set them later, in their constructor or in
	 * setLoadParameters.
	 */
	public OfflinePrintFormLoader(IJeevesDao dao, ExporterType type) throws SinkerException {
		this(dao, type, null, null);
	}

	/**
	 * The exporter type argument is not read here. The entity and form become the initial module
	 * and form names.
	 */
	public OfflinePrintFormLoader(IJeevesDao dao, ExporterType exporterType, String entity, String form) throws SinkerException {
		exportHelper = new ExportHelper(dao);
		moduleName = entity;
		formName = form;

        reportLocale = new Locale("ru", "RU"); // отчёты формируются с русской локалью
	}

	/**
	 * A SinkerException from the helper is rethrown as an unchecked RuntimeException carrying the
	 * original as its cause.
	 */
	@Override
	public JasperReport loadReport(String entity, String form) {
		try {
			return exportHelper.getJasperReport(entity, form);
		} catch (SinkerException e) {
			throw new RuntimeException("Ошибка при загрузке отчета", e);
		}
	}

	/**
	 * Returns null when the entity has no custom forms, when the name is absent, or when its bytes
	 * are empty. Otherwise it decodes the bytes with the default AWT toolkit and waits for loading
	 * to finish before returning.
	 */
	@Override
	public Image loadImage(String entity, String imageName) {
		Image image = null;
		Map<String, byte[]> forms = exportHelper.getCustomForm(entity);
		if(null != forms) {
			byte[] imageBytes = forms.get(imageName);
			if(null != imageBytes && imageBytes.length > 0) {
				image = Toolkit.getDefaultToolkit().createImage(imageBytes);
			}
		}
		if (null == image) {
			return null;
		} else {
			preLoadImage(image);
			return image;
		}
	}

    /**
     * Ждёт (не более секунды), пока изображение будет полностью загружено,
     * чтобы в отчёт не попали неготовые данные.
     */
    private void preLoadImage(Image image) {
		ToolkitImage toolkitImage = (ToolkitImage) image;
		// Returning false once ALLBITS is set stops further update callbacks, and notifyAll wakes
		// the thread waiting below.
		ImageObserver observer = new ImageObserver() {
			@Override
			public synchronized boolean imageUpdate(Image img, int infoflags,
					int x, int y, int width, int height) {
				if ((infoflags & ImageObserver.ALLBITS) != 0) {
					this.notifyAll();
					return false;
				}
				return true;
			}
		};
		// The observer's monitor is held from before preload until wait releases it. Because
		// imageUpdate is synchronized on the same observer, a completion callback cannot run and
		// notify before this thread is waiting.
		synchronized (observer) {
			toolkitImage.preload(observer);
			try {
				// After 1000 ms the method returns even if loading has not finished, so the image
				// may still be incomplete.
				observer.wait(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
