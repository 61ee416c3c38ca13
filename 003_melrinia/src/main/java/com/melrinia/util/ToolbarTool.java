/*
 * Toolbar commands, each with a two-letter code, an action name and a flag for whether it acts on
 * a table.
 */
package com.melrinia.util;

enum ToolbarTool {

  TOOL_BOLD("BL", "bold", false), TOOL_ITALIC("IT", "italic", false), TOOL_UNDERLINE("UD", "underline", false),
  TOOL_INSERT_TABLE("TI", "create_table", true), TOOL_INSERT_ROW("RI", "insert_row",
      true), TOOL_INSERT_COLUMN("CI", "insert_column", true), TOOL_DELETE_ROW("RD", "delete_row",
      true), TOOL_DELETE_COLUMN("CD", "delete_column", true);

  String code;

  String action;

  /**
   * True for the table-editing tools, false for the three text styles.
   */
  boolean requiresTable;

  public static ToolbarTool[] copyValues() {
    return values().clone();
  }

  private ToolbarTool(String code, String action, boolean requiresTable) {
    this.code = code;
    this.action = action;
    this.requiresTable = requiresTable;
  }

  /**
   * Linear search over the codes. A null or unknown code returns null.
   */
  static ToolbarTool fromCode(String code) {
    for (ToolbarTool tool : copyValues()) {
      if (tool.code.equals(code)) {
        return tool;
      }
    }
    return null;
  }
}
