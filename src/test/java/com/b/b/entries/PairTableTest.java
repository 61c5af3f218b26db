/*
 * Checks that two PairTables built from the same iv and the same single pair are equal, are found
 * through a HashSet, report a size of 10 and print in the expected form.
 */
package com.b.b.entries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

public class PairTableTest {
    private static PairTable table(int key, long value) {
        PairTable table = new PairTable();
        table.iv = new byte[] {0x0a, (byte) 0xff};
        table.pairs = new PairTable.Pair[] {table.new IntShortPair(key, value)};
        return table;
    }

    @Test
    public void equalTablesHashAlikeAndPrintTheirIvInHex() {
        PairTable table = table(7, 40000);
        assertEquals(table, table(7, 40000));
        assertTrue(new HashSet<>(Collections.singleton(table)).contains(table(7, 40000)));
        assertEquals(10, table.getSize());
        // The value 40000 is expected back as -25536, which is 40000 - 65536, the number wrapped
        // into the signed 16-bit range.
        assertEquals("Entry{iv=0AFF, pairs=[P(7|-25536)]}", table.toString());
    }
}
