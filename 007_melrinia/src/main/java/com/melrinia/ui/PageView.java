/*
 * Shows a list of report pages as a grid of page images inside a scroll pane, with as many columns
 * as fit the parent's width. setDocument and setScale store their data, clear the image cache and
 * call updateLayout, which sizes the panel; paint then draws only the pages inside the clip.
 * Navigation turns a 1-based page number into a scroll offset, and the listener from
 * attachScrollListener turns the offset back into a page through updateCurrentPage, telling page
 * listeners when it changes.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/*
Компонент "Страница отчета"
*/

public class PageView extends JPanel
{

private static final long serialVersionUID = 1L;

public static final int SHORT_SIDE = 594;
public static final int LONG_SIDE = 842;
public static final int GAP = 10;
public static final int MARGIN = 10; 
public static final int PADDING = 10;


private int columns = 1; //column count  
/**
 * Maps the page index, as a string, to its image rendered at the current scale.
 */
private HashMap imageCache = new HashMap(); // кэш изображений страниц

private boolean landscape; // с какого бока ориентирован документ

private List pages = null; //стр
private double scale = 1.0; // масштабирование

/**
 * 1-based, while paint and the image cache use 0-based indices.
 */
private int currentPage = 1; //текущая страница
private ArrayList pageListeners = new ArrayList(); //список подписавшихся слушателей




public PageView() {
	super();
}

  public void attachScrollListener()
  {
    JScrollPane scrollPane = getScrollPane();
    if(scrollPane == null)
      return;
    JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
    if(scrollBar == null)
      return;
    scrollBar.addAdjustmentListener(new ScrollEndListener(this));
  }
  
  

  /**
   * Estimates the page near the middle of the viewport and notifies listeners only on a real
   * change. Example with one column, portrait, scale 1, value 0 and a 600-pixel viewport:
   * 0+300-10+15 = 305, top is 315, and ceil(315/852) gives page 1.
   */
  final void updateCurrentPage()
  {
    JScrollPane scrollPane = getScrollPane();
    if(scrollPane == null)
      return;
    JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
    if(scrollBar == null)
      return;
    int maximum = scrollBar.getMaximum();
    if(maximum == 0 || this.columns == 0)
    {
      return;
    }
    int totalHeight = getHeight();
    int relativeTop = (int)Math.ceil((scrollBar.getValue()/(double)maximum) * totalHeight);
    relativeTop += scrollPane.getHeight()/2;
    relativeTop -= PageView.MARGIN;
    relativeTop += 15;
    double top = relativeTop + PageView.MARGIN * this.scale;
    
    int page = (int)Math.ceil(top * this.columns /((getBaseHeight() + PageView.MARGIN) * this.scale)); 
    
    if(page < 1) 
    {
      page = 1;
    }
    else
    {
      if(this.columns > 1)
      {
        // Snaps to the first page of its row: with 2 columns, page 4 gives (2-1)*2+1 = 3 and page
        // 3 gives 1*2+1 = 3.
        page = (page / this.columns - (page % this.columns == 0 ? 1 : 0))* this.columns + 1;
      }
    }
    
    if(page > this.getPageCount()) 
    {
    	page = 1;
    }
    	
    if (this.currentPage != page)
    {
      this.currentPage = page;
      this.firePageChanged(page); 
    }
  }
  
  

  /**
   * Returns the grandparent only when it is a JScrollPane, otherwise null.
   */
  private JScrollPane getScrollPane()
  {
    Container parent = getParent();
    if(parent == null)
    {
      return null;
    }
    parent = parent.getParent();
    if(parent != null && parent instanceof JScrollPane)
    {
      return (JScrollPane)parent;
    }
    return null;
  }
  

  /**
   * Cached images are dropped so pages from an earlier document are never drawn; updateLayout
   * expects the panel to be inside its scroll pane already.
   */
  public void setDocument(boolean landscape, List pages)
  {
	this.landscape = landscape;
    this.pages = pages;
    this.imageCache.clear(); // обнуляем кэш изображений
    this.updateLayout(); // обновляем раскладку страниц
  }
  
  public void setScale(double newScale)
  {
    if(this.scale == newScale)
      return;
    this.scale = newScale;
    this.imageCache.clear(); // обнуляем кэш изображений, так как они имеют масштаб отличный от текущего
    updateLayout(); // обновляем раскладку страниц
  }

