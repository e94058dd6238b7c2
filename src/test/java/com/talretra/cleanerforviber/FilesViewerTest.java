/*
 * Tests the folder screen and the content viewer under Robolectric, using files that
 * MainActivityTest.write puts in external storage before MainActivity starts and scans them. open
 * and show follow the intent a grid tap returns into a fully set-up FilesViewer. row then finds a
 * file's grid child by its label, so tests can click that row's delete, save, share and play
 * buttons. Assertions read back toasts, snackbar actions, started intents, shadowed media players
 * and drawable resource ids. Thumbnail tasks run inline because of the @Before hook, so rows hold
 * decoded bitmaps once the looper has idled.
 */
package com.talretra.cleanerforviber;

import static com.talretra.cleanerforviber.MainActivityTest.idle;
import static com.talretra.cleanerforviber.MainActivityTest.start;
import static com.talretra.cleanerforviber.MainActivityTest.tapCell;
import static com.talretra.cleanerforviber.MainActivityTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The folder screen (open, save, share, play, view) and View_content, started as MainActivity does. */
@RunWith(RobolectricTestRunner.class)
public class FilesViewerTest {

    /**
     * Set by open, or directly by a test, so that further cells can be tapped on the same main
     * screen.
     */
    MainActivity main;

    @Before
    public void runThumbnailTasksAtOnce() {
        // Runs each AsyncTask body on the calling thread at once. The thumbnail check on a.png
        // therefore sees the decoded bitmap after show's idle, with no separate executor step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 4x3 PNG, so tests can prove a view shows the decoded picture by checking width 4
        // or height 3.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Starts MainActivity on the files written so far and opens the subfolder through its grid cell. */
    FilesViewer open(String sub) {
        // The scan happens once here, so every file the test needs must already be written.
        main = start();
        return show(tapCell(main, sub));
    }

    /** FilesViewer started with the intent that a grid tap made, its rows laid out. */
    static FilesViewer show(Intent intent) {
        // setup drives the activity through create, start and resume, then idle(1) runs the posted
        // layout. Rows exist as grid children only after that layout.
        FilesViewer viewer = Robolectric.buildActivity(FilesViewer.class, intent).setup().get();
        idle(1);
        return viewer;
    }

    /** The row that FileAdapter made for the file. */
    static View row(FilesViewer viewer, String name) {
        GridView grid = viewer.findViewById(R.id.fl_gv);
        // Only laid-out children are searched, so a file whose row is not on screen fails here
        // even if the adapter holds it.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i).findViewById(R.id.fl_gridview_text)).getText().toString().equals(name))
                return grid.getChildAt(i);
        throw new AssertionError("no row for " + name);
    }

    static int iconOf(ImageView view) {
        // Compares icons by the resource id the drawable was loaded from, so the assertions read
        // as R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static Intent nextStarted() {
        // Pops the oldest start not yet taken. It returns null when nothing new was started, which
        // the play test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void gridTapOpensFolderWithOneRowPerFile() throws IOException {
        File pic = write("Viber Images", "a.png", png());
        write("Viber Images", "b.png", png());
        write("Viber Audio", "s.mp3", new byte[100]);
        main = start();
        Intent intent = tapCell(main, "Viber Images");
        assertEquals(FilesViewer.class.getName(), intent.getComponent().getClassName());
        // The folder path is the parent of a.png, passed in the SCAN_DIR extra.
        assertEquals(pic.getParent(), intent.getStringExtra(MainActivity.SCAN_DIR));

        FilesViewer viewer = show(intent);
        // Count 2, not 3, shows that only the tapped subfolder is listed and the audio file
        // elsewhere is left out.
        assertEquals(2, ((GridView) viewer.findViewById(R.id.fl_gv)).getAdapter().getCount());
        Drawable thumb = ((ImageView) row(viewer, "a.png").findViewById(R.id.fl_gridview_image)).getDrawable();
        // Width 4 matches the PNG from png(), so the cell shows a thumbnail of the file rather
        // than a type icon.
        assertEquals(4, ((BitmapDrawable) thumb).getBitmap().getWidth());

        viewer = show(tapCell(main, "Viber Audio"));
        // A non-image file gets the audio type icon in its row instead of a thumbnail.
        assertEquals(R.drawable.ic_shortcut_audiotrack, iconOf(row(viewer, "s.mp3").findViewById(R.id.fl_gridview_image)));
    }

    @Test
    public void missingFolderOrPlainFileGivesToast() throws IOException {
        File plain = write("", "note.txt", new byte[10]);
        // One path that never existed and one that is a plain file; both cases must end in the
        // same toast.
        for (File dir : new File[]{new File(plain.getParentFile(), "gone"), plain}) {
            // Cleared each pass so that the second check cannot pass on the first pass's toast.
            ShadowToast.reset();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesViewer.class)
                    .putExtra(MainActivity.SCAN_DIR, dir.getPath());
            Robolectric.buildActivity(FilesViewer.class, intent).setup();
            assertEquals("Приложение не может работать без доступа к памяти ", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void fileThatCannotBeDeletedGivesToast() throws IOException {
        File pic = write("Viber Images", "a.png", png());
        FilesViewer viewer = open("Viber Images");
        // Removed behind the viewer's back, so the delete click has nothing to delete and must
        // report failure.
        pic.delete();
        row(viewer, "a.png").findViewById(R.id.file_del).performClick();
        assertEquals("Файл a.png  не удалился", ShadowToast.getTextOfLatestToast());
        // The freed-bytes counter is static and must not grow when a delete fails.
        assertEquals(0, FilesViewer.deleted_space);
    }

    @Test
    public void saveCopiesIntoDownloadViber() throws IOException {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        // Save copies only when Download already exists; saveWithoutDownloadWritesNothing covers
        // the other case.
        download.mkdirs();
        File pic = write("Viber Images", "a.png", png());
        FilesViewer viewer = open("Viber Images");

        row(viewer, "a.png").findViewById(R.id.file_save).performClick();
        // A byte-for-byte match between the original and the copy under Download/VIBER.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(new File(download, "VIBER/a.png").toPath()));
        // The snackbar appears on a posted step, so the looper must run before its action view can
        // be found.
        idle(1);
        TextView action = viewer.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Файл a.png сохранен в папку Downloads/VIBER ", action.getText().toString());
        action.performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The snackbar action opens a chooser that wraps a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void saveWithoutDownloadWritesNothing() throws IOException {
        write("Viber Images", "a.png", png());
        FilesViewer viewer = open("Viber Images");
        row(viewer, "a.png").findViewById(R.id.file_save).performClick();
        // Neither Download nor anything under it is created when the folder is absent.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download").exists());
    }

    @Test
    public void shareSendsContentUriThroughChooser() throws IOException {
        write("Viber Images", "a.png", png());
        FilesViewer viewer = open("Viber Images");

        row(viewer, "a.png").findViewById(R.id.file_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A content URI from the app's provider authority, not a file URI. Its path still ends
        // with the shared file's name.
        assertEquals("com.talretra.cleanerforviber.provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/a.png"));

        // Forces SDK_INT to N so the second click runs share again under that version. The stream
        // must still use the content scheme.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        row(viewer, "a.png").findViewById(R.id.file_share).performClick();
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void playButtonPlaysAndPausesSoundInPlace() throws IOException {
        File sound = write("Viber Audio", "s.mp3", new byte[100]);
        // Registers a 5000 ms duration for this path so that ShadowMediaPlayer can prepare and
        // play the 100 zero bytes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        FilesViewer viewer = open("Viber Audio");

        ImageView play = row(viewer, "s.mp3").findViewById(R.id.file_play);
        play.performClick();
        // The first click starts playback and swaps in the pause icon; the second click swaps back
        // to play.
        assertEquals(android.R.drawable.ic_media_pause, iconOf(play));
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, iconOf(play));
        // Playing sound starts no activity; audio is played inside the list.
        assertEquals(null, nextStarted());
        // a row drawn again controls the same player: its button pauses the sound that plays
        play.performClick();
        GridView grid = viewer.findViewById(R.id.fl_gv);
        // A new row view from the adapter with no view to reuse. Clicking it must pause the sound
        // started from the old row, so the playing state outlives any single row view.
        ImageView redrawn = grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_play);
        redrawn.performClick();
        assertEquals(android.R.drawable.ic_media_play, iconOf(redrawn));
    }

    @Test
    public void rowTapAndPlayButtonOpenViewContent() throws IOException {
        File pic = write("Viber Images", "a.png", png());
        FilesViewer viewer = open("Viber Images");

        GridView grid = viewer.findViewById(R.id.fl_gv);
        // A tap on the whole row and a click on its play button are both recorded, to be compared
        // next.
        grid.performItemClick(row(viewer, "a.png"), 0, 0);
        Intent tap = nextStarted();
        row(viewer, "a.png").findViewById(R.id.file_play).performClick();
        Intent play = nextStarted();
        for (Intent intent : new Intent[]{tap, play}) {
            assertEquals(View_content.class.getName(), intent.getComponent().getClassName());
            assertEquals(pic.getPath(), intent.getStringExtra(FilesViewer.FV_FILE));
            // The default true makes a missing extra fail; an image must carry false.
            assertFalse(intent.getBooleanExtra(FilesViewer.FV_IS_VIDEO, true));
        }

        View_content content = Robolectric.buildActivity(View_content.class, tap).setup().get();
        ImageView shown = content.findViewById(R.id.vc_imageView);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // Height 3 proves View_content decoded the PNG named in FV_FILE into its image view.
        assertEquals(3, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void viewContentPlaysAndPausesClip() throws IOException {
        File clip = write("Viber Videos", "c.mp4", new byte[100]);
        FilesViewer viewer = open("Viber Videos");
        GridView grid = viewer.findViewById(R.id.fl_gv);
        grid.performItemClick(row(viewer, "c.mp4"), 0, 0);
        Intent intent = nextStarted();
        // The default false makes a missing extra fail, so an mp4 must explicitly mark itself as
        // video.
        assertTrue(intent.getBooleanExtra(FilesViewer.FV_IS_VIDEO, false));

        View_content content = Robolectric.buildActivity(View_content.class, intent).setup().get();
        VideoView player = content.findViewById(R.id.vc_videoView);
        assertEquals(clip.getPath(), shadowOf(player).getVideoPath());
        // Playback starts on its own during setup; the vc_play button then toggles pause and
        // resume.
        assertTrue(player.isPlaying());
        View button = content.findViewById(R.id.vc_play);
        button.performClick();
        assertFalse(player.isPlaying());
        button.performClick();
        assertTrue(player.isPlaying());
    }
}
