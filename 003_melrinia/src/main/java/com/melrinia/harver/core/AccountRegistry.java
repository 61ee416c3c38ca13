/*
 * Builds an in-memory view of a client's data from an XML tree and answers lookups over it. The
 * constructor walks the tree once. Root attributes and attr children go into root, each Bank child
 * becomes an ObjectContent holding its codes and an array of accounts, and card-account blocks
 * fill the cards and accounts vectors. ClientRights fills the permissions table. Only the private
 * parse methods, reached from the constructor, write these structures; every public method only
 * reads them. Bank-account queries go through getAccounts, which finds the bank by code plus code
 * type and filters its accounts by a text filter and by state labels from the documentBrowser
 * reference sections in the application context.
 */
package com.melrinia.harver.core;

import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;
import com.melrinia.util.ArrayEnumeration;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.ObjectContent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AccountRegistry {

    /**
     * Holds the root element's attributes and attr children under upper-cased names, plus
     * ContactInfo and IDCard sub-objects; getField and getFieldNames read it.
     */
    ObjectContent root;

    /**
     * Banks in document order; findBankByField and findBankByIbanCode return the first match, so
     * this order decides which bank wins when two share a code.
     */
    private ObjectContent[] banks;

    /**
     * Cards from every ClientCardsAccounts block, one entry per CARD_ID within a block; a CARD_ID
     * repeated in a second block gets a second entry.
     */
    private Vector cards = new Vector();
    /**
     * Card accounts (CardAcc objects), kept apart from the bank accounts under each bank's
     * Accounts field; findAccountById, filterAccounts and getCardsByAccountId search only this
     * list.
     */
    private Vector accounts = new Vector();

    /**
     * Maps a function NAME from ClientRights to its permission letters, such as rw.
     */
    private Hashtable permissions = new Hashtable();


    public AccountRegistry(XmlElement xml) {
        parseDocument(xml);
    }

    private void parseDocument(XmlElement xml) {
        ConfigSection section = null;

        this.root = new ObjectContent();
        copyAttributes(xml, this.root);

        Vector parsedBanks;

        parsedBanks = new Vector();

        // Children are dispatched by tag name and any other tag is skipped; ContactInfo and IDCard
        // share one parser that keeps only attributes and attr children.
        for (Enumeration e = xml.getChildNodes(); e.hasMoreElements();) {

            XmlElement tag = (XmlElement) e.nextElement();

            if (tag.getName().equals("attr")) {
                addAttribute(tag, this.root);

            } else if (tag.getName().equals("ContactInfo")) {
                this.root.add("ContactInfo", parseContactInfo(tag), "ObjectContent");

            } else if (tag.getName().equals("IDCard")) {
                this.root.add("IDCard", parseContactInfo(tag), "ObjectContent");

            } else if (tag.getName().equals("Bank")) {
                parsedBanks.addElement(parseBank(tag, section));

            } else if (tag.getName().equals("ClientCardsAccounts")) {
                parseCardAccounts(tag);

            } else if(tag.getName().equals("ClientRights")) {
                parsePermissions(tag);
            }


        }

        // The collected banks become a fixed array once, which the bank lookups then index
        // directly.
        this.banks = new ObjectContent[parsedBanks.size()];
        parsedBanks.copyInto(this.banks);
    }

    /**
     * Only attr elements count: the name attribute, upper-cased, is the key and val is the value,
     * so an attr with name inn and val 1 is stored as INN.
     */
    private void addAttribute(XmlElement tag, ObjectContent target) {
        if (tag.getName().equals("attr")) {
            target.add(tag.getAttribute("name").toUpperCase(), tag.getAttribute("val"), "String");
        }
    }

    /**
     * Copies every XML attribute with its name upper-cased; later lookups rely on this, for
     * example reading CODE and TYPE from a BIC element whose attributes are written code and type.
     */
    private void copyAttributes(XmlElement tag, ObjectContent target) {
        for (Enumeration e = tag.getAttributeNames(); e.hasMoreElements();) {

            String name = (String) e.nextElement();
            target.add(name.toUpperCase(), tag.getAttribute(name), "String");

        }
    }

    /**
     * Each Account child becomes one object in document order, carrying only its attributes;
     * nested elements of an Account are not read.
     */
    private Vector parseAccounts(XmlElement xml, ConfigSection section) {
        DefaultContent account;
        Vector result = new Vector();

        for (Enumeration e = xml.getChildNodes(); e.hasMoreElements();) {

            XmlElement tag = (XmlElement) e.nextElement();

            if (tag.getName().equals("Account")) {

                account = new DefaultContent("Account");
                copyAttributes(tag, account);
                result.addElement(account);

            }
        }
        return result;
    }


    /**
     * Fills accounts and cards from the acc children of one ClientCardsAccounts block, linking
     * each card to its account and each account to its cards.
     */
    private void parseCardAccounts(XmlElement tag) {
        // Keyed by CARD_ID and local to this call, so duplicate cards are merged only inside one
        // block.
        Hashtable tempCards = new Hashtable();
        for (Enumeration e = tag.getChildNodes(); e.hasMoreElements();) {
            XmlElement tagE = (XmlElement) e.nextElement();
            if (tagE.getTagName().equals("acc")) {
                DefaultContent acc = new DefaultContent("CardAcc");
                copyAttributes(tagE, acc);
                // Сopy ACC_ID to ID
                acc.add("ID", acc.getValue("ACC_ID"));
                // Both vectors exist before any card is read, because the card loop picks one of
                // them by tag name.
                acc.add("CARDS", new Vector(), "Vector");
                acc.add("CLOSEDCARDS", new Vector(), "Vector");
                for (Enumeration cardNodes = tagE.getChildNodes();
                     cardNodes.hasMoreElements();) {
                    XmlElement cardElement = (XmlElement) cardNodes.nextElement();
                    // Tags are compared ignoring case, and the later upper-casing of the tag maps
                    // card to CARDS and closedCard to CLOSEDCARDS whatever their case.
                    if (cardElement.getTagName().equalsIgnoreCase("card")
                            || cardElement.getTagName().equalsIgnoreCase("closedCard")) {
                        DefaultContent card = new DefaultContent("Card");
                        copyAttributes(cardElement, card);
                        // Сopy CARD_NUM to ID
                        card.add("ID", card.getValue("CARD_NUM"));

                        //Set card account numner
                        card.add("CARD_ACCOUNT", acc.getValue("ACC_NUMBER"));

                        card.add("ACCOUNTS", new Vector(), "Vector");
                        // If getValue gives null here, Hashtable.get throws NullPointerException,
                        // so each card element needs a CARD_ID.
                        String cardId = card.getValue("CARD_ID");
                        //Check if we have another cards with this ID
                        if (tempCards.get(cardId) == null) {
                            //if such card does not exist yet - add it to cards vector
                            cards.addElement(card);
                            tempCards.put(cardId, card);
                        } else {
                            // A card already seen in this block is reused and the one just built
                            // is dropped, so its CARD_ACCOUNT keeps the first account's number
                            // while its ACCOUNTS gains an entry for each acc that lists it.
                            card = (DefaultContent) tempCards.get(cardId);
                        }

                        //add limits for card
                        card.add("LIMITS", new Vector(), "Vector");

                        // Only limit children, in any case, become limit objects; other tags under
                        // a card are ignored.
                        for (Enumeration limNodes = cardElement.getChildNodes();
                             limNodes.hasMoreElements();) {
                            XmlElement nextLim = (XmlElement) limNodes.nextElement();
                            if (nextLim.getTagName().equalsIgnoreCase("limit")) {
                                DefaultContent limit = new DefaultContent("limit");
                                copyAttributes(nextLim, limit);
                                ((Vector) card.getFieldValue("LIMITS")).addElement(limit);
                            }
                        }

                        ((Vector) acc.getFieldValue(cardElement.getTagName().toUpperCase() + "S")).add(card.copy());

                        ((Vector) card.getFieldValue("ACCOUNTS")).add(acc.copy());

                    }
                }

                // Each acc is appended whether or not it has cards; the lists inside accounts and
                // cards receive the results of copy() rather than the objects held in cards and
                // accounts.
                accounts.add(acc);
            }
        }
    }

    /**
     * Reads only attributes and attr children; nested elements with other tags are skipped.
     */
    private ObjectContent parseContactInfo(XmlElement tag) {

        ObjectContent ci = new ObjectContent();
        copyAttributes(tag, ci);

        for (Enumeration e = tag.getChildNodes(); e.hasMoreElements();) {
            XmlElement element = (XmlElement) e.nextElement();

            if (element.getName().equals("attr")) {
                addAttribute(element, ci);

            }
        }

        return ci;
    }

    /**
     * Builds one bank from its attributes, attr children, ContactInfo, account list and BIC
     * children.
     */
    private ObjectContent parseBank(XmlElement tag, ConfigSection section) {

        ObjectContent bank = new ObjectContent();
        copyAttributes(tag, bank);
        // Starts empty so a bank without ClientAccounts still gets a zero-length Accounts array;
        // if several ClientAccounts appear, only the last one's accounts are kept.
        Vector tempAccounts = new Vector();
        for (Enumeration e = tag.getChildNodes(); e.hasMoreElements();) {

            XmlElement element = (XmlElement) e.nextElement();

            if (element.getName().equals("attr")) {
                addAttribute(element, bank);

            } else if (element.getName().equals("ContactInfo")) {
                bank.add("ContactInfo", parseContactInfo(element), "ObjectContent");

            } else if (element.getName().equals("ClientAccounts")) {
                tempAccounts = parseAccounts(element, section);

            } else if (element.getName().equals("BIC")) {

                // findBankByIbanCode reads IBANK_CODE and getBicList reads BIC_CODE and BIC_ACC,
                // so those fields are set only by a BIC child of the matching type.
                if (element.getAttribute("type").equals("BIC")) {
                    bank.add("BIC_CODE", element.getAttribute("code"), "String");
                    bank.add("BIC_ACC", element.getAttribute("acc"), "String");

                } else if (element.getAttribute("type").equals("SWIFT")) {
                    bank.add("SWIFT_CODE", element.getAttribute("code"), "String");

                } else if (element.getAttribute("type").equals("IBANK")) {
                    bank.add("IBANK_CODE+", element.getAttribute("code"), "String");
                    bank.add("IBANK_CODE", element.getAttribute("code"), "String");

                }

                // Every BIC child, whatever its type, is also stored under its code followed by
                // its type: code 123 and type SWIFT give the key 123SWIFT, which is what
                // findBankByField looks for.
                DefaultContent codes = parseBic(element);
                bank.add(codes.getValue("CODE") + codes.getValue("TYPE"), codes, "DefaultContent");
            }
        }

        Object[] accountArray = new Object[tempAccounts.size()];
        tempAccounts.copyInto(accountArray);

        // Stored as an Object[] under Accounts; getAccounts and getAccount cast it back to that
        // type.
        bank.add("Accounts", accountArray, "Array");


        return bank;
    }

    /**
     * The returned object exposes the BIC element's attributes as CODE, TYPE and so on, which
     * parseBank joins into the lookup key.
     */
    private DefaultContent parseBic(XmlElement xml) {

        DefaultContent bic = new DefaultContent("Cp1251");
        copyAttributes(xml, bic);
        return bic;
    }

    public Object getField(String name) {
        // Reads root only, so bank and card data cannot be reached through this name lookup.
        return this.root.getFieldValue(name);
    }

    public ArrayEnumeration getBanks() {
        return new ArrayEnumeration(banks);
    }

    /**
     * Joins name and value into one key, so findBankByField("123", "SWIFT") matches a bank holding
     * the field 123SWIFT; null when no bank has it.
     */
    public ObjectContent findBankByField(String name, String value) {
        ObjectContent result = null;
        for (int i = 0; i < this.banks.length; i++) {

            if (this.banks[i].getFieldValue(name + value) != null) {
                result = this.banks[i];
                break;
            }
        }
        return result;
    }

    /**
     * Gets bank info by IBANK code
     *
     * @param ibankCode Bank IBANK code
     * @return bank description object
     */
    public ObjectContent findBankByIbanCode(String ibankCode) {
        // ibankCode must not be null, since equals is called on it; the first bank whose
        // IBANK_CODE matches is returned.
        ObjectContent bank = null;

        for (int i = 0; i < this.banks.length; i++) {
            if (ibankCode.equals(this.banks[i].getFieldValue("IBANK_CODE"))) {
                bank = this.banks[i];
                break;
            }
        }

        return bank;
    }

    public ArrayEnumeration getAccounts(String bicCode, String bicType, String filter) {
        // Passes the flag as false, so accounts whose state label marks them unavailable are
        // dropped.
        return getAccounts(bicCode, bicType, filter, false);
    }

    /**
     * Returns accounts list as ArrayEnumeration object
     *
     * @param bicCode bank code (code value)
     * @param bicType bank code type
     * @param filter  acoount filter
     * @return ArrayEnumeration which contains ObjectContents
     */
    public ArrayEnumeration getAccounts(String bicCode, String bicType, String filter,
                                  boolean ignoreNegativeBalanceFilter) {

        Vector permitted = new Vector();

        // With no matching bank the filtering block is skipped and an empty enumeration is
        // returned.
        ObjectContent bank = findBankByField(bicCode, bicType);


        // Reference sections for account types, personal account types and account states; the
        // account-type section is used without a null check, while the other two may be absent.
        ConfigEntry browser = AppContext.getInstance().lookup("resources").getEntry("documentBrowser");
        ConfigSection accTypes = (ConfigSection) browser.getValue("ref/account-type");
        ConfigSection paccTypes = (ConfigSection) browser.getValue("ref/paccount-type");
        ConfigSection accStates = (ConfigSection) browser.getValue("ref/account-state");


        if (bank != null) {
            //Обрабатываем фильтр, если указан
            //Получаем типы счетов, разрешенные
            String confAcc = "";
            String curAcc = "";
            boolean denAcc = false;
            boolean denCur = false;

            boolean filterAcc = false;
            boolean filterCur = false;

            String[][] vals = null;

            // Filter syntax: tokens split by semicolons, TYPE=list and CUR=code, each value
            // optionally prefixed by ! to negate it; a later token of the same kind replaces an
            // earlier one and other tokens are ignored.
            if (filter != null && filter.trim().length() > 0) {
                StringTokenizer tk = new StringTokenizer(filter, ";");

                //Текущий элемент фильтра
                String curElement;
                while (tk.hasMoreTokens()) {

                    curElement = tk.nextToken();
                    //Начинается на TYPE и имеет =

                    if (curElement.startsWith("TYPE=")) {
                        //Разбираем различные значения
                        if (curElement.indexOf("=") != -1) {
                            confAcc = curElement.substring(curElement.indexOf("=") + 1);
                        } else {
                            confAcc = "";
                        }

                        if (confAcc.equals("")) {
                            continue;
                        }
                        //Если начинается на !, то разрешать счета нельзя
                        denAcc = confAcc.startsWith("!");
                        if (denAcc) {
                            confAcc = confAcc.substring(1);
                        }
                        continue;
                    }

                    if (curElement.startsWith("CUR=")) {
                        //Разбираем различные значения
                        if (curElement.indexOf("=") != -1) {
                            curAcc = curElement.substring(curElement.indexOf("=") + 1);
                        } else {
                            curAcc = "";
                        }

                        if (curAcc.equals("")) {
                            continue;
                        }
                        // filterCur is set only for a non-empty value, so a bare CUR= leaves
                        // currency unchecked.
                        filterCur = true;
                        //Если начинается на !, то разрешать счета нельзя
                        denCur = curAcc.startsWith("!");
                        if (denCur) {
                            curAcc = curAcc.substring(1);
                        }
                    }


                }

                //Если задано состояние счета, но не тип счета - считаем, что счета всех типов разрешены с таким состоянием
                Vector types = new Vector();

                //Разбиваем строку разрешенных счетов на отдельные типы
                StringTokenizer tk1 = new StringTokenizer(confAcc, ";#&");

                // The outer split has already removed every semicolon, so only # and & separate
                // type entries here. Each entry may carry a state in parentheses:
                // TYPE=Current#Deposit(Blocked) gives {Current, null} and {Deposit, Blocked}.
                if (!confAcc.equals("")) {
                    while (tk1.hasMoreTokens()) {
                        String[] curToken = new String[2];
                        String nextToken = tk1.nextToken();
                        int first = nextToken.indexOf('(');
                        int last = nextToken.indexOf(')');
                        // Without a well-formed pair of parentheses the whole entry is the type
                        // name and its state stays null.
                        if (first > -1 && last > first) {
                            curToken[1] = nextToken.substring(first + 1, last);
                            nextToken = nextToken.substring(0, first);
                        }
                        curToken[0] = nextToken;
                        types.addElement(curToken);
                    }
                }

                // filterAcc becomes true only when at least one type entry was read, so a filter
                // with only CUR leaves type checks off.
                vals = new String[types.size()][2];
                if (vals.length > 0) {
                    filterAcc = true;
                    types.copyInto(vals);
                }
            }

            // posibleOp is the state label that counts as fully available: the account-state row
            // with ID 2, or the built-in label when that section is missing, in which case opstate
            // gets the same label and every account counts as available.
            String posibleOp = "Все операции";
            if (accStates != null) {
                posibleOp = (String) accStates.lookupValue("VALUE", "ID", "2");
            }
            // Every bank built by parseBank carries this array, possibly empty.
            Object[] accounts = (Object[]) bank.getFieldValue("Accounts");

            for (int i = 0; i < accounts.length; i++) {
                //Следующий счет
                DefaultContent account = (DefaultContent) accounts[i];

                //Схлопываем счета, которые скрыты от пользователя
                if ("-1".equals(account.getFieldValue("EMPLOYEE_STATE"))) {
                    // Accounts with EMPLOYEE_STATE -1 are never returned, whatever the filter or
                    // flag.
                    continue;
                }

                //Если разрешены не все счета, проверяем
                String type = (String) accTypes.lookupValue("VALUE", "ID", account.getValue("TYPE"));
                // A blank label from the account-type section falls back to the personal
                // account-type section when that section exists.
                if (type.length() == 0 && paccTypes != null)
                    type = (String) paccTypes.lookupValue("VALUE", "ID", account.getValue("TYPE"));
                String opstate = accStates == null ? "Все операции" : (String) accStates.lookupValue("VALUE", "ID", account.getValue("STATE"));
                boolean allow = false;

                boolean isAval = true;

                // An account is unavailable only when its state label is non-empty and differs
                // from posibleOp; a missing or blank label counts as available.
                if (!posibleOp.equals(opstate) && opstate != null && opstate.length() != 0) {
                    isAval = false;
                }

                // With an allow list, an entry without a state accepts its type only if the
                // account is available or the flag is set, while an entry with a state accepts its
                // type only in exactly that state. Example: TYPE=Current(Blocked) keeps a Current
                // account labelled Blocked and drops an available Current account.
                if (filterAcc) {
                    //Проверяем на совпадение с разрешенными
                    for (int j = 0; !allow && j < vals.length; j++) {
                        allow = vals[j][0].equals(type);
                        // In deny mode an unavailable account counts as matched unless the flag is
                        // set, so the negation below drops it too, and states in parentheses are
                        // not consulted. With TYPE=!Current, Current accounts are always dropped
                        // and others are kept when available or when the flag is set.
                        if (denAcc) {
                            allow = allow | (!ignoreNegativeBalanceFilter && !isAval);
                        } else {
                            allow = allow & ((vals[j][1] == null && (ignoreNegativeBalanceFilter || isAval))
                                    || opstate.equals(vals[j][1]));
                        }
                    }

                } else {
                    //Все разрешено нам
                    allow = ignoreNegativeBalanceFilter || isAval;
                }

                //Теперь учитываем вид разрешения
                if (denAcc) {
                    // Turns the match into a rejection for a TYPE list prefixed by !.
                    allow = !allow;
                }

                boolean permit;
                //Теперь разбираемся с валютами
                if (!filterCur) {
                    permit = true;
                } else {
                    // CUR holds one code compared exactly, so CUR=USD keeps only USD accounts and
                    // CUR=!USD keeps all others.
                    permit = denCur ? !account.getValue("CURRENCY").equals(curAcc) : account.getValue("CURRENCY").equals(curAcc);
                }
                //Всё! Мы можем добавить счет в результирующий набор в том случае, если allow и permit == true
                if (allow && permit)
                    permitted.addElement(account);
            }

        }

        //Создаем и возвращаем результат работы
        return new ArrayEnumeration(permitted);
    }

    public ArrayEnumeration getAccountItems(String bicCode, String bicType, String filter) {
        // Passes the flag as false, as the three-argument getAccounts does.
        return getAccountItems(bicCode, bicType, filter, false);
    }

    /**
     * Reshapes the accounts chosen by getAccounts into flat rows under new field names, working
     * out the type and state labels again in the same way.
     */
    public ArrayEnumeration getAccountItems(String bicCode, String bicType, String filter,
                                      boolean ignoreNegativeBalanceFilter) {
        ArrayEnumeration result = getAccounts(bicCode, bicType, filter, ignoreNegativeBalanceFilter);
        ConfigEntry browser = AppContext.getInstance().lookup("resources").getEntry("documentBrowser");
        ConfigSection accTypes = (ConfigSection) browser.getValue("ref/account-type");
        ConfigSection paccTypes = (ConfigSection) browser.getValue("ref/paccount-type");
        ConfigSection accStates = (ConfigSection) browser.getValue("ref/account-state");

        String posibleOp = "Все операции";
        if (accStates != null) {
            posibleOp = (String) accStates.lookupValue("VALUE", "ID", "2");
        }


        Vector converted = new Vector();

        for (int i = 0; i < result.size(); i++) {

            DefaultContent acc = new DefaultContent("Cp1251");
            DefaultContent original = (DefaultContent) result.get(i);

            acc.set("IBANK_CODE", original.getValue("IBANK_CODE"));
            // ID repeats IBANK_CODE; the account number goes to NUM instead.
            acc.set("ID", original.getValue("IBANK_CODE"));
            acc.set("NUM", original.getValue("NUMBER"));
            acc.set("CODE_CUR", original.getValue("CURRENCY"));
            acc.set("REMAINDER", original.getValue("REMAINDER"));
            acc.set("CONTRACT_NUM", original.getValue("CONTRACT_NUM"));
            // NAME_CUR is always empty; only the currency code is passed on as CODE_CUR.
            acc.set("NAME_CUR", "");
            acc.set("DEPOSIT_TYPE", original.getValue("DEPOSIT_TYPE"));
            acc.set("FUNDS_HELDS", original.getValue("FUNDS_HELDS"));
            acc.set("LIMIT_OD", original.getValue("LIMIT_OD"));
            acc.set("AVAILABLE_BALANCE", original.getValue("AVAILABLE_BALANCE"));
            acc.set("COMMENTS", original.getValue("COMMENTS"));
            acc.set("CREATE_DATE", original.getValue("CREATE_DATE"));
            acc.set("INT_ACCOUNT", original.getValue("INT_ACCOUNT"));

            String type = (String) accTypes.lookupValue("VALUE", "ID", original.getValue("TYPE"));
            if (type.length() == 0 && paccTypes != null)
                type = (String) paccTypes.lookupValue("VALUE", "ID", original.getValue("TYPE"));
            String opstate = accStates == null ? "Все операции" : (String) accStates.lookupValue("VALUE", "ID", original.getValue("STATE"));

            boolean isAval = true;

            if (!posibleOp.equals(opstate) && opstate != null && opstate.length() != 0) {
                isAval = false;
            }

            // Unavailable accounts get their state appended, so type Current with state Blocked
            // becomes Current(Blocked); available ones show the bare type.
            acc.set("TYPE", type + (isAval ? "" : ("(" + opstate + ")")));

            converted.addElement(acc);
        }

        return new ArrayEnumeration(converted);
    }

    /**
     * Returns list of account numbers as ArrayEnumeration object which contains Strings
     *
     * @param bicCode bank code (code value)
     * @param bicType bank code type
     * @param filter  allowed accounts filter
     * @return ArrayEnumeration of account numbers
     */
    public ArrayEnumeration getAccountNumbers(String bicCode, String bicType, String filter) {
        // Uses the three-argument getAccounts, so unavailable accounts are left out.
        ArrayEnumeration result = getAccounts(bicCode, bicType, filter);

        Vector accountVector = new Vector();

        for (int i = 0; i < result.size(); i++) {

            String next = ((DefaultContent) result.get(i)).getValue("NUMBER");
            accountVector.addElement(next);
        }

        return new ArrayEnumeration(accountVector);
    }


    /**
     * One row per bank in document order, with ID and BIC both set to BIC_CODE, ACC from BIC_ACC
     * and NAME from the bank's upper-cased NAME field.
     */
    public ArrayEnumeration getBicList() {
        Vector bicList = new Vector();
        ArrayEnumeration banks = getBanks();

        while (banks.hasMoreElements()) {

            ObjectContent bank = (ObjectContent) banks.nextElement();

            DefaultContent current = new DefaultContent("Cp1251");
            current.set("ID", (String) bank.getFieldValue("BIC_CODE"));
            current.set("BIC", (String) bank.getFieldValue("BIC_CODE"));
            current.set("ACC", (String) bank.getFieldValue("BIC_ACC"));
            current.set("NAME", (String) bank.getFieldValue("NAME"));

            bicList.addElement(current);
        }

        return new ArrayEnumeration(bicList);
    }


    /**
     * Searches one bank's accounts with no filter and the flag set, so unavailable accounts are
     * found but EMPLOYEE_STATE -1 accounts are not; returns the first with that NUMBER, or null.
     */
    public ObjectContent findAccountByNumber(String accountNum, String bcode, String btype) {

        ArrayEnumeration all = getAccounts(bcode, btype, null, true);
        ObjectContent result = null;
        for (int i = 0; i < all.size(); i++) {

            if (((DefaultContent) all.get(i)).getValue("NUMBER").equals(accountNum)) {
                result = (ObjectContent) all.get(i);
                break;
            }
        }

        return result;
    }

    public ObjectContent findAccountByNumberAndBank(String number, String filter,
                                                    String bcode, String btype) {

        // Like findAccountByNumber, but the filter still applies; the flag only stops availability
        // from excluding accounts.
        ArrayEnumeration all = getAccounts(bcode, btype, filter, true);
        ObjectContent result = null;
        for (int i = 0; i < all.size(); i++) {

            if (((DefaultContent) all.get(i)).getValue("NUMBER").equals(number)) {
                result = (ObjectContent) all.get(i);
                break;
            }
        }

        return result;
    }

    /**
     * Finds client`s account by iBank account code
     *
     * @param accountCode iBank account code
     * @return ObjectContent which contains account parameters; null if account is not found
     */
    public ObjectContent findAccountByIbanCode(String accountCode) {
        // A null code returns null at once. Each bank is searched through getAccounts by its
        // BIC_CODE and type BIC, so hidden accounts are skipped, and a bank sharing its BIC_CODE
        // with an earlier bank resolves to that earlier bank.
        if (accountCode != null) {
            for (int i = 0; i < this.banks.length; i++) {
                ArrayEnumeration accounts = getAccounts((String) this.banks[i].getFieldValue("BIC_CODE"), "BIC", null, true);

                while (accounts.hasMoreElements()) {
                    DefaultContent tempAccount = (DefaultContent) accounts.nextElement();

                    if (accountCode.equals(tempAccount.getValue("IBANK_CODE"))) {
                        return tempAccount;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Searches the cards list by CARD_NUM and returns the object held there, not one of the copies
     * inside a card account.
     */
    public ObjectContent findCardByNumber(String numberId) {

        for (int i = 0; i < cards.size(); ++i) {
            if (((DefaultContent) cards.elementAt(i)).getValue("CARD_NUM").equals(numberId)) {
                return (ObjectContent) cards.elementAt(i);
            }
        }
        return null;
    }

    /** The account with that NUMBER, of any bank, or the card account with that ACC_NUMBER, or null. */
    public ObjectContent getAccount(String number) {
        // Scans the raw Accounts arrays rather than going through getAccounts, so EMPLOYEE_STATE,
        // filters and availability play no part; bank accounts are checked before card accounts.
        for (int i = 0; i < this.banks.length; i++) {
            Object[] bankAccounts = (Object[]) this.banks[i].getFieldValue("Accounts");
            for (int j = 0; j < bankAccounts.length; j++) {
                if (number.equals(((DefaultContent) bankAccounts[j]).getValue("NUMBER"))) {
                    return (ObjectContent) bankAccounts[j];
                }
            }
        }
        for (int i = 0; i < accounts.size(); ++i) {
            if (number.equals(((DefaultContent) accounts.elementAt(i)).getValue("ACC_NUMBER"))) {
                return (ObjectContent) accounts.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Searches card accounts only and returns the first whose ACC_ID matches.
     */
    public ObjectContent findAccountById(String accId) {
        for (int i = 0; i < accounts.size(); ++i) {
            if (((DefaultContent) accounts.elementAt(i)).getValue("ACC_ID").equals(accId)) {
                return (ObjectContent) accounts.elementAt(i);
            }
        }
        return null;
    }

    public ArrayEnumeration getCardsByAccountId(String cardAccId) {
        // Gives only the CARDS vector, so closed cards are not included; null means no account has
        // that ACC_ID, while an account without cards gives an empty enumeration.
        for (int i = 0; i < accounts.size(); ++i) {
            DefaultContent tempAcc = ((DefaultContent) accounts.elementAt(i));
            if (tempAcc.getValue("ACC_ID").equals(cardAccId)) {
                return new ArrayEnumeration((Vector) tempAcc.getFieldValue("CARDS"));
            }
        }
        return null;
    }

    /**
     * Null means no card has that CARD_ID; a found card yields its LIMITS vector.
     */
    public ArrayEnumeration getLimitsByCardId(String cardId) {
        for (int i = 0; i < cards.size(); ++i) {
            DefaultContent tempCard = ((DefaultContent) cards.elementAt(i));
            if (tempCard.getValue("CARD_ID").equals(cardId)) {
                return new ArrayEnumeration((Vector) tempCard.getFieldValue("LIMITS"));
            }
        }
        return null;
    }

    /**
     * A null or empty filter returns every card; otherwise TYPE= and STATE= tokens, each
     * optionally starting with !, narrow the result, and a later token of the same kind replaces
     * an earlier one.
     */
    public ArrayEnumeration filterCards(String filter) {
        Vector matched = new Vector();
        if (filter == null || filter.equals("")) {
            return new ArrayEnumeration(cards);
        }
        StringTokenizer tk = new StringTokenizer(filter, ";");
        String curElement;

        String cardsTypes = "";
        boolean denCardsTypes = false;
        String cardsStates = "";
        boolean denCardsStates = false;

        while (tk.hasMoreTokens()) {

            curElement = tk.nextToken();
            //Начинается на TYPE и имеет =

            if (curElement.startsWith("TYPE=")) {
                //Разбираем различные значения
                cardsTypes = curElement.substring(curElement.indexOf("=") + 1);
                //Если начинается на !, то разрешать счета нельзя
                denCardsTypes = cardsTypes.startsWith("!");
                if (denCardsTypes) {
                    cardsTypes = cardsTypes.substring(1);
                }
                continue;
            }

            if (curElement.startsWith("STATE=")) {
                //Разбираем различные значения
                cardsStates = curElement.substring(curElement.indexOf("=") + 1);
                //Если начинается на !, то разрешать счета нельзя
                denCardsStates = cardsStates.startsWith("!");
                if (denCardsStates) {
                    cardsStates = cardsStates.substring(1);
                }
            }

        }

        DefaultContent tempCard;

        String cardType = "";
        String cardState = "";

        for (int i = 0; i < cards.size(); ++i) {
            tempCard = (DefaultContent) cards.elementAt(i);
            cardType = tempCard.getValue("CARD_TYPE");
            cardState = tempCard.getValue("CARD_STATE");

            //Для начала проверяем типы
            if (cardsTypes.equals("") || denCardsTypes ^ (cardsTypes.indexOf(cardType) != -1)) {
                //Теперь проверяем состояние карты
                if (cardsStates.equals("") || denCardsStates ^ (cardsStates.indexOf(cardState) != -1)) {
                    matched.addElement(tempCard);
                }
            }

        }
        return new ArrayEnumeration(matched);
    }

    /**
     * Same scheme as filterCards, applied to card accounts: CUR, STATE and MFO tokens are checked
     * against CURR, ACC_STATE and MFO, which differ from the CURRENCY field used by getAccounts.
     */
    public ArrayEnumeration filterAccounts(String filter) {
        Vector matched = new Vector();
        if (filter == null || filter.equals("")) {
            return new ArrayEnumeration(accounts);
        }
        StringTokenizer tk = new StringTokenizer(filter, ";");
        String curElement;

        String currency = "";
        boolean denCurrency = false;
        String accState = "";
        boolean denAccState = false;
        String accMfo = "";
        boolean denAccMfo = false;

        while (tk.hasMoreTokens()) {

            curElement = tk.nextToken();
            //Начинается на CUR, STATE или MFO и имеет =

            if (curElement.startsWith("CUR=")) {
                //Разбираем различные значения
                currency = curElement.substring(curElement.indexOf("=") + 1);
                //Если начинается на !, то разрешать счета нельзя
                denCurrency = currency.startsWith("!");
                if (denCurrency) {
                    currency = currency.substring(1);
                }

            } else if (curElement.startsWith("STATE=")) {
                //Разбираем различные значения
                accState = curElement.substring(curElement.indexOf("=") + 1);
                //Если начинается на !, то разрешать счета нельзя
                denAccState = accState.startsWith("!");
                if (denAccState) {
                    accState = accState.substring(1);
                }
            } else if (curElement.startsWith("MFO=")) {
                //Разбираем различные значения
                accMfo = curElement.substring(curElement.indexOf("=") + 1);
                //Если начинается на !, то разрешать счета нельзя
                denAccMfo = accMfo.startsWith("!");
                if (denAccMfo) {
                    accMfo = accMfo.substring(1);
                }
            }
        }

        DefaultContent tempAccount;
        String valute = "";
        String state = "";
        String mfo = "";

        for (int i = 0; i < accounts.size(); ++i) {
            tempAccount = (DefaultContent) accounts.elementAt(i);
            valute = tempAccount.getValue("CURR");
            state = tempAccount.getValue("ACC_STATE");
            mfo = tempAccount.getValue("MFO");

            //Для начала проверяем валюту
            if (currency.equals("") || denCurrency ^ (currency.indexOf(valute) != -1)) {
                //Теперь проверяем состояние счета
                if (accState.equals("") || denAccState ^ (accState.indexOf(state) != -1)) {
                    if (accMfo.equals("") || denAccMfo ^ (accMfo.indexOf(mfo) != -1)) {
                        matched.addElement(tempAccount);
                    }
                }
            }
        }
        return new ArrayEnumeration(matched);
    }

    public ArrayEnumeration getCards() {
        return new ArrayEnumeration(cards);
    }

    public ArrayEnumeration getAllAccounts() {
        return new ArrayEnumeration(accounts);
    }


    /**
     * Параметры пользователя
     */
    private void parsePermissions(XmlElement ad) {
        // Each child with a NAME attribute is stored, with r given as the fallback for PERM; a
        // repeated NAME keeps the last PERM, since Hashtable.put replaces the old value.
        for (Enumeration e = ad.getElements(); e.hasMoreElements();) {
            XmlElement cp = (XmlElement) e.nextElement();
            String name = cp.getAttributeValue("NAME");
            if (name != null) {
                String perm = cp.getAttributeValue("PERM", "r");
                this.permissions.put(name, perm);
            }
        }
    }


    /**
     * @return true - have permitions, false - don't have
     */
    public boolean hasPermission(String functionName, String permType) {
        // True when the function is listed and permType occurs in its letters: with rw stored,
        // both r and w pass, while an unlisted function always gives false.
        String perm = (String) this.permissions.get(functionName);

        boolean result = perm != null && perm.indexOf(permType) != -1;

        return result;
    }

    /**
     * Returns field names list which are located in the root node of client info document
     *
     * @return root node field name list
     */
    public ArrayEnumeration getFieldNames() {
        // Names follow the order of root's key index, from 0 to getNumKeys minus one.
        int keys = this.root.getNumKeys();
        Vector names = new Vector();

        for (int i = 0; i < keys; i++) {
            names.add(this.root.getKey(i));
        }

        return new ArrayEnumeration(names);
    }

}
