/*
 * Lays out and draws a table row by row through the engine, one call to computeWidth at a time.
 * setItems appends each row's cells and widens the column count to the longest row. computeWidth
 * draws rows until one does not fit, stores its bottom in padding and returns. The next call
 * resumes from that same row, and ready is set once every row is finished.
 */
package com.melrinia.util;

import com.melrinia.harver.print.PreviewGraphicsEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Печатает таблицу по строкам с горизонтальными и вертикальными разделительными линиями.
 * Если строка не уместилась, печать продолжается с неё при следующем вызове.
 **/
public
class PageLayoutEngine
    extends PrintItem
    implements ListSelectionListener2
{

  private List pages = new ArrayList();
  private TableLayout pageBreaker = new TableLayout(pages);
  private int pageIndex;
  private int maxRowCount;
  private boolean layoutDone;
  /**
   * Added once to padding on the first computeWidth call.
   */
  private static final int pageStep = 3;
  private int scalePercent;

  public PageLayoutEngine(PreviewGraphicsEngine parentEngine)
  {
    super(parentEngine);
  }

  @Override
  public
  void setItems(List items)
  {
    // Число колонок таблицы определяется самой длинной строкой
    pages.add(items);
    int count;
    // Column count only grows: rows of 3, 5 and 4 cells leave it at 5.
    if ( (count = items.size()) > maxRowCount )
    {
      pageBreaker.setColumnCount(maxRowCount = count);
    }
  }

  @Override
  public
  void setSelection(int scalePercent)
  {
    this.scalePercent = scalePercent;
  }

  @Override
  public
  void setOffsetX(int offsetX)
  {
    if (scalePercent > 0)
    {
      // Integer arithmetic truncates: offsetX 33 at 50 percent becomes 16, and a zero or negative
      // percentage leaves the value unchanged.
      offsetX = offsetX * scalePercent / 100;
    }
    super.setOffsetX(offsetX);
  }

  @Override
  public
  void onStart()
  {
    pageBreaker.layoutColumns(offsetY, offsetX);
  }

  @Override
  public
  int computeWidth()
  {
    if (!layoutDone)
    {
      padding += pageStep;
    }
    layoutDone = true;
    int localPadding = padding;
    if (!ready)
    {
      int rightBound = offsetY + offsetX;
      // Цикл по строкам таблицы
      while (pageIndex < pages.size())
      {
        // rightBound is offsetY plus offsetX, the far end of each horizontal rule.
        engine.line(offsetY, localPadding, rightBound, localPadding);
        // Цикл по ячейкам строки
        List subItems = (List) pages.get(pageIndex);
        boolean subReady = true;
        int maxPadding = 0;
        for (int k = 0; k < subItems.size(); k++)
        {
          LayoutCell cell = (LayoutCell) subItems.get(k);
          cell.setPadding(localPadding);
          int maxOffset = cell.computeWidth();
          if (maxOffset > maxPadding)
          {
            maxPadding = maxOffset;
          }
          subReady &= cell.isReady();
        }
        // The next row starts at the lowest cell bottom; bottoms of 40, 55 and 48 give 55.
        localPadding = maxPadding;
        if (!subReady)
        {
          /**
           * Если строка отрисовалась не полностью -
           * рисуем разделительные линии и выходим.
           **/
          drawSeparators(super.padding, localPadding);
          // pageIndex is not advanced, so the next call lays out this row again starting from the
          // stored padding.
          super.padding = localPadding;
          engine.line(offsetY, super.padding, rightBound, super.padding);
          return super.padding;
        }
        else
        {
          pageIndex++;
        }
      }
      // After the last row, closing separators and a bottom rule are drawn; later calls skip the
      // loop and return padding unchanged.
      if (pageIndex == pages.size())
      {
        drawSeparators(super.padding, localPadding);
        engine.line(offsetY, localPadding, rightBound, localPadding);
        ready = true;
      }
    }
    return localPadding;
  }

  private
  void drawSeparators(int minOffset, int maxOffset)
  {
    for (int offsetX : pageBreaker.getColumnOffsets())
    {
      engine.line(offsetX, minOffset, offsetX, maxOffset);
    }
  }

  @Override
  public
  int computeHeight()
  {
    // Reports the table's total width as its height.
    return pageBreaker.getTotalWidth();
  }
}
