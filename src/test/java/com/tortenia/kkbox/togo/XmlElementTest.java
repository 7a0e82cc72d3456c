package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import unnamed.XmlParser;

/**
 * What XmlElement writes is read back by the parsers: the config file and the licence file that
 * the first start (refused by the check) writes encrypted are read by ConfigParser and
 * LicenseParser as the licence check reads them (the stored HWID is set by reflection: only the
 * phone's own HWID is accepted; an empty BKey stays empty), and the metering file that
 * MeteringRecord.save writes, in XmlElement's layout, is read by MeteringXmlHandler into the empty
 * counts of a new start.
 */
class XmlElementTest {

    @Test
    void writtenFilesReadBack() throws Exception {
        Phone.start(true);

        Object hwid = Phone.field(LicenseManager.class, null, "hwid");
        assertFalse(readConfig("another phone"));
        assertTrue(readConfig(hwid), XmlParser.getStatus());

        String aKey = LicenseManager2.getAKey();
        LicenseManager2.setAKey(null);
        LicenseManager2.setBKey(null);
        LicenseManager2.setVerifyNonce(null);
        LicenseManager2.setVerifyMac(null);
        assertTrue(LicenseManager2.loadLicense(), XmlParser.getStatus());
        assertEquals(aKey, LicenseManager2.getAKey());
        assertNull(LicenseManager2.getBKey());
        assertTrue(LicenseManager2.verifyLicense());

        MeteringRecord.recordSong("a");
        MeteringRecord.recordSong("b");
        MeteringRecord.recordSong("a");
        MeteringRecord.save();
        assertEquals("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Metering>\n   <Version>1</Version>\n"
                + "   <ItemCount>2</ItemCount>\n   <Item>\n      <SongID>a</SongID>\n      <Times>2</Times>\n   </Item>\n"
                + "   <Item>\n      <SongID>b</SongID>\n      <Times>1</Times>\n   </Item>\n</Metering>\n",
                new String(Files.readAllBytes(Phone.file("kkbox_metering.dat").toPath()), "UTF-8"));
        Vector records = (Vector) Phone.field(MeteringRecord.class, null, "records");
        records.removeAllElements();
        ((Hashtable) Phone.field(MeteringRecord.class, null, "indexBySong")).clear();
        MeteringRecord.load();
        MeteringRecord.recordSong("b");
        assertEquals(2, records.size());
        assertEquals(Integer.valueOf(2), Phone.field(MeteringRecord.class, records.elementAt(0), "playCount"));
        assertEquals(Integer.valueOf(2), Phone.field(MeteringRecord.class, records.elementAt(1), "playCount"));
    }

    /** Reads kkbox.cfg as LicenseManager.checkLicense does, with the given stored HWID. */
    private static boolean readConfig(Object hwid) throws Exception {
        Phone.setField(LicenseManager.class, "hwid", hwid);
        Phone.setField(LicenseManager.class, "configLoaded", Boolean.FALSE);
        byte[] key = (byte[]) Phone.field(LicenseManager.class, null, "configKey");
        XmlParser.parse(TogoFileStorage.openInput("kkbox.cfg", true, key), TogoFileStorage.getAsSource());
        TogoFileStorage.closeAll();
        return ((Boolean) Phone.field(LicenseManager.class, null, "configLoaded")).booleanValue();
    }
}
