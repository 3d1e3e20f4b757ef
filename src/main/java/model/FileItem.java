/*
 * Plain holder of one archive entry: its zip4j FileHeader together with the display fields, where
 * size is formatted text and sizeBytes the raw byte count.
 */
package model;

import net.lingala.zip4j.model.FileHeader;

/**
 * One entry of an archive, built from its zip header by FileUtils.fileHeaderToObject.
 */
public class FileItem {

    public FileHeader fileHeader;
    public String name, path, extension, size;
    public int icon;
    public long sizeBytes, lastModifiedTime;
    public boolean selected;

    /**
     * Argument order differs from field order, with icon coming before size, so positional calls
     * must follow this signature.
     */
    public FileItem(FileHeader fileHeader, String name, String path, String extension, int icon,
                    String size, long sizeBytes, long lastModifiedTime) {
        this.fileHeader = fileHeader;
        this.name = name;
        this.path = path;
        this.extension = extension;
        this.icon = icon;
        this.size = size;
        this.sizeBytes = sizeBytes;
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getSize() {
        return size;
    }
}
