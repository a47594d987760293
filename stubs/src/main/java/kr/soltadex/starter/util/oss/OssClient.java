// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): the OSS upload client.
// The cloud object store can't be had here, so this writes each object to the local folder in
// oss.folder (application.yml) under its key, folder + fileName.
package kr.soltadex.starter.util.oss;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OssClient {
    private final Path root;

    public OssClient(@Value("${oss.folder}") String folder) {
        this.root = Paths.get(folder).toAbsolutePath().normalize();
    }

    /** Stores the stream as the object folder + fileName (e.g. "exports/orders/orders_1.csv"). */
    public void passFileStrem(String fileName, String folder, InputStream in) throws IOException {
        String key = (folder + fileName).replaceFirst("^/+", "");
        Path target = root.resolve(key);
        Files.createDirectories(target.getParent());
        try (InputStream stream = in) {
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
