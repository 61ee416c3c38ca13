/*
 * Shows a list of document sections as a flat, read-only table in which each section, its children
 * when expanded, and, with details on, certain payloads each take one row. getRowCount, indexOfRow
 * and lookupRowValue walk the sections in the same order under the same conditions, so the row
 * count, the index of an object and the object at an index agree; a change to one walk must be
 * made in all three. getValueAt caches lookups by row index, and only fireTableDataChanged empties
 * that cache, so callers that add rows or change expansion must fire it.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.table.DefaultTableModel;

class GroupedTableModel extends DefaultTableModel
{
   private List columnNames =new ArrayList();
   private List rows =new ArrayList();
   private boolean showDetails;   
   /**
    * Keys are fresh Integer objects held nowhere else, so the garbage collector may drop entries
    * at any time; a dropped entry is simply looked up again.
    */
   private WeakHashMap valueCache=new WeakHashMap();
   final ImportDialog owner;

   public GroupedTableModel(ImportDialog owner,boolean showDetails,String[] columns)
   {
     this.owner=owner;
     this.showDetails=showDetails;
     for(int i=0;i<columns.length;i++){
       columnNames.add(columns[i]);
     }
   }

   /**
    * All of the cells are not editable
    */
   public boolean isCellEditable(int row, int column)
   {
     return (false);
   }
      
   /**
    * Adds without firing any table event; the caller fires fireTableDataChanged so the view and
    * the cache catch up.
    */
   public  void       addRow(DocumentSection node)
   {
      rows.add(node);
   }
   
   public  void       addRows(Collection c)
   {
      rows.addAll(c);
   }
   
   public List getRows()
   {
     // Returns the live list, not a copy.
     return(rows);
   }

   public void setSections(Collection c)
   {
      // Replaces the list with a copy, so later changes to c do not reach the model.
      rows=new ArrayList(c);
   }
   
   public boolean isShowDetails()
   {
     return(showDetails);
   }

   public int getRowCount()
   {
     int count=0;
     // rows is still null if the DefaultTableModel constructor calls this before the field
     // initializers have run.
     if(rows==null) return(0);

     Iterator it=rows.iterator();
     while(it.hasNext())
     {
        count++;
        
        DocumentSection n=(DocumentSection)it.next();
        
        // A childless expanded section with a payload gets one extra row for that payload when
        // details are shown. Example: with details on, an expanded section with two children, only
        // the first of them expanded with a payload, yields 1 + 2 + 1 = 4 rows.
        if
        (
          showDetails  && 
          n.getChildCount()==0 &&
          n.getPayload()!=null && 
          n.isExpanded()
        ) count++;
        
        if(n.isExpanded())
        {
          for(int i=0;i<n.getChildCount();i++)
          {
            count++;
            ReportNode child=n.getChild(i);
            if
            (
                showDetails &&
                child.getPayload()!=null &&
                child.isExpanded()
            ) count++;
          }
        }
     }
     
     return(count);
   }

  public int getColumnCount()
  {
    return(columnNames.size());
  }

   public String getColumnName(int columnIndex)
   {
     return((String)columnNames.get(columnIndex));
   }

   public void fireTableDataChanged()
   {
     valueCache.clear();
     super.fireTableDataChanged();
   }

  public Object getValueAt(int rowIndex,int columnIndex)
  {
    Integer key=new Integer(rowIndex);
    Object result=valueCache.get(key);

    if(result==null)
    {
      result=lookupRowValue(rowIndex);
      valueCache.put(key,result);
    }

    return(result);
  }

   public DocumentSection  findRowById(int id)
   {
     Iterator it=rows.iterator();
     while(it.hasNext())
     {
       DocumentSection section=(DocumentSection)it.next();
       if(section.getPosition()==id) return(section);
     }
     return(null);
   }

   public ReportNode findSubRowById(int id)
   {
     Iterator it=rows.iterator();
     while(it.hasNext())
     {
       DocumentSection section=(DocumentSection)it.next();
       // Searches the children of every section, expanded or not.
       for(int i=0;i<section.getChildCount();i++)
       {
         ReportNode node=section.getChild(i);
         if(node.getPosition()==id) return(node);
       }
     }
     
     return(null);
   }

  public int indexOfRow(Object row,Comparator c)
  {
   int index=-1;
   Iterator it=rows.iterator();
   while(it.hasNext())
   {
     index++;
     DocumentSection section=(DocumentSection)it.next();

     // The comparator receives sections, child nodes and payloads alike, so it must handle each of
     // those types.
     if(c.compare(row,section)==0) return(index);

     if
     (
      showDetails &&
      section.getChildCount()==0 &&
      section.getPayload()!=null &&
      section.isExpanded()
     )
     {
       index++;
       if(c.compare(row,section.getPayload())==0) return(index);
     }

     if(section.isExpanded())
     {
        for(int i=0;i<section.getChildCount();i++)
        {
          index++;
          ReportNode node=section.getChild(i);

          if(c.compare(row,node)==0)  return(index);

          if
          (
             showDetails &&
             node.getPayload()!=null &&
             node.isExpanded()
          )
          {
            index++;
            if(c.compare(row,node.getPayload())==0) return(index);
          }
        }
     }
   }

   return(-1);
  }

  private Object lookupRowValue(int rowIndex)
  {
   int index=-1;
   Iterator it=rows.iterator();
   while(it.hasNext())
   {
     index++;
     DocumentSection n=(DocumentSection)it.next();

     if(index==rowIndex) return(n);

     if
     (
      showDetails &&
      n.getChildCount()==0 &&
      n.getPayload()!=null &&
      n.isExpanded()
     )
     {
       index++;
       if(index==rowIndex) return(n.getPayload());
     }

     if(n.isExpanded())
     {
        for(int i=0;i<n.getChildCount();i++)
        {
          index++;
          ReportNode child=n.getChild(i);

          if(index==rowIndex) return(child);

          if
          (
             showDetails &&
             child.getPayload()!=null &&
             child.isExpanded()
          )
          {
            index++;
            if(index==rowIndex) return(child.getPayload());
          }
        }
     }
   }

   return(null);
  }

 }
