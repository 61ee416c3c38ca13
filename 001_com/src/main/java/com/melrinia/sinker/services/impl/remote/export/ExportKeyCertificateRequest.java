/*
 * Read-only request data with no setters and no constructor. Its private fields can therefore only
 * be filled by reflection, for example by a JSON parser. ExportKeyCertificateHelper serialises it
 * back to JSON to build the Content it sends.
 */
package com.melrinia.sinker.services.impl.remote.export;

public class ExportKeyCertificateRequest {
  private String name;
  private String organizationId;
  /**
   * The test fields come in message and signature pairs, one pair for the main key and one for the
   * extra key.
   */
  private String testKeyIdentificator;
  private String testKeyMessage;
  private String testKeySignature;
  private String extraKeyId;
  private String testExtraKeyMessage;
  private String testExtraKeySignature;

  public String getName() {
    return name;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getTestKeyIdentificator() {
    return testKeyIdentificator;
  }

  public String getTestKeyMessage() {
    return testKeyMessage;
  }

  public String getTestKeySignature() {
    return testKeySignature;
  }

  public String getExtraKeyId() {
    return extraKeyId;
  }

  public String getTestExtraKeyMessage() {
    return testExtraKeyMessage;
  }

  public String getTestExtraKeySignature() {
    return testExtraKeySignature;
  }
}
