/*
 * Picks one of four converters by the first command-line argument and hands it the remaining
 * arguments; a missing or unknown command prints usage instead.
 */
package ru.pellatec;

import java.util.Arrays;

import ru.pellatec.rtree.Envelope;

public class Dispatcher {

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            if ("convert-geometry".equals(args[0])) {
                // The printed minimum X and Y are the offsets the geometry writer subtracted from
                // every written coordinate, because flush shifts the geometries but leaves the
                // extent itself unchanged.
                Envelope fullExtent = GisGeometryBinConverter.main(Arrays.copyOfRange(args, 1, args.length));

                System.out.println(fullExtent.getMinX() + " " + fullExtent.getMinY());

                return;
            }

            if ("create-start-screen".equals(args[0])) {
                StartScreenProvider.main(Arrays.copyOfRange(args, 1, args.length));

                return;
            }

            if ("convert-database".equals(args[0])) {
                DatabaseConverter.main(Arrays.copyOfRange(args, 1, args.length));

                return;
            }

            if ("convert-organization-bin".equals(args[0])) {
                OrganizationBinConverter.main(Arrays.copyOfRange(args, 1, args.length));

                return;
            }
        }

        System.out.println("Usage: java -jar androider-jar-with-dependencies.jar command [args]");
        System.out.println("Commands: convert-geometry, create-start-screen, convert-database, convert-organization-bin");
    }
}
