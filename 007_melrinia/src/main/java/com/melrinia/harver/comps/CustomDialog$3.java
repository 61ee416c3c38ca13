package com.melrinia.harver.comps;

import com.melrinia.ui.AppContext2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CustomDialog$3
  extends MouseAdapter
{
  final String adUrl;
  final CustomDialog owner;
  
  CustomDialog$3(CustomDialog dialog, String url)
  {
    this.owner = dialog;adUrl = url; }
  
  @Override
  public void mouseClicked(MouseEvent me) { try { AppContext2.getInstance().openUrl(adUrl, "ad");
    } catch (Exception ex) {
      throw new RuntimeException("Ошибка при попытке открыть страницу '" + adUrl + "' в браузере", ex);
    }
  }
}
