package com.melrinia.ui;

import com.melrinia.service.Response;

import java.awt.Component;

import com.melrinia.sinker.ActionResult;

/**
 * Обработчик событий обновления строки статуса.
 */
 
public class StatusBarUpdater implements ResponseSink 
{

public String getName() {
    return "$StatusBarUpdater";
  }

/**
 * Only Response messages are handled; anything else is ignored. The value must be an
 * ActionResult or the cast throws.
 */
public void push(Object M) {
	if (M instanceof Response) {
		Response message = (Response) M;
		ActionResult result = (ActionResult) message.data;
		String name = result.getReason();
		// Assumes the main window is a LayoutWindow with a STATUS toolbar holding STATUS_TEXT.
		Component component = (Component) ((LayoutWindow) AppContext2.getInstance().getFirstMainWindow()).getToolBar("STATUS").getButton("STATUS_TEXT");
		GuiHelper.setComponentValue(component, name, false);
	  }

}
}
