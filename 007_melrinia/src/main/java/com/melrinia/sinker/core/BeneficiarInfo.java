package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BeneficiarInfo {

  public String rcpt_name;
  public String rcpt_account;

  public String intermed_bnk_name;
  public String intermed_bnk_bic;
  public String intermed_bnk_bic_type;
  public String intermed_bnk_country_code;
  public String intermed_bnk_country;
  public String intermed_bnk_city;
  public String intermed_bnk_addr;
  public String rcpt_bnk_name;
  public String rcpt_bnk_account;
  public String rcpt_bnk_bic;
  public String rcpt_bnk_bic_type;
  public String rcpt_bnk_country_code;
  public String rcpt_bnk_country;
  public String rcpt_bnk_city;
  public String rcpt_bnk_addr;
  public String rcpt_country_code;
  public String rcpt_country;
  public String rcpt_city;
  public String rcpt_addr;

  public String payment_details;
  public String intermed_bnk_account;

  public BeneficiarInfo(){
  }

  /**
   * Fills the fields only by delegating to fromDefaultContent, so kv is expected to use the
   * numeric keys "0" to "22".
   */
  public BeneficiarInfo(KeyValueContent kv){
    fromDefaultContent(kv);
  }

  /**
   * Builds a fresh KeyValueContent on every call; putField is called for all twenty-three fields
   * whether or not they are null.
   */
  public KeyValueContent toDefaultContent(){
    KeyValueContent kv = new KeyValueContent("ref/beneficiaries");
    kv.putField("RCPT_NAME", rcpt_name);
    kv.putField("RCPT_ACCOUNT", rcpt_account);

    kv.putField("INTERMED_BNK_NAME", intermed_bnk_name);
    kv.putField("INTERMED_BNK_BIC", intermed_bnk_bic);
    kv.putField("INTERMED_BNK_BIC_TYPE", intermed_bnk_bic_type);
    kv.putField("INTERMED_BNK_COUNTRY_CODE", intermed_bnk_country_code);
    kv.putField("INTERMED_BNK_COUNTRY", intermed_bnk_country);
    kv.putField("INTERMED_BNK_CITY", intermed_bnk_city);
    kv.putField("INTERMED_BNK_ADDR", intermed_bnk_addr);
    kv.putField("RCPT_BNK_NAME", rcpt_bnk_name);
    kv.putField("RCPT_BNK_ACCOUNT", rcpt_bnk_account);
    kv.putField("RCPT_BNK_BIC", rcpt_bnk_bic);
    kv.putField("RCPT_BNK_BIC_TYPE", rcpt_bnk_bic_type);
    kv.putField("RCPT_BNK_COUNTRY_CODE", rcpt_bnk_country_code);
    kv.putField("RCPT_BNK_COUNTRY", rcpt_bnk_country);
    kv.putField("RCPT_BNK_CITY", rcpt_bnk_city);
    kv.putField("RCPT_BNK_ADDR", rcpt_bnk_addr);
    kv.putField("RCPT_COUNTRY_CODE", rcpt_country_code);
    kv.putField("RCPT_COUNTRY", rcpt_country);
    kv.putField("RCPT_CITY", rcpt_city);
    kv.putField("RCPT_ADDR", rcpt_addr);

    kv.putField("PAYMENT_DETAILS", payment_details);
    kv.putField("INTERMED_BNK_ACCOUNT", intermed_bnk_account);
    return kv;
  }

  /**
   * The array position is the contract with fromDefaultContent: index 0 is intermed_bnk_name, 15
   * and 16 are rcpt_name and rcpt_account, and 22 is intermed_bnk_account. Inserting or moving an
   * element shifts the key of every later field.
   */
  public DocumentContent toDocumentContent(){
     return RecordConverter.buildRecord("beneficiar",
             new Object[] {
                     intermed_bnk_name,
                     intermed_bnk_bic,
                     intermed_bnk_bic_type,
                     intermed_bnk_country_code,
                     intermed_bnk_country,
                     intermed_bnk_city,
                     intermed_bnk_addr,
                     rcpt_bnk_name,
                     rcpt_bnk_account,
                     rcpt_bnk_bic,
                     rcpt_bnk_bic_type,
                     rcpt_bnk_country_code,
                     rcpt_bnk_country,
                     rcpt_bnk_city,
                     rcpt_bnk_addr,
                     rcpt_name,
                     rcpt_account,
                     rcpt_country_code,
                     rcpt_country,
                     rcpt_city,
                     rcpt_addr,
                     payment_details,
                     intermed_bnk_account
             }
     );
   }

  public void fromDefaultContent(KeyValueContent kv){
    intermed_bnk_account = kv.getString("22");
    payment_details = kv.getString("21");
    rcpt_addr = kv.getString("20");
    rcpt_city = kv.getString("19");
    rcpt_country = kv.getString("18");
    rcpt_country_code = kv.getString("17");
    rcpt_account = kv.getString("16");
    rcpt_name = kv.getString("15");

    rcpt_bnk_addr = kv.getString("14");
    rcpt_bnk_city = kv.getString("13");
    rcpt_bnk_country = kv.getString("12");
    rcpt_bnk_country_code = kv.getString("11");
    rcpt_bnk_bic_type = kv.getString("10");
    rcpt_bnk_bic = kv.getString("9");
    rcpt_bnk_account = kv.getString("8");
    rcpt_bnk_name = kv.getString("7");

    intermed_bnk_addr = kv.getString("6");
    intermed_bnk_city = kv.getString("5");
    intermed_bnk_country = kv.getString("4");
    intermed_bnk_country_code = kv.getString("3");
    intermed_bnk_bic_type = kv.getString("2");
    intermed_bnk_bic = kv.getString("1");
    intermed_bnk_name = kv.getString("0");
  }
}
