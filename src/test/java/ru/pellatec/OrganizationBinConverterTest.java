/*
 * Checks that the organization file's groups and pins are copied in order. Each pin's coordinates
 * are moved by the given offsets, and the little-endian input becomes big-endian output.
 */
package ru.pellatec;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrganizationBinConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesGroupsAndShiftsEachPin() throws Exception {
        ByteBuffer qt = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        // Two groups, each a long id and an int pin count; each pin is a long id and double x and
        // y.
        qt.putInt(2);
        qt.putLong(5).putInt(2);
        qt.putLong(51).putDouble(1500.25).putDouble(2500.5);
        qt.putLong(52).putDouble(1600).putDouble(2600);
        // A group with no pins must be copied with a count of 0.
        qt.putLong(6).putInt(0);
        File input = folder.newFile("organization.qt.bin");
        Files.write(input.toPath(), Arrays.copyOf(qt.array(), qt.position()));
        File output = new File(folder.getRoot(), "organization.bin");

        // 900 and 1900 are subtracted from x and y: 1500.25 - 900 = 600.25 and 2500.5 - 1900 =
        // 600.5.
        Dispatcher.main(new String[] {"convert-organization-bin", input.getPath(), output.getPath(), "900", "1900"});

        // The output is read with java.io, so it must be big-endian.
        DataInputStream in = new DataInputStream(new FileInputStream(output));
        assertEquals(2, in.readInt());
        assertEquals(5, in.readLong());
        assertEquals(2, in.readInt());
        assertEquals(51, in.readLong());
        assertEquals(600.25, in.readDouble(), 0);
        assertEquals(600.5, in.readDouble(), 0);
        assertEquals(52, in.readLong());
        assertEquals(700, in.readDouble(), 0);
        assertEquals(700, in.readDouble(), 0);
        assertEquals(6, in.readLong());
        assertEquals(0, in.readInt());
        // Nothing may follow the last group.
        assertEquals(-1, in.read());
        in.close();
    }
}
