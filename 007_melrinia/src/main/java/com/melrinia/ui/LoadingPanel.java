/*
 * Loading panel that shows an animated loader icon beside a wrapping, read-only message, painted
 * over layered images. paintComponent draws the host's background image opaque, covers the host
 * frame's area with a 30% gray wash when a frame is set, then lays the panel's own background over
 * it at 70%. The message is copied from the host's state only when updateText is called.
 */
package com.melrinia.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class LoadingPanel extends JPanel
{
    private static final int LEFT_INSET=30;
    private static final int RIGHT_INSET=5;
    private JTextArea textArea;
    private Image background;
    final GlassPaneHost state;

    public LoadingPanel(GlassPaneHost state)
    {
        super();
        Image img;
        ImageIcon icon;
        JLabel label;
        GridBagConstraints g;
        ConsumeKeyAdapter kf;

        this.state = state;
        setLayout(new GridBagLayout());
        setSize(300,120);
        // One key adapter instance is shared by the label and the text area.
        kf=new ConsumeKeyAdapter(this,state);
        background=(new ImageHolder(this.getClass(),
                                    "rc/background.gif")).getImage();
        img=(new ImageHolder(this.getClass(),
                             "rc/loader.gif")).getImage();
        icon=new ImageIcon(img);
        label=new JLabel(icon);
        label.setOpaque(false);
        label.addKeyListener(kf);
        textArea=new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.addKeyListener(kf);
        // The constraints object is reused. The label gets a 30-pixel left inset; the text area
        // gets 30 left and 5 right, plus weightx 1 and horizontal fill, so it takes all the
        // remaining width.
        g=new GridBagConstraints();
        g.insets=new Insets(0,LEFT_INSET,0,0);
        this.add(label,g);
        g.insets=new Insets(0,LEFT_INSET,0,RIGHT_INSET);
        g.weightx=1;
        g.fill=g.HORIZONTAL;
        this.add(textArea,g);
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2d=(Graphics2D)g;
        // The composite is set before each layer is drawn, so the host background is drawn opaque,
        // the gray wash at 0.3 and the panel background at 0.7.
        g2d.setComposite(
                AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        g2d.drawImage(state.backgroundImage,0,0,null);
        if (state.frame != null)
        {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    0.3f));
            g2d.setPaint(SystemColor.GRAY);
            // The gray wash uses the frame's width and height from the panel's origin, not the
            // panel's own bounds.
            g2d.fill(new Rectangle2D.Double(0, 0,
                    state.frame.getWidth(),
                    state.frame.getHeight()));
        }
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                .7f));
        g2d.drawImage(background,0,0,null);
    }

    /**
     * Must be called after the host's message changes, because the text area is not refreshed
     * otherwise.
     */
    public void updateText()
    {
        textArea.setText(state.message);
    }
}
