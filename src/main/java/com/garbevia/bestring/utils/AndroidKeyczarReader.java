/*
 * Supplies a Keyczar key set from bundled assets so that Crypter can load keys from the app
 * package. The metadata and each key version are plain asset files, read whole as UTF-8 text.
 * getKey() finds the primary version by parsing the metadata JSON and then reads that version's
 * file, so both paths go through readAsset.
 */
package com.garbevia.bestring.utils;

import android.content.res.Resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Keyczar key set from the app's assets folder location: the metadata from
 * location/meta and each key version from location/&lt;version number&gt;.
 */
public class AndroidKeyczarReader implements KeyczarReader {

    private final Resources resources;
    private final String location;

    public AndroidKeyczarReader(Resources resources, String location) {
        this.resources = resources;
        this.location = location;
    }

    @Override
    public String getKey(int version) throws KeyczarException {
        // With location "keys" and version 2, this reads the asset "keys/2".
        return readAsset(location + "/" + version);
    }

    /**
     * Returns the key version marked PRIMARY in the metadata.
     */
    @Override
    public String getKey() throws KeyczarException {
        try {
            JsonObject meta = JsonParser.parseString(getMetadata()).getAsJsonObject();
            // The first entry whose status is PRIMARY wins, and its versionNumber picks the asset
            // to read.
            for (JsonElement element : meta.getAsJsonArray("versions")) {
                JsonObject version = element.getAsJsonObject();
                if ("PRIMARY".equals(version.get("status").getAsString())) {
                    return getKey(version.get("versionNumber").getAsInt());
                }
            }
        } catch (RuntimeException e) {
            throw new KeyczarException("Invalid key set metadata", e);
        }
        // Reached when no version is PRIMARY, including when the versions array is empty.
        throw new KeyczarException("No primary key");
    }

    @Override
    public String getMetadata() throws KeyczarException {
        return readAsset(location + "/meta");
    }

    private String readAsset(String path) throws KeyczarException {
        // try-with-resources closes the asset stream on both success and failure; a missing asset
        // surfaces as an IOException.
        try (InputStream in = resources.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1, so a file of any size is read
            // whole.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KeyczarException("Unable to read key asset " + path, e);
        }
    }
}
