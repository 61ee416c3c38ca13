/*
 * Applies a bank reply carrying reference-book updates to the local database. The constructor
 * re-encodes the XML to Cp1251 and parses it again. process then records the versions, applies
 * save and delete items for account mappings and content articles, logs row counts, and finally
 * hands the refs section to processRefs. The private helpers share the one DatabaseConnection:
 * saveOrUpdate inserts when its query finds nothing and otherwise updates the first match, and
 * readContentValues turns numbered attributes into an array.
 */
package com.melrinia.sinker.sync;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.Acc2StructPay;
import com.melrinia.sinker.core.ClientRefsRegistry;
import com.melrinia.sinker.core.StructPay;
import com.melrinia.sinker.core.StructPayRefs;
import com.melrinia.sinker.core.StructPayVersions;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * StructPayResponse - класс для обработки ответа со стороны Банка.
 * Перекодировка ответа. Удаление, добавление указанных в ответе статей
 * в соответствующие таблицы БД, изменения информации об актуальности справочника.
 */
public class StructPayResponse {

    private XmlElement document;
    private DatabaseConnection store;


    public StructPayResponse(DatabaseConnection aStore, XmlElement aXml) {
        store = aStore;
        /* перекодировка XML */
        document = new XmlElement().parse(CodecUtils.reencodeToCp1251(aXml.toString()));
    }

