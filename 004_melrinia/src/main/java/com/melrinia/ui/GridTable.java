/*
 * Grid-style table panel that measures, paints and hit-tests rows of TableCell objects built from
 * XML row elements. getPreferredSize widens the inherited columnWidths array so each body and
 * header cell's text fits the columns it spans, then derives the panel width and height from it.
 * When the table is resizable, paint zeroes those widths, rebuilds them through getPreferredSize
 * and stretches narrow columns to fill the parent. It then draws the header and body rows with
 * per-cell alignment, colours and alternating backgrounds. parseRowCells turns th and td children
 * into cells with default attributes, and selectCellAt maps a point to a row and column for the
 * listener.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

import sun.swing.SwingUtilities2;

class GridTable extends HtmlTablePanel {
	

	public GridTable (FormScrollPane listener, XmlElement table) {
		super (listener, table);
		
	}

	
	/**
	 * Widths here only ever grow, so repeated calls keep earlier maxima; paint zeroes them first
	 * when it needs fresh widths.
	 */
	public Dimension getPreferredSize() {
		
		FontMetrics fontMetrics = getFontMetrics(this.getFont());
		for (int rowIndex = 0; rowIndex < this.rows.size(); rowIndex++) {
			Vector v = (Vector)rows.elementAt(rowIndex);	
			
			int cellCount = v.size();
			// A row with more cells than known columns enlarges the array while keeping the widths
			// already found.
			if (cellCount > columnWidths.length) {
				int widened[] = new int[cellCount];
				System.arraycopy(columnWidths,0,widened,0,columnWidths.length);
				columnWidths = widened;
			}
			int cellIndex = 0;
			int colspan;
			// j walks column positions, advancing by each cell's colspan, while cellIndex walks
			// the row's cells; the loop stops at whichever runs out first.
			for (int j = 0; j < columnWidths.length && cellIndex < cellCount; j += colspan) {
				
				TableCell curCell = (TableCell)v.elementAt(cellIndex);								
				
				String curCellText = curCell.getText();
				
				colspan = getColspan(curCell);				
				int spanWidth = 0;
				int last = 0;
				// Sums the spanned columns, clipped at the array end, leaving last on the
				// rightmost column that was spanned.
				for (int k = 0; k < colspan && j+k < columnWidths.length; k++){
					last = j+k;
					spanWidth += columnWidths[last];
				}
				
				int curWidth = fontMetrics.stringWidth(curCellText);
				// Any shortfall goes to the last spanned column. For example, spanned widths 30
				// and 20 with text 70 wide add 20 to the second column.
				if (curWidth >= spanWidth) {
						columnWidths[last] += curWidth - spanWidth;
						int p = columnWidths[last];
				}
				
				cellIndex++;
			}
		}

		for (int rowIndex = 0; rowIndex < this.headerRows.size(); rowIndex++) {
			Vector v = (Vector)headerRows.elementAt(rowIndex);	
			
			int cellCount = v.size();
			int cellIndex = 0;
			int colspan;

			// Header cells take their span from the colums attribute rather than getColspan, and
			// add a min_size width floor.
			for(int j = 0; j < columnWidths.length && cellIndex < cellCount; j += colspan) {				
				TableCell curCell = (TableCell)v.elementAt(cellIndex);
				String curCellText = curCell.getText();
				
				// Ширина текущей ячейки
				int curWidth = fontMetrics.stringWidth(curCellText);
				// Количество колонок, которые объединяет данная ячейка
				colspan = Integer.parseInt(curCell.getAttribute("colums").toString());				
				int min_size = Integer.parseInt(curCell.getAttribute("min_size").toString());

				// 0 означает объединение всех колонок
				if (colspan == 0) colspan = columnWidths.length;
				// A single-column cell makes its column at least as wide as both its text and its
				// min_size.
				if (colspan == 1) {
					if (curWidth >= columnWidths[j]) {
						columnWidths[j] = curWidth;
					}
					if(min_size>=columnWidths[j]){
						columnWidths[j]=min_size;
					}
				} else if (colspan != 0){
					int spanWidth = 0;
					for (int k = 0; k < colspan && (j+k < columnWidths.length); k++) {
						spanWidth += columnWidths[j+k];
					}
					int last = 0;
					// last is clamped to the final column when the span runs past the array end.
					if((j+colspan-1)>=columnWidths.length)
						last = columnWidths.length-1;
					else
						last = j+colspan-1;
					
					// Extra text width is added to the last spanned column, and min_size raises
					// that same column in the same way.
					if (curWidth >= spanWidth) {	
						columnWidths[last] = columnWidths[last] + curWidth - spanWidth;
					}
					if(min_size>=spanWidth){
						columnWidths[last]=columnWidths[last]+min_size-spanWidth;	
					}
				}
				cellIndex++;
				if (colspan == 0) break;
			}
		}
		
		int height = 0;
		// Each row is font height plus 4, with 1 pixel between rows and 6 pixels of padding. For
		// example, 3 rows at font height 12 give 3*16+2+6 = 56.
		height += rows.size() * (fontMetrics.getHeight() + 4) + (rows.size() - 1) + 6;
		if (headerVisible)
			height +=  headerRows.size() * (fontMetrics.getHeight() + 4) + (headerRows.size() - 1) + 6;
		// Each column adds 16 of padding and 1 separator between neighbours. For example, widths
		// 40 and 60 give 32+1+100 = 133.
		int width = 16*columnWidths.length+(columnWidths.length-1);
		for(int i=0;i<columnWidths.length;i++){
			width+=columnWidths[i];
		}
		
		return new Dimension( width,height );
	
	}

	public void paint(Graphics g) {		
	
		// Only the visible part of the panel is cleared to white.
		Rectangle curRect = getVisibleRect();
		g.setColor(Color.white);
		g.fillRect(curRect.x, curRect.y, curRect.width, curRect.height);
		Insets pi = new Insets(0, 0, 0, 0);
		// Parent insets come from the GridBag constraints when the parent uses GridBagLayout, and
		// are zero otherwise.
		LayoutManager parentLayout = this.getParent().getLayout();
		if(parentLayout instanceof GridBagLayout){
			GridBagLayout gridBag = (GridBagLayout)parentLayout;
			GridBagConstraints constraints = gridBag.getConstraints(this);
			pi = constraints.insets;
		}
		//если таблица растягивающаяся...
		if (this.resizable){
			// Zeroing first makes getPreferredSize rebuild the widths from the current content,
			// since it otherwise only grows them.
			for(int i=0;i<this.columnWidths.length;i++){
				this.columnWidths[i]=0;
			}
			this.getPreferredSize();	
			((JComponent)this.getParent()).setPreferredSize(this.getParent().getPreferredSize());
					
			//...рассчитываем средний размер колонки
			int averageWidth = ((this.getParent().getWidth() - pi.left - pi.right - 1)/this.columnWidths.length);
			int less_count = 0;		//количество меньше среднего
			int more_count = 0;		//количество больше среднего
			int[] lessIndex = new int[this.columnWidths.length];
			int[] moreIndex = new int[this.columnWidths.length];
			for(int i=0;i<this.columnWidths.length;i++){				
				// A column counts as narrow when its width plus its 16-pixel padding is below the
				// average share.
				if(this.columnWidths[i]<(averageWidth-16)){
					lessIndex[less_count]=i;
					less_count++;
				}
				else{
					moreIndex[more_count]=i;
					more_count++;
				}

			}
			//если есть колонки меньше среднего размера
			if(less_count!=0){
				//если не все меньше чем средний размер 
				if(less_count!=this.columnWidths.length){
					int sum = 0;
					for(int i=0;i<more_count;i++){
						sum+=this.columnWidths[moreIndex[i]];
					}
					// Narrow columns share the parent width left after the wide columns and their
					// padding. For example, parent 400 with two wide columns summing 150 and two
					// narrow ones gives (400-150-32)/2 = 109, so each narrow column gets 93.
					int v=((this.getParent().getWidth()-sum-pi.left - pi.right-16*more_count)/less_count);
					//если полученный размер больше нуля
					if(v>0){
						for(int i=0;i<less_count;i++){
							this.columnWidths[lessIndex[i]]=v-16;
						}
						
					}
				}
				else{
					// When every column is narrow, each one gets the average share minus its
					// padding.
					for(int i=0;i<this.columnWidths.length;i++){
						this.columnWidths[i]=averageWidth-16;
					}
				}
			}
			
		}
		AppMetalTheme amt = AppMetalTheme.getInstance();  	
		FontMetrics fontMetrics = getFontMetrics(this.getFont());
		int headerCount = headerRows.size();
		int rowCount = rows.size();
		int rowHeight = fontMetrics.getHeight() + 4;
		int textOffset = fontMetrics.getAscent()+2;

		int y = 0;
		int x = 0;
	
		g.setColor(Color.BLACK);
		// Header text is drawn bold, using the current graphics font's name and size.
		Font fnt = new Font(g.getFont().getName(),Font.BOLD,g.getFont().getSize());
		g.setFont(fnt);		
		// y is the text baseline, so it starts at ascent plus 2 inside the first row.
		y += textOffset;

		//рисуем шапку
		boolean werebackgroundcolor = false;	//признак чередующегося цвета фона строки
		for (int i = 0; i < headerCount && headerVisible; i++) {
			int h = rowHeight + 1;
			Vector v = (Vector)headerRows.elementAt(i);
			x = 0;
			int col = 0;
			for (int j = 0; j < v.size(); j++) {
				TableCell cell = (TableCell)v.elementAt(j);
				// Количество объединяемых колонок
				int colspan = Integer.parseInt(cell.getAttribute("colums").toString());
				// Если задано 0 объединяемых колонок - объединяем все оставшиеся колонки
				if (colspan == 0) colspan = columnWidths.length - col;
				// Рассчитываем ширину ячейки
				int cellWidth = 0;
				// The cell's full width counts each spanned column with 16 padding and 1
				// separator, while the alignment area below counts only 8 padding per column.
				for (int k = 0; k < colspan && (col+k < columnWidths.length); k++) {
					cellWidth += columnWidths[col+k] + 16 + 1;
				}
				int textWidth = 0;
				for (int k = 0; k < colspan && (col+k < columnWidths.length); k++) {
					textWidth += columnWidths[col+k] + 8;
				}
				// Tracks the next column position so later header cells start after this span.
				col += colspan;
				String s = cell.getText();
					int xoffset = 0;
					String align = (String)cell.getAttribute("align");
					if (align != null && align.equals("CENTER")) {
						xoffset = (textWidth - fontMetrics.stringWidth(s))/2;
					} else if (align != null && align.equals("RIGHT")) {
						xoffset = textWidth - fontMetrics.stringWidth(s);
					}
					
					SwingUtilities2.drawString( this, g, s, x+xoffset+8, y);		
					x += cellWidth;
				
			}
			y += h;
		}
		for (int i = 0; i < rowCount; i++) {
			
			Vector v = (Vector)rows.elementAt(i);
			if(v.size()>0){
				TableCell firstCell = (TableCell)v.elementAt(0);
				// Only th cells set the backgroundColor key with a capital C; td cells store
				// backgroundcolor instead. So a body row that starts with a td cell switches to a
				// plain font, and when that row is the first one, shading starts on.
				if (firstCell.getAttribute("backgroundColor")==null) {			
					fnt = new Font(fnt.getName(),Font.PLAIN, fnt.getSize());
					g.setFont(fnt);	
					if(i==0)
						werebackgroundcolor = true;
				}
				
			}
			int h = rowHeight + 1;
			// Rows wholly outside the visible rectangle are skipped, but y still advances so later
			// rows land correctly.
			if (y < curRect.y - h || y > curRect.y + curRect.height + h) {
				y += h;
				continue;
			}
			
			x = 0;
			int col = 0;
			for (int j = 0; j < v.size(); j++) {
				int span = getColspan((TableCell)v.elementAt(j));
				int cellWidth = 0;
				for (int k = 0; k < span && col + k < columnWidths.length; k++) {
					cellWidth += columnWidths[col + k] + 16 + 1;
				}
				col += span;
				// Cells left or right of the visible area are skipped the same way, still
				// advancing x.
				if (x < curRect.x - cellWidth || x > curRect.x + curRect.width) {
					x += cellWidth;
					continue;
				}
				TableCell cell = (TableCell)v.elementAt(j);
				String s = cell.getText();
				Color c = g.getColor();
				// The selected row fills with the theme's text highlight colour, overriding any
				// cell background.
				if (i == selectedRow) {
					g.setColor( amt.getTextHighlightColor() );
		    		g.fillRect(x, y-textOffset+1, cellWidth, rowHeight);
				} else { 
					String bc = (String)cell.getAttribute("backgroundcolor");
					if (bc != null && !"".equals(bc)) {					
						g.setColor( Color.decode(bc) ); 
						// Each cell with its own background colour flips the alternation flag, on
						// top of the flip at the end of every row.
						werebackgroundcolor = werebackgroundcolor==true?false:true;						
					} else {
						if(werebackgroundcolor)
							g.setColor( new Color(236,242,254));
						else
							g.setColor( amt.getWindowBackground() );
					}
		    		g.fillRect(x, y-textOffset+1, cellWidth, rowHeight);
					
				}
				// Text uses the cell's color attribute, or else the colour that was set before the
				// background fill.
				String s2 = (String)cell.getAttribute("color");
				if (s2 != null) {
					c = Color.decode(s2);
				}
				g.setColor(c);
				int xoffset = 0;
				String align = (String)cell.getAttribute("align");
				if (align != null && align.equals("CENTER")) {
					// Alignment works inside the cell width minus 17 for padding and separator.
					// For example, a cell 117 wide with text 40 wide gives (117-17-40)/2 = 30.
					xoffset = (cellWidth - 17 - fontMetrics.stringWidth(s))/2;
				} else if (align != null && align.equals("RIGHT")) {
					xoffset = cellWidth - 17 - fontMetrics.stringWidth(s);
				}
				// A bold attribute of "1" selects bold and anything else plain; the font stays set
				// for the cells that follow.
				fnt = new Font(g.getFont().getName(), ("1".equals((String)cell.getAttribute("bold"))?Font.BOLD : Font.PLAIN),g.getFont().getSize());
				g.setFont(fnt);
				
				SwingUtilities2.drawString( this,  g, s,x+xoffset+8, y);					
				x += cellWidth;
			}
		
			// Flipping once per row alternates the light blue shade (236,242,254) with the theme's
			// window background.
			werebackgroundcolor = werebackgroundcolor==true?false:true;	
			y += h;

		}
	}	
	
	/**
	 * Builds one row's cells from its children and ignores any child that is neither th nor td. A
	 * th cell gets its text, an empty marker when blank, a backgroundColor placeholder and
	 * alignment. A td cell gets alignment, colspan, color, bold and background defaults. The row's
	 * own id, min, max and cur, when present, are copied to every td cell.
	 */
	protected Vector parseRowCells (XmlElement row) {
		
		String curid = row.getAttribute("id",null);
		String curmin = row.getAttribute("min",null);
		String curmax = row.getAttribute("max",null);
		String curcur = row.getAttribute("cur",null);
		
		Vector rowCells = new Vector();
		
		Enumeration e = row.getChildren();
		while (e.hasMoreElements()) {
			XmlElement el;
			el = (XmlElement)e.nextElement();
			
			if (el.getName().equals("th")) {
			    TableCell cell = new TableCell (el.getText());
				cell.setText(el.getText());
				cell.setAttribute("backgroundColor", "q");
				if(el.getText().trim().length()==0){
					cell.setAttribute("empty", "");					
				}
				cell.setAttribute ("align", el.getAttribute("align", "CENTER"));
				rowCells.addElement(cell);
				
			} else if (el.getName().equals("td")) {
			    TableCell cell = new TableCell (el.getText());
			    cell.setText(el.getText());
				cell.setAttribute("align", el.getAttribute("align", "CENTER"));
			    cell.setAttribute ("colspan", el.getAttribute("colspan", "1"));
		    	cell.setAttribute ("color", el.getAttribute("color", "#000000"));

		   		// Without a row id, a td's id falls back to its own id attribute and then to its
		   		// text.
		   		cell.setAttribute ("id", curid==null ? el.getAttribute("id",el.getText()) : curid);		   		
			   	cell.setAttribute ("min", curmin==null ? "" : curmin);
			    cell.setAttribute ("max", curmax==null ? "" : curmax);
		    	cell.setAttribute ("cur", curcur==null ? "" : curcur);
		    	cell.setAttribute ("bold", el.getAttribute("bold", "0"));
				cell.setAttribute ("backgroundcolor", el.getAttribute("backgroundcolor",""));
			    rowCells.addElement(cell);
			    
			}
		}
		
		return rowCells;
	}
	
	protected void selectCellAt (Point p) {
		
		int index = -1;
		int column = -1;
		
		int headerCount = headerVisible ? headerRows.size() : 0;
		FontMetrics fontMetrics = getFontMetrics(this.getFont());
		// Removes 3 pixels of top padding; points too close to the top or bottom edge select
		// nothing.
		int y = p.y - 3;
		if (y > 0 && y < this.getHeight() - 6) {
			int rowHeight = fontMetrics.getHeight() + 4;
			// Rows are height plus 1 apart, and header rows are subtracted, so clicks on the
			// header give negative indexes. For example, font height 12 with 2 header rows at y 50
			// gives 50/17 = 2, minus 2 = row 0.
			index = y / (rowHeight + 1);
			index -= headerCount;
			if (y == index * (rowHeight + 1)) index = -1;
			
			// Points left or right of the panel return without telling the listener.
			if (p.x < 0 || p.x > this.getWidth()) return;
			int columnEnd = 0;
			// Each column covers its width plus 16; the 1-pixel separator after it gives column
			// -1. For example, with a first width of 40, x 56 is column 0 and x 57 is -1.
			for (int i = 0; i < columnWidths.length; i++) {
				columnEnd += columnWidths[i] + 16;
				if (p.x <= columnEnd) {
					column = i;
					break;
				}
				columnEnd += 1;
				if (p.x == columnEnd) {
					column = -1;
					break;
				}
			}
			// The listener is told even when the row or column came out as -1.
			listener.selectCell( this, index, column );
		}
	}
	
}
