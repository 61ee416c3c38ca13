/*
 * Mouse listener for a NamedColumnsTable that, on a click, sends the selected column's name joined
 * to a fixed suffix, together with the owner's payload, to the owner's dispatch target. Nothing is
 * sent while owner.target is null, and an InterpreterException from dispatch is only printed.
 */
package com.melrinia.support;

import com.melrinia.swing.table.NamedColumnsTable;
import com.melrinia.util.InterpreterException;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ColumnClickListener extends MouseAdapter {

    final TableOwner owner;
    final String suffix;

    ColumnClickListener(TableOwner owner, String suffix) {
        this.owner = owner;
        this.suffix = suffix;
    }

    public void mouseClicked(MouseEvent e) {
        if (owner.target != null) {
            NamedColumnsTable table =
                (NamedColumnsTable)e.getSource();

            String[] names = table.getColumnNames();
            try {
                // The first argument is name#suffix; for example, column AMOUNT with suffix sort
                // gives AMOUNT#sort.
                owner.dispatch(
                    owner.target,
                    new Object[] {
                        names[table.getSelectedColumn()] + '#' + suffix,
                        owner.payload
                    }
                );
            } catch (InterpreterException ex) {
                ex.printStackTrace();
            
            }
        }
    }   // mouseClicked()
    
}
