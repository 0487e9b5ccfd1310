/*
 * Decides which entries a file listing shows: hidden entries are dropped unless showHidden is set,
 * non-directories are dropped when directoriesOnly is set, and any remaining directory passes
 * without being checked against the pattern.
 */
package app.permission;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class PatternFileFilter implements FileFilter {

    boolean showHidden;

    boolean directoriesOnly;

    Pattern pattern;

    public PatternFileFilter(boolean directoriesOnly, boolean showHidden, String pattern) {
        this.showHidden = showHidden;
        this.directoriesOnly = directoriesOnly;
        this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean accept(File file) {

        if (!showHidden && file.isHidden()) {
            return false;
        } else if (directoriesOnly && !file.isDirectory()) {
            return false;
        } else if (pattern == null) {
            // no pattern so just accept the file
            return true;
        } else {
            // if we have a directory just accept it otherwise check the pattern
            if (file.isDirectory()) {
                return true;
            } else {
                // matches() needs the whole name to fit, ignoring case: ".*\\.torrent" accepts
                // "A.TORRENT" but not "a.torrent.bak".
                return pattern.matcher(file.getName()).matches();
            }
        }
    }
}
