/*
 * Converts a Qt geometry bin file into the Android layout by passing an AndroidGeometryWriter to
 * QtGeometryReader.convert and then flushing it, which writes the output file and its ".tree"
 * index. The returned envelope is the extent of every geometry the writer kept, or an empty
 * envelope when usage is printed or the input file is missing.
 */
package ru.pellatec;

import java.io.File;
import java.io.IOException;

import ru.pellatec.impl.AndroidGeometryWriter;
import ru.pellatec.qt.QtGeometryReader;
import ru.pellatec.rtree.Envelope;

public class GisGeometryBinConverter {

    public static Envelope main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: java -jar androider-jar-with-dependencies.jar " +
                    "convert-geometry qt/gis.geometry.bin android/gis.geometry.bin");

            return new Envelope();
        }

        File inputBinFile = new File(args[0]).getAbsoluteFile();
        if (!inputBinFile.exists()) {
            System.out.println("File '" + inputBinFile.getName() + "' doesn`t exists");

            return new Envelope();
        }

        AndroidGeometryWriter writer = new AndroidGeometryWriter(new File(args[1]).getAbsoluteFile());

        try {
            QtGeometryReader.convert(inputBinFile, writer);
        } catch (IOException e) {
            System.out.println("Exception occured when parsing bin file");
            e.printStackTrace();
        }

        // Flush runs even after a parse error, so whatever was collected before the failure is
        // still written.
        try {
            writer.flush();
        } catch (Throwable e) {
            System.out.println("Unable to presitst android bin file");
            e.printStackTrace();
        }
        
        return writer.getFullExtent();
    }
}
