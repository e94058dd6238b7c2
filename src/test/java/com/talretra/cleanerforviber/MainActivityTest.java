/*
 * Tests the main screen and provides the static helpers FilesViewerTest imports. write lays out
 * media subfolders in external storage; start grants storage permission, builds MainActivity and
 * idles until the scan ends. cell, cellText and tapCell find grid cells by the "name (" label
 * prefix. answerClear drives the clear button's dialog. The tests check cell labels of the form
 * "name (count)" plus a size line, the clear button's total and the storage diagram. They also
 * cover the permission request flow, clearing all files, and the result FilesViewer returns after
 * a delete, which lowers the totals.
 */
package com.talretra.cleanerforviber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen: start, refused permission, clear all, and the bytes freed in FilesViewer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static File write(String sub, String name, byte[] content) throws IOException {
        // An empty sub puts the file directly in the media folder, beside the subfolders, as
        // note.txt does.
        File dir = new File(Environment.getExternalStorageDirectory(), "viber/media/" + sub);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An existing file is overwritten, and its size becomes the length of content.
            out.write(content);
        }
        return f;
    }

    static void idle(int seconds) {
        // Advances the paused main looper by virtual time, running every posted or delayed task
        // that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** MainActivity as the launcher starts it, with the storage permission already granted. */
    static MainActivity start() {
        // Granted before the build, so the activity goes straight to scanning instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five seconds of virtual time leave room for the scan and the grid layout to finish.
        idle(5);
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The grid cell whose label starts with the subfolder's name. */
    static int cell(MainActivity main, String sub) {
        GridView grid = main.findViewById(R.id.grid_filetypes);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i).findViewById(R.id.android_gridview_text)).getText().toString().startsWith(sub + " ("))
                return i;
        throw new AssertionError("no cell for " + sub);
    }

    static String cellText(MainActivity main, String sub) {
        GridView grid = main.findViewById(R.id.grid_filetypes);
        return ((TextView) grid.getChildAt(cell(main, sub)).findViewById(R.id.android_gridview_text)).getText().toString();
    }

    /** A tap on a grid cell: returns the intent that it starts. */
    static Intent tapCell(MainActivity main, String sub) {
        GridView grid = main.findViewById(R.id.grid_filetypes);
        int position = cell(main, sub);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // Only the second start is handed back.
        shadowOf(main).getNextStartedActivity(); // the same start, listed apart from those for a result
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static String kb(Activity activity, int count) {
        // Same shape the screen shows, such as "2 " plus the kilobytes string.
        return count + " " + activity.getString(R.string.kilobytes);
    }

    static String clearLabel(MainActivity main, String size) {
        // Spaces sit inside the parentheses, as in "clear ( 5 kilobytes )".
        return main.getString(R.string.clear) + " ( " + size + " )";
    }

    static void answerClear(MainActivity main, int button) {
        main.findViewById(R.id.button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Gives the deletion and the following rescan time to finish before tests read the labels.
        idle(5);
    }

    @Test
    public void startShowsOneCellPerMediaSubfolderAndTheTotal() throws IOException {
        write("Viber Images", "a.jpg", new byte[1500]);
        write("Viber Images", "b.jpg", new byte[500]);
        write("Viber Videos", "c.mp4", new byte[3000]);
        write("", "note.txt", new byte[10]); // a plain file beside the subfolders gets an empty cell
        // the pom's SECONDARY_STORAGE is missing: the scan goes on to the primary storage
        MainActivity main = start();

        GridView grid = main.findViewById(R.id.grid_filetypes);
        // Three cells: the two subfolders plus the plain file.
        assertEquals(3, grid.getAdapter().getCount());
        // 1500 plus 500 bytes is labelled 2 kilobytes, 3000 bytes gives 3, and the total 5000
        // gives 5.
        assertEquals("Viber Images (2)\n" + kb(main, 2), cellText(main, "Viber Images"));
        assertEquals("Viber Videos (1)\n" + kb(main, 3), cellText(main, "Viber Videos"));
        assertEquals("note.txt (0)\n0 " + main.getString(R.string.bytes), cellText(main, "note.txt"));
        int videos = cell(main, "Viber Videos");
        ImageView icon = grid.getChildAt(videos).findViewById(R.id.android_gridview_image);
        assertEquals(R.drawable.ic_shortcut_ondemand_video, FilesViewerTest.iconOf(icon));
        // a cell recycled for another position shows that position's label and icon
        View recycled = grid.getAdapter().getView(cell(main, "Viber Images"), grid.getChildAt(videos), grid);
        assertTrue(((TextView) recycled.findViewById(R.id.android_gridview_text)).getText().toString().startsWith("Viber Images ("));
        assertEquals(R.drawable.ic_shortcut_image, FilesViewerTest.iconOf(recycled.findViewById(R.id.android_gridview_image)));
        assertEquals(clearLabel(main, kb(main, 5)), text(main, R.id.button));
        // the diagram: used percent and gigabytes, free gigabytes and percent, adding up to 100
        int used = Integer.parseInt(text(main, R.id.t_percent_busy).replace(" %", ""));
        int free = Integer.parseInt(text(main, R.id.t_count_files).replace(" %", ""));
        assertEquals(100, used + free);
        // Progress is the used percent times ten, so 40 % used shows as 400.
        assertEquals(used * 10, ((ProgressBar) main.findViewById(R.id.busy_diagram)).getProgress());
        assertTrue(text(main, R.id.t_count_busy).endsWith(" " + main.getString(R.string.gigabytes)));
        assertTrue(text(main, R.id.t_count_free).endsWith(" " + main.getString(R.string.gigabytes)));
    }

    @Test
    public void startWithoutViberFolderShowsNotFound() {
        // Nothing is written, so the media folder is absent and the not-found message is shown.
        MainActivity main = start();
        assertEquals(main.getString(R.string.viber_files_not_found), text(main, R.id.t_message));
        assertEquals(View.VISIBLE, main.findViewById(R.id.t_message).getVisibility());
    }

    @Test
    public void permissionGrantedLaterScans() throws IOException {
        write("Viber Images", "a.jpg", new byte[1500]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No adapter means no scan ran before the permission was granted.
        assertEquals(null, ((GridView) main.findViewById(R.id.grid_filetypes)).getAdapter());
        // Code 9 with a granted result triggers the scan; after idling, the lone 1500-byte file is
        // labelled 1 kilobyte.
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(5);
        assertEquals("Viber Images (1)\n" + kb(main, 1), cellText(main, "Viber Images"));
    }

    @Test
    public void refusedPermissionSnackbarAsksAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // The first request is made while the activity is created, without any user action.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, first.requestedPermissions[0]);

        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        TextView action = main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Приложение не может работать без доступа к памяти ", action.getText().toString());
        action.performClick();
        // Clicking the snackbar action makes a new request object, not a reuse of the first.
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void clearAllAsksThenDeletesTheSubfoldersFiles() throws IOException {
        File a = write("Viber Images", "a.jpg", new byte[1500]);
        File b = write("Viber Images", "b.jpg", new byte[500]);
        File c = write("Viber Videos", "c.mp4", new byte[3000]);
        MainActivity main = start();

        answerClear(main, DialogInterface.BUTTON_NEGATIVE);
        // The negative answer leaves every file in place.
        assertTrue(a.exists() && b.exists() && c.exists());

        answerClear(main, DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists() || b.exists() || c.exists());
        // Only files are removed; the subfolders stay, so their cells still show with zero counts.
        assertTrue(a.getParentFile().exists());
        // The message reports the 5 kilobytes freed.
        assertEquals(main.getString(R.string.dofree) + "\n" + kb(main, 5), text(main, R.id.t_message));
        assertEquals("Viber Images (0)\n0 " + main.getString(R.string.bytes), cellText(main, "Viber Images"));
        assertEquals("Viber Videos (0)\n0 " + main.getString(R.string.bytes), cellText(main, "Viber Videos"));
    }

    @Test
    public void clearWithoutViberFolderDeletesNothing() {
        MainActivity main = start();
        // With nothing to delete, confirming leaves the not-found message unchanged.
        answerClear(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.viber_files_not_found), text(main, R.id.t_message));
    }

    @Test
    public void bytesFreedInFolderLowerTheTotal() throws IOException {
        File a = write("Viber Images", "a.jpg", new byte[1500]);
        write("Viber Images", "b.jpg", new byte[500]);
        write("Viber Videos", "c.mp4", new byte[3000]);
        MainActivity main = start();

        Intent open = tapCell(main, "Viber Images");
        FilesViewer viewer = FilesViewerTest.show(open);
        View row = FilesViewerTest.row(viewer, "a.jpg");
        row.findViewById(R.id.file_del).performClick();
        assertFalse(a.exists());
        idle(2);
        // After two seconds the deleted row has faded to alpha 0.1 rather than leaving the grid.
        assertEquals(0.1f, row.getAlpha(), 0.001f);
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        // Delivers the viewer's result intent to main as the answer to tapCell's start, the path
        // by which freed bytes reach the main screen.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        idle(5);
        // 5000 minus 1500 leaves 3500 bytes, shown as 3 kilobytes. The images cell falls to one
        // file of 500 bytes, which stays in bytes.
        assertEquals(clearLabel(main, kb(main, 3)), text(main, R.id.button));
        assertEquals(main.getString(R.string.dofree) + "\n" + kb(main, 3), text(main, R.id.t_message));
        assertEquals("Viber Images (1)\n500 " + main.getString(R.string.bytes), cellText(main, "Viber Images"));
    }
}
