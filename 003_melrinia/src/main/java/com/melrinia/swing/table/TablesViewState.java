/*
 * Process-wide store of saved table layouts, keyed by table name; for each table it keeps column
 * identifiers in display order, their widths and the sort collator. getInstance may first restore
 * the store from a hex-encoded serialized object in the "profile" configuration section.
 * getTablesViewState only creates an empty store when none exists. The static getColumnWidth reads
 * the current instance directly, so one of the two accessors must have run first.
 */
package com.melrinia.swing.table;

import com.melrinia.util.CodecUtils;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;

/**
 * Singleton
 *
 * @see ViewState
 */
public final class TablesViewState implements java.io.Serializable
{
	static final private long serialVersionUID = -591456495921878498L;

	static private TablesViewState tablesViewState = null;

	/**
	 * Maps each table name to its ViewState.
	 */
	private Hashtable tablesView = null;

	private boolean clearOnExit = false;

		public static TablesViewState getInstance()
		{
				ConfigSection section = AppContext.getInstance().lookup("profile");

				// Restoring is tried only while no instance exists and the profile section is
				// present.
				if(tablesViewState==null && section!=null)
				{
						ConfigEntry entry = section.getEntry("save_view_state");
						if(entry!=null && entry.getValue("SAVEVIEWSTATEOBJ")!=null)
						{

								Object o = null;
								try
								{
										byte[] bytes = CodecUtils.fromHexString((String)entry.getValue("SAVEVIEWSTATEOBJ"));
										// Deserialization resolves only classes accepted by
										// isAllowedViewStateClass and refuses proxy classes, so a
										// stored object naming any other class fails to load.
										o = new ObjectInputStream(new ByteArrayInputStream(bytes))
										{
												protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
												{
														if(!isAllowedViewStateClass(desc.getName())) throw new InvalidClassException(desc.getName(), "class not allowed in view state");
														return super.resolveClass(desc);
												}

												protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
												{
														throw new InvalidClassException("proxy classes not allowed in view state");
												}
										}.readObject();
								}catch(Exception ex)
								{
										// On any failure the stored entry is removed from the
										// section and o stays null, so an empty store is created
										// below.
										section.remove("save_view_state");
										ex.printStackTrace();
								}
								tablesViewState = (TablesViewState)o;
						}
				}

				if(section!=null && section.getEntry("filter")!=null)
				{
					// When the filter entry turns saving off, every call replaces the instance
					// with an empty store and discards whatever was restored or recorded.
					if("false".equals((String)section.getEntry("filter").getValue("SAVE_VIEW_STATE")))
					{
							tablesViewState=new TablesViewState();
					}
				}
				if(tablesViewState==null) tablesViewState = new TablesViewState();

				return tablesViewState;
		}

		/**
		 * @return TablesViewState
		 */
		public static TablesViewState getTablesViewState()
		{
				if(tablesViewState==null) tablesViewState = new TablesViewState();
				return tablesViewState;
		}

		private static boolean isAllowedViewStateClass(String name)
		{
				boolean array = false;
				// Array names are stripped to their element type: "[I" leaves "I", a primitive
				// that is allowed at once, and "[Ljava.lang.String;" leaves "java.lang.String".
				// Package matching is exact, so "java.util.Hashtable" passes but a class in
				// "java.util.concurrent" does not, and a name with no package is rejected.
				while(name.startsWith("[")) { name = name.substring(1); array = true; }
				if(array && name.length()==1) return true;
				if(array && name.startsWith("L") && name.endsWith(";")) name = name.substring(1, name.length()-1);
				if(name.startsWith("com.melrinia.")) return true;
				int dot = name.lastIndexOf('.');
				String pkg = dot<0 ? "" : name.substring(0, dot);
				return "java.lang".equals(pkg) || "java.util".equals(pkg);
		}

		private TablesViewState()
		{
				this.tablesView = new Hashtable();
				this.clearOnExit = false;
		}

		/**
		 * save table state
		 * @param tableName String
		 * @param columnsIds String[]
		 * @param columnsWidth int[]
		 * @param collator ItemCollator
		 */
		public void putTableView(String tableName, java.lang.String[] columnsIds, int[] columnsWidth,ItemCollator collator)
		{
  			// A null name is ignored. A second save for the same name replaces the earlier state,
  			// and the given arrays are stored by reference.
  			if(tableName!=null) this.tablesView.put(tableName, new ViewState(columnsIds,columnsWidth,collator));
		}

		/**
		 *
		 * @param tableName String
		 * @return boolean
		 */
		public boolean contains(String tableName)
		{
				return this.tablesView.containsKey(tableName);
		}

		public static int getColumnWidth(String tableName,String columnId)
		{
				// Needs an instance and a saved state for the table, or it throws
				// NullPointerException; a column id missing from the saved order yields -1.
				ViewState viewState = (ViewState)tablesViewState.tablesView.get(tableName);
				int arrayIndex = viewState.getColumnArrayIndex(columnId);
				if(arrayIndex!=-1) return viewState.getColumnsWidth()[arrayIndex];
				return -1;
		}

		/**
		 *
		 * @param tableName String
		 * @return String[]
		 */
		public String[] getColumnsOrder(String tableName)
		{
				// Like getCollator, this expects contains(tableName) to be true, since a missing
				// entry makes the lookup null.
				return ((ViewState)this.tablesView.get(tableName)).getColumnsIds();
		}

		public ItemCollator getCollator(String tableName)
		{
				return ((ViewState)this.tablesView.get(tableName)).getItemCollator();
		}

		/**
		 *
		 * @return boolean
		 */
		public boolean isClearOnExit()
		{
				return clearOnExit;
		}

		/**
		 * clear memory
		 */
		public void dispose()
		{
				this.tablesView.clear();
		}

		/**
		 *
		 * @param value boolean
		 */
		public void setClearOnExit(boolean value)
		{
				this.clearOnExit = value;
		}

		final class ViewState implements java.io.Serializable
		{
				String[] columnsIds;
				int[] columnsWidth;

				ItemCollator itemCollator;

				/**
				 *
				 * @param columnsIds String[]
				 * @param columnsWidth int[]
				 * @param collator ItemCollator
				 */
				ViewState(String[] columnsIds, int[] columnsWidth, ItemCollator collator)
				{
						this.columnsIds = columnsIds;
						this.columnsWidth = columnsWidth;
						this.itemCollator = collator;
				}

				public String[] getColumnsIds()
				{
						return this.columnsIds;
				}

				public int[] getColumnsWidth()
				{
						return this.columnsWidth;
				}

				public int getColumnArrayIndex(String columnId)
				{
						for(int i=0;i<columnsIds.length;i++)
						{
							// columnId must not be null; the lookup is a linear scan over the
							// saved order.
							if(columnId.equals(columnsIds[i])) return i;
						}
						return -1;
				}

				public ItemCollator getItemCollator()
				{
						return this.itemCollator;
				}
		}
}
