package com.dorranor.glowclient;

import com.dorranor.glowclient.response.MetadataResponse;

/**
 * Only listeners of this type receive objects that have a type but no id. For other listeners
 * these objects are printed and dropped.
 */
public interface GlowMetadataListener extends GlowListener {
    /**
     * This is called when a MetadataResponse has been returned from glow.
     * 
     * @param response Metadata from Glow
     */
    public void onMetadataReceived(MetadataResponse response);
}
