package com.zalralix.telephony.uc.glow.im.attachments;

import android.net.Uri;

import com.zalralix.telephony.uc.logging.Log;

/** Encapsulates information about a bitmap */
public class BitmapInfo {
	private static final String LOG_TAG = "BitmapInfo";
	/** This allows for something else in the heap wanting a little chunk of it */
	private static final int PADDING_BYTES = 256000;

	/** Medium size gets objects that are this multiplier times the size of the original. */
	public static final float MEDIUM_SIZE_MULTIPLIER = 0.5f;

	/** Small size gets objects that are this multiplier times the size of the original. */
	public static final float SMALL_SIZE_MULTIPLIER = 0.25f;

	public enum CompressionHint {
		/** Recommended compression to use is JPEG compression */
		JPEG,
		/** Image is too big for memory, subsample in linear ways when editing */
		SUBSAMPLE
	}

	public enum Compression {
		/**
		 * Quality is a JPEG quality from 0 to 100. Sample size applies per axis, so memory shrinks
		 * by its square: MEDIUM cuts it to a quarter and HIGH to a sixteenth.
		 */
		NONE(100, 1), MEDIUM(50, 2), HIGH(25, 4);
		private int mCompressionQuality;
		private int mSampleSize;

		/**
		 * @param quality
		 *            The quality 0 to 100
		 * @param sampleSize
		 *            The sample size expected later to subsample along one direction and save memory
		 */
		private Compression(int quality, int sampleSize) {
			this.mCompressionQuality = quality;
			this.mSampleSize = sampleSize;
		}

		public int getSampleSize() {
			return mSampleSize;
		}

		public int getQuality() {
			return mCompressionQuality;
		}
	}

	/** full sized width of image */
	public int width;
	/** Full sized height of image */
	public int height;
	/** size of original in bytes as a file on disk */
	public int fullSizeFileBytes;
	/** memory usage as a bitmap in RAM */
	public int fullSizeMemoryBytes;
	/** ideally how we should compress this image */
	public CompressionHint compressHint;
	/** Estimated size in bytes for MEDIUM_SIZE_MULTIPLIER size */
	public int estMediumSizeBytes;
	/** Estimated size in bytes for SMALL_SIZE_MULTIPLIER size */
	public int estSmallSizeBytes;
	/** URI of the local original */
	public Uri uri;

	/** Whether the medium subsample can be created */
	public boolean canDoMediumSubsample = true;
	/** The desired level of compression for this bitmap given memory constraints */
	public Compression desiredCompression = Compression.NONE;

	/** Creates bitmap information */
	public BitmapInfo(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}

	/**
	 * Once you know the file size, and have updated the width and the height, call this to calculate
	 * some decent estimates for medium sized, and small sized resolution sizes and memory usages.
	 */
	public void calculateEstimates() {
		// Usable memory is the heap not yet grown (max minus total, floored at 0) plus the free
		// space within it, minus the padding. For example, max 64 MB, total 40 MB and free 5 MB
		// gives 29 MB less 256000 bytes. The result can go negative.
		long maxMemory = Runtime.getRuntime().maxMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long freeMax = (maxMemory - Runtime.getRuntime().totalMemory()) > 0 ? maxMemory
				- Runtime.getRuntime().totalMemory() : 0;
		freeMemory += freeMax;
		freeMemory -= PADDING_BYTES;
		// Assume 24 bit pixels
		fullSizeMemoryBytes = 3 * width * height;
		// Unless the memory required is larger than what we have left...
		if (fullSizeMemoryBytes > freeMemory) {
			// At 3 bytes per pixel, a 2000 x 1500 image needs 9000000 bytes. If that doesn't fit,
			// medium sampling needs a quarter, 2250000 bytes, and when even that doesn't fit the
			// medium subsample is ruled out.
			compressHint = CompressionHint.SUBSAMPLE;
			int subsampleMemory = fullSizeMemoryBytes
					/ (Compression.MEDIUM.getSampleSize() * Compression.MEDIUM.getSampleSize());
			if (freeMemory < subsampleMemory) {
				canDoMediumSubsample = false;
			}
		} else {
			compressHint = CompressionHint.JPEG;
		}
		// Estimates scale the file size linearly by the multiplier, not by pixel area.
		// fullSizeFileBytes must be set first, or both estimates are 0.
		estMediumSizeBytes = (int) (fullSizeFileBytes * MEDIUM_SIZE_MULTIPLIER);
		estSmallSizeBytes = (int) (fullSizeFileBytes * SMALL_SIZE_MULTIPLIER);
		Log.d(LOG_TAG, "calculateEstimates: Max heap:" + maxMemory + " Free heap:" + freeMemory + " Full size:"
				+ fullSizeMemoryBytes + " W:" + width + " H:" + height);
	}

	@Override
	public String toString() {
		return "W:" + width + " H:" + height + " fSize:" + fullSizeFileBytes + " mSize:" + fullSizeMemoryBytes
				+ " cmp:" + compressHint + " estMed:" + estMediumSizeBytes + " estSmal:" + estSmallSizeBytes;
	}

}
