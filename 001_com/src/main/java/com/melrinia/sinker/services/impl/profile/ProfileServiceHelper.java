/*
 * Stores a Map as JSON in the single Profile record returned by the given DAO's
 * load(Profile.class), inserting that record on first save.
 */
package com.melrinia.sinker.services.impl.profile;

import serial.CountersException;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.Map;

class ProfileServiceHelper {

    private final IJeevesDao jeevesDao;

    ProfileServiceHelper(IJeevesDao jeevesDao) {
        this.jeevesDao = jeevesDao;
    }

    /**
     * Сохранение профиля
     */
    void saveProfile(Map object) throws CountersException {
        Profile profile = jeevesDao.load(Profile.class);
        // Serialization comes first so both branches store identical content.
        String profileContent = OfflineUtils.formatToJson(object);
        // The first save creates a record named "$PROFILE". Later saves replace the whole content,
        // so keys absent from the new map are lost.
        if (profile == null) {
            profile = new Profile();
            profile.setName("$PROFILE");
            profile.setContent(profileContent);
            jeevesDao.insertOrm(profile);
        } else {
            profile.setContent(profileContent);
            jeevesDao.updateOrm(profile);
        }
    }
}
