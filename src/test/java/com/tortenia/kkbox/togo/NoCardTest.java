package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * With no memory card the MIDlet starts, writes nothing and says the card is missing.
 */
class NoCardTest {

    @Test
    void noCardShowsTheCardMissingMessage() throws Exception {
        Phone.start(false);
        assertTrue(Phone.popup().indexOf("找不到記憶卡") >= 0, Phone.popup());
        assertFalse(Phone.card.exists());
    }
}
