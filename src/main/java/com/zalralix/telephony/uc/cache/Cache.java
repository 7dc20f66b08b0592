package com.zalralix.telephony.uc.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Singleton holding an LRU memory cache of bitmaps and a disk cache directory that
 * setCacheDirectory must supply.
 */
public class Cache {

    public static final String COMPRESSION_SUB_DIRECTORY = "cmp";
    public static final String LOG_TAG = "UCCache";

    private static Cache instance = null;

    private int mMemoryCacheMb = 1;
    private LruCache<String, Bitmap> mMemoryCache = null;
    private boolean mLowMemory = false;
    private File mCacheDirectory = null;
    private File mCacheCompressionDir;
    private File mAttachmentsDirectory = null;

    protected Cache() {
        super();
        // Starts with a 1 MB memory cache, so mMemoryCache is never null after construction.
        this.setMemoryLimit(1);
    }

    /**
     * Singleton instance creator
     */
    public static synchronized Cache getInstance () {

        if (Cache.instance == null) {
            Cache.instance = new Cache();
        }

        return Cache.instance;
    }

    /**
     * Generates a cache name based on arguments
     */
    public String generateCacheName(String path, boolean hires, MessageDigest md) {
        // The "hires" suffix gives high- and low-resolution copies of the same path separate
        // names.
        String fileInfo = path + (hires ? "hires": "");
        String md5 = StringUtilities.md5Sum(fileInfo, md);

        return md5;
    }

    /**
     * Set device memory cache limit
     */
    public void setMemoryLimit(int sizeOfDeviceMb) {
        // For example, 40 MB gives (40 - 24) / 2 = 8 MB, 64 MB gives 20 MB capped to 12, and
        // anything up to 24 MB gives 1 MB.
        if (sizeOfDeviceMb <= 24) {
            this.mMemoryCacheMb = 1;
        } else {
            this.mMemoryCacheMb = (sizeOfDeviceMb - 24) / 2;
            if (this.mMemoryCacheMb > 12) {
                this.mMemoryCacheMb = 12;
            }
        }

        // The old entries are dropped and not carried over; the new cache starts empty.
        if (this.mMemoryCache != null) {
            Log.d(LOG_TAG, "Nuking existing memory cache in favour of a " + this.mMemoryCacheMb + "MB one");
            this.mMemoryCache.evictAll();
        }

        this.mMemoryCache = new LruCache<String, Bitmap>(1024 * 1024 * this.mMemoryCacheMb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size is counted in bytes so that it matches the byte capacity given to LruCache.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Add bytes to the cache
     */
    public boolean addBytesToCache(String fileName, byte[] toWrite) {
        File cacheDirectory = this.ensureCacheExists();
        File imageFile = new File(cacheDirectory, fileName); //md5 of original path

        // An existing file is kept as it is and still counts as success; false comes only from a
        // failed write.
        if (!imageFile.exists()) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(imageFile);
                outputStream.write(toWrite);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Unable to make file: " + fileName + " " + ex);
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "File with md5 " + fileName + " already exists.");
        }
        return true;
    }

    /**
     * Add bitmap to the lru cache
     */
    public void addBitmapToLruCache(String fileName, Bitmap bitmap) {
        this.mMemoryCache.put(fileName, bitmap);
    }

