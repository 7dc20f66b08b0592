/*
 * Holds the outcome of a request for one path. Each of the four constructors fills a different
 * subset of fields and leaves the rest null, so callers must expect null from any getter whose
 * field their constructor skipped. The header map is the only field that can change after
 * construction: it is set by the headers constructor or by setResponseProperties, and read through
 * either a null-safe lookup per key or the raw map.
 */
package com.dorranor.glowclient.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Response {

    private final String path;
    private final String data;
    private final String version;
    private final String contentType;
    /**
     * Boxed so that null can mean absent; only the eight-argument constructor sets timestamp and
     * deltaTs, null when the object carried none.
     */
    private final Long timestamp;
    private final String owner;
    private final Long deltaTs;
    private final String responseStr;
    /**
     * Not final, unlike the other fields; only the headers constructor and setResponseProperties
     * assign it, so it stays null until one of them does.
     */
    private Map<String, List<String>> responseProperties;

    public Response(final String path, final String data, final String responseStr) {
        this.path = path;
        this.data = data;
        this.version = null;
        this.contentType = null;
        this.timestamp = null;
        this.responseStr = responseStr;
        this.owner = null;
        this.deltaTs = null;
    }

    /**
     * Stores the headers map itself, without copying it, as the response properties; data, version
     * and every other field stay null.
     */
    public Response(final String path, final Map<String, List<String>> headers) {
        this.path = path;
        this.data = null;
        this.version = null;
        this.contentType = null;
        this.timestamp = null;
        this.responseStr = null;
        this.owner = null;
        this.deltaTs = null;
        responseProperties = headers;
    }

    public Response(final String path, final String data, final String version, final String responseStr) {
        this.path = path;
        this.data = data;
        this.version = version;
        this.contentType = null;
        this.timestamp = null;
        this.responseStr = responseStr;
        this.owner = null;
        this.deltaTs = null;
    }

    public Response(final String path, final String data, final String version, final String contentType,
            final Long timestamp, final String responseStr, final String owner, final Long deltaTs) {
        this.path = path;
        this.data = data;
        this.version = version;
        this.contentType = contentType;
        this.timestamp = timestamp;
        this.responseStr = responseStr;
        this.owner = owner;
        this.deltaTs = deltaTs;
    }

    public void setResponseProperties(Map<String, List<String>> properties) {
        this.responseProperties = properties;
    }

    /**
     * Never returns null: a missing map or an absent key both yield a fresh empty list, so a
     * lookup for an absent key gives an empty list. A present key returns the map's own list, so
     * changes to it show up in the map.
     */
    public List<String> getResponseProperty(String key) {
        return (this.responseProperties != null && this.responseProperties.get(key) != null)
                ? this.responseProperties.get(key)
                : new ArrayList<>();
    }

    /**
     * Unlike getResponseProperty, this can return null when no map was ever set.
     */
    public Map<String, List<String>> getResponseProperties() {
        return this.responseProperties;
    }

    public String getPath() {
        return this.path;
    }

    public String getData() {
        return this.data;
    }

    public String getVersion() {
        return this.version;
    }

    public String getContentType() {
        return this.contentType;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getOwner() {
        return this.owner;
    }

    public Long getDeltaTimestamp() {
        return this.deltaTs;
    }

    public String getResponseStr() {
        return this.responseStr;
    }

    @Override
    public String toString() {
        // Only the path and response string appear, so data, version, timestamps and headers are
        // left out of log output.
        return "Response Path:" + getPath() + " Str:" + getResponseStr();
    }

}
