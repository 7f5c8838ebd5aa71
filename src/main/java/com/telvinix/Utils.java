package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource, meta-data and file helpers shared by the marketing tools.
 */
public final class Utils
{
    private Utils()
    {
    }

    /**
     * @return the string resource of that name, or null when there is none
     */
    public static String getStringResource(Context context, String name)
    {
        // getIdentifier gives 0 when no string of that name exists in the app's package.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static void unpackAssetsFile(String fileName, Activity activity, File destFolder) throws IOException
    {
        com.telvinix.resourcesmanager.Utils.unpackAssetsFile(fileName, activity, destFolder);
    }

    private static Bundle getMetaData(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; the empty bundle spares callers a
            // null check.
            return info.metaData != null ? info.metaData : new Bundle();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return new Bundle();
        }
    }

    /**
     * @return the application's meta-data value of that name, 0 when absent
     */
    public static int getManifestIntegerValue(Context context, String name)
    {
        // Bundle.getInt also gives 0 when the value is not an int, for example a string.
        return getMetaData(context).getInt(name);
    }

    /**
     * @return the application's meta-data value of that name, null when absent
     */
    public static String getManifestStringValue(Context context, String name)
    {
        // toString turns numbers and booleans into text, so a manifest value of 123 comes back as
        // "123".
        Object value = getMetaData(context).get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Opens the image at path: a file when one is there, else an asset of that name.
     *
     * @return the stream, or null when neither exists
     */
    public static InputStream getImageInputStream(String path, Context context)
    {
        try
        {
            File file = new File(path);
            // A file at that path wins over an asset of the same name.
            if (file.isFile())
            {
                return new FileInputStream(file);
            }
            return context.getAssets().open(path);
        }
        catch (IOException e)
        {
            // A missing asset throws FileNotFoundException, which is an IOException, so the result
            // is null.
            return null;
        }
    }

    /**
     * @return the decoded image at path (file, else asset), or null
     */
    public static Bitmap getImageBitmap(String path, Context context)
    {
        InputStream in = getImageInputStream(path, context);
        if (in == null)
        {
            return null;
        }
        try
        {
            // decodeStream gives null for undecodable data; the stream is closed either way.
            return BitmapFactory.decodeStream(in);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }
}
