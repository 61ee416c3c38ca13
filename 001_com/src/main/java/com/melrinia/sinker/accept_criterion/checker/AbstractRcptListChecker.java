/*
 * Base class for checkers that compare a document's recipient with recipient control lists of one
 * list type, chosen by the subclass through getRcptListConfig. checkContent first loads the lists
 * of that type as an id-to-name map. It then walks every recipient condition from the DAO,
 * skipping conditions whose list was not loaded or has already matched. A condition matches only
 * when each of its four topics (name, INN, account, BIC) matches the document's meta value.
 * Subclasses decide in processMatch what to record and whether to stop, and in processNoMatchFound
 * what to record when no list matched. The returned list is unmodifiable.
 */
package com.melrinia.sinker.accept_criterion.checker;

import serial.CountersException;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Родительский класс для проверок получателя по спискам.
 *
 */
public abstract class AbstractRcptListChecker implements ICriterionChecker {

  /**
   * Действие после найденного совпадения: прекратить или продолжить поиск.
   *
   */
  public static enum SearchAction {
    /**
     * STOP ends the scan over the remaining conditions; CARRY_ON lets further lists match and add
     * their own criteria.
     */
    STOP, CARRY_ON;
  }

  /**
   * Holds the list type that is passed to listRcptControlListInfo when the lists are loaded.
   */
  public static class RcptListConfig {
    public final int rcptType;

    protected RcptListConfig(final int rcptType) {
      this.rcptType = rcptType;
    }
  }

  /**
   * Обрабатывает наличие совпадения.
   *
   * @param criterionList    накапливаемый список критериев
   * @param content          проверяемый документ
   * @param rcptInfo         Объект с условием (адресом) списка.
   * @param listName         Имя списка.
   */
  protected abstract SearchAction processMatch(List<Criterion> criterionList,
                                               TypedContent content,
                                               RcptControlListRecipientsInfo rcptInfo,
                                               String listName);

  /**
   * Обрабатывает отсутствие совпадений.
   *
   * @param criterionList
   *          Итоговый список, в который можно добавить нужные критерии.
   * @param content
   *          Поля проверяемого документа.
   */
  protected abstract void processNoMatchFound(List<Criterion> criterionList,
                                              TypedContent content);

  protected abstract RcptListConfig getRcptListConfig();

  /**
   * Maps the topic names read from a condition record to the document meta fields they are checked
   * against. HashMap iteration order only changes which topic fails first, not the outcome.
   */
  private final static Map<String, String> RCPT_TOPIC_TO_META_FLD = new HashMap<>();

  static {
    RCPT_TOPIC_TO_META_FLD.put("RCPT_NAME", "rcpt_name");
    RCPT_TOPIC_TO_META_FLD.put("INN", "rcpt_inn");
    RCPT_TOPIC_TO_META_FLD.put("ACCOUNT", "rcpt_account");
    RCPT_TOPIC_TO_META_FLD.put("BANK_BIC", "rcpt_bic");
  }

  /**
   * KEYWORDS is used only for the recipient name; every other topic is compared with GLOB_REGEXP.
   */
  public static enum MatchType {
    GLOB_REGEXP, KEYWORDS;
  }

  @Override
  public List<Criterion> checkContent(final IJeevesDao dao,
                                      final TypedContent content) throws Exception {

    final List<Criterion> criterionList = new ArrayList<>();

    final Map<String, String> rcptListNames = loadRcptLists(
                                             dao,
            getRcptListConfig().rcptType);
    // With no lists of this type the result is empty, and processNoMatchFound is not called.
    if (rcptListNames.size() == 0) {
      return Collections.unmodifiableList(criterionList);
    }

    // List ids that have already matched, so each list triggers processMatch at most once even
    // when several of its conditions match.
    final Set<String> listIdFound = new HashSet<>();

    // All conditions are loaded regardless of list; the LIST_ID check below filters them against
    // the loaded lists.
    final List<RcptControlListRecipientsInfo> rcptConditions =
      dao.list(RcptControlListRecipientsInfo.class);
    for (final RcptControlListRecipientsInfo rcptInfo :
        rcptConditions) {
        final String probandListId = rcptInfo
        .getStringValue("LIST_ID");

      if ((!rcptListNames.containsKey(probandListId))
          || (listIdFound.contains(probandListId))) {
        // Список либо не загружен, либо уже был найден.
        continue;
      }

      if (isRecipientMatches(content,
                                        rcptInfo)) {
        final String listName = rcptListNames
            .get(probandListId);
        final SearchAction result = processMatch(criterionList,
                                                 content,
                                                 rcptInfo,
                                                 listName);
        // Recorded before the STOP check, so a stopped search still counts as a find and
        // processNoMatchFound is skipped.
        listIdFound.add(probandListId);
        if (result == SearchAction.STOP) {
          break;
        }
      } // if
    }
    // Runs only when no condition of any loaded list matched the document.
    if (listIdFound.size() == 0) {
      processNoMatchFound(criterionList, content);
    }
    return Collections.unmodifiableList(criterionList);
  }

