package com.melrinia.registrator;

import com.melrinia.registrator.controls.AnotherKey;
import com.melrinia.registrator.controls.BaseControl;
import com.melrinia.registrator.primitives.FormField;

import java.awt.Container;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Контейнер для управления набором визуальных элементов, отвечающих
 * за форму ввода данных.
 *
 */
public class ControlContainer {
  /**
   * Коллекция полей ввода.
   */
  private Hashtable controls;
  /**
   * Контейнер.
   */
  private Container container;
  /**
   * Активен?
   */
  private boolean active;
  /**
   * Создания реестра.
   */
  public ControlContainer() {
    controls = new Hashtable();
    container = null;
    active = true;
  }
  /**
   * Установка признака активности.
   * @param active флаг
   */
  public void setActive(boolean active) {
    this.active = active;
  }
  /**
   * Сохранение всех данных контейнера.
   */
  public void saveAll() {
    // AnotherKey is confirmed after all other controls, whatever the Hashtable order, so it sees
    // their saved values.
    AnotherKey cachedKey = null;
    for (Iterator it = controls.values().iterator(); it.hasNext();) {
      Object control = it.next();
      // A FormField check is made first; an object that is both FormField and BaseControl is only
      // saved.
      if (control instanceof FormField) {
        ((FormField)control).saveValue();
      }
      else
      if (control instanceof AnotherKey) {
        cachedKey = (AnotherKey)control;
      }
      else
      if (control instanceof BaseControl) {
        ((BaseControl)control).onConfirm();
      }
    }
    if (cachedKey != null) {
      cachedKey.onConfirm();
    }
  }
  /**
   * Загрузка ранее сохраненных данных в поля.
   */
  public void loadAll() {
    for (Iterator it = controls.values().iterator(); it.hasNext();) {
      Object control = it.next();
      if (control instanceof FormField) {
        ((FormField)control).onEnter();
      }
      else
      if (control instanceof BaseControl) {
        ((BaseControl)control).onRefresh();
      }
    }
  }
  /**
   * Все поля контейнера корректны?
   * @return признак корректности
   */
  private boolean isValid() {
    Scenario scenario = Scenario.getInstance();
    // The step needs a scenario entry for Next to be enabled; then every FormField must be valid.
    boolean valid = scenario.getScenarios()
      .get(scenario.getNavigator().current()) != null;
    for (Iterator it = controls.values().iterator(); it.hasNext();) {
      Object control = it.next();
      if (control instanceof FormField) {
        valid = valid && ((FormField)control).isValid();
      }
    }
    return valid;
  }
  /**
   * Возможно сохранить?
   * @return признак
   */
  private boolean canSave() {
    // Prev is enabled only when the container is active, the step index is above 0 and every field
    // type is savable.
    boolean valid = active
      && Scenario.getInstance().getStepIndex()>0;
    for (Iterator it = controls.values().iterator(); it.hasNext();) {
      Object control = it.next();
      if (control instanceof FormField) {
        valid = valid
          && FieldTypeRegistry.getType(((FormField)control).getName3())
            .savable;
      }
    }
    return valid;
  }
  /**
   * Получение визуального контейнера.
   * @return контейнер
   */
  public Container getContainer() {
    return container;
  }
  /**
   * Первичная установка визуального контейнера.
   */
  public void setContainer(Container panel) {
    container = panel;
  }
  /**
   * Добавление очередного поля путем указания имени, соответствующего
   * внутреннему коду поля.
   * @param control поле
   */
  public void addControl(Object control) {
    if (control instanceof BaseControl) {
      BaseControl single = (BaseControl)control;
      // Entries are keyed by name; a second control with the same name replaces the first. Objects
      // of other types are ignored.
      controls.put(single.getName2(), single);
      single.setOwner(this);
    }
    else
    if (control instanceof FormField) {
      FormField field = (FormField)control;
      controls.put(field.getName3(), field);
      field.setRegistry(this);
    }
  }
  /**
   * Получение поля по имени.
   * @param controlName имя поля
   * @return результат получения
   */
  public Object getControl(String controlName) {
    // Both empty and null names return null; a Hashtable lookup with null would throw.
    return !"".equals(controlName) && controlName!=null
      ? controls.get(controlName) : null;
  }
  /**
   * Обновить кнопки.
   */
  public void updateButtons() {
    WizardFrame panel = Scenario.getInstance().getNavigationPanel();
    panel.getPrevButton().setEnabled(canSave());
    panel.getNextButton().setEnabled(isValid());
  }

  public Collection getControls() {
    return controls.values();
  }
}
