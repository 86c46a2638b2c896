/*
 * Runs once per screen class through the parameterized runner. setUp starts the server and
 * services, builds the screen, runs its started services and lays out the window so every row has
 * a view. The tests pick share from the options menu or from a row's context menu, then read the
 * ACTION_SEND intent the screen started.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Share from the options menu and from a track's context menu, on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareJobTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[] {Audio521639.class}, new Object[] {Audio521643.class});
	}

	private final Class<? extends AndromoActivity> type;
	private StandInServer server;
	private AndromoActivity activity;
	private RecyclerView list;
	private TrackListAdapter adapter;

	public ShareJobTest(Class<? extends AndromoActivity> type) {
		this.type = type;
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.bindRealServices();
		activity = Robolectric.buildActivity(type).setup().get();
		TestSupport.runStartedServices();
		list = (RecyclerView) activity.findViewById(R.id.recycler);
		adapter = (TrackListAdapter) list.getAdapter();
		View root = activity.getWindow().getDecorView();
		// A 1600 pixel tall window lays out every row, so row() finds a view holder for each
		// position.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String sharedText() {
		// Takes the next activity intent the screen started; it must be ACTION_SEND, and its text
		// extra is returned.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private View row(int position) {
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void optionsShareNamesTheAppUntilATappedTrackPlays() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());

		// A tap on row 0 starts playback through the services; once they have run, the share text
		// names that track instead of the app.
		row(0).performClick();
		TestSupport.runStartedServices();
		assertTrue(TestSupport.service(AudioService.class).getPlaylist().isCurrentIndex(0));
		shadowOf(activity).clickMenuItem(R.id.share);
		assertTrue(sharedText().contains(adapter.getItem(0).title));
	}

	@Test
	public void contextShareOfARemoteTrackGivesItsUri() throws Exception {
		// Searches for the track whose URI ends with the remote1.wav path, wherever it sits in
		// each screen's list.
		int index = 0;
		while (!adapter.getItem(index).uri.endsWith("/files/remote1.wav")) index++;
		AudioItem item = adapter.getItem(index);

		// A long press opens the context menu the screen fills; its share entry is picked.
		assertTrue(row(index).performLongClick());
		// The long-pressed context menu shows as an AlertDialog list whose entries are the menu
		// items; group 4 is share.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int share = 0;
		while (((MenuItem) entries.getAdapter().getItem(share)).getGroupId() != 4) share++;
		entries.performItemClick(null, share, entries.getItemIdAtPosition(share));

		String text = sharedText();
		assertTrue(text, text.contains(item.title));
		// The URI comes last after a space; it points at the server TestSupport starts on port
		// 8765.
		assertTrue(text, text.endsWith(" http://localhost:8765/files/remote1.wav"));
	}
}
