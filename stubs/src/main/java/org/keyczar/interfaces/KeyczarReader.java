// Stand-in for the Keyczar library (org.keyczar, not on Maven Central): not the real library.
package org.keyczar.interfaces;

import org.keyczar.exceptions.KeyczarException;

/**
 * Stand-in for Keyczar's key set source. The metadata is a JSON document listing the key versions
 * and which one is primary; each key version is a JSON document of its own.
 */
public interface KeyczarReader {

    /**
     * Returns the JSON of the given key version.
     */
    String getKey(int version) throws KeyczarException;

    /**
     * Returns the JSON of the primary key version.
     */
    String getKey() throws KeyczarException;

    /**
     * Returns the JSON metadata of the key set.
     */
    String getMetadata() throws KeyczarException;
}
