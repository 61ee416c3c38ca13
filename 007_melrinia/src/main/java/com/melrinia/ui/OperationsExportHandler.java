/*
 * Handles a request to export account operations to a file in the CSV, _1C or IBANK2 format.
 * handle validates the date range and the account list in the request context, then builds one
 * extract request per account with shared dates, filters and sort state. It runs the batch
 * processor for the chosen format into an in-memory buffer and reads the result for each account.
 * The buffer is written to the FILE path only when at least one account did not fail. The response
 * carries a HEADER map with per-account statuses, the empty flag and, for IBANK2 with PDS enabled,
 * operator key ids.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class OperationsExportHandler implements RequestHandler {
   public Response handle(ServiceRequest request) throws ServiceException {
      Properties params = request.parameters;
      Date beginDate = this.parseDate(params.getProperty("BEGIN_DATE"));
      Date endDate = this.parseDate(params.getProperty("END_DATE"));
      // Equal dates pass; only a begin date strictly after the end date is rejected.
      if (beginDate.after(endDate)) {
         throw new ServiceException(4, Messages.getMessage("BeginDateAfterEndDate"));
      } else {
         ExportFormat format = ExportFormat.fromName(params.getProperty("EXPORT_FORMAT"));
         String sortState = params.getProperty("COLUMN_SORT_STATE");
         // The context must be a non-empty Vector of account entries; a null or empty context ends
         // the request before any export runs.
         if (request.context == null) {
            throw new ServiceException(4, Messages.getMessage("AccountDataIsMissing"));
         } else {
            Vector accounts = (Vector)request.context;
            if (accounts.isEmpty()) {
               throw new ServiceException(4, Messages.getMessage("AccountDataIsMissing"));
            } else {
               ArrayList extractRequests = new ArrayList();
               Map filters = this.buildFilters(params);
               Iterator accountIterator = accounts.iterator();

               while(accountIterator.hasNext()) {
                  KeyValueContent account = (KeyValueContent)accountIterator.next();
                  OpersExportInfo extractRequest = new OpersExportInfo();
                  // Ids go through toString and Long.valueOf, so both numeric and text values such
                  // as 42 are accepted.
                  extractRequest.setOrganizationId(Long.valueOf(account.get("ORG_ID").toString()));
                  extractRequest.setAccountId(Long.valueOf(account.get("ACC_ID").toString()));
                  extractRequest.setExternal((Boolean)account.get("IS_EXTERNAL"));
                  extractRequest.setStartDate(beginDate);
                  extractRequest.setEndDate(endDate);
                  // Every account shares the same filter map instance and the same sort state.
                  extractRequest.setExtendedFilter(filters);
                  extractRequest.setColumnSortState(sortState);
                  extractRequests.add(extractRequest);
               }

               Map results;
               try {
                  // Output is collected in memory first, so nothing is written when every account
                  // fails.
                  ByteArrayOutputStream exported = new ByteArrayOutputStream();
                  Throwable primaryError = null;

                  try {
                     // Each format uses its own DocumentBatchProcessor method; each returns a map
                     // from extract request to that account's result.
                     switch(format) {
                     case CSV:
                        results = (new DocumentBatchProcessor()).processBatch(extractRequests, exported);
                        break;
                     case _1C:
                        results = (new DocumentBatchProcessor()).processBatchGrouped(extractRequests, exported);
                        break;
                     case IBANK2:
                        results = (new DocumentBatchProcessor()).processBatchStreamed(extractRequests, exported);
                        break;
                     default:
                        // Thrown inside the try, this is caught by the outer handler and surfaces
                        // as ExportOperationsError.
                        throw new ServiceException(4, Messages.getMessage("UnsupportedMachineExportFormat", format.getName()));
                     }

                     HashMap header = new HashMap();
                     // Stays true only when there are no results or every result is ERROR.
                     boolean fileEmpty = true;
                     HashSet operatorKeyIds = new HashSet();
                     Iterator resultIterator = results.entrySet().iterator();

                     while(true) {
                        // Once every result has been read, the file is written and the header is
                        // placed into the response.
                        if (!resultIterator.hasNext()) {
                           String fileName = params.getProperty("FILE");
                           // An empty export leaves any existing file at the FILE path untouched.
                           if (!fileEmpty) {
                              FileOutputStream fileOut = new FileOutputStream(new File(fileName));
                              Throwable writeError = null;

                              // The try/finally closes the stream and attaches a close failure to
                              // a write failure as a suppressed exception.
                              try {
                                 fileOut.write(exported.toByteArray());
                              } catch (Throwable e) {
                                 writeError = e;
                                 throw e;
                              } finally {
                                 if (fileOut != null) {
                                    if (writeError != null) {
                                       try {
                                          fileOut.close();
                                       } catch (Throwable closeError) {
                                          writeError.addSuppressed(closeError);
                                       }
                                    } else {
                                       fileOut.close();
                                    }
                                 }

                              }
                           }

                           if (!operatorKeyIds.isEmpty()) {
                              // Ids are joined with semicolons in HashSet iteration order, so
                              // their order is not fixed.
                              header.put("OPERATOR_KEY_IDS", StringUtils.join(operatorKeyIds, ";"));
                           }

                           header.put("IS_FILE_EMPTY", Boolean.toString(fileEmpty));
                           EncodedText text = new EncodedText();
                           text.add("HEADER", header, "");
                           // Only the header goes into the response; the exported operations
                           // themselves are in the file.
                           return new Response(request.queryName, text, "raw-doc");
                        }

                        Map.Entry entry = (Map.Entry)resultIterator.next();
                        OpersExportInfo key = (OpersExportInfo)entry.getKey();
                        TokenInfo result = (TokenInfo)entry.getValue();
                        // Header keys combine the organization and account ids, for example
                        // organization 12 and account 345 give 12_345.
                        String accountKey = key.getOrganizationId() + "_" + key.getAccountId();
                        switch(result.getOwner()) {
                        case OK:
                           fileEmpty = false;
                           // operator key ids are only reported for iBank2 exports with PDS enabled
                           if (Boolean.valueOf(SinkerServer.readClientAttribute((DatabaseSession)params.get("$client_db"), "opers.PDS_enable")) && format == ExportFormat.IBANK2) {
                              Set items = result.getItems();
                              if (items != null) {
                                 operatorKeyIds.addAll(items);
                              }
                           }
                           break;
                        // No operations still counts as non-empty output, and the account is
                        // marked NO_OPERATIONS in the header.
                        case NO_OPERATION:
                           fileEmpty = false;
                           header.put(accountKey, "NO_OPERATIONS");
                           break;
                        case ERROR:
                           // A failed account is reported by its result name and does not make the
                           // file non-empty.
                           header.put(accountKey, result.getName());
                           break;
                        default:
                           // Any other status aborts the export, and the outer catch turns it into
                           // ExportOperationsError.
                           throw new IllegalArgumentException("Неверный статус результата экспорта выписки: " + result.getOwner());
                        }
                     }
                  } catch (Throwable e) {
                     primaryError = e;
                     throw e;
                  } finally {
                     if (exported != null) {
                        if (primaryError != null) {
                           try {
                              exported.close();
                           } catch (Throwable closeError) {
                              primaryError.addSuppressed(closeError);
                           }
                        } else {
                           exported.close();
                        }
                     }

                  }
               } catch (Exception e) {
                  // Every exception from running the export, reading results or writing the file
                  // becomes the same ServiceException with code 4.
                  throw new ServiceException(4, Messages.getMessage("ExportOperationsError"));
               }
            }
         }
      }
   }

   public boolean usesClientDb() {
      return true;
   }

   /**
    * Returns a map keyed by TransferField constant, holding each parameter named after a constant
    * whose value has text; blank or absent parameters are left out, so no filters gives an empty
    * map.
    */
   private Map buildFilters(Properties params) {
      HashMap filters = new HashMap();
      TransferField[] fields = TransferField.values();
      int count = fields.length;

      for(int index = 0; index < count; ++index) {
         TransferField field = fields[index];
         String value = params.getProperty(field.name());
         if (StringUtils.hasText(value)) {
            filters.put(field, value);
         }
      }

      return filters;
   }

   /**
    * Parses with the date format from DateUtils; any exception while parsing becomes InvalidDate,
    * carrying the original text.
    */
   private Date parseDate(String text) throws ServiceException {
      try {
         return DateUtils.getDateFormat().parse(text);
      } catch (Exception e) {
         throw new ServiceException(4, Messages.getMessage("InvalidDate", text));
      }
   }
}
