package object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file entry that can be passed in a Parcel. size holds display text, while sizeBytes holds the
 * byte count.
 */
public class FileObject implements Parcelable{
	public int category, iconType;
	public long timestamp, sizeBytes;
	public boolean hidden, selected, checked, directory;
	public String name, size, path, mimeType;
	
	public FileObject(String name, String path, String mimeType, int iconType,
					  String size, long timestamp, int category, boolean isDir, boolean hidden, long sizeBytes) {
		this.category = category;
		this.iconType = iconType;
		this.mimeType = mimeType;
		this.name = name;
		this.size = size;
		this.timestamp = timestamp;
		this.path = path;
		this.directory = isDir;
		this.hidden = hidden;
		this.sizeBytes = sizeBytes;
		// A new object always starts unselected and unchecked. A parcelled copy keeps whatever
		// these flags held.
		this.selected = false;
		this.checked = false;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Change both together, or
	 * every later field shifts.
	 */
	private FileObject(Parcel in) {
		this.category = in.readInt();
		this.iconType = in.readInt();
		this.timestamp = in.readLong();
		this.sizeBytes = in.readLong();
		// Each boolean travels as one byte. Any nonzero byte reads back as true.
		this.hidden = in.readByte() != 0;
		this.selected = in.readByte() != 0;
		this.checked = in.readByte() != 0;
		this.directory = in.readByte() != 0;
		this.name = in.readString();
		this.size = in.readString();
		this.path = in.readString();
		this.mimeType = in.readString();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.category);
		dest.writeInt(this.iconType);
		dest.writeLong(this.timestamp);
		dest.writeLong(this.sizeBytes);
		dest.writeByte((byte)(this.hidden?1:0));
		dest.writeByte((byte)(this.selected?1:0));
		dest.writeByte((byte)(this.checked?1:0));
		dest.writeByte((byte)(this.directory ?1:0));
		dest.writeString(this.name);
		dest.writeString(this.size);
		dest.writeString(this.path);
		dest.writeString(this.mimeType);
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
