package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Read-only handler for CurmGtd: reports whether any record exists, or maps GTD numbers to UNCs.
 */
public class GetCurmGtdHandler implements RequestHandler {

  @Override
  public Response invoke(Request request) throws Exception {
    var client = (IJeevesDao) request.param.get("$client_dao");
    var data = (Map<String, Object>) request.data;
    var action = (String) data.get("action");
    if (StringUtils.isEmpty(action)) {
      throw new SinkerException(4, Messages.get("ParamNotFound", "action"));
    }
    switch (action) {
      case "is_exist_curmgtd":
        return new Response(request.uid, isExistCurmGtd(client), "object");
      case "get_gtd_to_unc_map":
        return new Response(request.uid, getGtdToUncMap(client, getGtdsParam(data)),
            "object");
      default:
        throw new SinkerException(4, Messages.get("InvalidParam",
            "action", action));
    }
  }

  /**
   * Содержит ли сущность CurmGtd хоть одну запись.
   *
   * @param client
   * @return true - если существует хотя бы одна запись
   * @throws CountersException
   */
  private boolean isExistCurmGtd(IJeevesDao client) throws CountersException {
    // Any nonzero count means at least one record exists.
    if (client.count(CurmGtd.class) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Получение списка строк "Номер ГТД", "УНК"
   *
   * @param client
   * @param gtds список номеров ГТД
   * @return содержит отображение номера ГТД в УНК
   * @throws CountersException
   */
  private Map<String, String> getGtdToUncMap(IJeevesDao client, List<String> gtds)
      throws CountersException {
    // Collectors.toMap throws IllegalStateException if two records share a GTD number, and
    // NullPointerException if any UNC is null.
    return client.listCurmGtd(gtds)
                 .stream()
                 .collect(Collectors.toMap(it -> it.gtd, it -> it.unc));
  }

  /**
   * Извлечь из запроса {@code data} параметр {@code gtds} - Список номеров ГТД
   *
   * @param data - данные запроса
   * @return список номеров ГТД
   * @throws SinkerException
   */
  private List<String> getGtdsParam(Map<String, Object> data) throws SinkerException {
    // The cast is unchecked, so elements are not checked to be strings until they are used.
    var gtds = (List<String>) data.get("gtds");
    // A null or empty list is rejected, so the DAO is never queried with no numbers.
    if (gtds == null
        || gtds.isEmpty()) {
      throw new SinkerException(4, Messages.get("ParamNotFound", "gtds"));
    }
    return gtds;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }
}
