/*
 * Fills a startscreen table in an SQLite database from a start screen XML description. The table
 * is dropped and recreated. Each tag group then becomes a row with its name, tag id and the bytes
 * of its file, read relative to the XML file's directory.
 */
package ru.pellatec;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.pellatec.xml.StartScreen;

public class StartScreenProvider {

    public static void main(String[] args) throws IOException, SQLException {
        if (args.length == 0) {
            System.out.println("Usage: java -jar androider-jar-with-dependencies.jar " +
                    "create-start-screen startscreen.xml db");

            return;
        }

        File startScreenXml = new File(args[0]);
        // getParentFile is null for a bare file name; new File(null, child) then resolves the
        // group file relative to the working directory.
        File root = startScreenXml.getParentFile();

        StartScreen startScreen = StartScreen.fromXML(FileUtils.readFileToString(startScreenXml, "utf-8"));

        BasicDataSource dataSource = new BasicDataSource();

        dataSource.setDriverClassName("org.sqlite.JDBC");
        dataSource.setUrl("jdbc:sqlite:" + args[1]);

        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        // Dropping first makes a rerun replace the rows instead of adding duplicates.
        jdbcTemplate.execute("DROP TABLE IF EXISTS startscreen;");
        jdbcTemplate.execute("create table startscreen (name varchar(255), file blob, tag bigint);");

        for (StartScreen.TagGroup tagGroup : startScreen.getGroups()) {
            jdbcTemplate.update("insert into startscreen(name, file, tag) values(?, ?, ?)",
                    tagGroup.name, FileUtils.readFileToByteArray(new File(root, tagGroup.file)), tagGroup.tagId);
            
            System.out.println("Added: " + tagGroup.name + ", " + tagGroup.file + ", " + tagGroup.tagId);
        }
        
        dataSource.close();
    }
}
