/*
 * Holds one file or folder entry for a listing and passes it between components as a Parcelable.
 * The entry carries its name, path, extension, icon type, size as text and in bytes, child count,
 * type flags, modification time and two selection flags. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order, and CREATOR is what the platform uses to
 * rebuild entries and arrays of them.
 */
package object;

import android.os.Parcel;
import android.os.Parcelable;

public class FileObject implements Parcelable{
	public int childCount, iconType;
	public long sizeBytes, lastModified;
	public boolean isFolder, selected, checked, isFile;
	public String name, size, path, extension;
	
	public FileObject(String name, String path, String extension, int iconType,
					  String size, long sizeBytes, int childCount, boolean isFile, boolean isFolder, long lastModified) {
		this.childCount = childCount;
		this.iconType = iconType;
		this.extension = extension;
		this.name = name;
		this.size = size;
		this.sizeBytes = sizeBytes;
		this.path = path;
		this.isFile = isFile;
		this.isFolder = isFolder;
		this.lastModified = lastModified;
		// A new entry always starts neither selected nor checked.
		this.selected = false;
		this.checked = false;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: two ints, two longs, four flag bytes, then
	 * four strings; changing one side alone shifts every later field.
	 */
	private FileObject(Parcel in) {
		this.childCount = in.readInt();
		this.iconType = in.readInt();
		this.sizeBytes = in.readLong();
		this.lastModified = in.readLong();
		this.isFolder = in.readByte() != 0;
		this.selected = in.readByte() != 0;
		this.checked = in.readByte() != 0;
		this.isFile = in.readByte() != 0;
		this.name = in.readString();
		this.size = in.readString();
		this.path = in.readString();
		this.extension = in.readString();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.childCount);
		dest.writeInt(this.iconType);
		dest.writeLong(this.sizeBytes);
		dest.writeLong(this.lastModified);
		// Each boolean is stored as one byte, 1 or 0, and read back as true for any nonzero byte.
		dest.writeByte((byte)(this.isFolder?1:0));
		dest.writeByte((byte)(this.selected?1:0));
		dest.writeByte((byte)(this.checked?1:0));
		dest.writeByte((byte)(this.isFile ?1:0));
		dest.writeString(this.name);
		dest.writeString(this.size);
		dest.writeString(this.path);
		dest.writeString(this.extension);
	}
	public static final Creator<FileObject> CREATOR = new Creator<FileObject>() {
		public FileObject createFromParcel(Parcel in) {
			return new FileObject(in);
		}
		public FileObject[] newArray(int size) {
			return new FileObject[size];
		}
	};
	public int getIconType(){return iconType;}
	public String getSize(){return size;}

}
