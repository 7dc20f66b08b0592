/*
 * Contract for starting attachment uploads and querying their state by message, sender and room
 * IDs; GlowUploadManager implements it.
 */
package com.zalralix.telephony.uc.glow.im.attachments;

import com.zalralix.telephony.uc.glow.im.Message;

public interface IGlowUploader {
    UploadInfo getUploadState(String messageId, String senderId, String roomId);

    boolean isUploading(String messageId, String senderId, String roomId);

    void upload(Message message);
}
