/*
 * Reshapes an SQLite database by piping SQL into an external sqlite3 process. It builds a workmap
 * table from the workday and worktimes tables, drops those two tables, and creates db_version
 * holding version 1 plus the left and top values given on the command line. All statements run
 * between begin and commit, so they take effect together. The process output, errors included, is
 * printed once the process has exited.
 */
package ru.pellatec;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class DatabaseConverter {

    private static final String workmapSQL = "create table workmap as" +
            " select distinct o.id as id, wo.daynum as daynum, wo.beginwork as beginwork, wo.endwork as endwork, " +
                      "wo.beginlunch as beginlunch, wo.endlunch as endlunch" +
            " from  organization o inner join  worktime_worktimeoneday wt on o.worktime_id = wt.worktime_id" +
                      " inner join  worktimeoneday wo on wt.worktimefordays_id = wo.id;" +
                      "\n" +
                      "DROP TABLE worktimeoneday;" +
                      "\n" +
                      "DROP TABLE worktime_worktimeoneday;" +
                      "\n" +
                      "DROP TABLE worktime;" +
                      "\n";
    /**
     * Makes one workmap row per distinct combination of organization, day number and work and
     * lunch times, taken from workday joined to worktimes on worktimes_id; the two source tables
     * are dropped afterwards.
     */
    private static final String workmapV2SQL = "create table workmap as" +
                      " select distinct wd.organization_id as id, wd.daynum as daynum, wt.beginwork as beginwork," +
                      " wt.endwork as endwork, wt.beginlunch as beginlunch, wt.endlunch as endlunch" +
                      " from workday wd inner join worktimes wt on wt.id = wd.worktimes_id;" +
                      "\n" +
                      "DROP TABLE WorkDay;" +
                      "\n" +
                      "DROP TABLE worktimes;" + "\n";
    private static final String dbVersionSQL = "create table db_version (version int, left int, top int);" + "\n";

    public static void main(String[] args) throws IOException, SQLException, InterruptedException {
        if (args.length < 3) {
            System.out.println("Usage: java -jar androider-jar-with-dependencies.jar convert-database db left top");

            return;
        }

        // Standard error is merged into standard output, so the single read after exit also shows
        // sqlite3 error messages.
        ProcessBuilder processBuilder = new ProcessBuilder("sqlite3", args[0]).redirectErrorStream(true);

        Process sqliteFrontEnd = processBuilder.start();
        OutputStreamWriter writer = new OutputStreamWriter(sqliteFrontEnd.getOutputStream());
        writer.write("begin;" + "\n");
        writer.write(workmapV2SQL);
        writer.write(dbVersionSQL);
        // The left and top arguments go into the SQL text exactly as typed; the version is fixed
        // at 1.
        writer.write("insert into db_version(version, left, top) values(1, " + args[1] + ", " + args[2] + ");");
        writer.write("commit;" + "\n");

        // .quit ends the sqlite3 session, and closing the writer flushes the buffered SQL and ends
        // the process input, which lets waitFor return.
        writer.write(".quit" + "\n");
        writer.close();
        sqliteFrontEnd.waitFor();

        System.out.println("sqlite front-end: " + Arrays.toString(IOUtils.readLines(sqliteFrontEnd.getInputStream())
                .toArray()));
    }

}
