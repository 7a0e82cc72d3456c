package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The licence check refuses a phone public key file that no longer matches the stored private key:
 * the authorisation error shows and the phone's keys are made anew.
 */
class TamperedKeyTest {

    @Test
    void tamperedPublicKeyGivesAuthorisationErrorAndReset() throws Exception {
        File card = Phone.firstStartElsewhere();
        File keyFile = new File(card, "KKBOX2GO/phdhpubk.dat");
        String key = new String(Files.readAllBytes(keyFile.toPath()), "US-ASCII");
        String tampered = key.replaceFirst("y=.", key.indexOf("y=1") >= 0 ? "y=2" : "y=1");
        Files.write(keyFile.toPath(), tampered.getBytes("US-ASCII"));

        Phone.secondStart(card);
        assertTrue(Phone.popup().indexOf("授權碼錯誤") >= 0, Phone.popup());
        String renewed = new String(Files.readAllBytes(keyFile.toPath()), "US-ASCII");
        assertFalse(renewed.equals(tampered));
        assertFalse(renewed.equals(key));
    }
}
