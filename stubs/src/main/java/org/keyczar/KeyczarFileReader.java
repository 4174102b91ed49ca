// Stand-in for the Keyczar library (org.keyczar, not on Maven Central): not the real library.
package org.keyczar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for Keyczar's file reader: reads the key set from a directory that holds the file
 * {@code meta} and one file per key version, named by its version number.
 */
public class KeyczarFileReader implements KeyczarReader {

    private final String location;

    public KeyczarFileReader(String fileLocation) {
        if (fileLocation != null && !fileLocation.endsWith(File.separator)) {
            fileLocation += File.separator;
        }
        this.location = fileLocation;
    }

    @Override
    public String getKey(int version) throws KeyczarException {
        return readFile(location + version);
    }

    @Override
    public String getKey() throws KeyczarException {
        return getKey(primaryVersion(getMetadata()));
    }

    @Override
    public String getMetadata() throws KeyczarException {
        return readFile(location + "meta");
    }

    /**
     * Finds the version whose status is PRIMARY in the metadata JSON.
     */
    static int primaryVersion(String metadata) throws KeyczarException {
        try {
            JsonObject meta = JsonParser.parseString(metadata).getAsJsonObject();
            for (JsonElement element : meta.getAsJsonArray("versions")) {
                JsonObject version = element.getAsJsonObject();
                if ("PRIMARY".equals(version.get("status").getAsString())) {
                    return version.get("versionNumber").getAsInt();
                }
            }
        } catch (RuntimeException e) {
            throw new KeyczarException("Invalid key set metadata", e);
        }
        throw new KeyczarException("No primary key");
    }

    private String readFile(String path) throws KeyczarException {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KeyczarException("Unable to read " + path, e);
        }
    }
}
