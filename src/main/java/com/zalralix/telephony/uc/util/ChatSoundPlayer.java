/*
 * Plays chat sounds at stepped-down volume within a burst of calls, so repeated sounds grow
 * quieter and then stop until the calls go idle.
 */
package com.zalralix.telephony.uc.util;

import com.zalralix.telephony.uc.core.UCApplication;

public class ChatSoundPlayer {

    private static final int RESET_AFTER_IDLE_TIME_MS = 30 * 1000;
    private static final int[] VOLUME_ARRAY = { 100, 50, 25 };

    private int mPlayCountSinceIdle = 0;
    private long mPreviousTimestamp = 0;

    public void playSound(SoundsManager.Sound sound)
    {
        long currentTimestamp = System.currentTimeMillis();
        if (currentTimestamp > mPreviousTimestamp + RESET_AFTER_IDLE_TIME_MS)
        {
            mPlayCountSinceIdle = 0;
        }
        // Updated even when nothing plays, so calls less than 30 seconds apart keep the burst
        // silent after the third sound.
        mPreviousTimestamp = currentTimestamp;

        if (mPlayCountSinceIdle < VOLUME_ARRAY.length)
        {
            UCApplication.getSoundsManager().play(sound, VOLUME_ARRAY[mPlayCountSinceIdle], false);
            mPlayCountSinceIdle++;
        }
    }
}