  private Map<String, String> loadRcptLists(final IJeevesDao dao, final int listType)
                                                                    throws CountersException {
    final Map<String, String> idToName = new HashMap<>();

    final List<RcptControlListInfo> lists =
      dao.listRcptControlListInfo(listType,
                                           2,
                                           0);
    for (final RcptControlListInfo listInfo : lists) {
      // The external id is keyed as a string so it can be looked up with the LIST_ID string read
      // from each condition.
      idToName.put(String.valueOf(listInfo.getExternalId()), 
              listInfo.getStringValue("NAME"));
    }
    return idToName;
  }

  private boolean isRecipientMatches(final TypedContent content,
                                                 final RcptControlListRecipientsInfo recipient) {
    // Every topic must match. A topic left empty in the condition counts as matched, so a
    // condition with all four topics empty matches every document.
    for (String rcptTopic : RCPT_TOPIC_TO_META_FLD.keySet()) {
        final String rcptCondition = recipient
                        .getStringValue(rcptTopic);
        final String rcptElementName = RCPT_TOPIC_TO_META_FLD.get(rcptTopic);
        final String rcptElementValue = content.getMetaValue(rcptElementName);

        if (!(checkMatches(
                rcptCondition,
                rcptElementValue,
                "rcpt_name".equals(rcptElementName) ? MatchType.KEYWORDS
                        : MatchType.GLOB_REGEXP))) {
            // Зафейлилось одно - значит выходим
            return false;
        }
    }
    return true;
}

  /**
   * An empty condition matches anything, and a null document value matches nothing. Otherwise both
   * sides are lowercased before comparing, so matching ignores case.
   */
  protected boolean checkMatches(String conditionText, // шаблон с условиями
                                 String realValue, // реальное значение
                                 MatchType matchType) { // тип сопоставления
    
    if (conditionText == null || conditionText.length() == 0) {
        // Если не задано, то считается соответствующим.
        return true;
    }
    if (realValue == null) {
        // Совпадение не найдено если реальное значение - ничто.
        return false;
    }

    // case insensitive
    realValue = realValue.toLowerCase();
    conditionText = conditionText.toLowerCase();

    if (matchType == MatchType.GLOB_REGEXP) {
        return checkGlobRegexpMatch(conditionText, realValue);
    } else {
        if (matchType == MatchType.KEYWORDS) {
            return checkKeywordMatch(conditionText, realValue);
        } else {
            throw new RuntimeException("Unknown comparison condition");
        }
    }
  }
  
  private boolean checkGlobRegexpMatch(String pattern, String value) {
      // The pattern is quoted with \Q...\E and each '*' opens an unquoted '.*' gap, anchored at
      // both ends. For example, "4070*" becomes ^\Q4070\E.*\Q\E$, which matches "40702810" but not
      // "14070".
      String regexp = "^\\Q" + Utils.replaceAll(pattern, "*", "\\E.*\\Q") + "\\E$";
      if (value.matches(regexp)) {
          return true;
      } else {
         return false;
      }
  }

  private boolean checkKeywordMatch(String pattern, String value) {
      // Both strings are split on runs of characters other than hyphen, letters and digits. Every
      // non-empty keyword must appear among the value's words, in any order. For example, "ооо
      // ромашка" matches "«ромашка», ооо". Matched words are removed from the set, so a keyword
      // repeated in the condition fails, because the set keeps only one copy of each value word.
      List<String> keywordParts = Arrays.asList(pattern.split("[^-а-яА-Яa-zA-Z0-9]+"));
      Set<String> searchParts = new HashSet<>(Arrays.asList(value.split("[^-а-яА-Яa-zA-Z0-9]+")));

      for (String keyword : keywordParts) {
          // Skips the empty first element that split yields when the text begins with a separator.
          if (keyword.length() > 0) {
              if (!searchParts.contains(keyword)) {
                  return false;
              } else {
                  searchParts.remove(keyword);
              }
          }
      }
      return true;
  }


}
