/*
 * Turns a registration form map into a "Client" XML tree and sends it to the server as a "REG_KEY"
 * request, then wraps the reply under the caller's uid. invoke drives the flow:
 * createXmlClientInfo builds the tree from the map using addAttribute for each field and
 * parseBillInfo for accounts, and sendServerRequest passes the finished tree to TransportSystem. A
 * Throwable carried in the reply data becomes an "error" response rather than an exception. Other
 * failures reach the caller as SinkerException code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.security.scard.SmartCardException;
import com.melrinia.signer.entities.AlgorithmParams;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.util.XmlElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Handles key registration: builds the client XML from form data and sends it to the server's
 * registry.
 */
public class SyncRegisterKey implements ServerRequestHandler {
  public SyncRegisterKey() {
  }

  /**
   * Catch order matters here. A SmartCardException keeps its own message, a SinkerException passes
   * through untouched, and anything else is logged and replaced by a generic message with no cause
   * attached.
   */
  public ServerResponse invoke(ServerRequest _request) throws SinkerException {
    try {
      Handler.writeLog("SyncRegisterKey: Регистрация нового ключа. Начало.");
      // Генерируем XML документ для запроса на сервер
      Map<String, Object> registrationData = (Map<String, Object>) _request.data;
      // The cast above is unchecked. A value that is not a String only fails at its own cast
      // inside createXmlClientInfo, and that ClassCastException lands in the generic catch below.
      XmlElement clientInfo = createXmlClientInfo(registrationData);
      ServerResponse response = sendServerRequest(clientInfo);
      Object obj = response.getData();
      // On this path the closing log line is skipped and only the Throwable's message is returned.
      if (obj instanceof Throwable) {
        return new ServerResponse(_request.uid, ((Throwable) obj).getMessage(), "error");
      }
      Handler.writeLog("SyncRegisterKey: Регистрация нового ключа. Конец.");
      // A successful reply is returned as is, tagged "raw-properties" so the caller knows how to
      // read it.
      return new ServerResponse(_request.uid, obj,
              "raw-properties");
    } catch (SmartCardException scEx) {
      Handler.writeLog(scEx);
      throw new SinkerException(4, scEx.getMessage());
    } catch (SinkerException e) {
      // Rethrown unchanged so the code and message set by the transport are not overwritten by the
      // generic error below.
      throw e;
    } catch (Exception ex) {
      Handler.writeLog("SyncRegisterKey: Ошибка при регистрации нового ключа", ex);
      throw new SinkerException(4, "Ошибка при регистрации нового ключа");
    }
  }

  public ServerResponse sendServerRequest(XmlElement _elem) throws SinkerException {
    Properties props = new Properties();

    // Sent gzip-compressed to the "registry" URL.
    props.put("Format", "gzip");
    props.put("URL", "registry");

    // sending
    ServerRequest request = new ServerRequest("REG_KEY", props, _elem);

    // The response is returned without inspection. invoke is what checks whether its data is a
    // Throwable.
    ServerResponse response = TransportSystem.doRequest(request);

    return response;
  }

