/*
 * Checks that the start-screen command loads each TagGroup of an XML file into the SQLite
 * startscreen table. Each row gets the group's name, the bytes of the image file named beside the
 * XML, and its tag id. The command runs twice to show that a rerun replaces the rows rather than
 * adding to them.
 */
package ru.pellatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class StartScreenProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesEachTagGroupWithItsFileAndReplacesThemOnRerun() throws Exception {
        File xml = folder.newFile("startscreen.xml");
        // Written as UTF-8 so the Cyrillic name reaches the database intact.
        Files.write(xml.toPath(), ("<StartScreen><groups>"
                + "<TagGroup><name>Кафе</name><file>cafe.png</file><tagId>11</tagId></TagGroup>"
                + "<TagGroup><name>Banks</name><file>bank.png</file><tagId>12</tagId></TagGroup>"
                + "</groups></StartScreen>").getBytes("utf-8"));
        Files.write(folder.newFile("cafe.png").toPath(), new byte[] {1, 2, 3});
        Files.write(folder.newFile("bank.png").toPath(), new byte[] {4, 5});
        String db = new File(folder.getRoot(), "db").getPath();

        Dispatcher.main(new String[] {"create-start-screen", xml.getPath(), db});
        // A second run on the same database must leave the same two rows.
        Dispatcher.main(new String[] {"create-start-screen", xml.getPath(), db});

        List<Map<String, Object>> rows = new JdbcTemplate(new DriverManagerDataSource("jdbc:sqlite:" + db))
                .queryForList("select name, file, tag from startscreen order by tag");
        // Exactly two rows, so the rerun did not duplicate them.
        assertEquals(2, rows.size());
        assertEquals("Кафе", rows.get(0).get("name"));
        // The file column holds the image's raw bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) rows.get(0).get("file"));
        // The driver's integer type may vary, so the tag is compared through Number.
        assertEquals(11L, ((Number) rows.get(0).get("tag")).longValue());
        assertEquals("Banks", rows.get(1).get("name"));
        assertArrayEquals(new byte[] {4, 5}, (byte[]) rows.get(1).get("file"));
    }
}
