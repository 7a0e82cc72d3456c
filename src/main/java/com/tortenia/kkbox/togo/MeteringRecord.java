/*
 * Counts plays per song id and keeps them in an XML file. load feeds the file to a handler from
 * TogoFileStorage, and save writes every record back with its id and count. records holds the
 * entries in order and indexBySong maps a song id to its position, so addRecord, bindSongId and
 * setPlayCount must run in that order, working on the shared current record.
 */
package com.tortenia.kkbox.togo;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.XmlParser;

public final class MeteringRecord implements TogoConstants {
    /**
     * Written as the Version element; setVersion replaces it.
     */
    private static String metaVersion = "1";
    private String songId;
    private int playCount;
    private static Vector records = new Vector();
    /**
     * Maps a song id to an Integer position in records, and it must stay in step with the Vector.
     */
    private static Hashtable indexBySong = new Hashtable();
    private static MeteringRecord current;

    public static void load() {
        InputStream input = TogoFileStorage.openInputFile("kkbox_metering.dat");
        // A file that cannot be opened leaves the in-memory records as they are.
        if (input == null) {
            return;
        }

        XmlParser.parse(input, TogoFileStorage.getMeteringHandler());
        TogoFileStorage.closeAll();
    }

    public static void save() {
        OutputStreamWriter writer = TogoFileStorage.openTextWriter("kkbox_metering.dat");
        if (writer == null) {
            return;
        }

        XmlElement root = new XmlElement("Metering");
        root.addChild(new XmlElement("Version", metaVersion));
        // ItemCount is written as the number of records, and it always matches the Item elements
        // below it.
        root.addChild(new XmlElement("ItemCount", records.size()));

        for (int i = 0; i < records.size(); i++) {
            XmlElement item = new XmlElement("Item");
            MeteringRecord record;
            item.addChild(new XmlElement("SongID", (record = (MeteringRecord) records.elementAt(i)).songId));
            item.addChild(new XmlElement("Times", record.playCount));
            root.addChild(item);
        }

        root.writeDocument(writer);
        TogoFileStorage.closeAll();
    }

    /**
     * Appends an empty record and makes it current, so later bindSongId and setPlayCount calls
     * fill it in.
     */
    static void addRecord() {
        current = new MeteringRecord();
        records.addElement(current);
    }

    protected static void setVersion(String versionValue) {
        metaVersion = versionValue;
    }

    /**
     * Example: the first call for "A" appends it with count 1 at position 0, and a second call
     * finds 0 in the map and raises the count to 2.
     */
    public static void recordSong(String songIdValue) {
        Integer index;

        if ((index = (Integer) indexBySong.get(songIdValue)) != null) {
            MeteringRecord record = (MeteringRecord) records.elementAt(index);
            record.playCount++;
        } else {
            addRecord();
            bindSongId(songIdValue);
            setPlayCount(1);
        }
    }

    static void bindSongId(String songIdValue) {
        if (current != null) {
            // The map stores the record's real position, so bindSongId must come after addRecord;
            // with no current record it does nothing.
            int index = records.indexOf(current);
            indexBySong.put(songIdValue, new Integer(index));
            current.songId = songIdValue;
        }
    }

    static void setPlayCount(int count) {
        if (current != null) {
            current.playCount = count;
        }
    }
}
