/*
 * Mutable record of one upload's message, room and sender ids, attachment state and byte progress.
 */
package com.zalralix.telephony.uc.glow.im.attachments;

public class UploadInfo {
  public String messageId;
  public String roomId;
  public String globalId;
  public String senderId;
  public GlowAttachmentMonitor.AttachmentState state;
  public long totalBytes;
  public long bytesDone;
}