  public XmlElement createXmlClientInfo(Map<String, Object> _clientData)
      throws CountersException {
    // Children are added in a fixed order: OrganizationInfo, ResponsiblePerson, KeyOwner,
    // AdditionalInfo, the Bank blocks, then PublicKey. The organization and bank blocks are added
    // only when isNewClientData is false.
    XmlElement result = new XmlElement("Client", true);
    // Organization, responsible person, extra info and bank blocks are left out when no
    // organization name is given or when "generate_more" is set; only KeyOwner and PublicKey are
    // then sent.
    boolean isNewClientData = (_clientData.get("organizationName") == null ||
    		"generate_more".equals(_clientData.get("generate_more"))) ? true : false;

    // For example, organizationName "Acme" with no "generate_more" value builds the full tree. Any
    // map whose "generate_more" equals "generate_more" builds only KeyOwner and PublicKey.
    if(!isNewClientData){
      // Блок OrganizationInfo
    	XmlElement clientInfo = new XmlElement("OrganizationInfo", true);
      addAttribute(clientInfo, "INN", (String) _clientData.get("inn"));
      addAttribute(clientInfo, "OKPO", (String) _clientData.get("okpo"));
      addAttribute(clientInfo, "KPP", (String) _clientData.get("kpp"));
      addAttribute(clientInfo, "OGRN", (String) _clientData.get("ogrn"));
      addAttribute(clientInfo, "REGISTRATION_DATE", (String) _clientData.get("registrationDate"));
      addAttribute(clientInfo, "GOS_REG_DATE", (String) _clientData.get("gosRegDate"));
      addAttribute(clientInfo, "TYPE", (String) _clientData.get("type"));

      addAttribute(clientInfo, "LAST_NAME", (String) _clientData.get("mainLastName"));
      addAttribute(clientInfo, "FIRST_NAME", (String) _clientData.get("mainFirstName"));
      addAttribute(clientInfo, "MIDDLE_NAME", (String) _clientData.get("mainMiddleName"));

      addAttribute(clientInfo, "ORGANIZATION_NAME", (String) _clientData.get("organizationName"));
      addAttribute(clientInfo, "FULL_ORGANIZATION_NAME", (String) _clientData.get("fullOrganizationName"));
      addAttribute(clientInfo, "ORGANIZATION_NAME_EN", (String) _clientData.get("organizationNameEng"));
      addAttribute(clientInfo, "ADDRESS", (String) _clientData.get("address"));
      addAttribute(clientInfo, "FACT_ADDRESS", (String) _clientData.get("factAddress"));
      addAttribute(clientInfo, "ADDRESS_EN", (String) _clientData.get("addressEng"));
      addAttribute(clientInfo, "NOTIFICATION_PHONE", (String) _clientData.get("notificationPhone"));
      addAttribute(clientInfo, "EMAIL", (String) _clientData.get("email"));
      result.addChild(clientInfo);

      // Блок ResponsiblePerson
      XmlElement responsiblePerson = new XmlElement("ResponsiblePerson", true);
      addAttribute(responsiblePerson, "LAST_NAME", (String) _clientData.get("lastName"));
      addAttribute(responsiblePerson, "FIRST_NAME", (String) _clientData.get("firstName"));
      addAttribute(responsiblePerson, "MIDDLE_NAME", (String) _clientData.get("middleName"));
      addAttribute(responsiblePerson, "PHONE", (String) _clientData.get("phone"));
      addAttribute(responsiblePerson, "FAX", (String) _clientData.get("fax"));
      result.addChild(responsiblePerson);
    }
    // Блок KeyOwner
    XmlElement keyOwner = new XmlElement("KeyOwner", true);
    addAttribute(keyOwner, "LAST_NAME", (String) _clientData.get("lastNameKeyOwner"));
    addAttribute(keyOwner, "FIRST_NAME", (String) _clientData.get("firstNameKeyOwner"));
    addAttribute(keyOwner, "MIDDLE_NAME", (String) _clientData.get("middleNameKeyOwner"));
    addAttribute(keyOwner, "POSITION", (String) _clientData.get("position"));
    addAttribute(keyOwner, "IDCARD_TYPE", (String) _clientData.get("identityCard"));
    addAttribute(keyOwner, "IDCARD_SERIAL", (String) _clientData.get("series"));
    addAttribute(keyOwner, "IDCARD_NUMBER", (String) _clientData.get("number"));
    addAttribute(keyOwner, "IDCARD_ISSUE_DATE", (String) _clientData.get("issueDate"));
    addAttribute(keyOwner, "IDCARD_ISSUER", (String) _clientData.get("issuer"));
    addAttribute(keyOwner, "IDCARD_CODE_SUBDIVISION", (String) _clientData.get("codeSubdivision"));
    addAttribute(keyOwner, "IDCARD_OTHER", (String) _clientData.get("identityCardOther"));

    result.addChild(keyOwner);

    if(!isNewClientData) {
      // Блок AdditionalInfo
      XmlElement additionalInfo = new XmlElement("AdditionalInfo", true);
      addAttribute(additionalInfo, "LOCK_WORD", (String) _clientData.get("lockWord"));

      // Below, the "accounts" value must be a non-null list in this branch. A null list makes
      // parseBillInfo throw, which invoke reports with the generic registration error.
      result.addChild(additionalInfo);

      // Блоки Bank
        Map<String, XmlElement> banks = parseBillInfo((List<Map<String, String>>) _clientData.get("accounts"));
        // HashMap order, so the Bank blocks may come out in any order.
        for (Iterator iterator = banks.keySet().iterator(); iterator.hasNext();) {
          // Keys are BIC codes, and each value is a fully built Bank element.
          String key = (String) iterator.next();          
          result.addChild(banks.get(key));
        }
    }
    XmlElement publicKey = new XmlElement("PublicKey", true);
    // Unlike addAttribute, these are set even when the map value is null.
    publicKey.setAttribute("provider", (String) _clientData.get("cryptoType"));
    publicKey.setAttribute("keySpec", "com.melrinia.security.gost.server.GOSTPublicKeySpec");
    // The same paramId is written as an attribute and also used below to look up the algorithm
    // name, so the two always agree.
    String paramId = (String)_clientData.get("keyParamId");
    publicKey.setAttribute("paramId", paramId);
    // encoded and the token values are passed as plain Objects, with no String cast.
    publicKey.setAttribute("encoded", _clientData.get("encoded"));
    publicKey.setAttribute("tokenSerial", _clientData.get("tokenSerial"));
    publicKey.setAttribute("tokenChipType", _clientData.get("tokenChipType"));
    XmlElement publicKeyAlg = new XmlElement("algorithm", true);
    // paramId must name known algorithm parameters, or this fails.
    publicKeyAlg.setAttribute("name", AlgorithmParams.getByName(paramId).getAlgName());
    publicKey.addChild(publicKeyAlg);
    result.addChild(publicKey);

    return result;
  }

