package com.melrinia.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Обработчик получения фокуса при пустых полях DateField 
 *
 */
class EmptyFieldCaretListener implements FocusListener 
{
 final DateField field;

 /** Конструктор
  * 
  * @param field контрол, на который надо навесить слушатель
  */ 
 EmptyFieldCaretListener(DateField field) {
   this.field = field;
 }

 public void focusGained(FocusEvent e) 
 { 
   // In an empty date field, keeps the caret at the start so typing fills the mask from its first
   // position.
   if(field.getText()==null || "".equals(field.getText()))
   {
     field.setCaretPosition(0);
   }  
 }
 
 public void focusLost(FocusEvent e) 
 { 
 }
 
 
}
