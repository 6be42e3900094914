package org.welmetro.smblister.smblister.smb;

import android.net.Uri;
import android.webkit.MimeTypeMap;

/** This class isolates Android dependent methods. */
public class AndroidStub {
    // Guess the MIME type by extension
    public static String getMimeTypeFromExtension(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    // Get file path extension or empty string otherwise
    public static String getFileExtensionFromPath(String path) {
        // The path is URI-encoded first because getFileExtensionFromUrl expects URL form, where
        // characters such as spaces could stop the match.
        return MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path));
    }
}
