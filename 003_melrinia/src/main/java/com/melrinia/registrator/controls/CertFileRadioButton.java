package com.melrinia.registrator.controls;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.primitives.CertImportField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

/**
 * <p>Радиокнопка выбора импорта сертификата из файла. При переключении меняет
 * состояние парной кнопки CertStorage и видимость поля имени файла и кнопки выбора файла.</p>
 */
public class CertFileRadioButton extends BaseControl implements ActionListener {
    private JRadioButton radioButton = new JRadioButton();

    @Override
    public String[] getControlNames() {
        return new String[]{"CertStorage", "CertFileName", "CertChooseButton"};
    }

    @Override
    public AbstractButton getButton() {
        return radioButton;
    }

    public void setChecked(boolean select) {
        radioButton.setSelected(select);
    }

    /**
     * Кнопка сама регулирует видимость текстового поля для ввода имени файла
     * и соседней кнопки выбора файла.
     */
    public void actionPerformed(ActionEvent e) {
        // The storage radio button is kept in the opposite state of this one.
        CertStorageRadioButton certStorageBranch =
                (CertStorageRadioButton) getOwner().getControl("CertStorage");
        certStorageBranch.setSelected(!radioButton.isSelected());

        CertImportField certFileImportField
                = (CertImportField) getOwner().getControl("CertFileName");

        // The file field and the choose button are shown only while file import is selected.
        certFileImportField.getComponent().setVisible(radioButton.isSelected());

        BaseControl certChooseButton = (BaseControl) getOwner().getControl("CertChooseButton");
        certChooseButton.getButton().setVisible(radioButton.isSelected());

        // Lets the field react to the change of source.
        certFileImportField.onFileChanged();
    }

    @Override
    public void register() {
        super.register();
        //Если сертификата в хранилище нет, доступен только импорт из файла
        if (RegistrationHelper.getClientInfo().getValue("storage_cert") == null) {
            getButton().setEnabled(false);
            getButton().setSelected(true);
        }
    }
}
