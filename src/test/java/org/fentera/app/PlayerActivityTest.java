/*
 * Starts PlayerActivity on direct stream URLs served by the Streams rule and checks playback, the
 * live badge against the seek row, the error panel and its retry, the control bars and Back with
 * and without picture-in-picture. Each player is built from the intent the bridge would start,
 * through Host.playerIntent. The static helpers exo, text and tap are shared with ChannelsTest and
 * EmbedResolutionTest.
 */
package org.fentera.app;

import static org.fentera.app.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7, 11 and 12: direct play, the controls, PiP and Back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public final Streams streams = new Streams();

    @Test
    public void liveStreamPlaysWithBadge() {
        PlayerActivity player = open("/a/live.m3u8").get();
        assertEquals("Final", text(player, R.id.sfy_title));
        Host.until(() -> exo(player) != null && exo(player).isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.loader_bar).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.sfy_live_badge).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.seek_row).getVisibility());
        // The player's own stream requests carry the rewritten Chrome agent.
        assertTrue(streams.headers.get("/a/live.m3u8").getFirst("User-Agent").contains("Chrome/120.0.0.0"));
    }

    @Test
    public void vodShowsTheSeekRowWithTimes() {
        PlayerActivity player = open("/a/vod.m3u8").get();
        // Waits for READY and a further second so the duration and position texts have been
        // refreshed.
        Host.until(() -> exo(player) != null && exo(player).getPlaybackState() == Player.STATE_READY);
        idle(1000);
        assertEquals(View.VISIBLE, player.findViewById(R.id.seek_row).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.sfy_live_badge).getVisibility());
        // The served VOD is shown as 0:04 long; the position may read anything from 0:00 to 0:04,
        // since playback runs during the wait.
        assertEquals("0:04", text(player, R.id.sfy_duration));
        assertTrue(text(player, R.id.sfy_position).matches("0:0[0-4]"));
    }

    @Test
    public void offlineStreamShowsTheErrorAndRetryStartsAgain() {
        PlayerActivity player = open("/dead/live.m3u8").get();
        View error = player.findViewById(R.id.error_panel);
        Host.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.player_stream_offline), text(player, R.id.error_text));

        // Any request after Retry proves a fresh attempt; the count covers all paths.
        int requests = streams.paths.size();
        player.findViewById(R.id.sfy_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        // Retry shows the loader bar at once, before the new attempt fails.
        assertEquals(View.VISIBLE, player.findViewById(R.id.loader_bar).getVisibility());
        Host.until(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(streams.paths.size() > requests);

        // The error panel's back button finishes the activity.
        player.findViewById(R.id.error_back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void controlsToggleHideAndDriveThePlayer() {
        PlayerActivity player = open("/a/live.m3u8").get();
        Host.until(() -> exo(player) != null && exo(player).isPlaying());
        View bars = player.findViewById(R.id.controls_bar);
        PlayerView video = player.findViewById(R.id.player_view);

        // A tap toggles the bars: the first hides them, the second brings them back, and 4000 ms
        // without input hides them again.
        tap(video);
        idle(700);
        assertEquals(View.GONE, bars.getVisibility());
        tap(video);
        idle(700);
        assertEquals(View.VISIBLE, bars.getVisibility());
        idle(4000);
        assertEquals(View.GONE, bars.getVisibility());

        ImageButton playPause = player.findViewById(R.id.sfy_play_pause);
        // Play/pause flips playWhenReady and swaps the icon between the play and pause drawables.
        playPause.performClick();
        assertFalse(exo(player).getPlayWhenReady());
        assertEquals(R.drawable.ic_sfy_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(R.drawable.ic_sfy_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Mute sets the volume to 0 and shows the muted toast.
        player.findViewById(R.id.sfy_mute).performClick();
        assertEquals(0f, exo(player).getVolume(), 0f);
        assertEquals(player.getString(R.string.player_muted), text(player, R.id.sfy_toast));

        View resize = player.findViewById(R.id.sfy_resize);
        // Each resize click steps through Media3's resize modes 4, 3 and 0 in order, that is ZOOM,
        // FILL and FIT.
        for (int mode : new int[] {4, 3, 0}) {
            resize.performClick();
            assertEquals(mode, video.getResizeMode());
        }
        // Quality opens a dialog.
        player.findViewById(R.id.sfy_quality).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backEntersPipWhereSupportedElseFinishes() {
        // The picture-in-picture feature is set before each open, so each activity starts with the
        // support it is checked for.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerActivity pip = open("/a/live.m3u8").get();
        pip.getOnBackPressedDispatcher().onBackPressed();
        // With PiP support, Back enters PiP instead of finishing, and 300 ms later the controls
        // are hidden.
        assertTrue(pip.isInPictureInPictureMode());
        assertFalse(pip.isFinishing());
        idle(300);
        assertEquals(View.GONE, pip.findViewById(R.id.controls_bar).getVisibility());

        shadowOf(pip.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        PlayerActivity plain = open("/a/live.m3u8").get();
        // Without PiP support, the PiP button is hidden and Back finishes the activity.
        assertEquals(View.GONE, plain.findViewById(R.id.sfy_pip).getVisibility());
        plain.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(plain.isFinishing());
    }

    private ActivityController<PlayerActivity> open(String path) {
        Intent intent = Host.playerIntent("{\"url\":\"" + streams.url(path) + "\",\"title\":\"Final\"}");
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /**
     * Returns null when the PlayerView has no player, as while a page resolves.
     */
    static ExoPlayer exo(PlayerActivity player) {
        return (ExoPlayer) ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
    }

    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Down and up at (10, 10), 50 ms apart and sharing one down time, form one tap gesture.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
