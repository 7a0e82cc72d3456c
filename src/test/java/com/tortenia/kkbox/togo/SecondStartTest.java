package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A second start after a first one (in a phone of its own, with the same card and RMS files): the
 * stored keys verify, and with no desktop key yet the "initialised, fetch authorisation" message
 * shows.
 */
class SecondStartTest {

    @Test
    void secondStartAsksForTheAuthorisation() throws Exception {
        File card = Phone.firstStartElsewhere();
        byte[] key = Files.readAllBytes(new File(card, "KKBOX2GO/phdhpubk.dat").toPath());
        Phone.secondStart(card);
        assertTrue(Phone.popup().indexOf("取得認證") >= 0, Phone.popup());
        assertTrue(Arrays.equals(key, Files.readAllBytes(Phone.file("phdhpubk.dat").toPath())));
    }
}