    /**
     * Add bitmap to the cache
     */
    public void addBitmapToCache(String fileName, Bitmap bitmap) {
        // The memory cache is filled first, so the bitmap is available even if the disk write
        // below fails.
        this.mMemoryCache.put(fileName, bitmap); //always stick an active bitmap in the mem cache

        File cacheDirectory = this.ensureCacheExists();
        if (cacheDirectory != null) {
            File imageFile = new File(cacheDirectory, fileName); //md5 of original path

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Cannot save bitmap to cache: " + ex);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Get a bitmap from the lru cache
     *
     * @param  fileName  md5 hash of original path presumably
     */
    public Bitmap getBitmapFromLruCache(String fileName) {
        return this.mMemoryCache.get(fileName);
    }

    /**
     * Get bitmap from the cache
     *
     * @param  fileName  md5 hash of original path presumably
     */
    public Bitmap getBitmapFromCache(String fileName) {
        Bitmap bitmap = this.mMemoryCache.get(fileName);

        // A disk hit is decoded but not put back into the memory cache, so every memory miss
        // decodes the file again.
        if (bitmap == null) {
            File imageFile = this.getCachedFile(fileName);

            if (imageFile != null) {
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            }
        }

        return bitmap;
    }

    /**
     * Create a file handle in the cache directory
     *
     * @param  filename  md5 hash of original path presumably
     */
    public File createCachedFile(String filename) {
        // Returns a handle only; the file itself is not created here.
        File result = null;

        if (this.mCacheDirectory == null) {
            File directory = this.ensureCacheExists();

            if (directory == null) {
                Log.e(LOG_TAG, "Cannot make cache directory.");
                return null;
            } else {
                this.setCacheDirectory(directory);
            }
        }

        result = new File(this.mCacheDirectory, filename);

        return result;
    }

    /**
     * Get bitmap uri from the cache
     *
     * @param  fileName  md5 hash of original path presumably
     */
    public Uri getBitmapUrlFromCache(String fileName) {
        Uri result = null;

        File imageFile = this.getCachedFile(fileName);
        if (imageFile != null) {
            result = Uri.fromFile(imageFile);
        }

        return result;
    }

    /**
     * Get an existing file from the cache, or null if it isn't there
     *
     * @param  filename  md5 hash of original path presumably
     */
    public File getCachedFile(String filename) {
        File result = null;

        if (this.mCacheDirectory == null) {
            File directory = this.ensureCacheExists();

            if (directory == null) {
                Log.e(LOG_TAG, "Cannot make cache directory.");
                return null;
            } else {
                this.setCacheDirectory(directory);
            }
        }

        File imageFile = new File(this.mCacheDirectory, filename);

        if (imageFile.exists()) {
            result = imageFile;
        }

        return result;
    }

    /**
     * Get the cache directory absolute path
     */
    public String getCacheDirectoryAbsolutePath() {
        // Returns an empty string when no cache directory can be made.
        String path = "";

        if (this.mCacheDirectory == null) {
            File directory = this.ensureCacheExists();

            if (directory == null) {
                return path;
            } else {
                this.setCacheDirectory(directory);

                path = directory.getAbsolutePath();
            }
        } else {
            path = this.mCacheDirectory.getAbsolutePath();
        }

        return path;
    }

    /**
     * Return absolute path to the cache compression directory
     */
    public String getCacheCompressionDirectoryAbsolutePath() {
        String cacheCompressionPath = null;

        // Null until a cache directory is set; this does not call ensureCacheExists.
        if (this.mCacheDirectory != null) {
            if (this.mCacheCompressionDir != null) {
                cacheCompressionPath = this.mCacheCompressionDir.getAbsolutePath();
            } else {
                String compressionDir = this.mCacheDirectory.getAbsolutePath() + "/" + Cache.COMPRESSION_SUB_DIRECTORY;
                File compressionDirFile = new File(compressionDir);

                if (!compressionDirFile.exists()) {
                    compressionDirFile.mkdirs();
                    try {
                        // The .nomedia marker keeps Android's media scanner out of this directory.
                        // If it cannot be created, null is returned and nothing is stored, so the
                        // next call tries again.
                        new File(compressionDirFile, ".nomedia").createNewFile();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Cannot create .nomedia in compression dir");
                        return cacheCompressionPath;
                    }
                }

                this. mCacheCompressionDir = compressionDirFile;
                cacheCompressionPath = this.mCacheCompressionDir.getAbsolutePath();
            }
        }

        return cacheCompressionPath;
    }

    /**
     * Get picture and deal with caching it
     */
    public Bitmap getCachedImage(CacheableContext.Loadable loadable, boolean wantHighRes) {
        if (loadable == null || loadable.getPictureURL() == null) {
            return null;
        }

        Cache.getInstance().generateCacheName(loadable.getPictureURL(), wantHighRes, null);

        return null;
    }

    /**
     * Set Low memory
     *
     * @param  lowMemory         Is the system in a low memory state
     */
    public void setLowMemory(boolean lowMemory) {
        // Low memory empties the memory cache but leaves it usable; the flag only reports the
        // state.
        if (lowMemory) {
            //this is a pretty extreme event for the cache to suffer from as we basically blow the whole thing
            Log.e(LOG_TAG, "Low memory alert!");

            this.mMemoryCache.evictAll();
            this.mLowMemory = true;
        } else {
            this.mLowMemory = false;
        }
    }

    /**
     * Is the system in a low memory state
     */
    public boolean isLowMemory() {
        return this.mLowMemory;
    }

    /**
     * Set the cache directory
     */
    public void setCacheDirectory(File directory) {
        this.mCacheDirectory = directory;
    }

    /**
     * Get the attachments directory
     */
    public File getAttachmentsDir(Context context, String dir) {
        // The first directory found is kept, so later calls return it whatever dir they pass. If
        // getExternalFilesDir returns null, nothing is kept and the next call tries again.
        if (this.mAttachmentsDirectory == null) {
            File file = context.getExternalFilesDir(dir);

            if (file != null) {
                try {
                    File nomedia = new File(file, ".nomedia");
                    nomedia.createNewFile();
                } catch (IOException e) {
                }
            }

            this.mAttachmentsDirectory = file;
        }

        return this.mAttachmentsDirectory;
    }

    /**
     * Make sure the cache directory exists and return it
     */
    private File ensureCacheExists() {
        File cacheDirectory =  this.mCacheDirectory;

        // An existing directory is returned as it is; null is returned only when no directory
        // has been set or the .nomedia marker cannot be created.
        if (cacheDirectory != null && !cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
            try {
                new File(cacheDirectory, ".nomedia").createNewFile();
            } catch (IOException e) {
                cacheDirectory = null;
            }
        }

        return cacheDirectory;
    }
}
