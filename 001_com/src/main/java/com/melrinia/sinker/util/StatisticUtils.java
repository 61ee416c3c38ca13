/*
 * Collects usage statistics into two lazily loaded records: a ClientStatistic stored in the client
 * database and a CommonStatistic stored through the ibank DAO. Public methods fetch the cached
 * record, change it in memory and catch failures, so errors here do not reach the caller.
 * updateClientStatistic and updateCommonStatistic persist a record and drop it from the cache, so
 * the next access reloads it. Named timers measure launch, database mount and update download
 * durations: a start call stores the current time, and the matching end call turns it into elapsed
 * milliseconds. The update-download calls all work on the row returned by getLastUpdateInfo, so
 * startTimerDownloadUpdate is expected to run before the size, disconnect and end calls.
 */
package com.melrinia.sinker.util;

import org.apache.commons.lang.StringUtils;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.ClientStatistic;
import com.melrinia.sinker.core.CommonStatistic;
import com.melrinia.sinker.core.JeevesOrm;
import com.melrinia.sinker.core.Table;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StatisticUtils {
    /**
     * Start times in epoch milliseconds keyed by timer name; an entry lives from startTimer until
     * endTimer removes it.
     */
    private static final Map<String, Long           > timerStartTime = new HashMap<String, Long>();
    private static final String LAUNCHING_TIME    = "LAUNCHING_TIME";
    private static final String MOUNT_DB_TIME     = "MOUNT_DB_TIME";
    private static final String UPDATE_DOWNLOAD_TIME = "UPDATE_DOWNLOAD_TIME";
    /**
     * Cached records, null until first loaded and null again after clearStatistic or a successful
     * update.
     */
    private static ClientStatistic clientStatistic;
    private static CommonStatistic commonStatistic;
    
    private StatisticUtils() {}

    public static void setUseRtf() {
        try {
            ClientStatistic statistic =  getClientStatistic();
            // Only flips the flag from false to true; a flag that is already set is left alone,
            // and a null record from a failed load is skipped.
            if (statistic != null && !statistic.isUseRtf()) {
                statistic.setUseRtf(true);
            }
        } catch(Throwable th) {

        }
    }

    public static void setUsePdf() {
        try { 
            ClientStatistic statistic =  getClientStatistic();
            if (statistic != null && !statistic.isUsePdf()) {
                statistic.setUsePdf(true);
            }
        } catch(Throwable th) {

        }
    }

    public static void setUseZip() {
        try {
            ClientStatistic statistic =  getClientStatistic();
            if (statistic != null && !statistic.isUseZip()) {
                statistic.setUseZip(true);
            }
        } catch(Throwable th) {

        }
    }

    public static void addConfirmationInfo(String text) {
        try {
            ClientStatistic statistic =  getClientStatistic();
            // Null or empty text is ignored.
            if (statistic != null && StringUtils.isNotEmpty(text)) {
                statistic.addConfirmationInfo(text);
            }
        } catch(Throwable th) {

        }
    }

    public static void addPrintStatisticInfo(String text) {
        try {
            ClientStatistic statistic =  getClientStatistic();
            if (statistic != null && StringUtils.isNotEmpty(text)) {
                statistic.addPrintInfo(text);
            }
        } catch(Throwable th) {

        }
    }

    public static void startTimerLaunchingApp() {
        try {
            startTimer(LAUNCHING_TIME);
        } catch(Throwable th) {

        }
    }

    public static void endTimerLaunchingApp() {
        String time;
        try {
            // Null when no launch timer was started or it was already ended, so an unmatched end
            // call records nothing.
            if ((time =  endTimer(LAUNCHING_TIME)) == null) {
                return;
            }

            CommonStatistic statistic =  getCommonStatistic();
            if (statistic != null) {
                statistic.addLaunchingTimer(time);
            }
        } catch(Throwable th) {
        }
    }

    public static void startTimerMountDb() {
        try {
            startTimer(MOUNT_DB_TIME);
        } catch(Throwable th) {

        }
    }

    public static void endTimerMountDb() {
        String time;
        try {
            if ((time =  endTimer(MOUNT_DB_TIME)) == null) {
                return;
            }

            CommonStatistic statistic =  getCommonStatistic();
            if (statistic != null) {
                statistic.addMountDbTimer(time);
            }
        } catch(Throwable th) {
        }
    }
    
    public static void startTimerDownloadUpdate() {
        try {
        	startTimer(UPDATE_DOWNLOAD_TIME);
        	// Appends a fresh row with RESULT set to STARTED and zeroed counters; the later
        	// download calls find it through getLastUpdateInfo.
        	CommonStatistic statistic =  getCommonStatistic();
            
            if (statistic != null) {
            	Table row = new Table();
                row.set("RESULT", "STARTED");
                row.set("DISCONNECTS", "0");
                row.set("SIZE", "0");
                row.set("TIME", "0");
                
                statistic.addUpdateInfo(row);
    		}
            
        } catch(Throwable th) {
        }
    }

    public static void endTimerDownloadUpdate(String result) {
        String time;
        try {
            if ((time =  endTimer(UPDATE_DOWNLOAD_TIME)) == null) {
                return;
            }

            CommonStatistic statistic =  getCommonStatistic();
            
            // With an empty result the timer is still consumed, but the row keeps its STARTED
            // result.
            if (statistic != null && StringUtils.isNotEmpty(result)) {
            	Table row = statistic.getLastUpdateInfo();
                row.set("RESULT", result);
                row.set("TIME", time);
			}
        } catch(Throwable th) {
        }
    }
    
    public static void addDisconnect() {
        try {
            CommonStatistic statistic =  getCommonStatistic();
            
            if (statistic != null) {
            	Table row = statistic.getLastUpdateInfo();
            	// DISCONNECTS is stored as text, so it is parsed, incremented and written back;
            	// for example 2 becomes 3. A non-numeric value throws, and the exception is
            	// caught.
            	int disconnects = Integer.valueOf(row.get("DISCONNECTS")) + 1;
            	row.set("DISCONNECTS", String.valueOf(disconnects));
            	
			}
        } catch(Throwable th) {
        }
    }
    
    public static void addUpdateSize(long value) {
        try {
            CommonStatistic statistic =  getCommonStatistic();
            
            if (statistic != null) {
            	Table row = statistic.getLastUpdateInfo();
                // Overwrites SIZE rather than adding to it.
                row.set("SIZE", String.valueOf(value));
			}
        } catch(Throwable th) {
        }
    }

    public static void setClientsCount(int clients) {
        try {
            CommonStatistic statistic =  getCommonStatistic();
            
            if (statistic != null) {
                statistic.setClientsCount(clients);
			}
        } catch(Throwable th) {
        }
    }

    public static void clearStatistic() {
        try {
            // Client records live in the client database and common records behind the ibank DAO.
            // The caches are cleared only after both deletes succeed, because an exception skips
            // the two assignments.
            IJeevesDao clientDb = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, Handler.getClientDatabase());
            IJeevesDao ibankDb = Handler.getIbankDao();
    
            clientDb.deleteOrms(ClientStatistic.class);
            ibankDb.deleteOrms(CommonStatistic.class);
            commonStatistic = null;
            clientStatistic = null;
        } catch(Throwable th) {

        }
    }

    /**
     * Returns true once at least 7 days have passed since the client record's send time or at
     * least 20 launch times are recorded. For example, 3 days with 25 launches passes, while 3
     * days with 5 launches does not. On true it also stores the day count in the client record,
     * and a null client record ends up in the catch and gives false.
     */
    public static boolean checkCondition() {
        try {
            CommonStatistic commonStatistic =  getCommonStatistic();
            ClientStatistic clientStatistic =  getClientStatistic();
    
            if (commonStatistic == null) {
                return false;
            }
    
            long timeInMillis = new Date().getTime() - clientStatistic.getSendTime();
            // The conversion truncates, so 6 days and 23 hours counts as 6.
            long days = TimeUnit.DAYS.convert(timeInMillis, TimeUnit.MILLISECONDS);
            int launchCount = commonStatistic.getLaunchingTimer().length;
    
            if (days < 7 && launchCount < 20) {
                return false;
            }
    
            clientStatistic.setDaysFromLastSend(days);
            return true;
        } catch(Throwable th) {

        }

        return false;
    }

    private static void startTimer(String timerName) {
        timerStartTime.put(timerName, System.currentTimeMillis());
    }

    private static String endTimer(String timerName) {
        Long time;
        
        // A missing start returns null. Otherwise the entry is removed so that each start matches
        // one end, and the result is the elapsed milliseconds as text; for example, a start at
        // 1000 with the clock at 1450 gives 450.
        if ((time = timerStartTime.get(timerName)) == null) {
            return null;
        }
        
        timerStartTime.remove(timerName);
        return String.valueOf(System.currentTimeMillis() - time);
    }

    public static ClientStatistic getClientStatistic() {
        if (clientStatistic == null) {
        	clientStatistic = StatisticUtils.<ClientStatistic>loadStatistic(ClientStatistic.class);	
        }
        
        return clientStatistic;
    }

    public static CommonStatistic getCommonStatistic() {
        if (commonStatistic == null) {
        	commonStatistic = StatisticUtils.<CommonStatistic>loadStatistic(CommonStatistic.class);	
        }

		return commonStatistic;
    }
    
    /**
     * Picks the DAO by record type and loads the stored record. When none exists, it inserts a new
     * no-argument instance and keeps the oid that insertOrm returns. Any failure returns null,
     * which the callers treat as having no statistic.
     */
    private static <OrmType extends JeevesOrm> OrmType loadStatistic (Class<OrmType> clazz) {
    	try {
    		IJeevesDao db = null;
			if (CommonStatistic.class.isAssignableFrom(clazz))
                db = Handler.getIbankDao();
            else 
                db = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, Handler.getClientDatabase());
    		
    		JeevesOrm item = db.load(clazz);
    		
    		if (item == null) {
    			item = clazz.newInstance();
    			item.oid = db.insertOrm(item);
    		}
    		
    		return (OrmType) item;
    		
    	} catch(Throwable th) {
    		return null;
    	}
    }

    public static void updateClientStatistic() {
        try {
            // Writes the cached record and drops it so the next access reloads it; nothing happens
            // if it was never loaded. Only Exception is caught here, so an Error propagates.
            if (clientStatistic != null) {
                IJeevesDao db = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, Handler.getClientDatabase());
                db.updateOrm(clientStatistic);
                clientStatistic = null;
            }    
        } catch(Exception th) {

        }
    }

    public static void updateCommonStatistic() {
        try {
            if (commonStatistic != null) {
                // The cache is dropped only after the write succeeds, so a failed write keeps the
                // in-memory record for a later attempt.
                Handler.getIbankDao().updateOrm(commonStatistic);
                commonStatistic = null;
            }
        } catch(Throwable th) {

        }
    }
}
