/*
 * Gzip-compresses a file into a new temporary file and returns that file, or null when any I/O
 * step fails. The caller owns the returned file.
 */
package kz.quarador.manager.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class FileCompressor {
    public File compressToTempFile(File file) {
        byte[] buffer = new byte[1024];

        try (FileInputStream fileInStream = new FileInputStream(file)) {
            // The file is created in the default temporary directory. If opening the input fails,
            // this line never runs and no temporary file is left behind.
            File tempFile = File.createTempFile("tmp", "");
            try (GZIPOutputStream compressedOut = new GZIPOutputStream(new FileOutputStream(tempFile))) {

                int i;
                while ((i = fileInStream.read(buffer)) > 0) {
                    compressedOut.write(buffer, 0, i);
                }

                // finish() writes the gzip trailer; the try-with-resources block then closes the
                // stream.
                compressedOut.finish();
            } catch (IOException e) {
                // The partial output is deleted and the error is rethrown to the outer catch,
                // which logs it and returns null.
                tempFile.delete();
                throw e;
            }

            return tempFile;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }
}
