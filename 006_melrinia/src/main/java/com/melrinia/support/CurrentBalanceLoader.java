/*
 * Request handler that lists the current account balances of several clients. load splits the IDS
 * parameter on semicolons and looks up each client's sub-database. It collects the rows that
 * buildBalances makes into one ClientsQuery, adding the generation time and the Filter parameter.
 * buildBalances takes the accounts from findAccounts, optionally limited to one currency, and for
 * each account the saldo records from findSaldo. Any failure while building rows is logged and
 * rethrown as a SinkerException with code 4.
 */
package com.melrinia.support;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ClientsQuery;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CurrentBalanceLoader implements RequestHandler
{
  public boolean isAvailable()
  { return true;
  }

  public Response load( RequestContext ctx) throws SinkerException
  {
    ClientsQuery sq = new ClientsQuery();
    sq.items = new Vector();
    Properties attrs = ctx.params;
    String ids = attrs.getProperty( "IDS");
    // IDS is mandatory, and without it the request fails with code 4 before any storage is read.
    if( ids == null)
    { throw new SinkerException( 4,
                                 IconFactory.getMessage( "ParamNotFound", "IDS"));
    }

    String filter = attrs.getProperty( "Filter");
    String currency = attrs.getProperty( "CURRENCY");
    // Each token is a client id, e.g. "A;B" gives A then B. Empty tokens are dropped by
    // StringTokenizer, and ids with no sub-database add no rows.
    StringTokenizer tk = new StringTokenizer( ids, ";");
    while( tk.hasMoreTokens())
    { String clientId = tk.nextToken();
      DocStorage subdb = Handler.getSubDatabase( clientId);
      if( subdb != null)
      { Vector items = buildBalances( subdb, currency);
        for( int i = 0; i < items.size(); i++)
        { sq.items.addElement( items.elementAt( i));
        }
      }
    }

    SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy HH:mm");
    sq.content = new DefaultContent( "");
    sq.content.add( "DATE", sdf.format( new Date()));
    sq.content.add( "Filter", filter);
    return new Response( ctx.requestId, sq, "list");
  }

  private Vector buildBalances( DocStorage db, String sCurrency) throws SinkerException
  { Vector rc = new Vector();
    try
    { Calendar cd = Calendar.getInstance();
      // Balances get exactly two decimals, a dot separator and no grouping, e.g. 1234.5 becomes
      // 1234.50.
      DecimalFormat df = new DecimalFormat();
      df.setMinimumFractionDigits( 2);
      df.setMaximumFractionDigits( 2);
      df.setGroupingUsed( false);
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setDecimalSeparator( '.');
      df.setDecimalFormatSymbols( dfs);

      Vector vAccs = findAccounts( db, sCurrency);
      SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy");
      for( int i = 0; i < vAccs.size(); i++)
      { AccountInfo acc = ( AccountInfo) vAccs.elementAt( i);
        SortableObjectSet qrSal = findSaldo( db, acc.id);
        // An account with no saldo records still gets a row, with balance 0.00 and no D entry.
        if( qrSal.size() == 0)
        {
          DefaultContent ds = new DefaultContent( "Cp1251");
          ds.add( "NAME", Handler.getClientName( db));
          ds.add( "BIC", acc.bic);
          ds.add( "ACC", acc.account);
          ds.add( "IBAN", acc.xiban);
          ds.add( "B", "0.00");
          ds.add( "CUR", acc.currency);
          rc.addElement( ds);
        }
        else
        { AccountSaldo sald =( AccountSaldo) qrSal.getObject( 0);
          java.util.Date last = sald.date;
          // The opening date is cut to midnight and moved back one day, e.g. opened on the 10th at
          // 15:30 gives the 9th at 00:00. A row is added only when the saldo date is at or after
          // that moment, so older saldos yield no row.
          cd.setTime( acc.openDate);
          cd.set( cd.get( Calendar.YEAR), cd.get( Calendar.MONTH),
                  cd.get( Calendar.DAY_OF_MONTH), 0, 0, 0);
          cd.set( Calendar.MILLISECOND, 0);
          cd.add( Calendar.DATE, -1);
          java.util.Date openDate = cd.getTime();
          if( openDate.before( last) || openDate.equals( last))
          { DefaultContent ds = new DefaultContent( "Cp1251");
            ds.add( "NAME", Handler.getClientName( db));
            ds.add( "BIC", acc.bic);
            ds.add( "ACC", acc.account);
            ds.add( "IBAN", acc.xiban);
            ds.add( "D", sdf.format( sald.date));
            ds.add( "B", df.format( sald.outSaldo));
            ds.add( "CUR", acc.currency);
            rc.addElement( ds);
          }
        }
      }
    }
    catch( Exception ex)
    { ex.printStackTrace();
      Handler.writeLog( "CurrentBalanceLoader: " + IconFactory.getMessage( "MCanNotGetCurrentBalance"), ex);
      throw new SinkerException( 4, IconFactory.getMessage( "MCanNotGetCurrentBalance"), ex);
    }
    return rc;
  }


  /**
   * A null currency or ALL selects every account, while any other code selects only accounts whose
   * currency equals it.
   */
  private Vector findAccounts( DocStorage db, String sCurrency) throws ProcessingException
  { Vector rc = new Vector();
    DocQuery q;
    if( sCurrency == null || sCurrency.equals( "ALL"))
    { q = new DocQuery( AccountInfo.class, null);
    }
    else
    { q = new DocQuery( AccountInfo.class, "currency=={0}", new Object[] { sCurrency});
    }
    SortableObjectSet qr = db.query( q);
    for( Enumeration e = qr.enumerate(); e.hasMoreElements();)
    { rc.addElement( e.nextElement());
    }
    return rc;
  }


  /**
   * The first query passes a DateHolder as a parameter. If the holder comes back with a date, a
   * second query returns this account's saldo records on exactly that date. Otherwise the first
   * result is returned.
   */
  private SortableObjectSet findSaldo( DocStorage db, int iDocid) throws ProcessingException
  { DateHolder h = new DateHolder();
    DocQuery q = new DocQuery( AccountSaldo.class, "(accountId == {0}) && (date match {1})");
    q.setParam( 0, new Integer(iDocid));
    q.setParam( 1, h);
    SortableObjectSet qrLast = db.query( q);
    if( h.date != null)
    { q = new DocQuery( AccountSaldo.class, "(accountId == {0}) && (date == {1})");
      q.setParam( 0, new Integer(iDocid));
      q.setParam( 1, h.date);
      qrLast = db.query( q);
    }
    return qrLast;
  }
}
