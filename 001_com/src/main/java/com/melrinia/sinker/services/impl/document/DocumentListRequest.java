package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.core.document.Status;

import java.util.Date;
import java.util.List;

/**
 * Parameters of a document list: period, statuses, filter and query, the fields to return, or
 * the listener/notifier whose linked documents are listed.
 */
public class DocumentListRequest {

    private Date bdate;
    private Date edate;
    private List<Status> statuses;
    private String query;
    private String filterId;
    private Long listenerId;
    private Long notifierId;
    private String listenerType;
    private List<FieldInfoRequest> fields;

    public Date getBdate() {
        return bdate;
    }

    public Date getEdate() {
        return edate;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public String getQuery() {
        return query;
    }

    public String getFilterId() {
        return filterId;
    }

    public Long getListenerId() {
        return listenerId;
    }

    public Long getNotifierId() {
        return notifierId;
    }

    public String getListenerType() {
        return listenerType;
    }

    public List<FieldInfoRequest> getFields() {
        return fields;
    }
}
