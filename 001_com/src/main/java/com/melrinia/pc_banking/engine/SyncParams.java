/*
 * Holds the options of one synchronization run as plain mutable properties, with no validation or
 * defaults beyond Java's own. Flags choose which data sets to update, and begin and end dates
 * bound the period for operations, rates and Pegasus messages.
 */
package com.melrinia.pc_banking.engine;

import java.util.Date;

public class SyncParams {
  /**
   * Only a start date is kept for documents, with no matching flag or end date.
   */
  private Date docsBeginDate;
  /**
   * Each update flag pairs with the begin and end dates that follow it, and nothing here checks
   * that those dates are set when the flag is true.
   */
  private boolean updateOpers;
  private Date opersBeginDate;
  private Date opersEndDate;
  private boolean updateRates;
  private Date ratesBeginDate;
  private Date ratesEndDate;
  /**
   * State charges have a flag but no dates in this class.
   */
  private boolean updateStateCharges;
  private boolean updatePegasusSentMessages;
  private Date pegasusBeginDate;
  private Date pegasusEndDate;
  /**
   * Both the timestamp and the time label are kept as the strings given, with no parsing or format
   * check.
   */
  private String syncTimestamp;
  private String timeLabel;

  /**
   * A new instance has every flag false and every date and string null until the setters are
   * called.
   */
  public SyncParams() {
  }

  public void setUpdateOpers(boolean _updateOpers) {
    updateOpers = _updateOpers;
  }

  public void setOpersBeginDate(Date _opersBeginDate) {
    opersBeginDate = _opersBeginDate;
  }

  public void setOpersEndDate(Date _opersEndDate) {
    opersEndDate = _opersEndDate;
  }

  public boolean isUpdateOpers() {
    return updateOpers;
  }

  public Date getOpersBeginDate() {
    return opersBeginDate;
  }

  public Date getOpersEndDate() {
    return opersEndDate;
  }

  public Date getDocsBeginDate() {
    return docsBeginDate;
  }

  public void setDocsBeginDate(Date docsBeginDate) {
    this.docsBeginDate = docsBeginDate;
  }

  public Date getRatesBeginDate() {
    return ratesBeginDate;
  }

  public void setRatesBeginDate(Date ratesBeginDate) {
    this.ratesBeginDate = ratesBeginDate;
  }

  public Date getRatesEndDate() {
    return ratesEndDate;
  }

  public void setRatesEndDate(Date ratesEndDate) {
    this.ratesEndDate = ratesEndDate;
  }

  public boolean isUpdateRates() {
    return updateRates;
  }

  public void setUpdateRates(boolean updateRates) {
    this.updateRates = updateRates;
  }

  public boolean isUpdateStateCharges() {
    return updateStateCharges;
  }

  public void setUpdateStateCharges(boolean updateStateCharges) {
    this.updateStateCharges = updateStateCharges;
  }

  public boolean isUpdatePegasusSentMessages() {
    return updatePegasusSentMessages;
  }

  public void setUpdatePegasusSentMessages(boolean updatePegasusSentMessages) {
    this.updatePegasusSentMessages = updatePegasusSentMessages;
  }

  public Date getPegasusBeginDate() {
    return pegasusBeginDate;
  }

  public void setPegasusBeginDate(Date pegasusBeginDate) {
    this.pegasusBeginDate = pegasusBeginDate;
  }

  public Date getPegasusEndDate() {
    return pegasusEndDate;
  }

  public void setPegasusEndDate(Date pegasusEndDate) {
    this.pegasusEndDate = pegasusEndDate;
  }

  public String getSyncTimestamp() {
    return syncTimestamp;
  }

  public void setSyncTimestamp(String syncTimestamp) {
    this.syncTimestamp = syncTimestamp;
  }

  public String getTimeLabel() {
    return timeLabel;
  }

  public void setTimeLabel(String timeLabel) {
    this.timeLabel = timeLabel;
  }
}
