/*
 * Drives MainActivity under Robolectric by first staging folders and music files under the
 * emulated external storage root, each music file with a duration registered on ShadowMediaPlayer,
 * then starting the activity and acting on it through its views, the back key and the main looper.
 * Files must be made before start, because the list is read when the activity comes up. Private
 * objects such as the playback handler, its MediaPlayer and the countdown's SoundPool are reached
 * by reflection by field name. Playback position follows the looper clock moved by advance, while
 * the update timer and the countdown are checked after real sleeps.
 */
package org.quanotro.minusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the app, each driven through MainActivity as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Files made here appear at the list's root, which the path view shows as "/".
	 */
	private final File root = Environment.getExternalStorageDirectory();
	/**
	 * Set by start; the helpers that read views or fields need start to have run first.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Makes a folder, or a file; a music file gets a track of durationMs for the player. */
	private File make(String path, int durationMs) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		// A negative duration makes a folder; zero or more makes an empty file that the player can
		// still load with that duration.
		if (durationMs < 0) {
			file.mkdir();
		} else {
			file.createNewFile();
			// Keyed by the absolute path, so a player given this file's path reports durationMs as
			// its duration.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		}
		return file;
	}

	private void start() {
		// setup() runs create, start and resume, so views and adapters exist on return.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private String path() {
		return ((TextView)activity.findViewById(R.id.path)).getText().toString();
	}

	private List<String> listed() {
		ListView list = activity.findViewById(R.id.files);
		List<String> names = new ArrayList<String>();
		// Every adapter item is cast to File, so the list's items must be Files.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((File)list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private void tap(String name) {
		ListView list = activity.findViewById(R.id.files);
		// The name must be listed at the moment of the tap.
		int position = listed().indexOf(name);
		// Builds a fresh row for the click so the item listener runs as it would for a real tap,
		// and idle then runs any work the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position + 1);
		idle();
	}

	private void back() {
		// Calls onKeyDown directly rather than dispatching the key through the window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void idle() {
		// Runs the tasks already due on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(int ms) {
		// Moves the looper clock forward, which also moves the shadow player's position, so 3000
		// here puts a playing track about 3 s further on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for a real second, so the player's update timer posts its update, and runs it. */
	private static void tick() throws InterruptedException {
		Thread.sleep(1100);
		idle();
	}

	private static void touch(ProgressView bar, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// One pointer at (x, y), with the down time equal to the event time and no meta keys.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Presses the bar at a fraction of its width and lifts the finger there. */
	private static void drag(ProgressView bar, float fraction) {
		// The x coordinate is the fraction of the measured width, so 0.5 presses the middle of the
		// bar.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, 1);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fraction, 1);
		idle();
	}

	private ProgressView bar(int id) {
		return activity.findViewById(id);
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
	}

	private int image(int id) {
		// Returns the drawable resource the image was created from, for comparison with R.drawable
		// ids.
		return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Object handler() {
		return ReflectionHelpers.getField(activity, "mFilePlayerHandler");
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(handler(), "mMediaPlayer");
	}

	private int sticks() {
		// The countdown's SoundPool sits inside the handler's mDelayer, and sticks counts how many
		// times it has played R.raw.stick.
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(handler(), "mDelayer"), "mSp");
		return shadowOf(pool).getResourcePlaybacks(R.raw.stick).size();
	}

	/** Starts the app and opens the player on a track of durationMs. */
	private void open(String name, int durationMs) throws IOException {
		make(name, durationMs);
		start();
		tap(name);
	}

	/** Opens the player on a track of durationMs, with the countdown set to count. */
	private void openTrack(String name, int durationMs, int count) throws IOException {
		open(name, durationMs);
		// Presses at the middle of count's tenth of the countdown bar, away from the boundary
		// between counts; the countdown test shows 0.35 reading as 3, and here count 1 lands at
		// 0.15.
		drag(bar(R.id.delayProgress), (count + 0.5f) / 10);
	}

	private static String field(ProgressView bar, String name) {
		// The cast picks valueOf(Object) over valueOf(char[]) for the generic getField result, so
		// a null field reads as "null".
		return String.valueOf((Object)ReflectionHelpers.getField(bar, name));
	}

	@Test
	public void startShowsTheListAtTheStorageRoot() {
		start();
		assertEquals("/", path());
	}

	@Test
	public void listShowsFoldersThenMusicFilesInNameOrderWithTheirIcons() throws IOException {
		make("rock", -1);
		make("b.mp3", 0);
		make("jazz", -1);
		make("a.wav", 0);
		make("notes.txt", 0);
		start();
		// Folders come first, then music files, each group sorted by name, and notes.txt is left
		// out.
		assertEquals(Arrays.asList("jazz", "rock", "a.wav", "b.mp3"), listed());
		ListView list = activity.findViewById(R.id.files);
		assertEquals(R.drawable.folder, iconOf(list, 0));
		assertEquals(R.drawable.file, iconOf(list, 2));
		assertEquals("a.wav", ((TextView)list.getAdapter().getView(2, null, list).findViewById(R.id.text)).getText());
	}

	private static int iconOf(ListView list, int position) {
		ImageView image = list.getAdapter().getView(position, null, list).findViewById(R.id.image);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listFilterKeepsEachSupportedExtensionInAnyCaseAndAnUnreadableFolderListsNothing() throws IOException {
		// "7.MP3" checks that the extension match ignores case; "8.aac" and "9mp3", which has no
		// dot, are expected to be left out.
		for (String name : new String[] {"1.mp3", "2.wma", "3.ogg", "4.wav", "5.mid", "6.midi", "7.MP3", "8.aac", "9mp3"}) {
			make(name, 0);
		}
		start();
		assertEquals(Arrays.asList("1.mp3", "2.wma", "3.ogg", "4.wav", "5.mid", "6.midi", "7.MP3"), listed());
		File notAFolder = new File(root, "1.mp3");
		// An adapter built on a plain file rather than a folder has no rows.
		assertEquals(0, new DirectoryListAdapter(notAFolder, activity.getLayoutInflater()).getCount());
	}

	@Test
	public void tappingAFolderListsItWithItsPath() throws IOException {
		make("Music/song.mp3", 0);
		start();
		tap("Music");
		assertEquals("/Music", path());
		assertEquals(Arrays.asList("song.mp3"), listed());
	}

	@Test
	public void backInTheListReturnsFolderByFolderThenFinishesAtTheRoot() throws IOException {
		// Makes the nested folders a, b and c in one call.
		make("a/b/c", -1);
		start();
		tap("a");
		tap("b");
		assertEquals("/a/b", path());
		back();
		assertEquals("/a", path());
		assertEquals(Arrays.asList("b"), listed());
		back();
		assertEquals("/", path());
		assertFalse(activity.isFinishing());
		// Back at the root finishes the activity, while each back press above it moves up one
		// folder.
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backInThePlayerReturnsToTheListAndPlaybackGoesOn() throws Exception {
		// A count of 0 means the play press starts playback without a countdown.
		openTrack("song.mp3", 10000, 0);
		ProgressView track = bar(R.id.trackProgress);
		press(R.id.playPauseBtn);
		back();
		assertEquals("/", path());
		assertFalse(activity.isFinishing());
		// The clock moves 3 s of playback, then tick gives the update timer a real second to post
		// the new position to the bar.
		advance(3000);
		tick();
		assertTrue(player().isPlaying());
		assertTrue(track.getProgress() >= 3000);
		assertEquals(player().getCurrentPosition(), track.getProgress());
	}

	@Test
	public void choosingAFileOpensThePlayerWithTheTrack() throws IOException {
		open("song.mp3", 4321);
		ProgressView track = bar(R.id.trackProgress);
		assertEquals("song.mp3", field(track, "mPrimaryText"));
		assertEquals("4321", field(track, "mMax"));
		assertEquals(0, track.getProgress());
	}

	@Test
	public void aFileThatCannotLoadOpensThePlayerWithTheBarsAsTheyWere() throws IOException {
		make("good.mp3", 4321);
		File bad = make("bad.mp3", 1000);
		// Makes setting this path as the data source throw, so the bars keep the values of the
		// previously loaded track.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getAbsolutePath()), new IOException());
		start();
		tap("good.mp3");
		back();
		tap("bad.mp3");
		ProgressView track = bar(R.id.trackProgress);
		assertEquals("good.mp3", field(track, "mPrimaryText"));
		assertEquals("4321", field(track, "mMax"));
	}

	@Test
	public void draggingTheCountdownBarSetsTheCountOnRelease() throws IOException {
		open("song.mp3", 1000);
		ProgressView delay = bar(R.id.delayProgress);
		// The countdown starts at 5.
		assertEquals(5, delay.getProgress());
		assertEquals("5 sec", field(delay, "mSecondaryText"));
		drag(delay, 0.35f);
		assertEquals(3, delay.getProgress());
		assertEquals("3 sec", field(delay, "mSecondaryText"));
	}

	@Test
	public void playCountsOneStickASecondThenPlaysAndPressingAgainPauses() throws Exception {
		openTrack("song.mp3", 10000, 1);
		press(R.id.playPauseBtn);
		// The icon turns to pause as soon as play is pressed, while the countdown is still
		// running.
		assertEquals(R.drawable.pause, image(R.id.playPauseBtn));
		Thread.sleep(1500);
		// Halfway through the second second, a count of 1 has played one stick and the track is
		// not playing yet.
		assertEquals(1, sticks());
		assertFalse(player().isPlaying());
		Thread.sleep(1000);
		assertEquals(1, sticks());
		// After the countdown ends, no further stick plays and playback has begun.
		assertTrue(player().isPlaying());
		press(R.id.playPauseBtn);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.play, image(R.id.playPauseBtn));
	}

	@Test
	public void aSecondPressOrReplayCancelsTheCountdown() throws Exception {
		openTrack("song.mp3", 10000, 1);
		press(R.id.playPauseBtn);
		// A second press during the countdown stops it.
		press(R.id.playPauseBtn);
		assertEquals(R.drawable.play, image(R.id.playPauseBtn));
		press(R.id.playPauseBtn);
		// Replay pressed during a countdown also stops it and leaves the play icon showing.
		press(R.id.replayBtn);
		assertEquals(R.drawable.play, image(R.id.playPauseBtn));
		Thread.sleep(2500);
		// Sleeping past the countdown shows that neither countdown went on: no stick played and
		// nothing is playing.
		assertEquals(0, sticks());
		assertFalse(player().isPlaying());
	}

	@Test
	public void draggingTheTrackBarSeeksOnRelease() throws IOException {
		openTrack("song.mp3", 10000, 0);
		drag(bar(R.id.trackProgress), 0.5f);
		// Half of the 10000 ms track seeks to 5000.
		assertEquals(5000, player().getCurrentPosition());
	}

	@Test
	public void theTrackBarFollowsPlaybackAndGoesToItsEndWhenTheTrackEnds() throws Exception {
		openTrack("song.mp3", 5000, 0);
		ProgressView track = bar(R.id.trackProgress);
		press(R.id.playPauseBtn);
		advance(2000);
		tick();
		assertTrue(track.getProgress() >= 2000);
		assertEquals(player().getCurrentPosition(), track.getProgress());
		// These 3000 ms carry playback past the 5000 ms end, so the completion handling runs.
		advance(3000);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.play, image(R.id.playPauseBtn));
		// At the end, the bar reads one less than the 5000 ms duration.
		assertEquals(4999, track.getProgress());
	}

	@Test
	public void replayStartsTheSongAgainFromItsStart() throws IOException {
		openTrack("song.mp3", 10000, 0);
		press(R.id.playPauseBtn);
		advance(3000);
		press(R.id.replayBtn);
		assertTrue(player().isPlaying());
		// Replay restarts from 0 and plays at once, even while a track is already playing.
		assertEquals(0, player().getCurrentPosition());
		assertEquals(R.drawable.pause, image(R.id.playPauseBtn));
	}

	@Test
	public void downloadButtonOpensTheStorePage() {
		start();
		press(R.id.downloadBtn);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.flatplayer", intent.getDataString());
		// From here on, starting an activity that nothing resolves throws, and the second press
		// must handle that without finishing the activity.
		shadowOf(activity.getApplication()).checkActivities(true);
		press(R.id.downloadBtn);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void closingTheAppReleasesThePlayer() throws IOException {
		open("song.mp3", 1000);
		MediaPlayer player = player();
		// Runs the full teardown in lifecycle order.
		controller.pause().stop().destroy();
		// END is the shadow player's state after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void thePlayerShowsABanner() throws IOException {
		open("song.mp3", 1000);
		// The text comes from the banner's loadAd, so it only shows once the player has loaded the
		// banner.
		assertEquals("Ad", ((TextView)activity.findViewById(R.id.adView)).getText().toString());
	}
}
