/*
 * Lazily builds shared icons and caches them in static fields. Each getter creates its icon on the
 * first call and returns the same instance afterwards. Image icons are loaded through
 * SwingPainter.loadIcon from paths under rc/ and wrapped in IconUIResource. Because every value is
 * a UIResource, Swing look-and-feel code treats the icons as defaults it may replace.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import javax.swing.ImageIcon;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.UIResource;

public class UiIcons 
{
	/**
	 * Holds a CheckBoxIcon, while defaultSpacer holds a RadioIcon, as the getters below create
	 * them.
	 */
	private static UIResource defaultBorder;
	private static UIResource defaultSpacer;
	private static UIResource trueInstance;
	private static UIResource falseInstance;
	private static UIResource openFolderIcon;
	private static UIResource folderIcon;
	private static UIResource errorIcon;
	private static UIResource infoIcon;
	private static UIResource informationIcon;
	private static UIResource questionIcon;

	public static UIResource getDefaultBorder()
	{
		if(defaultBorder==null)
			defaultBorder = new CheckBoxIcon();
		return defaultBorder;
	}

	public static UIResource getDefaultSpacer()
	{
		if(defaultSpacer==null)
			defaultSpacer = new RadioIcon();
		return defaultSpacer;
	}

	/**
	 * The true and false GripIcon variants are cached in separate fields, so each argument value
	 * gets its own single instance.
	 */
	public static UIResource getTrueInstance()
	{
		if ( trueInstance == null )
			trueInstance = new GripIcon( true );
		return trueInstance;
	}

	public static UIResource getFalseInstance()
	{
		if( falseInstance == null )
			falseInstance = new GripIcon( false );
		return falseInstance;
	}

	/**
	 * The folder and open-folder getters load different images, rc/folder.gif and
	 * rc/folder_in.gif.
	 */
	public static UIResource getFolderIcon()
	{
		if(folderIcon == null){
			final ImageIcon folder = SwingPainter.loadIcon("rc/folder.gif");
			folderIcon = new IconUIResource(folder);
		}
		return folderIcon;
	}

	public static UIResource getOpenFolderIcon()
	{
		if(openFolderIcon == null){
			final ImageIcon openFolder = SwingPainter.loadIcon("rc/folder_in.gif");
			openFolderIcon = new IconUIResource(openFolder);
		}
		return openFolderIcon;
	}

	public static UIResource getErrorIcon()
	{
		if(errorIcon == null){
			final ImageIcon errorImage = SwingPainter.loadIcon("rc/error.gif");
			errorIcon = new IconUIResource(errorImage);
		}
		return errorIcon;
	}

	/**
	 * getInfoIcon and getInformationIcon are separate cached icons loaded from rc/info2.gif and
	 * rc/information.gif.
	 */
	public static UIResource getInfoIcon()
	{
		if(infoIcon == null){
			final ImageIcon infoImage = SwingPainter.loadIcon("rc/info2.gif");
			infoIcon = new IconUIResource(infoImage);
		}
		return infoIcon;
	}

	public static UIResource getInformationIcon()
	{
		if(informationIcon == null){
			final ImageIcon informationImage = SwingPainter.loadIcon("rc/information.gif");
			informationIcon = new IconUIResource(informationImage);
		}
		return informationIcon;
	}

	/**
	 * Loads rc/question.gif on the first call, like the other image getters.
	 */
	public static UIResource getQuestionIcon()
	{
		if(questionIcon == null){
			final ImageIcon quest = SwingPainter.loadIcon("rc/question.gif");
			questionIcon = new IconUIResource(quest);
		}
		return questionIcon;
	}
}
