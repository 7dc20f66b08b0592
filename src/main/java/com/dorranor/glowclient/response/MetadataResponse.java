/*
 * Immutable pair of a type string and a raw data string, set once by the constructor and only read
 * back afterwards.
 */
package com.dorranor.glowclient.response;

public class MetadataResponse {

    private final String type;
    private final String rawData;

    public MetadataResponse(String type, String rawData) {
        this.type = type;
        this.rawData = rawData;
    }

    public String getType() {
        return type;
    }

    public String getRawData() {
        return rawData;
    }

}
