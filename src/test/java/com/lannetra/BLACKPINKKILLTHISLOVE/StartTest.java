/*
 * Finds the launcher activities through the package manager and expects two. For each one it
 * builds the screen, runs the services it started, checks the toolbar title, play control and
 * track count, and draws the window into a PNG. The server and the real services are set up first
 * because Audio521643 fetches its remote playlist while starting.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: every launcher activity of the manifest is set up as the system would start it and
 * drawn to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.bindRealServices();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void eachLauncherScreenShowsToolbarControlsAndTracks() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.app().getPackageName());
		List<ResolveInfo> screens = TestSupport.app().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(2, screens.size());
		// Creates the output folder if needed; the screens are written there under their class
		// names.
		File folder = new File("target/screens");
		folder.mkdirs();
		for (ResolveInfo screen : screens) {
			// Loads the class named by the manifest entry, so a new launcher activity is picked up
			// without changes here.
			Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
			AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type).setup().get();
			// The expandable list arrives from its playlist manager.
			TestSupport.runStartedServices();
			assertNotNull(activity.getSupportActionBar());
			// The expected title is chosen by class: any launcher other than Audio521639 must show
			// the Audio521643 title.
			assertEquals(activity.getString(type == Audio521639.class ? R.string.Audio521639_activity_title : R.string.Audio521643_activity_title),
					activity.getSupportActionBar().getTitle().toString());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// Audio521639: two bundled tones, a remote file and a stream; Audio521643: a tone,
			// the two entries of the remote playlist and a stream.
			assertEquals(4, list.getAdapter().getItemCount());

			// Lays out at 480 by 800 and draws onto a bitmap of the same size; GraphicsMode NATIVE
			// makes the drawing produce real pixels.
			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			// Try-with-resources closes the file even when compress fails the assertion.
			try (FileOutputStream out = new FileOutputStream(new File(folder, type.getSimpleName() + ".png"))) {
				assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
		}
	}
}
