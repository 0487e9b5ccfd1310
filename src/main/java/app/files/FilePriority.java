/*
 * Pairs a UI-facing priority level with the libtorrent4j Priority it maps to, fixing the native
 * value once in the constructor. Static helpers convert between the UI enum, native priorities and
 * the ints 0 to 3, where 3 is highest. Inside this class the nested Priority enum hides the
 * imported one, so native values are written fully qualified.
 */
package app.files;

import org.libtorrent4j.Priority;

import java.io.Serializable;

public class FilePriority implements Serializable {

    public enum Priority {
        IGNORE,
        LOW,
        NORMAL,
        HIGH
    }
    private org.libtorrent4j.Priority priority;
    private Priority type;

    public FilePriority(Priority type) {
        priority = toLibPriority(type);
        this.type = type;
    }

    //int value to View priority type
    public static Priority typeFromInt(int priority) {
        // Only 1, 2 and 3 name a level; 0, negatives and anything above 3 give IGNORE.
        switch (priority) {
            case 3:
                return Priority.HIGH;
            case 2:
                return Priority.NORMAL;
            case 1:
                return Priority.LOW;
            default:
                return Priority.IGNORE;
        }
    }

    //native Priority to View Priority int
    public static int priorityToInt(org.libtorrent4j.Priority priority) {
        // Only TOP_PRIORITY, DEFAULT and LOW get nonzero values; every other native level yields
        // 0.
        switch (priority) {
            case TOP_PRIORITY:
                return 3;
            case DEFAULT:
                return 2;
            case LOW:
                return 1;
            default:
                return 0;
        }
    }

    //View priority type to int value
    public static int typeToInt(Priority priority) {
        // Inverse of typeFromInt for the four types; a null argument throws NullPointerException
        // from the enum switch.
        switch (priority) {
            case HIGH:
                return 3;
            case NORMAL:
                return 2;
            case LOW:
                return 1;
            default:
                return 0;
        }
    }

    //View priority type to native priority
    private static org.libtorrent4j.Priority toLibPriority(Priority priority) {
        switch (priority) {
            case HIGH:
                return org.libtorrent4j.Priority.TOP_PRIORITY;
            case NORMAL:
                return org.libtorrent4j.Priority.DEFAULT;
            case LOW:
                return org.libtorrent4j.Priority.TWO;
            default:
                return org.libtorrent4j.Priority.IGNORE;
        }
    }

    public org.libtorrent4j.Priority getPriority() {
        return priority;
    }

    public Priority getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilePriority)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        FilePriority other = (FilePriority) obj;
        // Native values compare by identity, which is exact for enum constants; a null obj has
        // already failed the instanceof test above.
        return priority == other.priority && type.equals(other.getType());
    }

    @Override
    public String toString() {
        return "FilePriority{" +
                "priority=" + priority +
                ", type=" + type +
                '}';
    }

}
