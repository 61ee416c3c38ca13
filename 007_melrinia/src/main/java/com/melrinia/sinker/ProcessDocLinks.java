package com.melrinia.sinker;

/**
 * HANDLE_DOC_LINKS: links a notifier document to a listener document or removes the link
 * (ACTION add/remove); DocLinkProcessor does the work.
 */
class ProcessDocLinks extends DataLoaderHandler {

    ProcessDocLinks() {
        super(new DocLinkProcessor());
    }
}
