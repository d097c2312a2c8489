/*
 * Runs the home screen, the frames screen and the splash against the catalog server's sample data,
 * as a user would tap through them. Before each test, the catalog is fetched, and the static width
 * and frame total are reset. Helpers build screens and idle the main looper so that server answers
 * arrive, and find cards by package name. Other helpers store frames directly in Global.dataStore
 * and answer permission requests with the intent result that the system would return. Much of the
 * state is static: AppConfig package fields, Global URLs and the data store. Tests set these
 * before building a screen, because the screens read them at creation.
 */
package com.fenveno.dpframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndFramesTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();


    @Before
    public void fetch() throws Exception {
        // The fetch comes first, so the screen width and frame total set after it are not changed
        // by anything the fetch stores.
        AppTestSupport.fetchCatalog();
        AppConfig.screenWidth = 480;
        AppConfig.totalFrames = "0";
    }

    private static PackageSelectionActivity home() throws Exception {
        // visible() attaches the window, so the lists lay out their children and cards can be
        // found and clicked.
        PackageSelectionActivity a = Robolectric.buildActivity(PackageSelectionActivity.class).setup().visible().get();
        // The callable answers true after the first idle, so this is a single pass that runs work
        // posted while the screen started.
        AppTestSupport.idleUntil(() -> true);
        return a;
    }

    /** The card of the given package name in a home list. */
    private static View card(Activity a, int list, String name) {
        RecyclerView r = a.findViewById(list);
        // Only children that the RecyclerView has bound are searched; a package scrolled out of
        // view gives null, just like an unknown one.
        for (int i = 0; i < r.getChildCount(); i++) {
            // The package name is matched against the tag, not the shown text, which can hold a
            // different title.
            if (name.equals(r.getChildAt(i).findViewById(R.id.txt_category_name).getTag())) {
                return r.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the frames screen of package 1 (birthday) with the intent the home screen sends. */
    private static FramesSelectionActivity birthday(Context from) throws Exception {
        // The frames screen reads these static fields rather than intent extras, so they must be
        // set before it is built, as the home screen does before it starts the activity.
        AppConfig.packageId = "1";
        AppConfig.packageName = "birthday";
        AppConfig.packageTitle = "Birthday";
        FramesSelectionActivity a = Robolectric.buildActivity(FramesSelectionActivity.class, new Intent(from, FramesSelectionActivity.class)).setup().visible().get();
        // The frames fragments are added after setup, so the wait lasts until at least one exists.
        AppTestSupport.idleUntil(() -> a.getSupportFragmentManager().getFragments().size() > 0);
        return a;
    }

    private static RecyclerView grid(FramesSelectionActivity a, int tab) {
        // Fragments are taken in the order the manager lists them, which these tests use as the
        // tab order.
        Fragment f = a.getSupportFragmentManager().getFragments().get(tab);
        return f.getView().findViewById(R.id.recycler_view_frames);
    }

    /** Stores birthday frames of the first type as a fetch would. */
    private static void store(String... names) throws Exception {
        for (String n : names) {
            // The arguments 0 and 1 put each frame under the first type of package 1, which is
            // what getFrames(0, 1) returns later.
            Global.dataStore.saveFrame(new JSONObject().put("file_name", n).put("encoded_url", "packages/birthday/frames/0/" + n), 0, 1);
        }
    }

    /** Answers the activity's pending permission request as the system does. */
    private static void answer(ShadowActivity s, String[] perms, int... results) {
        // Consuming the started intent both checks that a permission request is pending and clears
        // it, so the next getNextStartedActivity sees what follows the answer.
        Intent req = s.getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, req.getAction());
        // The result carries the names and grant codes under the system's extra keys, so the
        // activity's permission callback receives them.
        s.receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Home: the special row and the other packages behind "see more"; back returns to the row. */
    @Test
    public void homeShowsRowAndSeeMore() throws Exception {
        PackageSelectionActivity a = home();
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recycler_view_special_package)).getAdapter().getItemCount());
        assertTrue(card(a, R.id.recycler_view_special_package, "birthday") != null);
        // The sample data gives one special package and three others.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler_view_other_packages)).getAdapter().getItemCount());
        View row = a.findViewById(R.id.llSpecialPackages), more = a.findViewById(R.id.llPackages);
        a.findViewById(R.id.btn_see_more).performClick();
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(View.VISIBLE, more.getVisibility());
        // Back while the full list is open returns to the row without starting or finishing
        // anything, which the null next activity confirms.
        a.onBackPressed();
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(View.GONE, more.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btn_see_more).performClick();
        // The in-screen back button must have the same effect as the system back.
        a.findViewById(R.id.llBack).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(View.GONE, more.getVisibility());
    }

    /** Open a package: frames fetched and stored, frames screen with a tab per type; ten cached files skip the fetch; success 0 shows msg. */
    @Test
    public void openPackage() throws Exception {
        PackageSelectionActivity a = home();
        card(a, R.id.recycler_view_special_package, "birthday").performClick();
        ShadowActivity s = shadowOf(a);
        // The click first fetches the package's frames, so the frames screen is started only after
        // the server answers.
        assertTrue(AppTestSupport.idleUntil(() -> s.peekNextStartedActivity() != null));
        Intent next = s.getNextStartedActivity();
        assertEquals(FramesSelectionActivity.class.getName(), next.getComponent().getClassName());
        // The three stored frames come from the fetch triggered by the click, not from store().
        assertEquals(3, Global.dataStore.getFrames(0, 1).size());
        FramesSelectionActivity f = Robolectric.buildActivity(FramesSelectionActivity.class, next).setup().get();
        TabLayout tabs = f.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Wallpapers", tabs.getTabAt(1).getText().toString());

        // Traced: ten files in the .2 folder let flowers open at once, so no fetch runs and
        // getFrames(0, 2) stays null.
        File dir = new File(Global.primaryFolder + "/.2");
        dir.mkdirs();
        for (int i = 0; i < 10; i++) {
            new File(dir, i + ".webp").createNewFile();
        }
        a.findViewById(R.id.btn_see_more).performClick();
        AppTestSupport.idleUntil(() -> true);
        card(a, R.id.recycler_view_other_packages, "flowers").performClick();
        assertEquals(FramesSelectionActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        assertNull(Global.dataStore.getFrames(0, 2));

        // A package that only the local store knows leads the server to answer with an error,
        // which the home screen shows as a toast.
        Global.dataStore.savePackage(new JSONObject("{\"id\":9,\"package_name\":\"nosuch\",\"title\":\"Nope\",\"file_name\":\"n.webp\","
                + "\"encoded_url\":\"n.webp\",\"is_special\":1,\"primary_count\":1,\"secondary_count\":0}"));
        PackageSelectionActivity b = home();
        card(b, R.id.recycler_view_special_package, "nosuch").performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "Unknown package".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    /** A package with wallpapers alone: home opens its frames screen, whose one tab fetches and shows them. */
    @Test
    public void openWallpapersOnlyPackage() throws Exception {
        PackageSelectionActivity a = home();
        a.findViewById(R.id.btn_see_more).performClick();
        AppTestSupport.idleUntil(() -> true);
        card(a, R.id.recycler_view_other_packages, "nature").performClick();
        ShadowActivity s = shadowOf(a);
        assertTrue(AppTestSupport.idleUntil(() -> s.peekNextStartedActivity() != null));
        FramesSelectionActivity f = Robolectric.buildActivity(FramesSelectionActivity.class, s.getNextStartedActivity()).setup().visible().get();
        AppTestSupport.idleUntil(() -> f.getSupportFragmentManager().getFragments().size() > 0);
        // Pressing the button is what starts this tab's first fetch; the sample data then gives
        // one item in the grid.
        f.findViewById(R.id.getNew_frame).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> grid(f, 0).getAdapter() != null && grid(f, 0).getAdapter().getItemCount() == 1));
    }

    /** Frames tab: stored frames shown, thumbnails saved; the button adds the rest, tells how many and hides. */
    @Test
    public void framesTabAndButton() throws Exception {
        store("birthday_frame_1.webp");
        new File(Global.primaryFolder + "/.1").mkdirs();
        FramesSelectionActivity a = birthday(RuntimeEnvironment.getApplication());
        RecyclerView grid = grid(a, 0);
        assertEquals(1, grid.getAdapter().getItemCount());
        File thumb = new File(Global.primaryFolder + "/.1/birthday_frame_1.webp");
        // The exact size means the thumbnail was written in full, not just created.
        assertTrue(AppTestSupport.idleUntil(() -> thumb.length() == 2044));
        View button = a.findViewById(R.id.getNew_frame);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Traced: one stored frame plus the two the button fetches gives the toast count of 2 and
        // the grid's three items.
        assertTrue(AppTestSupport.idleUntil(() -> "2 new frames added".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(3, grid(a, 0).getAdapter().getItemCount());
        assertTrue(AppTestSupport.idleUntil(() -> button.getVisibility() != View.VISIBLE));
    }

    /** Second tab: its frames are fetched on the first visit and shown. */
    @Test
    public void secondTabFetchesOnFirstVisit() throws Exception {
        store("birthday_frame_1.webp");
        FramesSelectionActivity a = birthday(RuntimeEnvironment.getApplication());
        // Nothing is stored for the second type yet, so the tab must fetch when it is selected.
        assertNull(Global.dataStore.getFrames(1, 1));
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(AppTestSupport.idleUntil(() -> "2 frames added".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, Global.dataStore.getFrames(1, 1).size());
        assertEquals(2, grid(a, 1).getAdapter().getItemCount());
        // Rotation: the system recreates the screen and both tabs' fragments, which show their frames again.
        ActivityController<FramesSelectionActivity> rotated = Robolectric.buildActivity(FramesSelectionActivity.class).setup().visible();
        rotated.recreate();
        // After recreate, each tab shows its stored frames again: one for the first type and two
        // for the second.
        assertEquals(1, grid(rotated.get(), 0).getAdapter().getItemCount());
        assertEquals(2, grid(rotated.get(), 1).getAdapter().getItemCount());
    }

    /** Choosing a photo: a tapped frame offers gallery and camera; both reach FramesActivity with pic and index. */
    @Test
    public void choosePhoto() throws Exception {
        store("birthday_frame_1.webp", "birthday_frame_2.webp");
        FramesSelectionActivity a = birthday(RuntimeEnvironment.getApplication());
        ShadowActivity s = shadowOf(a);
        // The child at position 1 is the second stored frame, which is why the selected id and the
        // later index both point to it.
        grid(a, 0).getChildAt(1).performClick();
        assertEquals("birthday_frame_2.webp", AppConfig.selectedFrameId);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_gallery).performClick();
        assertFalse(d.isShowing());
        Intent pick = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "me.jpg");
        // An inserted MediaStore row gives a real content URI, which the screen resolves to a file
        // path for the pic extra.
        Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        s.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent edit = s.getNextStartedActivity();
        assertEquals(FramesActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getStringExtra("pic").matches(".*/Pictures/me.*jpg"));
        assertEquals(1, edit.getIntExtra("index", -1));

        grid(a, 0).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        // The camera button first asks for the camera permission, and only after the grant does it
        // start the capture intent.
        String[] cam = {android.Manifest.permission.CAMERA};
        assertEquals(cam[0], s.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(cam);
        answer(s, cam, PackageManager.PERMISSION_GRANTED);
        Intent camera = s.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No data comes back, because the photo goes to temp.jpg in the account folder, which is
        // the path passed on.
        s.receiveResult(camera, Activity.RESULT_OK, null);
        edit = s.getNextStartedActivity();
        assertEquals(FramesActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Global.accountFolder + "/temp.jpg", edit.getStringExtra("pic"));
        assertEquals(0, edit.getIntExtra("index", -1));
    }

    /** Errors: a malformed or failed answer only closes the dialog; offline the no_internet toast; storage denied asks again, denied for good closes the splash. */
    @Test
    public void errorPaths() throws Exception {
        // This address serves a file of another shape than a frames answer, so parsing fails, the
        // dialog closes and nothing is started.
        Global.framesUrl = Global.baseUrl + "/files/packages/birthday/package.json";
        PackageSelectionActivity a = home();
        card(a, R.id.recycler_view_special_package, "birthday").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(AppTestSupport.idleUntil(() -> !d.isShowing()));
        assertNull(shadowOf(a).getNextStartedActivity());

        // This path has no file, so the request itself fails; the frames screen closes its own new
        // dialog and shows no toast.
        Global.framesUrl = Global.baseUrl + "/files/none";
        birthday(a);
        Dialog d2 = ShadowDialog.getLatestDialog();
        assertTrue(d2 != d && AppTestSupport.idleUntil(() -> !d2.isShowing()));
        assertNull(ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Package 2 has no stored frames, so the offline frames screen has to reach the network
        // and shows the no_internet text.
        AppConfig.packageId = "2";
        Robolectric.buildActivity(FramesSelectionActivity.class).setup().visible();
        assertTrue(AppTestSupport.idleUntil(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast())));

        shadowOf(a.getApplication()).denyPermissions(AppTestSupport.STORAGE);
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity splash = shadowOf(s);
        int no = PackageManager.PERMISSION_DENIED;
        // With a rationale to show, a denial leads the splash to ask again; the second answer
        // would fail if no new request had been started.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(AppTestSupport.STORAGE[0], true);
        answer(splash, AppTestSupport.STORAGE, no, no, PackageManager.PERMISSION_GRANTED);
        // Denied for good, the system refuses at once: the splash closes instead of asking again.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(AppTestSupport.STORAGE[0], false);
        answer(splash, AppTestSupport.STORAGE, no, no, PackageManager.PERMISSION_GRANTED);
        assertNull(splash.getNextStartedActivity());
        assertTrue(s.isFinishing());
    }
}
