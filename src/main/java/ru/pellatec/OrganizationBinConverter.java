/*
 * Copies organization pins from one binary file to another, subtracting the given left and top
 * offsets from each pin's coordinates. Input is read with the project's DataInputStream raw reads
 * and written with java.io.DataOutputStream in the same layout, field for field. The layout is an
 * int group count; then, per group, a long parent id and an int pin count; then, per pin, a long
 * id and doubles x and y.
 */
package ru.pellatec;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ru.pellatec.tiny.stream.DataInputStream;

public class OrganizationBinConverter {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: java -jar androider-jar-with-dependencies.jar " +
                    "convert-organization-bin qt/organization.bin android/organization.bin left top");

            return;
        }

        File inputBinFile = new File(args[0]).getAbsoluteFile();
        if (!inputBinFile.exists()) {
            System.out.println("File '" + inputBinFile.getName() + "' doesn`t exists");

            return;
        }

        try {
            // left and top come from args[2] and args[3]; any failure here or during the copy is
            // printed by the catch below.
            double left = Double.parseDouble(args[2]);
            double top = Double.parseDouble(args[3]);
            
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(args[1]).getAbsoluteFile()));
            DataInputStream in = new DataInputStream(new FileInputStream(inputBinFile), true);
            
            int groupCount = in.rawReadInt();
            out.writeInt(groupCount);
            
            for(;groupCount > 0; groupCount--) {
                long parentId = in.rawReadLong();
                
                out.writeLong(parentId);
                
                int pinCount = in.rawReadInt();
                
                out.writeInt(pinCount);
                
                for(; pinCount > 0; pinCount--) {
                    long id = in.rawReadLong();

                    out.writeLong(id);                    
                    
                    // For example, with left 100.0 a pin at x 150.5 is written at 50.5.
                    double x = in.rawReadDouble() - left;
                    double y = in.rawReadDouble() - top;
                    
                    out.writeDouble(x);
                    out.writeDouble(y);                    
                }                
            }
            
            out.close();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();            
        }
    }
    
}
