/*
 * Saves a document of the required "docType" from the required "content" map through DocumentSaver
 * on the client DAO. It then reloads the document through DocumentLoader with both DAOs to report
 * what was stored. The optional parameters are "observers", "clientComment" and "id", and "id" is
 * passed to the save request as the document id. The response holds docType, id, version and
 * status, plus observers when the reloaded document has any.
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import com.melrinia.pc_banking.engine.DocumentSaver;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.notification_statistic.ChannelType;
import com.melrinia.sinker.services.impl.document.DocumentLoader;
import com.melrinia.sinker.services.impl.document.DocumentResponse;
import com.melrinia.sinker.services.impl.document.ObserveAddress;
import com.melrinia.sinker.services.impl.document.model.SaveDocumentRequest;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Команда для сохранения документа.
 */
public class SaveDocumentCommand implements ICommand {

    private final IJeevesDao iBankDao;
    private final IJeevesDao clientDao;

    public SaveDocumentCommand(final IJeevesDao iBankDao, final IJeevesDao clientDao) {
        this.iBankDao = iBankDao;
        this.clientDao = clientDao;
    }

    @Override
    public CommandResponse execute(final CommandRequest request, final List<CommandResponse> responses) throws Exception {
        final String docType = request.getRequiredValue("docType", String.class, responses);
        // Passing Map.class checks only the outer type; the key and value types of content are not
        // checked.
        final Map<String, Object> content = request.getRequiredValue("content", Map.class, responses);
        // Each observer is a map whose "addressType" holds a decimal channel id and whose
        // "address" holds the address; a missing or non-numeric addressType fails in
        // Integer.parseInt.
        final List<Map<String, String>> observerList = request.getValue("observers", List.class, responses);
        final List<ObserveAddress> observeAddresses = observerList == null
                ? new ArrayList<ObserveAddress>()
                : observerList.stream()
                    .map(observerMap -> {
                        final int addressTypeId = Integer.parseInt(observerMap.get("addressType"));
                        final String address = observerMap.get("address");
                        final ObserveAddress observeAddress = new ObserveAddress();
                        observeAddress.setAddress(address);
                        // The numeric channel id is mapped through ChannelType.getValueOf and
                        // stored by constant name.
                        observeAddress.setType(ChannelType.getValueOf(addressTypeId).name());
                        return observeAddress;
                    })
                    .distinct()
                    .collect(Collectors.toList());
        final SaveDocumentRequest saveRequest = new SaveDocumentRequest();
        saveRequest.setContent(content);
        saveRequest.setObserveAddresses(observeAddresses);
        saveRequest.setClientComment(request.getValue("clientComment", String.class, responses));
        saveRequest.setDocId(request.getValue("id", String.class, responses));
        saveRequest.setContentType(ContentType.DOCUMENT);
        final DocumentSaver documentSaver = new DocumentSaver();
        final Long oid = documentSaver.saveDocument(saveRequest, docType, clientDao);
        // The reload uses the saved oid as a string, so the reported fields come from the stored
        // document rather than from the request.
        final DocumentResponse response = new DocumentLoader().prepareDocumentResponse(iBankDao, clientDao, docType, String.valueOf(oid));
        final CommandResponse result = new CommandResponse(request);
        result.setValue("docType", docType);
        result.setValue("id", response.getId());
        // version is stored as a string so that later references can read it with String.class.
        result.setValue("version", String.valueOf(response.getVersion()));
        result.setValue("status", response.getStatus());
        // With an empty observer list the "observers" key is never set, so a reference to it reads
        // as null.
        if (!response.getObserveAddresses().isEmpty()) {
            final List<ObserveAddress> addressList = response.getObserveAddresses();
            final List<Map<String, String>> value = new ArrayList<Map<String, String>>();
            // Each observer gets its own map with the two keys, so every observer appears in the
            // result.
            for (final ObserveAddress address : addressList) {
                final Map<String, String> item = new HashMap<String, String>();
                item.put("addressType", String.valueOf(address.getType()));
                item.put("address", address.getAddress());
                value.add(item);
            }
            result.setValue("observers", value);
        }
        return result;
    }

}
