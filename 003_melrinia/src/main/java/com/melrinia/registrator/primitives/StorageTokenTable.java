/*
 * Shows the private keys of the current login device in a two-column table. The first column
 * always holds the key id; the second holds the key name when the device can contain many keys,
 * and a current/new status otherwise. addColumns creates the columns at default widths. Each
 * loadValue clears the rows, applies any widths found in settings, then adds one record per key.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.LoginContext;

import java.awt.Color;

public class StorageTokenTable extends StorageTable
{
	/**
	 * Default widths used by addColumns; applyColumnWidths only resizes a column whose configured
	 * width differs from these.
	 */
	private int firstColumnWidth = 180;
	private int secondColumnWidth = 230;
	
	@Override
	protected void addColumns() 
	{
		table.addColumn("id", 
        		       Scenario.getInstance().getLocalizedString("id_key"), 
        		       "text", 
        		       firstColumnWidth,
        		       2);
        // loadValue and applyColumnWidths repeat this same device test, so the attributes and
        // widths they set land on whichever of "alias" or "status" was created here.
        if(AppConfig.getLoginContext2().getDevice().canContainManyKeys())
        {
        	table.addColumn("alias", 
        			Scenario.getInstance().getLocalizedString("alias"), 
        			"text",
        			secondColumnWidth,
        			2);
        }
        else
        {
        	table.addColumn("status", 
        			Scenario.getInstance().getLocalizedString("key_manager_status"), 
        			"text",
        			secondColumnWidth,
        			2);
        }
	}
	
	@Override
	public void loadValue()
    {
        table.clearRows();
        
        applyColumnWidths();
        
        LoginContext lContext = AppConfig.getLoginContext2();
        
        DevicePrivateKey[] privateKeyList = lContext.getPrivateKeyList();

        // A null key list leaves the table empty, since the rows were already cleared.
        if (privateKeyList != null)
        {
            for (int i = 0; i < privateKeyList.length; i++)
            {
                // The keypair id becomes its decimal string and serves both as the row label and
                // as the "id" cell.
                Long l = new Long(privateKeyList[i].getKeypairId());
                
                LabeledItem item = new LabeledItem(l.toString());
                item.setAttribute("id", l.toString());
                if(AppConfig.getLoginContext2().getDevice().canContainManyKeys())
                {
                	item.setAttribute("alias", privateKeyList[i].getName());
                }
                else
                {
                	// Here the device test has already failed, so the result depends on the index.
                	// The key at index 1 gets a grey "new_token" label, and every other index gets
                	// "current_token". For example, three keys show current, new, current.
                	if(lContext.getDevice().canContainManyKeys() || i != 1)
                	{
                		item.setAttribute("status",Scenario.getInstance().getLocalizedString("current_token"));
                	}
                	else
                	{
                		item.setAttribute("status",new ColoredItem(Scenario.getInstance().getLocalizedString("new_token"),Color.gray));
                	}
                }
                
                // The key object itself rides on the row under "privateKey", so code reading a
                // selected record can reach the key and not just its id.
                item.setAttribute("privateKey",privateKeyList[i]);
                table.addRecord(item);
            }
        }
    }
	
	/**
	 * Each setting must be a String holding an integer; text that does not parse falls back to the
	 * default. For example, "first_column" = "200" resizes "id" to 200, while "abc" yields 180 and
	 * leaves the column alone.
	 */
	private void applyColumnWidths()
    {
		int fcw = 180;
		int scw = 230;
		
        if (settings.get("first_column") != null)
        {
            try
            {
            	fcw = Integer.parseInt((String) settings.get("first_column"));
            }
            catch (NumberFormatException e)
            {
            	fcw = 180;
            }
        }
        if (settings.get("second_column") != null)
        {
            try
            {
            	scw = Integer.parseInt((String) settings.get("second_column"));
            }
            catch (NumberFormatException e)
            {
            	scw = 230;
            }
        }
        
        if (fcw != firstColumnWidth)
        {
        	table.setColumnWidth("id", fcw);
        }
        if (scw != secondColumnWidth)
        {
        	if(AppConfig.getLoginContext2().getDevice().canContainManyKeys())
        	{
        		table.setColumnWidth("alias", scw);
        	}
        	else
        	{
        		table.setColumnWidth("status", scw);
        	}
        }
    }
}
