/*
 * A scrolling panel that lists messages, each shown as a marker icon followed by text. Messages
 * tied to a document event become clickable entries that open that document. Messages containing
 * "<link>" become styled text with clickable commands. Action messages call a named action with
 * parameters. Plain text is wrapped in advance to a fixed pixel width as HTML. Entries go into the
 * current content panel, which is replaced by a fresh one inside the items panel once it holds
 * more than 500 components.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.FontUIResource;

import com.melrinia.sinker.DocumentEvent2;

public class ReportPanel2 extends JPanel
{
	/**
	 * Colors and the pixel width used by wrapText are static, so every instance shares them.
	 */
	private static Color background = AppConfig.getCurrent().getWindowBackground( );
	private static Color panelColor = new Color( 241, 241, 241 );
	private static int wrapWidth = 310;

	private ImageHolder iconLoader;
	private JPanel itemsPanel;
	private JPanel contentPanel;
	private String title;

	/**
	 * Clickable entries grouped by document event key, one Vector per key, filled in addMessage.
	 */
	Hashtable vectorsByKey = new Hashtable();

	private JScrollPane scrollPane;
	private Hashtable panelsByName = new Hashtable( );

	public ReportPanel2( String callerName )
	{
		super( );

		Class callerClass = SyncDialog.class;
		// The marker icon is loaded relative to SyncDialog from a path built on the caller name,
		// e.g. caller "sync" gives "rc/report_sync_marker.gif".
		iconLoader = new ImageHolder( callerClass, "rc/report_" + callerName + "_marker.gif" );

		buildLayout( );

	}

	/**
	 * Stacks the items panel above an empty panel with weighty 1.0 that takes the spare height, so
	 * entries stay at the top, and places the whole column in a scroll pane at the center.
	 */
	private void buildLayout( )
	{
		setBackground( background );
		setLayout( new BorderLayout( ) );
		JPanel myPanel = new JPanel( );
		myPanel.setLayout( new GridBagLayout( ) );

		GridBagConstraints gbc = new GridBagConstraints( );
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;

		itemsPanel = new JPanel( );
		itemsPanel.setBackground( background );
		itemsPanel.setLayout( new GridBagLayout( ) );

		contentPanel = new JPanel( );
		contentPanel.setBackground( background );
		contentPanel.setLayout( new GridBagLayout( ) );

		// contentPanel is the first child of itemsPanel; resetPanelIfFull adds later ones beneath
		// it with the same constraints.
		itemsPanel.add( contentPanel, gbc );

		myPanel.add( itemsPanel, gbc );

		JPanel emptyPanel = new JPanel( );
		emptyPanel.setBackground( background );

		gbc.weighty = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		myPanel.add( emptyPanel, gbc );

		scrollPane = ( JScrollPane )GuiHelper.wrapInScrollPane( myPanel );

		add( scrollPane, BorderLayout.CENTER );
	}

	public void addMessage( String message, DocumentEvent2 documentEvent )
	{
		if( message == null )
		{
			return;
		}

		GridBagConstraints gbc = new GridBagConstraints( );

		gbc.insets = new Insets( 10, 10, 0, 0 );
		contentPanel.add( new JLabel( new ImageIcon( iconLoader.getImage( ) ) ), gbc );
		// Entries with no event, or whose doc type starts with "doc/delivery", get no document
		// link and show either styled link text or a plain wrapped label.
		if(documentEvent == null || documentEvent.getDocType().startsWith("doc/delivery")){
			if( message.indexOf( "<link>" ) != -1 ) {

				// The raw message goes straight into the styled component without wrapText, in a
				// plain font, and clicks go to a CommandActionListener on this panel.
				StyledComponent text = new StyledComponent(message);
				text.setFont(text.getFont().deriveFont(Font.PLAIN));
				text.addClickListener(new CommandActionListener(this));
				gbc.insets = new Insets( 4, 5, 0, 10 );
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx = 1.0;
				contentPanel.add(text, gbc);
			}
			else{
				JLabel label = new JLabel( );
				GuiHelper.setLocalizedText( label, GuiHelper.wrapTag( wrapText( message ), "html", null ) );
				GuiHelper.setComponentBold( label, false );

				gbc.insets = new Insets( 10, 5, 0, 10 );
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx = 1.0;
				contentPanel.add( label, gbc );
			}
		}
		else{

			ButtonLabelPanel textPanel = new ButtonLabelPanel( "" );

			ComponentAlignment.setMiddleAlign( textPanel );

			// The Vector for a key is created on first use, so later events with the same key
			// append to it.
			if(vectorsByKey.get(documentEvent.getKey())==null){
				vectorsByKey.put(documentEvent.getKey(), new Vector());
			}
			((Vector)vectorsByKey.get(documentEvent.getKey())).addElement(textPanel);

			textPanel.addClickListener( new ShowDocumentAction( this, documentEvent ) );

			GuiHelper.setLocalizedText( textPanel, GuiHelper.wrapTag( wrapText( message ), "html", null ) );
			GuiHelper.setComponentBold(textPanel, false);
			gbc.insets = new Insets( 10, 5, 0, 10 );
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			contentPanel.add( textPanel, gbc );
		}
		// Runs after every add so the count check includes the icon and text just added.
		resetPanelIfFull( );

	}

	public void addActionMessage( String message, String actionName, Object[ ] param )
	{
		GridBagConstraints gbc = new GridBagConstraints( );
		if( message == null )
		{
			return;
		}

		gbc.insets = new Insets( 10, 10, 0, 0 );

		JLabel label = new JLabel( );
		label.setIcon( new ImageIcon( iconLoader.getImage( ) ) );

		contentPanel.add( label, gbc );

		ButtonLabelPanel textPanel = new ButtonLabelPanel( "" );

		ComponentAlignment.setMiddleAlign( textPanel );

	
		// A click invokes the named action through ReflectiveActionListener on this panel with the
		// given parameters.
		textPanel.addClickListener( new ReflectiveActionListener( this, actionName, param ) );

		GuiHelper.setLocalizedText( textPanel, GuiHelper.wrapTag( wrapText( message ), "html", null ) );
		GuiHelper.setComponentBold(textPanel, false);
		

		textPanel.setEnabled(true);


		gbc.insets = new Insets( 10, 5, 0, 10 );

		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		contentPanel.add( textPanel, gbc );

		resetPanelIfFull( );

	}
	/**
	 * First pass: joins the tab-, CR- or LF-separated tokens with single spaces and, inside each
	 * token, cuts from each "<p" to the first ">" and leaves a space in its place. Second pass:
	 * splits the text into lines no wider than wrapWidth pixels in the system text font and ends
	 * each line with " <p> ".
	 */
	private String wrapText( String shortTestMessage )
	{
		String mytestStr = shortTestMessage;

		FontUIResource dialogFont = AppConfig.getCurrent().getSystemTextFont( );
        FontMetrics fm = this.getFontMetrics( dialogFont );

		StringBuffer buf = new StringBuffer( );

		StringTokenizer st = new StringTokenizer( mytestStr, "\t\r\n" );


		int idx = 0;
		int checkedpos = 0;
		String tag = "<p";
		int pos = -1;
		while( st.hasMoreTokens( ) )
		{
			if( idx != 0 )
			{
				buf.append( " " );
			}
			mytestStr = st.nextToken( );

			checkedpos = 0;
			pos = mytestStr.indexOf( tag, checkedpos );
			while( pos != -1 )
			{

				pos = mytestStr.indexOf( tag, checkedpos );
				if( mytestStr.indexOf( ">" ) == -1 )
				{
					break;
				}

				buf.append( mytestStr.substring( 0, pos ) );
				buf.append( " " );
				mytestStr = mytestStr.substring( mytestStr.indexOf( ">" ) + 1 );

				pos = mytestStr.indexOf( tag, checkedpos );
			}
			buf.append( mytestStr );

			idx++;
		}

		String res = buf.toString( );

		{

			StringBuffer tempBuf = new StringBuffer( );

			if( res.length( ) == 0 )
			{
				return tempBuf.toString( );
			}
			// approximate number of characters that fit into the wrap width
			int charPerLine = wrapWidth / ( fm.stringWidth( res ) / res.length( ) );

			while( res.length( ) > 0 )
			{
				int lineLength;
				if( res.length( ) < charPerLine )
				{
					lineLength = res.length( );
				}
				else
				{
					lineLength = charPerLine;
				}
				String lineMessage = res.substring( 0, lineLength );

                // Shrink the guess one character at a time until it fits the pixel width.
                while( fm.stringWidth( lineMessage ) > wrapWidth && lineLength > 0 )
                {

                    lineLength--;
                    lineMessage = res.substring( 0, lineLength );

                }
				pos = lineMessage.length( );
				// A cut in the middle of a word backs up to the line's last space, and a line with
				// no space is cut hard at the fitted length. A break at a space moves pos past it,
				// so the next line does not start with a space.
				if( pos < res.length( ) )
				{
					if( res.charAt( pos ) != ' ' )
					{
						pos = lineMessage.lastIndexOf( " " );
					}
					if( pos != -1 )
					{
						lineMessage = lineMessage.substring( 0, pos );
						if( res.charAt( pos ) == ' ' )
						{
							pos++;
						}

					}
					else
					{
						pos = lineMessage.length( );
					}
				}
				tempBuf.append( lineMessage );
				tempBuf.append( " <p> " );

				res = res.substring( pos );
			}
			res = tempBuf.toString( );
		}

		return res;

	}
	public String getTitle( )
	{
		return title;
	}

	public void scrollToPanel( String panelName )
	{

		JPanel panel = ( JPanel )panelsByName.get( panelName );

		if( null != panel )
		{
			Rectangle rect = scrollPane.getVisibleRect( );
			// Unknown panel names are ignored; otherwise a viewport-sized area at the panel's
			// top-left is scrolled into view.
			panel.scrollRectToVisible( new Rectangle( 0, 0, rect.width, rect.height ) );
		}

	}

	private void resetPanelIfFull( )
	{
		// Past 500 components a new content panel is added below the full one and takes all later
		// entries, while earlier entries stay in the old one.
		if( contentPanel.getComponentCount( ) > 500 )
		{

			GridBagConstraints gbc = new GridBagConstraints( );
			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.BOTH;

			contentPanel = new JPanel( );
			contentPanel.setBackground( background );
			contentPanel.setLayout( new GridBagLayout( ) );

			itemsPanel.add( contentPanel, gbc );

		}
	}

}
