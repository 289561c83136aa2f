/*
 * Bridges web calls to Android file actions: viewing or sharing files from the app's export_tmp
 * folder, sharing images under the shared Pictures folder, and picking folders or files through
 * system pickers. execute dispatches on the action string. Actions that open a picker store the
 * callback in pendingCallback and register the plugin for activity results. onActivityResult
 * matches the request code (2001, 3001 or 4001) to finish that call and then clears
 * pendingCallback. Files handed to other apps go through a FileProvider, with isWithin keeping
 * resolved paths inside their base folder, while copyStream copies picked backups and spreadsheets
 * into the app's external files directory.
 */
package ir.ralnotra.plugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class FileUtils extends CordovaPlugin {
    /**
     * Holds the callback of the picker call in flight. A second picker action before the first
     * result arrives replaces it, so only the latest caller is answered. It is set before
     * startActivityForResult and reset to null in onActivityResult's finally block.
     */
    public CallbackContext pendingCallback;

    /**
     * Copies until read returns zero or less, closing both streams also when a read or write
     * fails. An existing outFile is overwritten, not appended to.
     */
    public static void copyStream(File outFile, InputStream is) throws IOException {
        // Both resources are declared in the try header, so they close in reverse order: the
        // output file first, then the given input stream, which this method takes over and closes.
        try (InputStream in = is; OutputStream pos = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                pos.write(buffer, 0, len);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing, so a name like "../x" that
     * resolves outside base yields false. The appended separator keeps a sibling such as
     * "export_tmp2/a" from passing as a prefix of "export_tmp", and base itself does not count as
     * inside. Any IOException while resolving is treated as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resolves fileName under export_tmp in the app's external files directory and asks another
     * app to view it with the given MIME type. Unlike shareDocument, it throws on a name that
     * escapes the folder and does not check that the file exists; execute catches the exception
     * and reports it.
     */
    public final void openFile(String fileName, String mimeType) {
        String root_doc_dir = cordova.getActivity().getExternalFilesDir(null)+ "/export_tmp";
        File mFile = new File(root_doc_dir, fileName);
        if (!isWithin(new File(root_doc_dir), mFile)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths configured for that authority. The same authority string is used by all three
        // methods that hand files out.
        Uri path = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".cdv.core.file.provider", mFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the viewer in its own task, NO_HISTORY drops it from the back stack once
        // left, and the read grant lets the viewer open the content URI without storage
        // permission.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(path, mimeType);
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Reports through callbackContext itself. It sends an error for a name outside export_tmp or a
     * missing file, and success once the chooser is started. Any exception from building the URI
     * or launching becomes an error message.
     */
    public final void shareDocument(String fileName, String mimeType, CallbackContext callbackContext) {
        try {
            String root_doc_dir = cordova.getActivity().getExternalFilesDir(null) + "/export_tmp";
            File mFile = new File(root_doc_dir, fileName);

            if (!isWithin(new File(root_doc_dir), mFile)) {
                callbackContext.error("Invalid file name: " + fileName);
                return;
            }

            // Verify file exists before proceeding
            if (!mFile.exists()) {
                callbackContext.error("File not found at path: " + root_doc_dir + "/" + fileName);
                return;
            }

            // Get URI for the file using FileProvider
            Uri path = FileProvider.getUriForFile(
                    cordova.getActivity(),
                    cordova.getActivity().getPackageName() + ".cdv.core.file.provider",
                    mFile
            );

            // Create a share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType); // This sets the MIME type
            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Create chooser dialog
            Intent chooser = Intent.createChooser(shareIntent, "Share Document via...");

            // Start activity
            cordova.getActivity().startActivity(chooser);

            // Success means the chooser was shown, not that the user completed a share.
            callbackContext.success("Share box opened successfully for root_doc_dir:" + root_doc_dir + ", filename:" + fileName);

        } catch (Exception e) {
            callbackContext.error("Failed to open share box: " + e.getMessage());
        }
    }

    /**
     * Shares an image file from external storage using Android native share box
     * @param rootPath Path of the image relative to external storage, starting with /Pictures/
     * @param text Optional text to include with the image
     * @param callbackContext Callback context for Cordova
     */
    public final void shareImage(String rootPath, String text, CallbackContext callbackContext) {
        // Checks run in order (empty, prefix, containment, existence), and each failure sends an
        // error and returns before any intent is built.
        try {
            // Validate path
            if (rootPath == null || rootPath.trim().isEmpty()) {
                callbackContext.error("Image path is empty");
                return;
            }

            // Ensure the path starts with /Pictures/
            if (!rootPath.startsWith("/Pictures/")) {
                callbackContext.error("Invalid image path. Must start with /Pictures/");
                return;
            }

            // Resolve the path against external storage
            File imageFile = new File(Environment.getExternalStorageDirectory(), rootPath);

            // Ensure the resolved path stays inside /Pictures/
            File picturesDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
            if (!isWithin(picturesDir, imageFile)) {
                callbackContext.error("Invalid image path. Must start with /Pictures/");
                return;
            }

            if (!imageFile.exists()) {
                callbackContext.error("Image not found at path: " + imageFile.getAbsolutePath());
                return;
            }

            // Get content URI using FileProvider
            Uri imageUri = FileProvider.getUriForFile(
                    cordova.getActivity(),
                    cordova.getActivity().getPackageName() + ".cdv.core.file.provider",
                    imageFile
            );

            // Create share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            // Add optional text
            if (text != null && !text.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }

            // Grant temporary read permission
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Create chooser dialog
            Intent chooser = Intent.createChooser(shareIntent, "Share Image via...");

            // Start share activity
            cordova.getActivity().startActivity(chooser);

            callbackContext.success("Share box opened successfully for image: " + imageFile.getAbsolutePath());


        } catch (Exception e) {
            // Logged with the throwable so the stack trace survives; the callback only receives
            // the message.
            Log.e("com.example.pasokhplus", "Error sharing image", e);
            callbackContext.error("Failed to share image: " + e.getMessage());
        }
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("request_documents_access".equals(action)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The initial URI is only a hint for where the picker opens; the user may choose any
            // folder.
            Uri initialUri = Uri.parse("content://com.example.pasokhplus/document/primary:Documents");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            // The callback and result listener are registered before the picker starts, so the
            // result is routed back to this plugin's onActivityResult.
            pendingCallback = callbackContext;
            cordova.setActivityResultCallback(this);
            cordova.getActivity().startActivityForResult(intent, 2001);
            return true;
        } else if ("open_document".equals(action)){
            try {
                // Expects args [file name relative to export_tmp, MIME type]; getString throws
                // JSONException when an entry is missing, which the catch below reports.
                String rootPath = args.getString(0); // Get the first argument
                // Open file here or in background using the data
                openFile(rootPath, args.getString(1));

                callbackContext.success("ok"); // Return success message
            } catch (Exception e) {
                Log.e("com.example.pasokhplus", "exception", e);
                callbackContext.error("ERROR: "+ e.getMessage()); // Return error message
            }
            return true;
        } else if ("share_document".equals(action)){
            try {
                String rootPath = args.getString(0); // Get the first argument
                // share file now
                shareDocument(rootPath, args.getString(1), callbackContext);

                callbackContext.success("ok"); // Return success message
            } catch (Exception e) {
                Log.e("com.example.pasokhplus", "exception", e);
                callbackContext.error("ERROR: "+ e.getMessage()); // Return error message
            }
            return true;
        } else if ("share_image".equals(action)){
            try {
                // Expects args [image path starting with /Pictures/, optional text]. shareImage
                // reports its own result, so no success is sent here.
                String rootPath = args.getString(0); // Get the first argument
                // share file now
                shareImage(rootPath, args.getString(1), callbackContext);
            } catch (Exception e) {
                Log.e("com.example.pasokhplus", "exception", e);
                callbackContext.error("ERROR: "+ e.getMessage()); // Return error message
            }
            return true;
        }else if ("restore_old_version_backup".equals(action)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Set initial folder to PasokhPlus/backup
            File backupFolder = new File(Environment.getExternalStorageDirectory(), "PasokhPlus/backup");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(backupFolder));
            pendingCallback = callbackContext;
            cordova.setActivityResultCallback(this);
            cordova.getActivity().startActivityForResult(intent, 3001);
            return true;
        } else if ("import_excel".equals(action)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Support both Excel files and CSV
            String[] mimeTypes = {
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
                "application/vnd.ms-excel", // .xls
                "text/csv", // .csv
                "application/csv",
                "text/comma-separated-values"
            };

            // The wildcard type with EXTRA_MIME_TYPES lets the picker offer only the listed
            // spreadsheet and CSV types.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            pendingCallback = callbackContext;
            cordova.setActivityResultCallback(this);
            // The chooser wrapper still returns its result under request code 4001.
            cordova.getActivity().startActivityForResult(
                Intent.createChooser(intent, "Select Excel or CSV File"), 4001);

            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result that arrives with no pending callback is only logged.
        if (pendingCallback == null) {
            Log.e("com.example.pasokhplus", "No pending callback found.");
            return;
        }

        try {
            if (requestCode == 2001) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Uri treeUri = intent.getData();

                    if (treeUri != null) {
                        // Persisting read and write access keeps the tree URI usable after
                        // restarts. The caller receives the URI as a string.
                        cordova.getActivity().getContentResolver().takePersistableUriPermission(
                                treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        pendingCallback.success(treeUri.toString());
                    } else {
                        pendingCallback.error("No folder selected");
                    }
                } else {
                    pendingCallback.error("User cancelled folder selection");
                }
            } else if (requestCode == 3001) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Uri treeUri = intent.getData();

                    cordova.getActivity().getContentResolver().takePersistableUriPermission(
                            treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Copies go into a "backup" folder in the app's external files directory,
                    // which is created on first use.
                    File pluginStoragePath = new File(cordova.getActivity().getExternalFilesDir(null), "backup");
                    if (!pluginStoragePath.exists()) {
                        pluginStoragePath.mkdirs();
                    }

                    // Copy all PasokhPlusBackup_*.zip files
                    ArrayList<String> copiedFiles = new ArrayList<>();
                    // Lists only the direct children of the chosen folder, so subfolders are not
                    // searched.
                    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));

                    try (Cursor cursor = cordova.getActivity().getContentResolver()
                            .query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {

                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                // Columns 0 and 1 follow the projection order: document id, then
                                // display name.
                                String docId = cursor.getString(0);
                                String fileName = cursor.getString(1);
                                // The name must be the fixed prefix, two digit runs joined by an
                                // underscore, and ".zip". For example, prefix_12_345.zip matches
                                // but prefix_12.zip does not. A copy with the same name overwrites
                                // the earlier one because copyStream truncates.
                                if (fileName.matches("^PasokhPlusBackup_\\d+_\\d+\\.zip$")) {
                                    Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                                    InputStream inputStream = cordova.getActivity().getContentResolver().openInputStream(fileUri);
                                    File destFile = new File(pluginStoragePath, fileName);
                                    copyStream(destFile, inputStream);
                                    copiedFiles.add(fileName);
                                }
                            }
                        } else {
                            Log.e("com.example.pasokhplus", "No files found in selected folder.");
                        }
                    }

                    // Sends the copied names as a JSON array, which is empty when nothing matched
                    // or the query returned no cursor.
                    pendingCallback.success(new JSONArray(copiedFiles));
                } else {
                    pendingCallback.error("Operation cancelled or failed");
                }
            } else if (requestCode == 4001) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Uri uri = intent.getData();

                    // Determine file extension based on URI
                    String uriString = uri.toString();
                    String fileName;
                    // The extension is chosen from the URI text alone, so any URI not ending in
                    // ".csv", including one for an .xls file, is saved with ".xlsx".
                    if (uriString.endsWith(".csv")) {
                        // Millisecond timestamps give each import a distinct name such as
                        // imported_<millis>.csv.
                        fileName = "imported_" + System.currentTimeMillis() + ".csv";
                    } else {
                        fileName = "imported_" + System.currentTimeMillis() + ".xlsx";
                    }

                    File importDir = new File(cordova.getActivity().getExternalFilesDir(null), "import");
                    if (!importDir.exists()) importDir.mkdirs();
                    File destFile = new File(importDir, fileName);

                    // Copy file content
                    copyStream(destFile, cordova.getActivity().getContentResolver().openInputStream(uri));

                    // Return just the filename, not the full path
                    pendingCallback.success(fileName);
                } else {
                    pendingCallback.error("Operation cancelled or failed");
                }
            } else {
                // An unrecognised request code gets the same generic error as a cancelled picker.
                pendingCallback.error("Operation cancelled or failed");
            }
        } catch (Exception e) {
            Log.e("com.example.pasokhplus", "Error in onActivityResult: " + e.getMessage(), e);
            // A copy that fails partway is reported here, and files already copied stay in place.
            pendingCallback.error("Error: " + e.getMessage());
        } finally {
            // Clearing the callback in finally means each picker call is answered once; a later
            // stray result is only logged.
            pendingCallback = null;
        }
    }

}
