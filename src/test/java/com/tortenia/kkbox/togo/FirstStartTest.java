package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import org.microemu.MIDletBridge;

/**
 * The first start on an empty card, as the phone starts the MIDlet: the storage folder is made
 * with the phone's public key, config and licence files, the RMS record is written and the
 * "initialised" message shows; a removed card is reported; the select key on the message quits.
 */
class FirstStartTest {

    @Test
    void firstStartInitialisesTheCardAndSelectQuits() throws Exception {
        KKTogoApp app = Phone.start(true);
        assertTrue(Phone.popup().indexOf("初始化成功") >= 0, Phone.popup());
        assertTrue(Phone.file("phdhpubk.dat").length() > 0);
        assertTrue(Phone.file("kkbox.cfg").length() > 0);
        assertTrue(Phone.file("kkbox.dat").length() > 0);
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("kk_cfg"));

        app.rootChanged(1, "card/");
        assertTrue(Phone.queued().indexOf("記憶卡已被移除") >= 0);

        Phone.key(-5);
        assertTrue(MIDletBridge.getMIDletContext(app) == null, "the MIDlet is destroyed");
    }
}
