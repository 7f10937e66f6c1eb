package com.cyrimex.fileaccesstone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deletes files on the SD card using the Storage Access Framework (SAF).
 * <p>
 * The user selects the SD card tree and grants access; the result has to be
 * passed to {@link #SaveResult(Intent)} from onActivityResult so the granted
 * tree can be used later to find and delete documents.
 */


public class FileSammathamUtil {

    public static final int CODE_DELETE_FILE_PERMISSON_NULL_OBJECT = 4;
    private final Context context;
    //to store file access permission strings
    private final SharedPreferences prefs;

    public FileSammathamUtil(Context ctx) {
        this.context = ctx;
        String PERMISSION = "permission";
        prefs = ctx.getSharedPreferences(
                PERMISSION, Context.MODE_PRIVATE);
    }

    /**
     * Resolves a File to its DocumentFile in the saved tree by calling findFile once per path
     * segment from the tree root. Returns null when no storage root matches, no tree URI is
     * stored, or any segment is missing.
     */
    private DocumentFile findDocumentFile(File file) {
        if (prefs == null)
            return null;

        // Obtain the storage root
        String storageRoot = findStorageRoot(file);
        if (storageRoot == null)
            return null;

        // Obtain the relative file path
        String relPath;
        try {
            // The +1 skips the separator after the root, so root "/storage/sd" and file
            // "/storage/sd/Music/a.mp3" give "Music/a.mp3".
            relPath = file.getCanonicalPath().substring(storageRoot.length() + 1);
        } catch (IOException e) {
            return null;
        }

        // Obtain the document permissions
        String permission = "permission";
        String uriString = prefs.getString(permission, null);
        Uri docTree = uriString == null ? null : Uri.parse(uriString);

        // Enquire the file hierarchy
        if (docTree != null) {
            DocumentFile doc = DocumentFile.fromTreeUri(context, docTree);
            // The regex "\\/" matches a single slash.
            String[] relPathParts = relPath.split("\\/");

            for (int i = 0; i < relPathParts.length; i++) {
                doc = doc.findFile(relPathParts[i]);
                if (doc == null)
                    return null;
            }

            return doc;
        }
        return null;
    }

    /**
     * Lists secondary storage roots. The primary app directory is skipped, and each other path is
     * cut before "/Android/data", so "/storage/sd/Android/data/pkg/files/external" gives
     * "/storage/sd".
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String[] listExternalRoots() {

        List<String> storagePoints = new ArrayList<>();

        File[] listOfFileDirs = context.getExternalFilesDirs("external");
        List<File> listOfFileDirsList = Arrays.asList(listOfFileDirs);

        for (File dir : listOfFileDirsList) {

            // getExternalFilesDirs returns null entries for volumes that are not available.
            if (dir == null) continue;
            if (dir.equals(context.getExternalFilesDir("external"))) continue;

            int index = dir.getAbsolutePath().lastIndexOf("/Android/data");

            if (index < 0) continue;
            String path = dir.getAbsolutePath().substring(0, index);

            try {
                path = new File(path).getCanonicalPath();
            } catch (IOException e) {
                // Keep non-canonical path
            }

            storagePoints.add(path);
        }

        return storagePoints.toArray(new String[0]);
    }

    private String findStorageRoot(File file) {
        // Search for best storage point
        String[] extRoots = listExternalRoots();
        try {
            for (String extRoot : extRoots) {
                // The first root that is a plain string prefix of the canonical path wins.
                if (file.getCanonicalPath().startsWith(extRoot))
                    return extRoot;
            }
        } catch (IOException e) {
            // Just in case - return no storage root
        }

        return null;
    }

    /**
     * The context must be an Activity. The result comes back to its onActivityResult with this
     * request code.
     */
    public void RequestFileAccessPermisson(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    //from activity result
    public void SaveResult(Intent resultData) {
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            // Uses the same "permission" key that findDocumentFile and kalayalSammathamUndo read.
            edit.putString("permission", resultData.getData().toString()).apply();
        }
    }

    /**
     * Returns 1 when deleted and gone, 2 when the file or document does not exist, 3 when the
     * delete failed or the file is still there, and 4 when no matching document was found.
     */
    public int fileKalayuka(String path) throws FileNotFoundException {
        int result = 3;
        //trim the "file:" scheme; the remaining leading slashes are collapsed by File
        if (path.startsWith("file://"))
            path = path.substring(5);
        // Uri.decode turns escapes such as %20 back into characters before the File is built.
        File file = new File(Uri.decode(path));
        if (file.exists()) {
            DocumentFile doc = findDocumentFile(file);

            if (doc != null) {
                // find and delete

                if (doc.exists()) {
                    // Success needs both the document delete to report true and the File to be
                    // gone afterwards.
                    if (doc.delete() && !file.exists())
                        result = 1;
                } else result = 2;
            } else {
                result = CODE_DELETE_FILE_PERMISSON_NULL_OBJECT;

            }

        } else result = 2;  //file does not exist, nothing to do here
        return result;
    }

    //if returns false we must open request for permission again
    public boolean kalayalSammathamUndo() {
        // This only checks that a tree URI was saved, not the grant itself.
        String permission = "permission";
        String uriString = prefs.getString(permission, null);
        return (uriString != null);
    }

}
