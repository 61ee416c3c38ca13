/*
 * A borderless, unfocusable Swing button that derives its rollover, pressed and disabled icons
 * from one base icon. When built from an Action, configurePropertiesFromAction copies the enabled
 * state, tooltip and icon. It sets the Action's name as text only if showText is on and the
 * hideActionText client property is absent or false. setColors stores hover and selected colours
 * for other code to read, and paintBorder picks a border from the model's pressed and armed state.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

import com.melrinia.util.GrayImageFilter;

public class FlatIconButton extends JButton {
    private boolean showText = true;
    private Border armedBorder = new BackgroundBevelBorder( 0 );
    private Border normalBorder = BorderFactory.createEmptyBorder( 2, 2, 2, 2 );
    private Border pressedBorder = new BackgroundBevelBorder( 1 );
    protected Color hoverColor = null;
    protected Color armedColor = null;
    protected Color selectedColor = null;

    public FlatIconButton() {
        setRolloverEnabled( true );
        setBorderPainted( false );
        setContentAreaFilled( false );
        setFocusable( false );
    }

    public FlatIconButton( Icon icon ) {
        this();
        applyIcon( icon );
    }

    public FlatIconButton( Action a ) {
        this( a, false );
    }

    /**
     * showText must be assigned before setAction, because setAction calls
     * configurePropertiesFromAction, which reads it.
     */
    public FlatIconButton( Action a, boolean showText ) {
        this.showText = showText;
        setAction( a );
        setRolloverEnabled( true );
        setBorderPainted( false );
        setContentAreaFilled( false );
        setFocusable( false );
    }

    @Override
    protected void configurePropertiesFromAction( Action a ) {
        setEnabled( ( a != null ) ? a.isEnabled() : true );
        setToolTipText( ( a != null ) ? (String)a.getValue( Action.SHORT_DESCRIPTION ) : null );
        applyIcon( ( a != null ) ? (Icon)a.getValue( Action.SMALL_ICON ) : null );
        if ( !showText ) {
            setText( "" );
        } else {
            Boolean hide = (Boolean)getClientProperty( "hideActionText" );
            setText( ( ( a != null ) && ( ( ( hide == null ) || Boolean.FALSE.equals( hide ) ) ) ) ? (String)a.getValue( Action.NAME ) : null );
        }
        setFocusPainted( false );
    }

    /**
     * A null icon is ignored and leaves any icons set earlier. An ImageIcon gets a gray copy from
     * GrayImageFilter, and any other icon is wrapped in DisabledIcon. The same disabled icon
     * serves both the disabled and the disabled-selected states.
     */
    private void applyIcon( Icon icon ) {
        if ( icon != null ) {
            setIcon( icon );
            setRolloverIcon( new RolloverIcon( icon ) );
            setPressedIcon( new PressedIcon( icon, 1, 1 ) );
            Icon disabledIcon;
            if ( icon instanceof ImageIcon ) {
                GrayImageFilter imageFilter = new GrayImageFilter( true, 80 );
                disabledIcon = new ImageIcon( imageFilter.toGrayImage( ( (ImageIcon)icon ).getImage() ) );
            } else {
                disabledIcon = new DisabledIcon( icon, 30.0F );
            }
            setDisabledIcon( disabledIcon );
            setDisabledSelectedIcon( disabledIcon );
        }
    }

    @Override
    protected void paintBorder( Graphics g ) {
        // The constructors switch border painting off, so this returns at once unless
        // setBorderPainted(true) is called later.
        if ( !isBorderPainted() ) {
            return;
        } else if ( getModel().isPressed() && getModel().isArmed() ) {
            pressedBorder.paintBorder( this, g, 0, 0, getWidth(), getHeight() );
        } else if ( getModel().isArmed() ) {
            armedBorder.paintBorder( this, g, 0, 0, getWidth(), getHeight() );
        } else {
            normalBorder.paintBorder( this, g, 0, 0, getWidth(), getHeight() );
        }
    }

    public void setColors( Color normal, Color hover, Color selected ) {
        this.setForeground( normal );
        this.hoverColor = hover;
        this.selectedColor = selected;
    }

    public Color getHoverColor() {
        return hoverColor;
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    /**
     * Reports rollover as enabled whatever setRolloverEnabled was given.
     */
    @Override
    public boolean isRolloverEnabled() {
        return true;
    }

    /**
     * Every call turns showText on, including the setText("") in configurePropertiesFromAction, so
     * a later configure takes the Action NAME branch.
     */
    @Override
    public void setText( String text ) {
        showText = true;
        super.setText( text );
    }
}
