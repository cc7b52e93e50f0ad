/*
 * Robolectric tests, with native graphics, for the image viewer and the video player that vault
 * rows open, and for the rotate transformation. openVault writes three 40x20 JPEGs and clip.mp4
 * into the vault and waits for all four rows. open() then finds a row in the shared static
 * list_dirs, taps it, checks which screen was started and builds that screen from the intent.
 * viewer() opens the first image and waits until the pager's two pages have drawables. waitFor
 * mixes real sleeps with main-looper idles so that image loading and delayed work can finish.
 * Gestures are synthetic MotionEvents fed to the pager or to the current page's image.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import mark.rob.photoview.Mark_Rob_RotateTransformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The image viewer and the video player, opened from the vault list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Vault folder read by the vault list; openVault creates it and fills it.
     */
    private final File vault = new File(app.getFilesDir(), "locker1762");
    private Mark_Rob_MainActivity main;
    /**
     * Controller of the screen open() started last; backDuringASlideshowEndsIt uses it to drive
     * that screen's lifecycle.
     */
    private ActivityController<?> shown;

    /** A new user with a.jpg, b.jpg, c.jpg (40x20) and clip.mp4 in the vault opens the vault list. */
    private void openVault() throws Exception {
        Mark_Rob_CalculatorActivity calc = AppStart.firstRun("1590");
        // No setup creates the vault folder here, so it is made before the files are written.
        vault.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg", "clip.mp4"}) {
            try (FileOutputStream out = new FileOutputStream(new File(vault, name))) {
                // Each file gets real JPEG bytes for a 40x20 bitmap, wider than tall, which the
                // rotate test depends on.
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        main = AppStart.openVault(calc, "1590");
        // Waits until the list holds all four files before any row is tapped.
        waitFor(() -> ((ListView) main.findViewById(R.id.listView1)).getCount() >= 4);
    }

    /** Taps the named row of the vault list and starts the screen it opens. */
    private <T extends android.app.Activity> T open(String name, Class<T> screen) {
        int pos = 0;
        // list_dirs is the vault's static list in display order; the loop throws if the name is
        // missing.
        while (!Mark_Rob_MainActivity.list_dirs.get(pos).fileName.equals(name)) {
            pos++;
        }
        ((ListView) main.findViewById(R.id.listView1)).performItemClick(null, pos, pos);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() takes the screen through create, start and resume.
        shown = Robolectric.buildActivity(screen, next).setup();
        return screen.cast(shown.get());
    }

    /** Opens the vault's first image, whose page is the first of the viewer. */
    private Mark_Rob_ViewImageActivity viewer() throws Exception {
        openVault();
        String first = null;
        for (Mark_Rob_ImageModel m : Mark_Rob_MainActivity.list_dirs) {
            // Keeps only the first ".jpg" in list order; later ones are skipped.
            if (first == null && m.fileName.endsWith(".jpg")) {
                first = m.fileName;
            }
        }
        Mark_Rob_ViewImageActivity v = open(first, Mark_Rob_ViewImageActivity.class);
        // The tapped image is the first image, so the viewer opens on page 0.
        assertEquals(0, v.viewPager.getCurrentItem());
        // The pager holds the current page and its neighbour; both must have drawn images before
        // gestures are sent.
        waitFor(() -> v.viewPager.getChildCount() == 2 && ((ImageView) v.viewPager.getChildAt(0)).getDrawable() != null
                && ((ImageView) v.viewPager.getChildAt(1)).getDrawable() != null);
        return v;
    }

    private static ImageView page(Mark_Rob_ViewImageActivity v) {
        // Looks up the current page's ImageView by its "iv" + position tag.
        return (ImageView) v.viewPager.findViewWithTag("iv" + v.viewPager.getCurrentItem());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 15 ms, about 6 seconds, before the final assertion fails. The
        // sleep lets other threads progress, and idle() runs what they posted.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Drags a finger from right to left across the pager, then lets the page settle frame by frame. */
    private static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at x = 280 and moves 25 px every 10 ms for ten steps, reaching x = 30.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 25, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 30, 200, 0));
        // Sixty 16 ms frames (about one second) give the pager's scroller time to settle.
        // computeScroll is called by hand because nothing draws frames.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    @Test
    public void opensTheTappedImageAndSwipesToTheNext() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        // The viewer pages only the three images, not the video.
        assertEquals(3, v.viewPager.getAdapter().getCount());
        swipeLeft(v.viewPager);
        assertEquals(1, v.viewPager.getCurrentItem());
        // The name bar follows the page, showing the second image's name.
        assertEquals(v.list.get(1).fileName, ((TextView) v.findViewById(R.id.tv_imagename)).getText().toString());
    }

    @Test
    public void aLockedPagerRefusesSwipes() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        // A locked pager ignores the drag and stays on page 0.
        v.viewPager.setLocked(true);
        swipeLeft(v.viewPager);
        assertEquals(0, v.viewPager.getCurrentItem());
    }

    @Test
    public void aDoubleTappedPictureZoomsAndPansInsteadOfTurningThePage() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        ImageView photo = page(v);
        float[] m = new float[9];
        photo.getImageMatrix().getValues(m);
        // Scale of the picture as first fitted into the page.
        float fit = m[Matrix.MSCALE_X];
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point 100 ms apart make a double tap.
        for (long d : new long[] {0, 100}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 160, 235, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 30, MotionEvent.ACTION_UP, 160, 235, 0));
        }
        photo.getImageMatrix().getValues(m);
        // The double tap doubles the fitted scale.
        assertEquals(2 * fit, m[Matrix.MSCALE_X], 0.01f);
        swipeLeft(v.viewPager);
        // While zoomed, the drag pans the picture and the page does not change.
        assertEquals(0, v.viewPager.getCurrentItem());
    }

    @Test
    public void rotatesRightThenLeft() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        final ImageView iv = page(v);
        v.findViewById(R.id.flRRight).performClick();
        // Turning right swaps the 40x20 picture to taller than wide; turning left then makes it
        // wider again.
        waitFor(() -> iv.getDrawable() != null && iv.getDrawable().getIntrinsicHeight() > iv.getDrawable().getIntrinsicWidth());
        v.findViewById(R.id.flRLeft).performClick();
        waitFor(() -> iv.getDrawable() != null && iv.getDrawable().getIntrinsicWidth() > iv.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void slideshowAdvancesAtTheIntervalAndPauses() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("interval", 2).commit(); // "2 sec"
        Mark_Rob_ViewImageActivity v = viewer();
        v.findViewById(R.id.btn_slideshow).performClick();
        long start = System.currentTimeMillis();
        waitFor(() -> v.viewPager.getCurrentItem() == 1);
        long waited = System.currentTimeMillis() - start;
        // Real time is measured from the tap; with the stored interval of 2, the first change must
        // come between 1.5 and 3 seconds.
        assertTrue("first slide change after one interval: " + waited, waited >= 1500 && waited < 3000);
        // the bars are hidden; a tap on the picture brings them back with the pause button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The bottom bar is hidden while the slideshow runs.
        assertEquals(View.GONE, v.findViewById(R.id.rlBottom).getVisibility());
        View photo = page(v);
        long t = SystemClock.uptimeMillis();
        // A short tap on the picture brings the bars back.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.rlBottom).getVisibility());
        v.findViewById(R.id.btn_pause).performClick();
        // Pausing shows the slideshow button again.
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_slideshow).getVisibility());
        int paused = v.viewPager.getCurrentItem();
        // Waits longer than one interval in real time; after the pause the page must not move.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, v.viewPager.getCurrentItem());
    }

    @Test
    public void backDuringASlideshowEndsIt() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        v.findViewById(R.id.btn_slideshow).performClick();
        v.onBackPressed();
        // The screen is paused, stopped and destroyed after back, so any tick left pending would
        // still run on the looper.
        shown.pause().stop().destroy();
        Thread.sleep(2500); // past the first tick
        shadowOf(Looper.getMainLooper()).idle();
        // No tick ran after back, so the pager is still on page 0.
        assertEquals(0, v.viewPager.getCurrentItem());
    }

    @Test
    public void shuffledNextAndSlideshowReachTheLastImage() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        v.findViewById(R.id.flShuffle).performClick();
        // Shuffled next picks pages at random, so up to 60 taps are tried until the last page is
        // reached.
        for (int i = 0; i < 60 && v.viewPager.getCurrentItem() != 2; i++) {
            v.findViewById(R.id.btnNext).performClick();
        }
        assertEquals(2, v.viewPager.getCurrentItem());
        v.findViewById(R.id.btn_slideshow).performClick();
        v.findViewById(R.id.btn_pause).performClick();
        // Collects the page shown after each tick run by hand.
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            v.mTask.run(); // one slideshow tick
            shown.add(v.viewPager.getCurrentItem());
        }
        // Sixty shuffled ticks visit every one of the three pages.
        assertEquals(Set.of(0, 1, 2), shown);
    }

    @Test
    public void exportMovesTheImageOutOfTheVault() throws Exception {
        // Registers the recording media store under "media" so the scan of the exported file is
        // captured.
        Robolectric.buildContentProvider(RecordingMediaStore.class).create("media");
        Mark_Rob_ViewImageActivity v = viewer();
        String name = v.list.get(0).fileName;
        v.findViewById(R.id.rlExport).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs)).performItemClick(null, 0, 0);
        // The viewer closes once the export is done.
        waitFor(v::isFinishing);
        assertFalse(new File(vault, name).exists());
        // Exported files go to a folder named after the app in external storage.
        File dest = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/" + name);
        assertTrue(dest.exists());
        assertEquals(List.of(dest.getPath()), RecordingMediaStore.scanned);
        // The toast is read after one more second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("File Exported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedExportKeepsTheImageInTheVault() throws Exception {
        Robolectric.buildContentProvider(RecordingMediaStore.class).create("media");
        Mark_Rob_ViewImageActivity v = viewer();
        String name = v.list.get(0).fileName;
        // a file holds the export folder's name
        new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)).createNewFile();
        v.findViewById(R.id.rlExport).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs)).performItemClick(null, 0, 0);
        // Export cannot make its folder over the file, so it fails with this toast.
        waitFor(() -> "Exception,File Export failed..".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(v.isFinishing());
        assertTrue(new File(vault, name).exists());
        // Neither the viewer's three images nor the vault's four rows lose an entry.
        assertEquals(3, v.list.size());
        assertEquals(4, Mark_Rob_MainActivity.list_dirs.size());
        // No media scan runs when the export fails.
        assertEquals(List.of(), RecordingMediaStore.scanned);
    }

    @Test
    public void deleteRemovesTheImage() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        String name = v.list.get(0).fileName;
        v.findViewById(R.id.rlDelete).performClick();
        // Confirms the delete in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        waitFor(v::isFinishing);
        assertFalse(new File(vault, name).exists());
        // After the delete, the first item of the viewer's list is another image, and that file is
        // still on disk.
        assertTrue(new File(vault, v.list.get(0).fileName).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWritesACopyAndOffersIt() throws Exception {
        Mark_Rob_ViewImageActivity v = viewer();
        String name = v.list.get(0).fileName;
        v.findViewById(R.id.flShare).performClick();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sharing schedules the cache-clearing alarm; the test waits for it before checking the
        // chooser.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File copy = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/.noMedia/" + name);
        assertTrue(copy.exists());
        // The vault keeps its own file; only a copy is shared.
        assertTrue(new File(vault, name).exists());
    }

    @Test
    public void playsAVideoAndBackReturns() throws Exception {
        openVault();
        Mark_Rob_VideoViewNEWActivity video = open("clip.mp4", Mark_Rob_VideoViewNEWActivity.class);
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView1));
        // The player gets the vault file's plain path as its URI.
        assertEquals(new File(vault, "clip.mp4").getPath(), player.getVideoURIString());
        // The video is already playing once the screen is set up.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        video.findViewById(R.id.btnBack).performClick();
        assertTrue(video.isFinishing());
        // The back button closes only the player; the vault stays open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void rotateTransformationTurnsTheBitmapAndKeysTheCacheByAngle() {
        // A 90 degree turn of a 40x20 bitmap gives 20x40.
        Resource<Bitmap> turned = new Mark_Rob_RotateTransformation(app, 90f).transform(
                BitmapResource.obtain(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), new BitmapPoolAdapter()),
                40, 20);
        assertEquals(20, turned.get().getWidth());
        assertEquals(40, turned.get().getHeight());
        // The cache id is the same for the same angle and differs between 90 and 180 degrees.
        assertEquals(new Mark_Rob_RotateTransformation(app, 90f).getId(),
                new Mark_Rob_RotateTransformation(app, 90f).getId());
        assertNotEquals(new Mark_Rob_RotateTransformation(app, 90f).getId(),
                new Mark_Rob_RotateTransformation(app, 180f).getId());
    }
}
