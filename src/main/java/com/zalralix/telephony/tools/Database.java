/*
 * Builds the File for an app database of the given name, or returns null when the name is null.
 */
package com.zalralix.telephony.tools;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class Database
{
    public static File getDatabaseFile(Context context, String databaseName)
    {
        if (databaseName == null)
        {
            return null;
        }

        String dbPath;

        // From API 17, "files" in the files path becomes "databases", so /data/data/app/files
        // gives /data/data/app/databases/; older releases append /databases/ to the files
        // directory's parent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            dbPath = new StringBuilder().append(context.getFilesDir().getAbsolutePath().replace("files", "databases"))
                    .append(File.separator).toString();
        }
        else
        {
            dbPath = new StringBuilder().append(context.getFilesDir().getParent())
                    .append("/databases/").toString();
        }

        return new File(dbPath, databaseName);
    }
}
