package com.tortenia.kkbox.togo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * MeteringRecord's counting: the first play of a song ID adds a record with count 1, later plays
 * count on in that record, records stay in first-play order.
 */
class MeteringRecordTest {

    @Test
    void playsCountPerSongInFirstPlayOrder() throws Exception {
        String[] plays = {"a", "b", "c", "b", "c", "c"};
        for (int i = 0; i < plays.length; i++) {
            MeteringRecord.recordSong(plays[i]);
        }
        Vector records = (Vector) Phone.field(MeteringRecord.class, null, "records");
        StringBuffer counts = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            Object record = records.elementAt(i);
            counts.append(Phone.field(MeteringRecord.class, record, "songId"))
                    .append(Phone.field(MeteringRecord.class, record, "playCount")).append(' ');
        }
        assertEquals("a1 b2 c3 ", counts.toString());
    }
}
