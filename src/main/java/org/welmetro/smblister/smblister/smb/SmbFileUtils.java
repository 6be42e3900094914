package org.welmetro.smblister.smblister.smb;

import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jcifs.CIFSException;
import jcifs.smb.SmbFile;

import org.welmetro.smblister.smblister.items.MovieInfo;

// Helper methods for Smb files
public class SmbFileUtils {

    /**
     * Assumes every MovieInfo has a non-null name. A null name throws here.
     */
    public static final Comparator<MovieInfo> nameAscFilesComparator = new Comparator<MovieInfo>() {
        @Override
        public int compare(MovieInfo o1, MovieInfo o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    public static final Comparator<MovieInfo> dateDescFilesComparator = new Comparator<MovieInfo>() {
        @Override
        public int compare(MovieInfo o1, MovieInfo o2) {
            // Explicit comparisons avoid casting a long difference to int, which could overflow
            // and flip the sign. Newest comes first.
            if (o1.getLastModified()>o2.getLastModified())
                return -1;
            else if (o1.getLastModified()<o2.getLastModified())
                return 1;
            return 0;
        }
    };

    public static final Comparator<MovieInfo> dateAscFilesComparator = new Comparator<MovieInfo>() {
        @Override
        public int compare(MovieInfo o1, MovieInfo o2) {
            if (o1.getLastModified()>o2.getLastModified())
                return 1;
            else if (o1.getLastModified()<o2.getLastModified())
                return -1;
            return 0;
        }
    };

    /**
     * Items with a type sort after items without one. Types compare by their string form, ignoring
     * case.
     */
    public static final Comparator<MovieInfo> typeFilesComparator = new Comparator<MovieInfo>() {
        @Override
        public int compare(MovieInfo o1, MovieInfo o2) {
            String type1 = o1.getType()!=null ? o1.getType().toString() : null;
            String type2 = o2.getType()!=null ? o2.getType().toString() : null;

            if (type1!=null && type2!=null)
                return type1.compareToIgnoreCase(type2);
            else if (type1!=null)
                return 1;
            else if (type2!=null)
                return -1;
            return 0;
        }
    };

    public static String guessMimeType(String fileName) {
        String mimeType = null;
        try {
            // Guess MIME type
            mimeType = URLConnection.guessContentTypeFromName(fileName);
        } catch (Exception e) {
            Log.d("SmbFileUtils", "guessMimeType; Can't guess MIME type for \"" + fileName + "\" - " + e.getMessage());
        }

        // Check file extension
        if (mimeType==null) {
            // Reached when URLConnection's table knows no type for the name. MimeTypeMap is then
            // tried with the bare extension.
            String ext = getFileExtensionOnly(fileName);
            mimeType = AndroidStub.getMimeTypeFromExtension(ext);
            // Fall back for types unknown to MimeTypeMap
            if (mimeType==null && "mkv".equalsIgnoreCase(ext)) {
                // MimeTypeMap may return null for mkv, so a wildcard video type is used.
                mimeType = "video/*";
            } else if (mimeType==null && ext!=null && MovieInfo.SubFileExtensions.contains(ext.toLowerCase())) {
                // Subtitles
                mimeType = "text/plain";
            }
        }

        return mimeType;
    }

    // Get file path extension or empty string otherwise
    public static String getFileExtensionOnly(String path) {
        return AndroidStub.getFileExtensionFromPath(path);
    }

    // Get file name without ext
    public static String getFileNameNoExtension(String name) {
        if (name==null) return name;
        int dotPos = name.lastIndexOf(".");
        // dotPos > 0 keeps dot-leading names whole: ".hidden" stays ".hidden", and "a.b.mkv"
        // becomes "a.b".
        return dotPos>0 ? name.substring(0,dotPos) : name;
    }

    public static boolean isDirectoryPath(String path) {
        // path must not be null.
        return path.endsWith("/") || path.endsWith("\\");
    }

    /**
     * Check if we're on the Main (UI) thread (helper method)
     */
    public static boolean isOnMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();
        Thread th = Thread.currentThread();

        //noinspection SimplifiableIfStatement
        if (th.equals(mainThread)) { // Test UI thread
            return true;
        }

        return false;
    }

    /**
     * Check for valid directory root path URL in java.io.File or in jcifs.smb.SmbFile
     */
    public static boolean isRootDir(Object file) {
        // null counts as a root.
        if (file==null) return true;
        if (file instanceof File) {
            File f = (File)file;
            return f.getParent()==null;
        } else if (file instanceof SmbFile) {
            SmbFile f = (SmbFile)file;
            // Test if it's shared root folder (ex. smb://192.168.22.140/Shares/)
            String s = f.getShare() + "/"; // like "Shares/"
            // A share's top folder is named "Share/", so its name equals the share plus a slash.
            if (s.equals(f.getName())) return true;
            // Test if it's server root folder (ex. smb://192.168.22.140/IPC%24/)
            s = f.getServer() + "/"; // like "192.168.22.140/"
            // A server root's name equals the server plus a slash.
            if (s.equals(f.getName())) return true;
        }

        return false;
    }

    // Check if the path can be resolved to a canonical form
    public static boolean isValidPath(String path) {
        try {
            //noinspection ResultOfMethodCallIgnored
            new File(path).getCanonicalPath();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSmbPath(String path) {
        return path!=null && path.startsWith("smb://");
    }

    // List SMB files, retrying with the SMB V1 context; the first error is rethrown if both fail
    public static SmbFile[] listSmbFiles(SmbFile sfp) throws CIFSException, MalformedURLException {
        CIFSException err;
        try {
            return sfp.listFiles();
        } catch (CIFSException e) {
            err = e;
        }
        // Try V1 version
        SmbFile sf = sfp;
        CIFSException lastErr;
        try {
            // The same path is retried with the SMB1 context. If that also fails, the first error
            // is rethrown and only the second is logged.
            sf = new SmbFile(sfp.getPath(), SmbContextManager.getInstance().getSmbContext(true));
            return sf.listFiles();
        } catch (CIFSException e) {
            lastErr = e;
        }
        // OK, we allow exception here
        Log.w("SmbFileUtils", "tryToListSmbFiles; Failed to list files in \"" + sf.getPath() + "\"; " + lastErr.getMessage());
        throw err;
    }

    /**
     * Created SmbFile object, use authentication context if it's present at the moment
     */
    public static SmbFile makeSmbFile(String smbPath) throws CIFSException, MalformedURLException {
        return new SmbFile(smbPath, SmbContextManager.getInstance().getSmbContext());
    }

    /**
     * Fix smb path
     */
    public static String fixSmbPath(String smbPath) {
        // Quick checks
        if (smbPath==null || smbPath.isEmpty()) return "smb://";
        // Fix beginning
        if (smbPath.startsWith("//")) {
            smbPath = "smb:"+smbPath;
        } else if (smbPath.startsWith("/")) {
            smbPath = "smb:/"+smbPath;
        } else if (!smbPath.startsWith("smb://")) {
            smbPath = "smb://"+smbPath;
        }
        // Fix ending
        if (!smbPath.endsWith("/")) {
            smbPath += "/";
        }

        return smbPath;
    }

    /**
     * Test if both movie lists are equal (or they both are null).
     */
    public static boolean equalMovieLists(List<MovieInfo> mis1, List<MovieInfo> mis2) {
        if (mis1 == null && mis2 == null) {
            return true;
        } else if (mis1 == null && mis2 != null) {
            return false;
        } else if (mis1 != null && mis2 == null) {
            return false;
        } else if (mis1.size() != mis2.size()) {
            return false;
        } else {
            return mis1.equals(mis2);
        }
    }

    // Sort files according to current sort mode
    public static void sortFiles(List<MovieInfo> files, String sortOrder) {
        // null, "no-sort" and unknown orders leave the list untouched. The other modes sort in
        // place and stably.
        if (sortOrder==null || "no-sort".equals(sortOrder)) {
            ; // do nothing
        } else if ("name-asc".equals(sortOrder)) {
            Collections.sort(files, nameAscFilesComparator);
        } else if ("date-desc".equals(sortOrder)) {
            Collections.sort(files, dateDescFilesComparator);
        } else if ("date-asc".equals(sortOrder)) {
            Collections.sort(files, dateAscFilesComparator);
        } else if ("type".equals(sortOrder)) {
            Collections.sort(files, typeFilesComparator);
        }
    }
}
