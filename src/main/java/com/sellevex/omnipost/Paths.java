package com.sellevex.omnipost;

import android.content.Context;

import java.io.File;

/**
 * Folders and files of the web shell. Every path is returned as a String without a trailing slash.
 */
public class Paths {

    /**
     * The app's private files folder.
     */
    public static String Root(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * The database the page reads; DeviceEngine's DownloadFile writes it under this name.
     */
    public static String Database(Context context) {
        return Root(context) + "/database.sqlite";
    }

    /**
     * Photos and saved attachments, in the external files folder; made when missing.
     */
    public static String Attachments(Context context) {
        return Folder(new File(context.getExternalFilesDir(null), "attachments"));
    }

    public static String Downloads(Context context) {
        return Folder(new File(Root(context), "downloads"));
    }

    /**
     * The page itself: index.html and what it loads.
     */
    public static String Web(Context context) {
        return Folder(new File(Root(context), "web"));
    }

    /**
     * The file WebConnect downloads each answer into before it is checked and copied.
     */
    public static String Packet(Context context) {
        return Root(context) + "/packet.tmp";
    }

    private static String Folder(File folder) {
        folder.mkdirs();
        return folder.getPath();
    }
}
