/*
 * Mutable data object for one row of the APK list that can travel in intent extras. The no-arg
 * constructor leaves every string "", every number 0 and every flag false, and the setters fill
 * path, name and size. writeToParcel writes nine strings, four longs and the eight flags as one
 * boolean array. CREATOR rebuilds the object through the private constructor, which reads them
 * back in that same order, so a field added to one side must be added at the same position on the
 * other.
 */
package object;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the APK files list: a folder, an APK, an XAPK or an archive. It travels in a Parcel
 * (as "file_object" or in the "file_objects" list); the icon stays behind.
 */
public class ApkObject implements Parcelable {
    /**
     * The "" defaults keep these strings non-null for objects built with the no-arg constructor,
     * but readString returns null for any string that was written as null.
     */
    public String filePath = "", fileName = "", fileSize = "", extension = "";
    public String packageName = "", appName = "", versionName = "", installedDate = "", updatedDate = "";
    public long fileLongSize, modifiedTime, installedTime, updatedTime;
    public boolean selected, installed, isFolder, isApk, isXapk, isZip, isOldVersion, isNewVersion;
    public Drawable icon;

    public ApkObject() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private ApkObject(Parcel in) {
        this.filePath = in.readString();
        this.fileName = in.readString();
        this.fileSize = in.readString();
        this.extension = in.readString();
        this.packageName = in.readString();
        this.appName = in.readString();
        this.versionName = in.readString();
        this.installedDate = in.readString();
        this.updatedDate = in.readString();
        this.fileLongSize = in.readLong();
        this.modifiedTime = in.readLong();
        this.installedTime = in.readLong();
        this.updatedTime = in.readLong();
        // Parcel.readBooleanArray requires this length to equal the written array's, so adding a
        // flag means changing this size, the index reads below and the array written in
        // writeToParcel together.
        boolean[] flags = new boolean[8];
        in.readBooleanArray(flags);
        this.selected = flags[0];
        this.installed = flags[1];
        this.isFolder = flags[2];
        this.isApk = flags[3];
        this.isXapk = flags[4];
        this.isZip = flags[5];
        this.isOldVersion = flags[6];
        this.isNewVersion = flags[7];
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filePath);
        dest.writeString(this.fileName);
        dest.writeString(this.fileSize);
        dest.writeString(this.extension);
        dest.writeString(this.packageName);
        dest.writeString(this.appName);
        dest.writeString(this.versionName);
        dest.writeString(this.installedDate);
        dest.writeString(this.updatedDate);
        dest.writeLong(this.fileLongSize);
        dest.writeLong(this.modifiedTime);
        dest.writeLong(this.installedTime);
        dest.writeLong(this.updatedTime);
        // Array index order is the order the constructor reads: selected is index 0 and
        // isNewVersion index 7.
        dest.writeBooleanArray(new boolean[]{selected, installed, isFolder, isApk, isXapk, isZip, isOldVersion, isNewVersion});
    }

    /**
     * Parcelable requires this public static CREATOR. Parcel reads use it to rebuild objects, for
     * example in getParcelableExtra("file_object") or getParcelableArrayListExtra("file_objects").
     */
    public static final Creator<ApkObject> CREATOR = new Creator<ApkObject>() {
        public ApkObject createFromParcel(Parcel in) {
            return new ApkObject(in);
        }

        public ApkObject[] newArray(int size) {
            return new ApkObject[size];
        }
    };

    public Drawable getIcon() {
        return icon;
    }

    /**
     * This setter writes filePath even though it is named setPath.
     */
    public void setPath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileLongSize(long fileLongSize) {
        this.fileLongSize = fileLongSize;
    }
}
