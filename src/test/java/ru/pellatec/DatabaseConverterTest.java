/*
 * Checks the database conversion end to end on a throwaway SQLite file. It builds the workday and
 * worktimes tables, runs the dispatcher, and reads back workmap, the table list and db_version.
 */
package ru.pellatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DatabaseConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void joinsWorkdaysIntoWorkmapAndRecordsTheVersion() throws Exception {
        String db = new File(folder.getRoot(), "db").getPath();
        // The database lives in the temporary folder, so every run starts from an empty file.
        JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:sqlite:" + db));
        jdbc.execute("create table workday (organization_id bigint, daynum int, worktimes_id bigint)");
        jdbc.execute("create table worktimes (id bigint, beginwork varchar(5), endwork varchar(5),"
                + " beginlunch varchar(5), endlunch varchar(5))");
        jdbc.update("insert into worktimes values (?, ?, ?, ?, ?)", 7, "09:00", "18:00", "13:00", "14:00");
        // Two days of organization 51 share one worktimes row (id 7), so both expected workmap
        // rows carry the same times.
        jdbc.update("insert into workday values (?, ?, ?)", 51, 1, 7);
        jdbc.update("insert into workday values (?, ?, ?)", 51, 2, 7);

        // The last two arguments reappear as left and top in db_version.
        Dispatcher.main(new String[] {"convert-database", db, "900", "1900"});

        // workmap's id holds the organization id (51), not the worktimes id, and rows are ordered
        // by daynum.
        assertEquals(Arrays.asList("51 1 09:00 18:00 13:00 14:00", "51 2 09:00 18:00 13:00 14:00"),
                jdbc.queryForList("select id || ' ' || daynum || ' ' || beginwork || ' ' || endwork || ' ' ||"
                        + " beginlunch || ' ' || endlunch from workmap order by daynum", String.class));
        List<String> tables = jdbc.queryForList("select lower(name) from sqlite_master where type = 'table'",
                String.class);
        // The source tables must be gone after the join; the check is case-insensitive because
        // names are lowercased.
        assertFalse(tables.contains("workday") || tables.contains("worktimes"));
        // Expected version 1, with 900 and 1900 echoed from the command line.
        assertEquals("1 900 1900", jdbc.queryForObject(
                "select version || ' ' || left || ' ' || top from db_version", String.class));
    }
}
