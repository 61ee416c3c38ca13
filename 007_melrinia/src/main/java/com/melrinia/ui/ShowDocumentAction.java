/*
 * Action that opens a document through the Lisp script layer. It registers a listener with
 * DocumentRemover, loads the show_document module from a bundled resource, and calls its
 * show-document function with the document's class, id and state.
 */
package com.melrinia.ui;

import com.melrinia.util.LispInterpreter;

import com.melrinia.sinker.DocumentEvent2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

class ShowDocumentAction implements ActionListener 
      {
         final DocumentEvent2 documentSource;
         final ReportPanel2 owner;
         
         ShowDocumentAction(ReportPanel2 owner, DocumentEvent2 documentSource)
         {
            this.owner = owner;
            this.documentSource = documentSource;
         }
         
         public void actionPerformed(ActionEvent arg0)
         {
            try
            {
               DocumentRemover.addListener(new DisableAllListener(this));
               // The module is loaded again on every click, before the call that depends on it.
               LispInterpreter.getInstance().loadModule("show_document", ReportPanel2.class.getResourceAsStream("rc/show_document.lisp"));
               Vector args = new Vector();
               args.addElement(documentSource.getDocumentClass());
               args.addElement(documentSource.getDocumentId());
               args.addElement(documentSource.getDocumentState());
               AppContext2.invokeScriptVector("show_document.show-document", args);
            }
            catch (Exception e)
            {
               // Errors are printed and not rethrown, so the user gets no message when opening
               // fails.
               e.printStackTrace();
            }
         }
      }
