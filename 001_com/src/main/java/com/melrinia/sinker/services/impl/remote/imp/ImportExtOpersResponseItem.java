/*
 * Converts one entry of the parsed import reply into a completion flag and an ImportResult tree.
 * Nested "records" maps become child results by recursion, so every level uses the same keys:
 * subjectName, state, message, attachments and records.
 */
package com.melrinia.sinker.services.impl.remote.imp;

import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"FieldAccessedSynchronizedAndUnsynchronized", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedByReadObject"})
public class ImportExtOpersResponseItem {

  private boolean fileComplete;
  private ImportResult importResult;

  @SuppressWarnings("unchecked")
  ImportExtOpersResponseItem(final Map<String, Object> dataMap) {
    // A missing FILE_COMPLETE means false. A missing IMPORT_RESULT becomes an empty map, which
    // convertImportResult turns into a null result.
    this.fileComplete = (boolean) dataMap.getOrDefault("FILE_COMPLETE", false);
    this.importResult = convertImportResult((Map<String, Object>) dataMap.getOrDefault("IMPORT_RESULT", new HashMap<>()));
  }

  public boolean isFileComplete() {
    return fileComplete;
  }

  public ImportResult getImportResult() {
    return importResult;
  }

  @SuppressWarnings("unchecked")
  private ImportResult convertImportResult(final Map<String, Object> resultMap) {
    String subjectName = (String) resultMap.get("subjectName");
    String state = (String) resultMap.get("state");
    // A result needs both subjectName and state. If either is missing, the map yields null, and
    // for a nested record that null is what gets passed to addRecord.
    if ((subjectName == null) || (state == null)) {
      return null;

    } else {
      // valueOf throws IllegalArgumentException when state is not the name of an ImportResultState
      // constant.
      ImportResult result = new ImportResult(subjectName, ImportResultState.valueOf(state));
      result.setMessage((String) resultMap.get("message"));
      // Attachments are copied into a HashSet, so duplicate names collapse into one and the order
      // is lost.
      result.setAttachments(new HashSet<>((List<String>) resultMap.getOrDefault("attachments", new ArrayList<>())));
      List<Map<String, Object>> records = (List<Map<String, Object>>) resultMap.getOrDefault("records", new ArrayList<>());
      for (Map<String, Object> record : records) {
        result.addRecord(convertImportResult(record));
      }
      return result;
    }
  }
}
