/*
 * Robolectric tests drive the FileUtils and BazzarInAppPayment Cordova plugins through PluginHost.
 * The picker actions share one pattern: exec with a callback id starts an activity for result
 * under a fixed request code. host.deliver then feeds a result back and returns what the plugin
 * sent, so each test checks the started intent and the delivered outcome, cancellation included.
 * PickedFolder acts as a documents provider so listings and file streams can be faked, and other
 * tests write files into the app's external directories first. Billing ownership comes from the
 * static PaidStore, cleared after every test.
 */
package ir.ralnotra.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.vending.billing.util.PaidStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsBillingTest {
    /**
     * Status ordinals, since getStatus returns an int.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /** The documents provider of a folder the user picked: the host's part. */
    public static class PickedFolder extends ContentProvider {
        @Override
        public boolean onCreate() {
            // true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor children = new MatrixCursor(columns);
            children.addRow(new Object[]{"d1", "PasokhPlusBackup_1_20.zip"});
            children.addRow(new Object[]{"d2", "notes.txt"});
            children.addRow(new Object[]{"d3", "PasokhPlusBackup_3_40.zip.old"});
            return children;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void unpaid() {
        // PaidStore is static, so products owned in one test would otherwise still be owned in the
        // next.
        PaidStore.clear();
    }

    @Test
    public void folderAccessKeepsThePickedFolder() throws Exception {
        PluginHost host = new PluginHost();
        // Starts the tree picker under callback id picker; its answer arrives only through
        // deliver.
        host.plugins.exec("FileUtils", "request_documents_access", "picker", "[]");
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Request code 2001 ties the returned result to this action, and deliver must use the same
        // code.
        assertEquals(2001, picker.requestCode);
        Uri tree = DocumentsContract.buildTreeDocumentUri("picked.docs", "root");
        // On OK the plugin answers with the tree URI and takes a persistable permission on it,
        // which becomes the first persisted grant.
        PluginResult kept = host.deliver(2001, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), kept.getStrMessage());
        assertEquals(tree, host.activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        host.plugins.exec("FileUtils", "request_documents_access", "picker", "[]");
        PluginResult cancelled = host.deliver(2001, Activity.RESULT_CANCELED, null);
        assertEquals(ERROR, cancelled.getStatus());
    }

    @Test
    public void documentsOpenAndShareFromExportFolder() throws Exception {
        PluginHost host = new PluginHost();
        // open_document takes a bare name resolved under export_tmp in the app's external files
        // directory.
        File report = new File(host.activity.getExternalFilesDir(null), "export_tmp/report.pdf");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), new byte[]{1});

        // The view intent carries a content URI from the app's file provider, not a file path,
        // along with the given MIME type.
        assertEquals(OK, host.exec("FileUtils", "open_document", "[\"report.pdf\",\"application/pdf\"]").getStatus());
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://ir.ralnotra.pasokhplus.cdv.core.file.provider/export_tmp/report.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        // A name that climbs out of export_tmp with .. is refused.
        assertEquals(ERROR, host.exec("FileUtils", "open_document", "[\"../report.pdf\",\"application/pdf\"]").getStatus());

        assertEquals(OK, host.exec("FileUtils", "share_document", "[\"report.pdf\",\"application/pdf\"]").getStatus());
        // share_document starts a chooser; the SEND intent is its EXTRA_INTENT and carries the
        // file as EXTRA_STREAM.
        Intent share = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // A file missing from export_tmp fails.
        assertEquals(ERROR, host.exec("FileUtils", "share_document", "[\"gone.pdf\",\"application/pdf\"]").getStatus());
    }

    @Test
    public void imagesShareFromPicturesOnly() throws Exception {
        PluginHost host = new PluginHost();
        // share_image paths are taken relative to external storage and must lie under /Pictures.
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/PasokhPlus/a.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1});

        PluginResult shared = host.exec("FileUtils", "share_image", "[\"/Pictures/PasokhPlus/a.jpg\",\"my grade\"]");
        // describe(shared) explains the result should the status not be OK.
        assertEquals(PluginHost.describe(shared), OK, shared.getStatus());
        Intent share = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("my grade", share.getStringExtra(Intent.EXTRA_TEXT));
        // A path of spaces only counts as empty.
        assertEquals("\"Image path is empty\"", host.exec("FileUtils", "share_image", "[\" \",\"\"]").getMessage());
        assertEquals(ERROR, host.exec("FileUtils", "share_image", "[\"/Download/a.jpg\",\"\"]").getStatus());
        // Starting with /Pictures is not enough: climbing out with .. is still refused, so the
        // check works on the resolved path.
        assertEquals(ERROR, host.exec("FileUtils", "share_image", "[\"/Pictures/../Download/a.jpg\",\"\"]").getStatus());
        // A path inside Pictures that does not exist gives an Image not found message.
        assertTrue(host.exec("FileUtils", "share_image", "[\"/Pictures/b.jpg\",\"\"]").getStrMessage().startsWith("Image not found"));
    }

    @Test
    public void backupsAreCopiedFromThePickedFolder() throws Exception {
        // Registers PickedFolder under the authority the tree URI names, so listing the picked
        // tree reaches it.
        Robolectric.setupContentProvider(PickedFolder.class, "picked.docs");
        PluginHost host = new PluginHost();
        Uri tree = DocumentsContract.buildTreeDocumentUri("picked.docs", "root");
        // Only d1 has content, the three bytes of zip.
        shadowOf(host.activity.getContentResolver()).registerInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, "d1"), new ByteArrayInputStream("zip".getBytes()));
        host.plugins.exec("FileUtils", "restore_old_version_backup", "picker", "[]");
        // restore_old_version_backup uses request code 3001.
        assertEquals(3001, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        PluginResult copied = host.deliver(3001, Activity.RESULT_OK, new Intent().setData(tree));
        // Only the plain .zip backup is copied, and the reply lists its name. Its bytes land in
        // backup under the external files directory, where it is the only file.
        assertEquals("[\"PasokhPlusBackup_1_20.zip\"]", copied.getMessage());
        File backup = new File(host.activity.getExternalFilesDir(null), "backup");
        assertEquals("zip", new String(Files.readAllBytes(new File(backup, "PasokhPlusBackup_1_20.zip").toPath())));
        assertEquals(1, backup.list().length);

        host.plugins.exec("FileUtils", "restore_old_version_backup", "picker", "[]");
        assertEquals(ERROR, host.deliver(3001, Activity.RESULT_CANCELED, null).getStatus());
    }

    @Test
    public void importedSheetIsCopiedUnderATimedName() throws Exception {
        PluginHost host = new PluginHost();
        Uri csv = Uri.parse("content://picked.docs/document/marks.csv");
        shadowOf(host.activity.getContentResolver()).registerInputStream(csv, new ByteArrayInputStream("a,b".getBytes()));
        // import_excel uses request code 4001. It copies the picked document into import as
        // imported_ plus digits, keeping the source's .csv ending.
        host.plugins.exec("FileUtils", "import_excel", "picker", "[]");
        assertEquals(4001, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        String name = host.deliver(4001, Activity.RESULT_OK, new Intent().setData(csv)).getStrMessage();
        assertTrue(name.matches("imported_\\d+\\.csv"));
        assertEquals("a,b", new String(Files.readAllBytes(new File(host.activity.getExternalFilesDir(null), "import/" + name).toPath())));

        // A URI whose last segment has no extension is saved as .xlsx.
        Uri sheet = Uri.parse("content://picked.docs/document/42");
        shadowOf(host.activity.getContentResolver()).registerInputStream(sheet, new ByteArrayInputStream("x".getBytes()));
        host.plugins.exec("FileUtils", "import_excel", "picker", "[]");
        assertTrue(host.deliver(4001, Activity.RESULT_OK, new Intent().setData(sheet)).getStrMessage().endsWith(".xlsx"));
        host.plugins.exec("FileUtils", "import_excel", "picker", "[]");
        assertEquals(ERROR, host.deliver(4001, Activity.RESULT_CANCELED, null).getStatus());
    }

    @Test
    public void billingAnswersUnpaidUntilTheStoreSaysPaid() throws Exception {
        PluginHost host = new PluginHost();
        // setup succeeds and sets isSetupDone on the plugin instance fetched below.
        assertEquals(OK, host.exec("BazzarInAppPayment", "setup", "[]").getStatus());
        BazzarInAppPayment plugin = (BazzarInAppPayment) host.plugins.getPlugin("BazzarInAppPayment");
        assertTrue(plugin.isSetupDone);
        // With nothing owned there is nothing usable: buying fails and using answers E_NOT_FOUND.
        assertEquals("[]", host.exec("BazzarInAppPayment", "getUsableProducts", "[]").getMessage());
        assertEquals(ERROR, host.exec("BazzarInAppPayment", "buy", "[\"coins\",\"u1\"]").getStatus());
        assertEquals("\"E_NOT_FOUND\"", host.exec("BazzarInAppPayment", "useProduct", "[\"coins\"]").getMessage());

        // Once the store reports coins owned, buy returns the product id. Using it consumes it, so
        // the usable list empties and a second use fails.
        PaidStore.own("coins");
        assertEquals("\"coins\"", host.exec("BazzarInAppPayment", "buy", "[\"coins\",\"u1\"]").getMessage());
        assertEquals("[\"coins\"]", host.exec("BazzarInAppPayment", "getUsableProducts", "[]").getMessage());
        assertEquals("\"coins\"", host.exec("BazzarInAppPayment", "useProduct", "[\"coins\"]").getMessage());
        assertEquals("[]", host.exec("BazzarInAppPayment", "getUsableProducts", "[]").getMessage());
        assertEquals(ERROR, host.exec("BazzarInAppPayment", "useProduct", "[\"coins\"]").getStatus());

        host.exec("BazzarInAppPayment", "buy", "[\"coins\",\"u1\"]");
        // A result delivered under code 1024 produces no plugin result.
        assertNull("not the helper's result", host.deliver(1024, Activity.RESULT_CANCELED, null));
        // Destroying the plugins releases the billing helper.
        host.plugins.onDestroy();
        assertNull(plugin.iabHelper);
    }
}
