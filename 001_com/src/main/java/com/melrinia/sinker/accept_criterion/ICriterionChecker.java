package com.melrinia.sinker.accept_criterion;

import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.List;

/**
 * Implementations are created by reflection from CriterionType, so they must have a public
 * no-argument constructor and hold no per-call state between calls.
 */
public interface ICriterionChecker {

  /**
   * Выполняет проверку контента документа
   * @param dao
   * @param content
   * @return found criteria
   * @throws Exception
   */
  public List<Criterion> checkContent(IJeevesDao dao,
                                      TypedContent content) throws Exception;

}