  public void paint(Graphics g) {
	// проверка документа на null
	// это может быть в случае если элемент создан в дизайнере
	if (pages == null) { 
	  super.paint(g);
	  return;
	}

	//С помощью g можно узнать, какая часть компонента в данный момент видима. 
	Rectangle viewRect = g.getClip().getBounds();
	g.setColor(Color.GRAY);
	g.fillRect(
		 viewRect.x, 
		 viewRect.y,
		 viewRect.width, 
		 viewRect.height);     

	for (int i = 0; i < pages.size(); i++) {
		Rectangle pageRect = this.getPageBounds(i);
		if (viewRect.intersects(pageRect)) {
			this.drawPage(g, i, pageRect, columns);
		}
	}
}

  
  public Object getPage(int page) {
	return pages.get(page);
  }



/**
 * Запросить количество страниц документа
 * @return Количество страниц или 0 если документ пустой
 */
public int getPageCount() {
  return pages == null ? 0 : pages.size();
}

public void goToFirstPage() {
	this.goToPage(1);
}

public void goToPreviousPage() {
	this.goToPage(this.currentPage - 1);
}

public void goToNextPage() {
	int page = this.currentPage + 1;
    if(this.columns > 1) 
    {
      // With several columns the next page is the first one of the next row: 2 columns and current
      // page 1 give (0/2+1)*2+1 = 3.
      page = ((this.currentPage - 1)/ this.columns + 1)* this.columns + 1;
    }
    
    
	this.goToPage(page);
}

  public void goToLastPage()
  {
    this.goToPage(this.getPageCount());
  }
  
  /**
   * Page numbers outside 1 to the page count are ignored. For row r the offset is
   * ceil(((baseHeight+GAP)*r - GAP)*scale) + GAP + 1; page 3 with 2 columns, portrait, scale 1
   * gives row 1 and 842+10+1 = 853.
   */
  public void goToPage(int page)
  {
    if(page < 1 || page > this.getPageCount())
      return;
    
    if(this.columns > 1)
    {
      page = (page / this.columns - (page % this.columns == 0 ? 1 : 0))* this.columns + 1;
      this.firePageChanged(page); 
    }
    
    JScrollPane scrollPane = getScrollPane();
    JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
    if(page == 1)
    {
      scrollBar.setValue(0);
      return;
    }
    int maximum = scrollBar.getMaximum();
    if(maximum == 0 || this.columns == 0)
    {
      return;
    }
    int visible = scrollBar.getVisibleAmount();
    int row = (page - 1)/this.columns;
    int result = (int)Math.ceil(((this.getBaseHeight() + PageView.GAP) * row - PageView.GAP) * this.scale);
    result += PageView.GAP;
    result += 1;
     
    scrollBar.setValue(result);
    // The bar cannot move past the end of its range, so the current page is recomputed from the
    // position it really reached.
    if(result + visible >= maximum)
    {
      this.updateCurrentPage();
    }
  }


public int getCurrentPage() {
	return this.currentPage;
}

public void addPageListener(PageListener pl) {
	this.pageListeners.add(pl);  	
}

private void firePageChanged(int page) {
	for (int i=0; i<this.pageListeners.size(); i++) {
		PageListener pl = (PageListener)this.pageListeners.get(i);
		pl.pageChanged(
			new DocumentEvent2(
				this,
				2,
				page));
	}
}


  
  private void drawPage(Graphics g, int page, Rectangle pageRect, int lCacheSize)
  {
    g.translate(pageRect.x , pageRect.y);
    g.drawImage(this.getPageImage(page, pageRect.width, pageRect.height, lCacheSize), 0 , 0, null);
    g.translate(-pageRect.x , -pageRect.y);
  }

