/*
 * Runs PlayerActivity under Robolectric with a channel list built as JSON and served by the
 * Streams rule, and checks the channel rail, the server chips and the automatic move past offline
 * channels. Each test calls open, which turns stream paths into channel entries with fixed names
 * and logos and launches the player with the intent that Host.playerIntent gets from the bridge.
 * The card and chip helpers then read view holders by adapter position. The tests treat paths
 * under /dead/ as offline streams, so those tests wait on error and state text rather than on
 * playback.
 */
package org.fentera.app;

import static org.fentera.app.Host.idle;
import static org.fentera.app.PlayerActivityTest.exo;
import static org.fentera.app.PlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import javax.imageio.ImageIO;

/** Jobs 9 and 10: the channel rail, the server chips and failover between channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h420dp")
public class ChannelsTest {

    /**
     * Local server shared by every test here: url maps a path to its served address, put registers
     * a body, and paths records each request, with repeats kept, since tests count them with
     * Collections.frequency.
     */
    @Rule
    public final Streams streams = new Streams();

    /**
     * Serves a real 64x64 PNG at /logo.png before each test, so the first channel's logo can
     * decode into a drawable; /nologo.png is never put, so the second channel has no image to
     * show.
     */
    @Before
    public void serveLogo() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black image; only its being a valid PNG matters.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        streams.put("/logo.png", png.toByteArray());
    }

    @Test
    public void railShowsCardsAndSwitchesChannels() {
        // An empty style selects the rail; channels 0 and 2 are HLS manifests and channel 1 is a
        // page path.
        PlayerActivity player = open("", "/a/live.m3u8", "/b/watch", "/c/live.m3u8");
        RecyclerView rail = player.findViewById(R.id.sfy_channel_rail);
        // Waits both for the /nologo.png request and for card 0's logo to show, so the logo checks
        // below see both loads settled.
        Host.until(() -> streams.paths.contains("/nologo.png") && card(rail, 0).logo.getVisibility() == View.VISIBLE);
        assertEquals(3, rail.getAdapter().getItemCount());
        assertEquals("Alpha One", card(rail, 0).name.getText().toString());
        assertNotNull(((ImageView) card(rail, 0).logo).getDrawable());
        // Beta has no usable logo, so its card hides the image and shows the monogram "B" from its
        // name.
        assertEquals("B", card(rail, 1).monogram.getText().toString());
        assertEquals(View.GONE, card(rail, 1).logo.getVisibility());
        assertEquals("Playing", card(rail, 0).state.getText().toString());
        // The subtitle shows the 1-based position in the list, replacing the "Live" passed in the
        // options.
        assertEquals("Channel 1 of 3", text(player, R.id.sfy_subtitle));

        // A card click updates the title, subtitle and loader status at once, before any playback
        // starts.
        card(rail, 2).itemView.performClick();
        assertEquals("Switching to Gamma…", text(player, R.id.loader_status));
        assertEquals("Gamma", text(player, R.id.sfy_title));
        assertEquals("Channel 3 of 3", text(player, R.id.sfy_subtitle));
        // State labels are read only after showBars, since the band lays out only while the bars
        // show.
        showBars(player);
        assertEquals("Playing", card(rail, 2).state.getText().toString());
        // Only the current card shows a state; the one that was playing hides its label.
        assertEquals(View.GONE, card(rail, 0).state.getVisibility());
        Host.until(() -> exo(player).isPlaying());
        // The media item is Gamma's served URL, so the switch really loaded the third stream.
        assertEquals(streams.url("/c/live.m3u8"), exo(player).getCurrentMediaItem().localConfiguration.uri.toString());

        // Next wraps from the last channel to the first and Prev wraps back: 3 to 1 to 3.
        player.findViewById(R.id.sfy_next_channel).performClick();
        assertEquals("Alpha One", text(player, R.id.sfy_title));
        player.findViewById(R.id.sfy_prev_channel).performClick();
        assertEquals("Gamma", text(player, R.id.sfy_title));
        Host.until(() -> exo(player).isPlaying());

        // An embed page is resolved first: the stream playing so far stops at once.
        card(rail, 1).itemView.performClick();
        assertEquals("Beta", text(player, R.id.sfy_title));
        // The PlayerView holds no player at all while the page resolves.
        assertNull(exo(player));
    }

    @Test
    public void serverChipsReplaceTheRailAndFailWithServerWording() {
        // With the chips style and both servers dead, the player tries each server and ends in the
        // servers wording rather than the channels wording.
        PlayerActivity player = open("chips", "/dead/1/live.m3u8", "/dead/2/live.m3u8");
        RecyclerView chips = player.findViewById(R.id.sfy_server_chips);
        assertEquals(View.VISIBLE, chips.getVisibility());
        // Chips replace the rail and the next and previous buttons, and the subtitle stays as
        // passed instead of "Channel n of m".
        assertEquals(View.GONE, player.findViewById(R.id.sfy_channel_rail).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.sfy_next_channel).getVisibility());
        assertEquals("Live", text(player, R.id.sfy_subtitle));
        idle(100);
        // After 100 ms the chip being tried carries a start compound drawable and the other chip
        // none.
        assertNotNull(chip(chips, 0).getCompoundDrawablesRelative()[0]);
        assertNull(chip(chips, 1).getCompoundDrawablesRelative()[0]);

        View error = player.findViewById(R.id.error_panel);
        Host.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.player_servers_all_offline), text(player, R.id.error_text));

        // A manual pick of a failed server tests it again.
        int tries = Collections.frequency(streams.paths, "/dead/1/live.m3u8");
        chip(chips, 0).performClick();
        // The click hides the error panel at once, before the new attempt ends.
        assertEquals(View.GONE, error.getVisibility());
        idle(100);
        assertNotNull(chip(chips, 0).getCompoundDrawablesRelative()[0]);
        Host.until(() -> Collections.frequency(streams.paths, "/dead/1/live.m3u8") > tries);
    }

    @Test
    public void deadChannelsAreSkippedUntilOnePlays() {
        // Two dead channels come before a live one, so the player should step from Alpha to Beta
        // to Gamma on its own.
        PlayerActivity player = open("", "/dead/1/live.m3u8", "/dead/2/live.m3u8", "/c/live.m3u8");
        RecyclerView rail = player.findViewById(R.id.sfy_channel_rail);
        Host.until(() -> exo(player).isPlaying());
        assertEquals("Gamma", text(player, R.id.sfy_title));
        // The loader status names the last hop, Beta to Gamma, in the player_auto_switching
        // format.
        assertEquals(player.getString(R.string.player_auto_switching, "Beta", "Gamma"), text(player, R.id.loader_status));
        showBars(player);
        // Skipped channels keep an "Offline" label.
        assertEquals("Offline", card(rail, 0).state.getText().toString());
        assertEquals("Offline", card(rail, 1).state.getText().toString());
        assertEquals("Playing", card(rail, 2).state.getText().toString());
    }

    @Test
    public void aDeadBandEndsInTheErrorAndRetryTriesAgain() {
        // All three channels are dead, so the switching runs to the end of the list and stops
        // there.
        PlayerActivity player = open("", "/dead/1/live.m3u8", "/dead/2/live.m3u8", "/dead/3/live.m3u8");
        View error = player.findViewById(R.id.error_panel);
        Host.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.player_channels_all_offline), text(player, R.id.error_text));
        // The title shows the last channel tried.
        assertEquals("Gamma", text(player, R.id.sfy_title));

        // Retry tries only the current channel: its request count rises, and this single failure
        // shows player_stream_offline instead of the all-offline text.
        int tries = Collections.frequency(streams.paths, "/dead/3/live.m3u8");
        player.findViewById(R.id.sfy_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        Host.until(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(Collections.frequency(streams.paths, "/dead/3/live.m3u8") > tries);
        assertEquals(player.getString(R.string.player_stream_offline), text(player, R.id.error_text));
    }

    /**
     * Takes at most three paths, since names and logos hold three entries; the top-level url is
     * always the first path, so the player starts on channel 0.
     */
    private PlayerActivity open(String style, String... paths) {
        String[] names = {"Alpha One", "Beta", "Gamma"};
        String[] logos = {"/logo.png", "/nologo.png", ""};
        StringBuilder channels = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            // The comma is left out for i == 0, so two paths give {...},{...}; an empty logo entry
            // is written as an empty string, not a served URL.
            channels.append(i == 0 ? "" : ",").append("{\"name\":\"").append(names[i]).append("\",\"url\":\"")
                    .append(streams.url(paths[i])).append("\",\"logo\":\"")
                    .append(logos[i].isEmpty() ? "" : streams.url(logos[i])).append("\"}");
        }
        // setup() runs the activity through create, start and resume, so loading has begun when
        // this returns.
        return Robolectric.buildActivity(PlayerActivity.class, Host.playerIntent("{\"url\":\""
                + streams.url(paths[0]) + "\",\"title\":\"Alpha One\",\"subtitle\":\"Live\",\"channelStyle\":\""
                + style + "\",\"channels\":[" + channels + "]}")).setup().get();
    }

    /** Brings back the bars (and the band in them, which lays out only while shown) if they hid. */
    private static void showBars(PlayerActivity player) {
        // A tap toggles the bars, so it is sent only when they are hidden; a tap while they show
        // would hide them.
        if (player.findViewById(R.id.controls_bar).getVisibility() != View.VISIBLE) {
            PlayerActivityTest.tap(player.findViewById(R.id.player_view));
        }
        // 700 ms is the same wait PlayerActivityTest allows after a tap.
        idle(700);
    }

    /**
     * Returns null when no holder is laid out at that position.
     */
    private static ChannelRailAdapter.Holder card(RecyclerView rail, int position) {
        return (ChannelRailAdapter.Holder) rail.findViewHolderForAdapterPosition(position);
    }

    private static TextView chip(RecyclerView chips, int position) {
        // Each chip's item view is itself the TextView.
        return (TextView) chips.findViewHolderForAdapterPosition(position).itemView;
    }
}
