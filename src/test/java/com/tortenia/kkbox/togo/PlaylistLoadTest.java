package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.ListScreen;
import com.tortenia.kkbox.ui.Screen;

import unnamed.XmlParser;

/**
 * A playlist file in the storage folder loads into the main list through FileLoadThread, the way
 * TogoListScreen.loadPlaylist runs it; a malformed one leaves the list as it was.
 */
class PlaylistLoadTest {

    @Test
    void playlistFileLoadsIntoTheMainList() throws Exception {
        Phone.start(true);
        TogoListScreen screen = (TogoListScreen) KKMIDlet.getScreen();
        Phone.write("main.xml", ("<Playlist><Title>Mine</Title>"
                + "<List><Name>Jazz</Name><File>jazz</File></List>"
                + "<List><Name>Rock</Name><File>rock</File></List></Playlist>").getBytes("UTF-8"));
        new FileLoadThread(screen, "main.xml").run();
        String[] names = {"Jazz", "Rock"};
        assertArrayEquals(names, (String[]) Phone.field(ListScreen.class, screen, "labels"));
        Object renderer = Phone.field(Screen.class, screen, "renderer");
        assertEquals("Mine", Phone.field(ToGoMenuScreen.class, renderer, "title"));

        Phone.write("bad.xml", "<Playlist><Title>Bad</Playlist>".getBytes("UTF-8"));
        new FileLoadThread(screen, "bad.xml").run();
        assertNotNull(XmlParser.getStatus());
        assertArrayEquals(names, (String[]) Phone.field(ListScreen.class, screen, "labels"));
    }
}
