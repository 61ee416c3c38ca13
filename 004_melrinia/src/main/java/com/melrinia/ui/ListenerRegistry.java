package com.melrinia.ui;

import java.awt.event.ActionListener;

/**
 * Registers and removes action listeners.
 */
public interface ListenerRegistry {
  /**
   * Добавляет слушателя ActionListener.
   * @param listener - добавляемый слушатель
   */
  void addListener(ActionListener listener);

  /**
   * Удаляет слушателя ActionListener.
   * @param listener - удаляемый слушатель
   */
  void removeListener(ActionListener listener);
}
