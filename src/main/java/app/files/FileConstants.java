/*
 * Holds fixed lists: the mount roots and folder names combined when looking for removable storage,
 * and the extensions that mark images, compressed files and archives.
 */
package app.files;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Where removable storage is looked for, and the file kinds the lists know.
 */
public class FileConstants {

    public static final ArrayList<String> storageRoots = new ArrayList<>(Arrays.asList("/storage/", "/mnt/", "/"));
    public static final ArrayList<String> externalSdNames = new ArrayList<>(Arrays.asList(
            "sdcard1", "extSdCard", "external_sd", "ext_sd", "sdcard2", "external_SD", "usbdisk"));
    // "" lets a root joined with a name be a candidate by itself.
    public static final ArrayList<String> externalSdAliases = new ArrayList<>(Arrays.asList("", "sdcard"));

    public static final String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    public static final String[] compressedExtensions = {"zip", "rar", "7z", "ace", "tar", "tgz"};
    /**
     * The compressed extensions plus apk and xapk, so every compressed file also counts as an
     * archive.
     */
    public static final String[] archiveExtensions = {"apk", "xapk", "zip", "rar", "7z", "ace", "tar", "tgz"};
}