    /**
     * Преобразование ответа
     *
     * @throws DocSyncException
     */
    public void process() throws DocSyncException {
        Handler.writeLog("[StructPayResponse] : processStructPay [XML] = "
                + document);

        if (document == null) return;

        // коллекция записей для StructPayRefs
        SortableObjectSet qs = store. query(new ObjectQuery(StructPayRefs.class, null));
        // Only logs the existing refs rows; qs is reused below for the final counts.
        for (int i=0;i<qs.size();i++){
            Handler.writeLog("[StructPayResponse] : StructPayRefs " + qs.getObject(i));
        }

        // версии справочников
        SortableObjectSet qr;
        StructPay st;
        int vPos = 0;
        StructPayVersions vs = null;
        SortableObjectSet qv;
        boolean ver_exist = true;
        qv = store.query(new ObjectQuery(StructPayVersions.class, null));
        // With no version row yet, the account mappings, contents and refs tables are all emptied
        // so the reply is applied to a clean state, and a fresh version object is prepared for
        // insertion.
        if (qv.size() == 0) {
            ver_exist = false;
            vs = new StructPayVersions();
            store.deleteByQuery(new ObjectQuery(Acc2StructPay.class, null));
            store.deleteByQuery(new ObjectQuery(StructPay.class, null));
            store.deleteByQuery(new ObjectQuery(StructPayRefs.class, null));
        } else {
            vs = (StructPayVersions) qv.getObject(0);
        }
        // A non-numeric version attribute makes parseInt throw before the version row is written.
        vs.acc2StructPayVersion = Integer.parseInt(document.getChild("accounts")
                .getAttribute("version"));
        vs.structPayVersion = Integer.parseInt(document.getChild("contents")
                .getAttribute("version"));

        // The first existing version row is overwritten under its own key rather than a second row
        // being added.
        if (ver_exist) {
            store.update(qv.getKey(0), qv.getObject(0));
        } else {
            store.insert(vs);
        }

        // Account mappings are matched by their id attribute: a save-item with a known id
        // overwrites that row, otherwise a new row is inserted.
        Enumeration rs = document.getChild("accounts").getChildrenNamed("save-item");
        while (rs.hasMoreElements()) {
            XmlElement r = (XmlElement) rs.nextElement();
            Acc2StructPay a = new Acc2StructPay();
            a.id = Long.parseLong(r.getAttribute("id"));
            a.bic = r.getValue("bic");
            a.account = r.getValue("account");
            a.category = Integer.parseInt(r.getAttribute("category"));
            a.structPayName = r.getValue("struct_pay_name");
            saveOrUpdate(a, new ObjectQuery(Acc2StructPay.class, "id=={0}", new Object[] {new Long(a.id) }));
        }

        // Deletes run after saves, so an id listed in both save-item and delete-item ends up
        // removed.
        rs = document.getChild("accounts").getChildrenNamed("delete-item");
        while (rs.hasMoreElements()) {
            XmlElement r = (XmlElement) rs.nextElement();
            Long a_id = new Long(r.getAttribute("id"));
            ObjectQuery rq = new ObjectQuery(Acc2StructPay.class, "id=={0}");
            rq.setParameter(0, a_id);
            store.deleteByQuery(rq);
            Handler.writeLog("[StructPayResponse] : Удалена статья справочника Acc2StructPay с id=" + a_id);
        }


        // коллекция записей для StructPay
        rs = document.getChild("contents").getChildrenNamed("save-item");
        while (rs.hasMoreElements()) {
            XmlElement r = (XmlElement) rs.nextElement();
            st =new StructPay();
            st.id = Long.parseLong(r.getAttribute("id"));
            st.structPayName = r.getAttribute("struct_pay_name");
            st.locale = r.getAttribute("locale");
            // The content element's text is Base64 and is stored decoded.
            st.content = Base64Encoder.decode(r.getChild("content").getText());
            // Content articles are matched by name and locale rather than by id, so a save-item
            // with a new id but an existing name and locale overwrites that row.
            ObjectQuery rq = new ObjectQuery(StructPay.class, "structPayName=={0} && locale=={1}");
            rq.setParameter(0, st.structPayName);
            rq.setParameter(1, st.locale);
            qr = store.query(rq);
            saveOrUpdate(st, rq);
        }

        rs = document.getChild("contents").getChildrenNamed("delete-item");
        while (rs.hasMoreElements()) {
            XmlElement r = (XmlElement) rs.nextElement();
            Long st_id = new Long(r.getAttribute("id"));
            ObjectQuery rq = new ObjectQuery(StructPay.class, "id=={0}");
            rq.setParameter(0, st_id);
            store.deleteByQuery(rq);
            Handler.writeLog("[StructPayResponse] : Удалена статья справочника StructPay с id=" + st_id);
        }

        qs = store.query(new ObjectQuery(Acc2StructPay.class, null));
        Handler.writeLog("[StructPayResponse] : Acc2StructPay count = " + qs.size());

        qs = store.query(new ObjectQuery(StructPay.class, null));
        Handler.writeLog("[StructPayResponse] : StructPay count = " + qs.size());

        qs = store.query(new ObjectQuery(StructPayVersions.class, null));
        Handler.writeLog("[StructPayResponse] : StructPayVersions count = "
                + qs.size());

        processRefs(document);

    }


