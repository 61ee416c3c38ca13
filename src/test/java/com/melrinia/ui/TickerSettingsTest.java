package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.util.XmlElement;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The ticker's settings, as the settings dialog saves them: a user's profile starts from the
 * defaults, its changed refresh period is written to conf/<uid>.xml and read back by a new store.
 */
class TickerSettingsTest {

    @Test
    void refreshPeriodIsSavedAndReadBack() {
        File conf = new File("conf");
        boolean confExisted = conf.exists();
        UserInfo user = new UserInfo("settings-test", "settings-test");
        File profile = new File(conf, user.getUid() + ".xml");
        try {
            LocalSettingsStorage storage = new LocalSettingsStorage();
            storage.putEntry(user);
            assertEquals("5", refreshPeriod(storage).getAttribute("VALUE"), "no profile yet: the default");
            refreshPeriod(storage).setAttribute("VALUE", (Object) "15");
            storage.removeEntry(user);

            LocalSettingsStorage again = new LocalSettingsStorage();
            again.putEntry(user);
            assertEquals("15", refreshPeriod(again).getAttribute("VALUE"));
            assertEquals("true", again.getConfig().getLetterList().selectNode("params")
                    .selectNode("param[@NAME=showBallon]").getAttribute("VALUE"));
        } finally {
            profile.delete();
            if (!confExisted) {
                conf.delete();
            }
        }
    }

    private static XmlElement refreshPeriod(SettingsStorage storage) {
        return storage.getConfig().getLetterList().selectNode("params").selectNode("param[@NAME=refreshPeriod]");
    }
}
