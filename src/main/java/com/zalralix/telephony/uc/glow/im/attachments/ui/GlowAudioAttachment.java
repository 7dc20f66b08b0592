/*
 * Shows an audio attachment as an AudioPlayerView, given either a remote attachment or a local
 * Uri. It sets the player's total duration and data source. Durations are found by opening the
 * audio with a player, chosen by Uri scheme: http and https are read from the local cache, file
 * from its path, and content by Uri. Positive results are kept in a static map shared by all
 * instances, so each Uri is opened only until a positive duration has been found.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.net.Uri;

import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.AudioPlayerView;
import com.zalralix.telephony.uc.util.ResourceUtilities;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class GlowAudioAttachment extends GlowAttachmentLayout{
    /**
     * Keyed by Uri and shared across instances. Only durations above 0 are stored, so a failed
     * lookup is retried on the next call.
     */
    private static HashMap<Uri, Long> sCachedDurations = new HashMap<Uri, Long>();

    public final static String LOG_TAG = "GlowAudioAttachment";
    private AudioPlayerView mPlayerView = null;

    private Message.Attachment mAudio;

    public GlowAudioAttachment(Context context) {
        super(context);
    }

    @Override
    public void addAttachment(Message.Attachment attachment) {
        mAudio = attachment;
        if (attachment != null && attachment.getContentUrl()!= null) {
            Long dur = getGlowAudioDuration(Uri.parse(attachment.getContentUrl()));
            // When the player lookup gives 0, the "duration" meta value divided by 1000 is used
            // instead; for example, 65000 becomes 65. A value that cannot be parsed leaves the
            // duration at 0.
            if(dur == 0) {
                try {
                    dur = attachment.getContentMetaValueAsLong("duration") / 1000;

                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "Unable to convert duration meta-tag to long " + e);
                    Log.e(LOG_TAG, "Audio attachment has no duration: " + attachment);
                    dur = 0L;
                }
            }

            mPlayerView = new AudioPlayerView(getLayoutContext());
            mPlayerView.setTotalDuration(dur);
            addView(mPlayerView);

            // Verify the attachment uri and request the raw content if needed.
            String uriString = GlowPathUtils.verifyAndRequestRaw(mAudio.getContentUrl(), true);
            if (uriString != null) {
                mPlayerView.setDataSource(Uri.parse(uriString));
            } else {
                Log.e(LOG_TAG, "Failed to validate attachment uri " + mAudio.getContentUrl());
            }
        } else {
            Log.e(LOG_TAG, "Attachment is missing a content url. " + attachment);
        }
    }

    @Override
    public void addAttachment(Uri uri) {
        if(uri != null){
            mPlayerView = new AudioPlayerView(getLayoutContext());
            // Local files have no meta value to fall back on, so a failed lookup sets a total
            // duration of 0.
            mPlayerView.setTotalDuration(getGlowAudioDuration(uri));
            mPlayerView.setDataSource(uri);
            addView(mPlayerView);
        } else {
            Log.e(LOG_TAG, "Cannot add attachment, null local uri.");
        }
    }

    /**
     * Recycles the audio player view, if any.
     */
    @Override
    public void recycle() {
        if(mPlayerView != null) {
            mPlayerView.recycle();
        }
    }

    @Override
    public void onAttachmentClick() {

    }


    public Long getGlowAudioDuration(Uri glowUrl) {
        // A cached entry is always positive, so a hit skips opening the file entirely.
        if(sCachedDurations.containsKey(glowUrl)){
            return sCachedDurations.get(glowUrl);
        } else {
            long duration = 0;
            try {
                // Any exception in these branches is caught below and gives a duration of 0. This
                // covers a cache miss, an unparsable url, or a player failure.
                if(glowUrl.getScheme().equals("http") || glowUrl.getScheme().equals("https")){

                    FileInputStream fis;
                    File audio = GlowAudioAttachment.openGlowAttachmentFromCache(glowUrl.toString());
                    fis = new java.io.FileInputStream(audio.getAbsolutePath());
                    final FileDescriptor fd = fis.getFD();
                    duration =  ResourceUtilities.getDurationFromPlayer(getLayoutContext(), fd,null,false);

                } else if(glowUrl.getScheme().equals("file")){

                    FileInputStream fis;

                    File audio = new File(glowUrl.getPath());
                    fis = new java.io.FileInputStream(audio.getAbsolutePath());
                    final FileDescriptor fd = fis.getFD();
                    duration =  ResourceUtilities.getDurationFromPlayer(getLayoutContext(), fd,null,false);

                } else if(glowUrl.getScheme().equals("content")){

                    duration =  ResourceUtilities.getDurationFromPlayer(getLayoutContext(),null,glowUrl,false);

                } else {
                    Log.w(LOG_TAG, "Cannot get glow audio duration, unknown scheme " + glowUrl);
                }
            } catch(Exception e){
                Log.e(LOG_TAG, "Could not work out duration for audio: " + e);
            }

            // Storing only positive results means 0 stays the value that tells the caller
            // "unknown".
            if(duration>0){
                sCachedDurations.put(glowUrl,duration);
            }
            return duration;
        }
    }

    /**
     * Opens the file pointed to by the content url given from the cache.
     *
     * @param attachmentUrl the full glow url of the file you want to open
     * @return the cached file
     * @throws FileNotFoundException
     */
    private static File openGlowAttachmentFromCache(String attachmentUrl) throws IllegalArgumentException, FileNotFoundException {
        // The cache file name comes from the content MD5 part of the url. The method throws
        // FileNotFoundException when the cache holds no such file and IllegalArgumentException
        // when no name can be derived, and getGlowAudioDuration() catches both.
        String filename = GlowPathUtils.getContentMd5FromGlowUrl(attachmentUrl);
        if (filename != null) {
            File file = Cache.getInstance().getCachedFile(filename);
            if (file != null) {
                return file;
            } else {
                throw new FileNotFoundException("Unable to find " + filename);
            }
        } else {
            throw new IllegalArgumentException("Invalid glow URL.");
        }
    }
}
