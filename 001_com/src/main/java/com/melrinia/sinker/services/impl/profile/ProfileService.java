/*
 * REST endpoints under /profile read and write profile content that is stored as JSON and
 * exchanged as a Map. The "ibank_dao" context holds the common profile and "client_dao" holds the
 * client's own. Reads parse stored content through OfflineUtils. Writes go through
 * ProfileServiceHelper, which inserts or updates one Profile record in whichever DAO it is given.
 */
package com.melrinia.sinker.services.impl.profile;

import serial.CountersException;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Сервис работы с профилями
 *
 */
@Path("/profile")
public class ProfileService implements IService {

    /**
     * Получает общий профиль
     */
    @GET
    @ServiceMessage(message = "Получение общего профиля")
    public Map getProfile(@Context("ibank_dao") IJeevesDao dao) throws Exception {
        Profile profile = dao.loadExistsClientProfile();
        // The whole stored content is parsed and returned as-is, with no key filtering.
        return OfflineUtils.parseObject(profile.getContent(), Map.class);
    }

    /**
     * Получение профиля клиента.
     * Если отсутствует профиль клиента, то возвращается только текущий общий профиль.
     */
    @GET
    @Path("offline")
    @ServiceMessage(message = "Получение профиля клиента")
    public Map getOfflineProfile(@Context("ibank_dao") IJeevesDao dao,
                                 @Context("client_dao") IJeevesDao clientDao) throws Exception {
        Map result;
        Profile userProfile = clientDao.load(Profile.class);
        // A client without its own profile falls back to the common one. Only its "common_profile"
        // entry is kept, so stored {"common_profile":X,"other":Y} yields {"profile":X}, or
        // {"profile":null} when that key is absent.
        if (userProfile == null) {
            Profile profile = dao.loadExistsClientProfile();
            Map profileMap = OfflineUtils.parseObject(profile.getContent(), Map.class);
            result = new HashMap();
            result.put("profile", profileMap.get("common_profile"));
        } else {
            // An existing client profile is returned whole and not wrapped under "profile", so the
            // two branches return differently shaped maps.
            result = OfflineUtils.parseObject(userProfile.getContent(), Map.class);
        }
        return result;
    }

    /**
     * Сохранение общего профиля
     */
    @POST
    @Path("/")
    @ServiceMessage(message = "Сохранение общего профиля")
    public void saveProfile(@Context("ibank_dao") IJeevesDao dao, Map object) throws CountersException {
        // The helper is bound to the injected DAO, so the same save logic writes to the common
        // database here.
        ProfileServiceHelper profileHelper = new ProfileServiceHelper(dao);
        profileHelper.saveProfile(object);
    }

    /**
     * Сохранение профиля клиента
     */
    @POST
    @Path("offline")
    @ServiceMessage(message = "Сохранение профиля клиента")
    public void saveOfflineProfile(@Context("client_dao") IJeevesDao dao,
                             Map object) throws CountersException {
        // Same save logic as saveProfile, but bound to client_dao, so the record is written to the
        // client's database.
        ProfileServiceHelper profileHelper = new ProfileServiceHelper(dao);
        profileHelper.saveProfile(object);
    }

}