    /**
     * For each refs/ref element, every child is applied as a command: add and update both go
     * through saveOrUpdate keyed by ref name and child id, delete removes the matching row, and
     * other names are only logged. The registry row for the ref name then gets the version
     * attribute, inserted if absent. Afterwards each refs/delete-ref removes both that ref's rows
     * and its registry entry.
     */
    private void processRefs(XmlElement d) throws DocSyncException {
        Enumeration rs = d.getChildrenNamed("refs/ref");
        while (rs.hasMoreElements()) {
            XmlElement r = (XmlElement) rs.nextElement();
            String name = r.getAttribute("name");
            int version = Integer.parseInt(r.getAttribute("version"));
            ObjectQuery rq = new ObjectQuery(StructPayRefs.class,
                    "name=={0} && externalId=={1}");
            rq.setParameter(0, name);

            // One StructPayRefs object serves all children of this ref; externalId and content are
            // overwritten for each child before it is saved.
            StructPayRefs a = new StructPayRefs();
            a.name = name;
            Enumeration rs1 = r.getChildrenNamed("*");
            while (rs1.hasMoreElements()) {
                XmlElement ch = (XmlElement) rs1.nextElement();
                a.externalId = Long.parseLong(ch.getAttribute("id"));
                // The query's second parameter is reset per child so the match uses that child's
                // id.
                rq.setParameter(1, new Long(a.externalId));
                String cmd = ch.getName();
                if ("add".equals(cmd) || "update".equals(cmd)) {
                    a.content = readContentValues(ch.getChild("content"));
                    this.saveOrUpdate(a, rq);
                } else if ("delete".equals(cmd)) {
                    logAndDelete(rq);
                } else {
                    Handler
                            .writeLog("[StructPayResponse] : Неизвестная команда : "
                                    + cmd);
                }
            }

            ClientRefsRegistry reg = new ClientRefsRegistry();
            reg.name = name;
            Handler.writeLog("[StructPayResponse] : ClientRefsRegistry.name = " + reg.name);
            ObjectQuery q_reg = new ObjectQuery(ClientRefsRegistry.class, "name=={0}");
            q_reg.setParameter(0, reg.name);
            SortableObjectSet qs = store.query(q_reg);
            if (qs.size() == 0) {
                reg.version = version;
                store.insert(reg);
            } else {
                reg = (ClientRefsRegistry) qs.getObject(0);
                reg.version = version;
                store.update(qs.getKey(0), reg);
            }

        }

        rs = d.getChildrenNamed("refs/delete-ref");
        while (rs.hasMoreElements()) {
            XmlElement r = (XmlElement) rs.nextElement();
            String name = r.getAttribute("name");
            deleteRefByName(name);
        }
    }

    /**
     * Removes the ref's rows first, then its registry entry, both matched by exact name.
     */
    private void deleteRefByName(String name) throws DocSyncException {
        /* удаление содержимого текущего справочника */
        ObjectQuery rq = new ObjectQuery(StructPayRefs.class, "name=={0}");
        rq.setParameter(0, name);
        store.deleteByQuery(rq);
        Handler.writeLog("[StructPayResponse] : Удален справочник с названием " + name);

        /* удаление информации о текущем справочнике из клиентского реестра*/
        ObjectQuery rq_reg = new ObjectQuery(ClientRefsRegistry.class, "name=={0}");
        rq_reg.setParameter(0, name);
        store.deleteByQuery(rq_reg);
        Handler.writeLog("[StructPayResponse] : Удалена информация о справочнике с названием " + name + " из клиентского реестра");
    }


    /**
     * Only the first match is updated; if the query matches several rows the rest stay as they
     * are.
     */
    private void saveOrUpdate(Object o, ObjectQuery rq) throws DocSyncException {
        SortableObjectSet qs = store.query(rq);
        if (qs.size() == 0) {
            Handler.writeLog("[StructPayResponse] : Добавлена статья: " + o);
            store.insert(o);
        } else {
            Handler.writeLog("[StructPayResponse] : Обновлена статья: " + o);
            store.update(qs.getKey(0), o);
        }
    }

    private void logAndDelete(ObjectQuery rq) throws DocSyncException {
        Handler.writeLog("[StructPayRefs] : delete topic " + rq);
        store.deleteByQuery(rq);
    }


    /**
     * Each attribute name is a one-character prefix followed by an index, and its value lands at
     * that index; for example c0='x' and c2='y' give [x, null, y], since the vector grows to idx+1
     * and gaps stay null. Attribute order does not matter.
     */
    private Object[] readContentValues(XmlElement d) {
        Vector v = new Vector();
        Enumeration e = d.getAttributeNames();
        while (e.hasMoreElements()) {
            String an = (String) e.nextElement();
            String av = d.getAttribute(an);
            int idx = Integer.parseInt(an.substring(1));
            if (idx >= v.size())
                v.setSize(idx + 1);
            v.setElementAt(av, idx);
        }
        return toArray(v);
    }

    /**
     * Copies in order, keeping the null gaps left by readContentValues.
     */
    private Object[] toArray(Vector vec) {
        int n = vec.size();
        Object[] arr = new Object[n];
        for (int i = 0; i < n; i++) {
            arr[i] = vec.elementAt(i);
        }
        return arr;
    }

}
