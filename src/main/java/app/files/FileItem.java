/*
 * Holds one torrent file's path, index, size, downloaded bytes, wanted flag and priority, and
 * sorts items by path. Parceling carries only path, index and size, so the other fields do not
 * survive a trip through CREATOR.
 */
package app.files;

import android.os.Parcel;
import android.os.Parcelable;

public class FileItem implements Parcelable, Comparable<FileItem> {
    private String path;
    private int index;
    private long downloadedBytes;
    private long size;
    private boolean wanted;
    private FilePriority priority;

    public FileItem(String path, int index, long size, FilePriority priority, long downloadedBytes, boolean wanted) {
        this.path = path;
        this.index = index;
        this.size = size;
        this.downloadedBytes = downloadedBytes;
        this.priority = priority;
        this.wanted = wanted;
    }

    @Override
    public int compareTo(FileItem other) {
        // Plain String order, which is case-sensitive: "B.txt" sorts before "a.txt" because 'B'
        // (66) is below 'a' (97).
        return this.path.compareTo(other.path);
    }

    public FilePriority getPriority() {
        return priority;
    }

    public int getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public boolean isWanted() {
        return wanted;
    }

    public long getSize(){
        return size;
    }

    @Override
    public String toString() {
        return "BencodeFileItem{" +
                "path='" + path + '\'' +
                ", index=" + index +
                ", size=" + size +
                '}';
    }

    /**
     * Android calls this to rebuild items from a Parcel, and it delegates to the Parcel
     * constructor.
     */
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {

        @Override
        public FileItem createFromParcel(Parcel source) {
            return new FileItem(source);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order path, index, size must match the read order in the Parcel constructor;
        // changing one without the other misreads every later field.
        dest.writeString(path);
        dest.writeInt(index);
        dest.writeLong(size);
    }

    /**
     * Fields not read here keep their defaults: downloadedBytes 0, wanted false, priority null.
     */
    public FileItem(Parcel source) {
        path = source.readString();
        index = source.readInt();
        size = source.readLong();
    }
}
