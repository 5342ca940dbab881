/*
 * One static helper that saves an InputStream to disk.
 */
package com.renvonex.nbiot.smartglass.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class IOUtil {

    /**
     * 将输入流写入文件，目录不存在时自动创建
     */
    public static void writeStream2File(InputStream inputStream, String path) throws IOException {
        Path filePath = Paths.get(path);
        // A bare file name has no parent, so no directory is created and the file is written
        // relative to the working directory.
        if (filePath.getParent() != null) {
            Files.createDirectories(filePath.getParent());
        }
        // Files.copy reads the stream to the end but leaves it open, so the caller must close it.
        Files.copy(inputStream, filePath, StandardCopyOption.REPLACE_EXISTING);
    }
}
