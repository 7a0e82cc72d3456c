package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A second start after a first one (in a phone of its own, with the same card and RMS files): the
 * stored keys verify, and with no desktop key yet the "initialised, fetch authorisation" message
 * shows.
 */
class SecondStartTest {

    @Test
    void secondStartAsksForTheAuthorisation() throws Exception {
        File dir = Files.createTempDirectory("phone").toFile();
        File home = new File(dir, "home");
        Phone.firstStartElsewhere(new File(dir, "card"), home);
        byte[] key = Files.readAllBytes(new File(dir, "card/KKBOX2GO/phdhpubk.dat").toPath());

        System.setProperty("user.home", home.getPath());
        Phone.startOn(new File(dir, "card"), "file");
        assertTrue(Phone.popup().indexOf("取得認證") >= 0, Phone.popup());
        assertTrue(java.util.Arrays.equals(key, Files.readAllBytes(Phone.file("phdhpubk.dat").toPath())));
    }
}
