package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorListener;

/**
 * Реализация контрола, используемого для реализации поведения, когда всплывающий label подпирает 
 * собой какой-либо компонент интерфейса. Панель будет прикреплять себя к {@link JLayeredPane} 
 * корневого контейнера компонента. При этом перемещение редактируемого компонента будет вызывать смещение 
 * привалившегося лейбла.
 * 
 */
 public class AttachedLabelPanel extends JPanel {
    
    /**
     * Label shown on the layered pane's popup layer just below the anchor component.
     */
    private JLabel label;
    private LabelBorder border;

    JComponent anchor;

    AncestorListener ancestorListener;
    
    public AttachedLabelPanel(JComponent anchor, String labelText) {
       super();
       setVisible(false);
       border = new LabelBorder();
       this.anchor = anchor;
       label = new JLabel(labelText);
       label.setFont(AppConfig.getCurrent().getSystemTextFont());

       initLayout();
    }
    
    public void setLabelText(String text) {
       label.setText(text);
    }
    
    public String getLabelText() {
       return label.getText();
    }

    /**
     * Инициализирует рамку и содержимое панели и подключает её к корневому контейнеру.
     */
    private void initLayout() {
       setBorder(border); 
       setOpaque(false);
       add(label);

       // If the anchor is not yet in a root container, the resulting NullPointerException defers
       // attaching to an ancestor listener.
       try {
          attachToRoot();
       } catch (NullPointerException e) {
          anchor.addAncestorListener(ancestorListener = new AttachAncestorListener(this));
       }
    }
    
    /**
     * Подключает компонент к корневому контейнеру.
     */
    final void attachToRoot() {
       Container root = anchor.getParent();
       while (!(root instanceof RootPaneContainer)) {
          root = root.getParent();
       }
       ((RootPaneContainer)root).getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
       updatePosition();
    }
    
    /**
     * Repositions on moves of the anchor's parent; for a DateField the mouse listener goes on its
     * text field.
     */
    final void addListeners() {
       anchor.getParent().addComponentListener(new AnchorMoveListener(this));
       JComponent edit = anchor;
       if (edit instanceof DateField) {
          edit = ((DateField) anchor).asTextField();
       }
       edit.addMouseListener(new AnchorMouseListener(this));
    }
    
    
    /**
     * Выполняет позиционирование лейбла. 
     */    
    public void updatePosition() {
       // Position failures from NullPointerException are ignored, leaving the panel where it was.
       Point p = SwingUtilities.convertPoint(anchor, getLocation(), this);
       try {
          placeAt(new Rectangle(p.x, p.y, anchor.getWidth(), anchor.getHeight()));
       } catch (NullPointerException e) {
       }
    }
    
    /**
     * Функция, выполняющая установку размеров и положения label. 
     */
    private void placeAt(Rectangle rect) {
       // Placed one anchor height lower, directly under the anchor, at its preferred size.
       setBounds(rect.x, rect.y + anchor.getHeight(), getPreferredSize().width, getPreferredSize().height);
       revalidate();
    }
    
 }
