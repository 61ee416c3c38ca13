/*
 * Translates the English labels of an open JavaFX context menu into Russian by walking the menu's
 * skin nodes. OfflineWebEngine calls localize each time the web view requests a context menu. The
 * method finds a context-menu window, descends from its scene root to the ContextMenuContent, and
 * rewrites each item's text through the lookup table.
 */
package com.melrinia.pc_banking.engine;

import com.sun.javafx.scene.control.ContextMenuContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

class ContextMenu {

	/**
	 * Maps the default English item labels to their Russian texts; it is filled once in the static
	 * block and only read after that.
	 */
	private static final Map<String, String> CONTEXT_MENU_LOCALIZATION;

	static {
		CONTEXT_MENU_LOCALIZATION = new HashMap<>();
		CONTEXT_MENU_LOCALIZATION.put("Copy", "Копировать");
		CONTEXT_MENU_LOCALIZATION.put("Cut", "Вырезать");
		CONTEXT_MENU_LOCALIZATION.put("Paste", "Вставить");
	}

	private ContextMenu() {}

	/**
	 * Метод локализации элементов контекстного меню.
	 * ВНИМАНИЕ! Следить за совместимостью при смене версии JDK
	 */
	static void localize() {
		for (Iterator<Window> it = Window.getWindows().iterator(); it.hasNext(); ) {
			Window window = it.next();

			// The loop breaks after the first context-menu window. A missing scene, root, child or
			// .context-menu node ends the method and leaves the menu untranslated.
			if (window instanceof javafx.scene.control.ContextMenu) {
				if (window.getScene() == null) return;
				if (window.getScene().getRoot() == null) return;

				Parent parent = window.getScene().getRoot();
				if (parent.getChildrenUnmodifiable().size() <= 0) return;

				Node node = parent.getChildrenUnmodifiable().get(0);

				if (node.lookup(".context-menu") == null) return;
				Node contextMenuNode = node.lookup(".context-menu");

				// The skin is expected to hold the ContextMenuContent as the first child of the
				// .context-menu node, with MenuItemContainer nodes as the items.
				ContextMenuContent menuContent = (ContextMenuContent) Parent.class.cast(contextMenuNode).getChildrenUnmodifiable().get(0);
				VBox itemsContainer = menuContent.getItemsContainer();

				for (Node n : itemsContainer.getChildren()) {
					ContextMenuContent.MenuItemContainer container = (ContextMenuContent.MenuItemContainer) n;
					// A label absent from the map, such as one already localized, is kept as it is.
					container.getItem().setText(CONTEXT_MENU_LOCALIZATION.getOrDefault(container.getItem().getText(), container.getItem().getText()));
				}
				break;
			}
		}
	}
}