  /**
   * When the cache already holds lCacheSize images it is emptied before the new one is added, so
   * paint keeps it no larger than the column count.
   */
  private BufferedImage getPageImage(int page, int width, int height, int lCacheSize)
  {
    String key = String.valueOf(page); // ключ для кэша: номер страницы
    
    // если есть в кэше, достаем оттуда
    if (this.imageCache.containsKey(key))
    {
      return (BufferedImage)this.imageCache.get(key);
    }
	
	if (this.imageCache.size() == lCacheSize) {
        this.imageCache.clear();
	}
    
    // иначе, рисуем новое изображение....
    BufferedImage image = this.renderPage(page, width, height);

    // ....и кладем в кэш
    this.imageCache.put(key, image);
    
    return image;
  }

/**
 * Draws a white page inside a one-pixel border on a grayscale image, then renders the page text
 * through ContextHandle at the current scale; elements of pages must be StringBuffer, and any
 * exception is printed while the image is still returned.
 */
private BufferedImage renderPage(int page, int width, int height) {
	BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
	Graphics image_g = image.getGraphics();

	GraphicsHints.apply(GraphicsPrinter.forGraphics(image_g));

	image_g.setColor(Color.WHITE);
	image_g.fillRect(1, 1, width - 2, height - 2);
	image_g.setColor(Color.BLACK);

	((Graphics2D) image_g).scale(this.scale, this.scale);
	try {
		StringBuffer htmlPage = (StringBuffer) pages.get(page);
		ContextHandle.getCurrent().render(htmlPage.toString(), null);
	} catch (Exception e2) {
		e2.printStackTrace();
	}

	image_g.dispose();
	return image;
}
  
  
  /**
   * Column is the index modulo columns and row is the index divided by columns; with fewer pages
   * than columns the content width shrinks to those pages, and spare panel width or height is
   * split evenly to center the grid.
   */
  private Rectangle getPageBounds(int page)
  {
    int totalWidth = getContentWidth();
    final int totalHeight = getContentHeight();
    int column = page % this.columns;
    int count = this.pages.size();
    int x;
    int y;
    
    if(count < this.columns)
    {
      column = page;
      totalWidth = (int) ((this.getBaseWidth()*count + PageView.GAP*(count-1))*this.scale) + 2*PageView.PADDING;
    }
    
    x = (int)(column * (this.getBaseWidth() + MARGIN) * this.scale) + MARGIN;
    if(this.getWidth() > totalWidth)
    {
      x += (this.getWidth() - totalWidth)/2;
    }

    int row = (page/ this.columns);
    y = (int)Math.ceil(row * (this.getBaseHeight() + MARGIN) * this.scale) + MARGIN;
    if(this.getHeight() > totalHeight)
    {
      y += (this.getHeight() - totalHeight)/2;
    }
    return new Rectangle(x, y, this.getPageWidth(), this.getPageHeight());
  }
  

/**
 * Needs a parent for computeColumns and a surrounding scroll pane; at scale 1 in portrait the unit
 * step is 842/50 = 16 pixels and the block step 842/5 = 168.
 */
private void updateLayout() {
    this.columns = computeColumns();
    Dimension size = this.getPreferredSize();
    int totalWidth = getContentWidth();
    int totalHeight = getContentHeight();

    size.setSize(totalWidth, totalHeight);
    JScrollPane scrollPane = this.getScrollPane();
    scrollPane.getVerticalScrollBar().setUnitIncrement(this.getPageHeight()/50); //смещение при нажатли кнопок <> 
    scrollPane.getVerticalScrollBar().setBlockIncrement(this.getPageHeight()/5); //смещение при нажатли на полосу прокрутки
    this.setPreferredSize(size);
    this.setSize(size);
}

  private int getContentWidth()
  {
    return (int) ((this.getBaseWidth()*this.columns+PageView.GAP*(this.columns-1))*this.scale) + 2*PageView.PADDING;
  }
  
  private int getContentHeight()
  {
    int rows = this.getRowCount();
    return (int) ((this.getBaseHeight()*rows+PageView.GAP*(rows-1))*this.scale) + 2*PageView.PADDING;
  }
  
  /**
   * Keeps adding a scaled page width plus gap until the sum reaches the parent width less padding,
   * so the result is at least 1; a 1400-pixel parent, portrait and scale 1 give 594, 1198, 1802,
   * so 2 columns.
   */
  private int computeColumns()
  {
    int clientSize = getParent().getWidth() - 2* PageView.PADDING;
    int width = (int)Math.ceil(this.getBaseWidth()*this.scale); 
    int i = 0;
    do
    {
      width += (int)Math.ceil((this.getBaseWidth()+ PageView.GAP)*this.scale);
      i++;
    }while(width < clientSize);
    return i;
  }
  
  /**
   * Rounds up: 5 pages in 2 columns give 2 + 1 = 3 rows.
   */
  private int getRowCount()
  {
    int pageCount = this.getPageCount();
    return pageCount / this.columns + ((pageCount % this.columns) > 0 ? 1 : 0); 
  }
    
  private int getPageWidth()
  {
	return (int)Math.ceil(this.getBaseWidth() * scale);
  }
  
  private int getPageHeight()
  {
    return (int)Math.ceil(this.getBaseHeight() * scale);
  }  
  
  public int getBaseWidth() {
        return this.landscape ? LONG_SIDE : SHORT_SIDE;
  }
  
  public int getBaseHeight() {
        return this.landscape ? SHORT_SIDE : LONG_SIDE;
  }

}