  /**
   * Null values are skipped, so an absent field yields no attr element at all.
   */
  private void addAttribute(XmlElement _element, String _name, String _val) {
    // Only null is skipped. An empty string still produces an attr element with an empty val.
    if (_val == null) {
      return;
    }
    XmlElement attr = new XmlElement("attr", true);

    attr.setAttribute("name", _name);
    attr.setAttribute("val", _val);
    _element.addChild(attr);
  }

  /**
   * Groups accounts by BIC: one Bank block per BIC, holding every account number listed under it.
   */
  private Map<String, XmlElement> parseBillInfo(List<Map<String, String>> _bills) {
    // Example: accounts [{bic A, number 1}, {bic B, number 2}, {bic A, number 3}] give two Bank
    // elements. Bank A holds accounts 1 and 3 in list order, and Bank B holds account 2.
    Map<String, XmlElement> result = new HashMap<String, XmlElement>();
    for (Map<String, String> billData : _bills) {
      String bic = billData.get("bic");
      // The first account for a BIC creates the Bank with its BIC child and ClientAccounts child.
      // Later accounts for that BIC take the else branch.
      if (!result.containsKey(bic)) {
        XmlElement bank = new XmlElement("Bank", true);
        XmlElement bicElement = new XmlElement("BIC", true);
        bicElement.setAttribute("type", "BIC");
        bicElement.setAttribute("code", bic);
        bank.addChild(bicElement);
        XmlElement accounts = new XmlElement("ClientAccounts", true);
        bank.addChild(accounts);
        XmlElement account = new XmlElement("Account", true);
        account.setAttribute("number", billData.get("number"));
        accounts.addChild(account);

        result.put(bic, bank);
      } else {
        XmlElement bank = result.get(bic);
        // The second child of a Bank element is its ClientAccounts block
        XmlElement accounts = bank.getChildren().elementAt(1);
        XmlElement account = new XmlElement("Account", true);
        account.setAttribute("number", billData.get("number"));
        accounts.addChild(account);
      }
    }
    // An empty accounts list returns an empty map, so no Bank blocks are added.
    return result;
  }
}
