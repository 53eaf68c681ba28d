package org.fentera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native player built on Media3/ExoPlayer.
 *
 * It plays a direct stream URL when the source already is one; otherwise it loads the embed page in a hardened WebView only to capture the stream
 * request, then plays that stream natively.
 *
 * When launched with a channel list, a failed or stalled stream is first retried in place (rate-limited), then the player auto-switches to the next
 * channel not yet marked failed, and shows the error screen only when no candidate is left or the switch budget is spent.
 *
 * Gestures: tap toggles the controls, double-tap toggles FIT and ZOOM, pinch out zooms and pinch in goes back to fit. Previous/next buttons step
 * through the channel list.
 */
public class PlayerActivity extends AppCompatActivity {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_SUBTITLE = "subtitle";
	/** Parallel arrays describing the channel list the player was launched from; all absent/empty for a one-shot video play. */
	public static final String EXTRA_CHANNEL_URLS = "channelUrls";
	public static final String EXTRA_CHANNEL_NAMES = "channelNames";
	public static final String EXTRA_CHANNEL_LOGOS = "channelLogos";
	public static final String EXTRA_CHANNEL_IDS = "channelIds";
	public static final String EXTRA_CHANNEL_INDEX = "channelIndex";
	public static final String EXTRA_CHANNEL_STYLE = "channelStyle"; // "chips" for server mode, anything else for the rail

	private static final long CONTROLS_HIDE_DELAY_MS = 4000;
	private static final long RESOLVE_TIMEOUT_MS = 12_000;
	private static final long START_TIMEOUT_MS = 20_000;  // no frame within this after a source opens → it's stuck
	private static final long QUIET_RETRY_WINDOW_MS = 60_000; // reach-ready, then die within this window → flapping: retry in place
	private static final long BEHIND_LIVE_SLACK_MS = 15_000;  // this far behind the live edge shows the "back to live" nudge
	private static final long STALL_TIMEOUT_MS = 25_000;  // ready, then frozen/buffering this long → re-resolve / switch
	private static final int MAX_AUTO_SWITCHES = 8;           // stop switching if a whole band is dead — avoids an endless loop

	/** Default ExoPlayer live target offset (ms), used before/if the live configuration resolves. */
	private static final long DEFAULT_LIVE_TARGET_MS = 30_000;

	// ╭──────────────────────────────────────────────────────────────────────────╮
	// │ Motion system — one set of curves so every animation reads as the same │
	// │ family: "SFY Motion" (easeOutQuint settle, cubic in/out, travel 24dp). │
	// ╰──────────────────────────────────────────────────────────────────────────╯
	private static final PathInterpolator EASE_OUT =
		new PathInterpolator(0.22f, 1f, 0.36f, 1f);
	private static final PathInterpolator EASE_IN =
		new PathInterpolator(0.4f, 0f, 1f, 1f);

	/** Resize cycle order: FIT (letterbox, native), CROP-FILL (zoom to fill), then STRETCH. */
	private static final int[] RESIZE_MODES = {
		AspectRatioFrameLayout.RESIZE_MODE_FIT,
		AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
		AspectRatioFrameLayout.RESIZE_MODE_FILL,
	};
	/**
	 * Must stay index-aligned with RESIZE_MODES. The gesture code also assumes index 0 is FIT and
	 * 1 is ZOOM.
	 */
	private static final int[] RESIZE_LABELS = {
		R.string.player_mode_fit,
		R.string.player_mode_zoom,
		R.string.player_mode_stretch,
	};

	private ExoPlayer player;
	private PlayerView playerView;
	private View controlsBar, topBar, bottomBar, seekRow;
	private TextView liveBadge, goLiveChip, qualityLabel, toastView;
	private ImageButton playPauseButton, muteButton, prevChannelButton, nextChannelButton;
	private SeekBar seekBar;
	private TextView positionLabel, durationLabel;
	private LinearLayout loaderBar, errorPanel;
	private String loaderMessage; // explicit loader-toast text for a channel switch; null = generic "loading"
	private TextView errorText, titleLabel, subtitleLabel;
	private WebView resolver;
	private RecyclerView channelRail, serverChips;
	private ChannelRailAdapter railAdapter;
	private LinearLayoutManager railLayout, chipsLayout;
	private ChannelLogoLoader logoLoader;
	private View scrimTop, scrimBottom, gestureHint;

	/**
	 * Reset for each resolver attempt in startResolution; only the first settle of that attempt is
	 * acted on.
	 */
	private final AtomicBoolean settled = new AtomicBoolean(false);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String sourceUrl;
	private boolean retryUsesDirectUrl = false;
	private String resolvedUrl;
	private Map<String, String> resolvedHeaders;
	private EmbedManifest.Format resolvedFormat;
	private boolean controlsVisible = true;
	private boolean inPip = false;
	private boolean loaderWanted = false;
	private boolean errorPending = false; // an error surfaced while in PiP; shown once we're back
	private boolean isMuted = false;
	private int resizeIndex = 0; // index into RESIZE_MODES
	/** True once the USER has paused, so the stall watchdog does not treat a paused stream as failed. Cleared on resume and when a new stream starts
	 * in startDirect(). */
	private boolean userPaused = false;

	// ── Channel list (multi-channel launch only; empty for a one-shot video play) ─────────────────────────
	private List<PlayerChannel> channels = Collections.emptyList();
	private int channelIndex = 0;
	private boolean serverMode = false; // EXTRA_CHANNEL_STYLE was "chips": server chip band, no logos
	private String baseSubtitle = "";   // the subtitle from the launch intent; channel mode replaces it with "Channel N of M"

	// ── Attempt generation + health flags (all main-thread) ─────────────────────────────────────────────
	// Every new playback attempt bumps this; resolver callbacks carry the generation that armed them and are dropped if it has since moved on, so a
	// late failure from an OLD source can never act on the channel now playing.
	private int generation = 0;
	private boolean reachedReady = false;  // current source reached READY at least once, so a later BUFFERING is a stall, not startup
	private int autoSwitches = 0;          // consecutive channels the watchdog hopped since a channel last played
	/**
	 * A value of 0 means no retry has happened yet for this source; applyIntent and
	 * switchToChannel reset it.
	 */
	private long lastQuietRetryAt = 0L;    // last reconnect-in-place attempt (rate-limit for reconnect-in-place)

	private final Runnable hideControls = () -> setControlsVisible(false);
	private final Runnable hideToast = () ->
		toastView.animate().alpha(0f).translationY(-8f)
			.setDuration(200)
			.setInterpolator(EASE_IN)
			.withEndAction(() -> toastView.setVisibility(View.GONE))
			.start();
	/**
	 * This reads the generation at run time, so its own check always passes. It is stopped only
	 * because beginAttempt and settleResolution remove it.
	 */
	private final Runnable resolveTimeout = () ->
		settleResolution(generation, null, null, null);
	private final Runnable stallWatchdog = () -> {
		// A user pause must never count as a failure, so the watchdog does nothing while
		// userPaused is set.
		if (player != null && !userPaused)
			onStreamFailed(R.string.player_playback_failed);
	};
	private final Runnable progressTicker = new Runnable() {

		@Override
		public void run() {
			updateProgressUi();
			mainHandler.postDelayed(this, 1000);
		}
	};

	private final Player.Listener playerListener = new Player.Listener() {

		@Override
		public void onPlaybackStateChanged(int state) {
			// Any state other than BUFFERING disarms the watchdog. It is armed only while the
			// player waits, and only in multi-channel mode.
			if (state != Player.STATE_BUFFERING)
				mainHandler.removeCallbacks(stallWatchdog);
			if (state == Player.STATE_READY) {
				reachedReady = true;
				// Once the stream is up, the switch message is dropped so a later rebuffer shows
				// the generic loading text.
				loaderMessage = null;
				showLoader(false, null);
				applyLiveBadge();
			} else if (state == Player.STATE_ENDED) {
				showLoader(false, null);
				// In channel mode a live source that ends is treated as gone offline, which feeds
				// the retry and switch logic.
				if (hasChannels())
					onStreamFailed(R.string.player_stream_offline);
			} else if (state == Player.STATE_BUFFERING) {
				if (loaderBar.getVisibility() != View.VISIBLE)
					showLoader(true, null);
				// Arm the watchdog whenever the player is waiting in multi-channel mode: a stall after READY, or an initial connect that never
				// completes, would otherwise never reach the channel switch. The initial connect gets its own timeout.
				if (hasChannels()) {
					mainHandler.removeCallbacks(stallWatchdog);
					// reachedReady picks the limit: 25 s for a stall after playback started, 20 s
					// for a connect that never produced READY.
					mainHandler.postDelayed(stallWatchdog, reachedReady ? STALL_TIMEOUT_MS : START_TIMEOUT_MS);
				}
			}
			updatePlayPauseIcon();
		}

		@Override
		public void onVideoSizeChanged(VideoSize size) {
			// The shorter side is used as the quality figure, so portrait video is labelled the
			// same as landscape. For example, 3840×2160 gives 2160, shown as "4K", and 1920×1080
			// gives "1080p".
			int height = Math.min(size.width, size.height);
			if (height <= 0) {
				qualityLabel.setVisibility(View.GONE);
				return;
			}
			qualityLabel.setText(height >= 2000 ? "4K" : height + "p");
			qualityLabel.setVisibility(View.VISIBLE);
		}

		@Override
		public void onIsPlayingChanged(boolean isPlaying) {
			updatePlayPauseIcon();
			if (isPlaying) {
				showLoader(false, null);
				// Clearing the count here is what lets a later dead stream start a fresh run of
				// auto-switches.
				autoSwitches = 0; // the band is playing again: the next dead stream gets a fresh circulation
				if (railAdapter != null)
					railAdapter.setFailed(channelIndex, false); // un-dim the channel that just came back
			}
		}

		@Override
		public void onPlayerError(PlaybackException error) {
			// Falling behind the live window does not recover on its own: re-seek to the live edge and resume in place instead of showing the
			// error screen.
			if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
				// After this error the player is idle. It must be re-seeked to the live edge,
				// prepared again and told to play, in that order.
				if (player != null) {
					player.seekToDefaultPosition();
					player.prepare();
					player.play();
				}
				return;
			}
			boolean network = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
				|| error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
			onStreamFailed(network
				? R.string.player_playback_failed
				: R.string.player_stream_offline);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(this,
			new OnBackPressedCallback(true) {

				@Override
				public void handleOnBackPressed() {
					minimizeOrFinish();
				}
			});
		setContentView(R.layout.activity_player);
		// Keep the screen on for the whole player session.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Edge-to-edge immersive: no status bar floating over the video.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat insetsController =
			new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		insetsController.hide(WindowInsetsCompat.Type.systemBars());
		insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

		playerView = findViewById(R.id.player_view);
		controlsBar = findViewById(R.id.controls_bar);
		topBar = findViewById(R.id.top_bar);
		bottomBar = findViewById(R.id.bottom_bar);
		seekRow = findViewById(R.id.seek_row);
		scrimTop = findViewById(R.id.scrim_top);
		scrimBottom = findViewById(R.id.scrim_bottom);
		gestureHint = findViewById(R.id.sfy_hint);
		goLiveChip = findViewById(R.id.sfy_go_live);
		qualityLabel = findViewById(R.id.sfy_quality_label);
		toastView = findViewById(R.id.sfy_toast);
		playPauseButton = findViewById(R.id.sfy_play_pause);
		muteButton = findViewById(R.id.sfy_mute);
		liveBadge = findViewById(R.id.sfy_live_badge);
		seekBar = findViewById(R.id.sfy_seek);
		positionLabel = findViewById(R.id.sfy_position);
		durationLabel = findViewById(R.id.sfy_duration);
		loaderBar = findViewById(R.id.loader_bar);
		errorPanel = findViewById(R.id.error_panel);
		errorText = findViewById(R.id.error_text);
		titleLabel = findViewById(R.id.sfy_title);
		subtitleLabel = findViewById(R.id.sfy_subtitle);
		prevChannelButton = findViewById(R.id.sfy_prev_channel);
		nextChannelButton = findViewById(R.id.sfy_next_channel);
		channelRail = findViewById(R.id.sfy_channel_rail);
		serverChips = findViewById(R.id.sfy_server_chips);

		playerView.setControllerAutoShow(false);
		wireGestures();

		// Pad the controls bar for the display cutout so nothing tappable sits under a notch.
		ViewCompat.setOnApplyWindowInsetsListener(controlsBar, (v, insets) -> {
			Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
			v.setPadding(cut.left, cut.top, cut.right, cut.bottom);
			return insets;
		});

		playPauseButton.setOnClickListener(v -> togglePlayPause());
		muteButton.setOnClickListener(v -> toggleMute());
		findViewById(R.id.sfy_back).setOnClickListener(v -> minimizeOrFinish());
		findViewById(R.id.sfy_quality).setOnClickListener(v -> showQualityDialog());
		findViewById(R.id.sfy_resize).setOnClickListener(v -> cycleResizeMode());
		// PiP needs Android O+ AND the system feature; hide the button where it can't work.
		View pipButton = findViewById(R.id.sfy_pip);
		if (pipButton != null) {
			if (supportsPip()) {
				pipButton.setVisibility(View.VISIBLE);
				pipButton.setOnClickListener(v -> enterPipMode());
			} else {
				pipButton.setVisibility(View.GONE);
			}
		}
		findViewById(R.id.sfy_retry).setOnClickListener(v -> retryCurrent());
		findViewById(R.id.error_back).setOnClickListener(v -> finish());
		goLiveChip.setOnClickListener(v -> {
			if (player == null)
				return;
			// Jump to the live edge and keep playing, even if the player was paused.
			player.seekToDefaultPosition();
			player.play();
			userPaused = false;
			showToast(getString(R.string.player_back_to_live));
			scheduleHideControls();
		});

		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar s) {
					mainHandler.removeCallbacks(hideControls);
				}

				@Override
				public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar s) {
					// The bar's max is the duration in ms, so its progress is a position in ms.
					if (player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
						player.seekTo(s.getProgress());
					scheduleHideControls();
				}
			});

		prevChannelButton.setOnClickListener(v -> stepChannel(-1));
		nextChannelButton.setOnClickListener(v -> stepChannel(+1));

		railLayout = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
		chipsLayout = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
		channelRail.setLayoutManager(railLayout);
		serverChips.setLayoutManager(chipsLayout);
		// Keep the controls pinned while a band scrolls; re-arm the auto-hide once it is idle again. One listener for BOTH bands.
		final RecyclerView.OnScrollListener holdControls = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView rv, int newState) {
				if (newState != RecyclerView.SCROLL_STATE_IDLE)
					mainHandler.removeCallbacks(hideControls);
				else if (errorPanel.getVisibility() != View.VISIBLE)
					scheduleHideControls();
			}
		};
		for (RecyclerView bandView : new RecyclerView[] { channelRail, serverChips }) {
			bandView.setItemAnimator(null); // tile position/selection never animates
			bandView.addOnScrollListener(holdControls);
		}

		applyIntent(getIntent());
		showControls();
	}

	/** A relaunch while the player is open lands here with the fresh extras. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		applyIntent(intent);
		showControls();
	}

	/** Reads the launch extras and (re)starts playback — shared by onCreate and onNewIntent. */
	private void applyIntent(Intent intent) {
		sourceUrl = intent.getStringExtra(EXTRA_URL);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String subtitle = intent.getStringExtra(EXTRA_SUBTITLE);
		baseSubtitle = subtitle != null ? subtitle : "";
		titleLabel.setText(title != null ? title : "");
		subtitleLabel.setText(baseSubtitle);

		// Fresh launch → fresh resolve. (Also clears a direct URL left over from the previous channel.)
		resolvedUrl = null;
		resolvedHeaders = null;
		resolvedFormat = null;
		retryUsesDirectUrl = false;
		autoSwitches = 0;
		lastQuietRetryAt = 0L;
		loaderMessage = null;

		setupChannels(intent);
		startPlayback();
	}

	/** Tells the plugin whether the player is on screen. */
	@Override
	protected void onStart() {
		super.onStart();
		SportzfyPlayerPlugin.notifyPlayerVisible(true);
		// Re-arm progress polling when coming back on screen; onStop cancels it. No-op when no player exists (resolver phase).
		if (player != null) {
			// Remove before posting so a second onStart never starts a second ticker loop.
			mainHandler.removeCallbacks(progressTicker);
			mainHandler.post(progressTicker);
		}
	}

	@Override
	protected void onStop() {
		mainHandler.removeCallbacks(stallWatchdog);
		// Stop polling when off-screen; the ticker reschedules itself, so it would otherwise run for as long as the activity lives. onStart re-arms it.
		mainHandler.removeCallbacks(progressTicker);
		if (player != null)
			player.pause();
		SportzfyPlayerPlugin.notifyPlayerVisible(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drop every pending callback first so nothing fires against a released player or resolver.
		mainHandler.removeCallbacksAndMessages(null);
		releaseResolver(false);
		releasePlayer();
		if (logoLoader != null)
			logoLoader.shutdown();
		super.onDestroy();
	}

	/** Configuration changes (e.g. entering or leaving PiP, rotation) just re-show the controls. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showControls();
	}

	private void startResolution(String url) {
		// Bump the generation before arming anything. It also releases a leftover resolver, so the
		// settled flag is reset below only once no older WebView can race for it.
		final int attemptId = beginAttempt();
		// The old stream must not play on, nor its listener act on this attempt.
		releasePlayer();
		settled.set(false);
		retryUsesDirectUrl = false;
		showLoader(true, null);
		hideError();

		HardenedWebView.PageLanding landing = new HardenedWebView.PageLanding();
		landing.begin();
		PlayerUrlPolicy policy = new PlayerUrlPolicy(
			url, Collections.singleton(EmbedManifest.EMBED_HOST), AdHosts.DEFAULT);

		HardenedWebView.ResourceHook hook = request -> {
			String reqUrl = request.getUrl().toString();
			String host = hostOf(reqUrl);
			// Requests to ad hosts are never treated as a stream candidate.
			if (host != null && PlayerUrlPolicy.matchesAny(host, AdHosts.DEFAULT))
				return false;
			EmbedManifest.ResolvedStream resolved =
				EmbedManifest.resolve(reqUrl, request.getRequestHeaders());
			if (resolved == null)
				return false;
			// Re-enter the main thread: it owns the WebView + player lifecycle, and a late callback after release() must be a no-op (settleResolution re-checks
			// generation).
			mainHandler.post(() ->
				settleResolution(attemptId, resolved.url, resolved.headers, resolved.format));
			return true;
		};

		HardenedWebView.Listener listener = new HardenedWebView.Listener() {

			@Override
			public void onMainFrameError() {
				mainHandler.post(() ->
					settleResolution(attemptId, null, null, null));
			}

			@Override
			public void onRendererGone() {
				mainHandler.post(() ->
					settleResolution(attemptId, null, null, null));
			}

			@Override
			public void onPageStarted(String pageUrl) {
			}

			@Override
			public void onPageFinished(String pageUrl) {
			}

			@Override
			public void onNavigationBlocked(String blockedUrl) {
			}
		};

		try {
			resolver = HardenedWebView.create(this, policy, landing, listener, hook);
			resolver.setFocusable(false);
			resolver.setFocusableInTouchMode(false);
			resolver.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			resolver.loadUrl(url);
		} catch (Throwable ignored) {
			// WebView cannot initialise on this device (system WebView missing or
			// mid-update): fall straight to the failure path instead of
			// crashing the app, after releasing the half-built WebView.
			releaseResolver(false);
			settleResolution(attemptId, null, null, null);
			return;
		}

		// This is armed only after the WebView loaded without throwing. The catch path has already
		// settled the attempt and returned.
		mainHandler.postDelayed(resolveTimeout, RESOLVE_TIMEOUT_MS);
	}

	private void settleResolution(int attemptId, String directUrl, Map<String, String> headers, EmbedManifest.Format format) {
		// The generation check comes first and drops results from a superseded attempt. The
		// compare-and-set then lets only one of the stream hook, a page error or the timeout
		// settle this attempt; the others become no-ops.
		if (attemptId != generation || !settled.compareAndSet(false, true))
			return; // a timeout/error from an attempt we already moved past: not ours to act on
		mainHandler.removeCallbacks(resolveTimeout);
		releaseResolver(false);
		if (directUrl != null) {
			resolvedUrl = directUrl;
			resolvedHeaders = headers;
			resolvedFormat = format;
			retryUsesDirectUrl = true;
			// startDirect bumps the generation again. That is harmless here because the resolver
			// was released just above.
			startDirect(directUrl, headers, format);
		} else
			onStreamFailed(R.string.player_resolve_failed);
	}

	/** Releases the resolver WebView, if any. Idempotent. */
	private void releaseResolver(boolean hardFailure) {
		if (resolver != null) {
			HardenedWebView.release(resolver, hardFailure);
			resolver = null;
		}
	}

	/**
	 * Bumps the attempt generation and disarms every per-attempt timer/flag, so callbacks + watchdogs armed by OLDER attempts die quietly instead of acting on
	 * the new one. Call at the top of each fresh playback phase. Main thread only.
	 */
	private int beginAttempt() {
		generation++;
		reachedReady = false;
		mainHandler.removeCallbacks(resolveTimeout);
		mainHandler.removeCallbacks(stallWatchdog);
		releaseResolver(false); // retire a stale resolver so its late load/renderer callbacks can't reach onStreamFailed
		return generation;
	}

	private void retryCurrent() {
		// A manual retry gets a full switch budget and un-marks the current channel. A stream
		// already captured for this source is replayed directly.
		autoSwitches = 0;
		if (railAdapter != null)
			railAdapter.setFailed(channelIndex, false);
		startPlayback();
	}

	private void startPlayback() {
		hideError();
		setCenterControlsVisible(true);
		// Fast path: the current source's stream is already resolved — play it straight, no resolver.
		if (retryUsesDirectUrl && resolvedUrl != null) {
			startDirect(resolvedUrl, resolvedHeaders, resolvedFormat);
			return;
		}
		// A source URL that already has a known stream format is played directly; only other URLs
		// go through the WebView resolver.
		if (EmbedManifest.formatOf(sourceUrl) != null) {
			startDirect(sourceUrl, null, EmbedManifest.formatOf(sourceUrl));
			return;
		}
		startResolution(sourceUrl);
	}

	private void startDirect(String url, Map<String, String> headers, EmbedManifest.Format format) {
		beginAttempt();
		showLoader(true, null);
		hideError();
		String userAgent = ChromeUserAgent.from(WebSettings.getDefaultUserAgent(this));
		DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
			.setUserAgent(userAgent)
			.setAllowCrossProtocolRedirects(true)
			.setConnectTimeoutMs(15_000)
			.setReadTimeoutMs(15_000);
		if (headers != null && !headers.isEmpty())
			http.setDefaultRequestProperties(headers);

		// Release any previous player before building its replacement so two players never decode
		// at once.
		releasePlayer();
		player = new ExoPlayer.Builder(this)
			.setMediaSourceFactory(new DefaultMediaSourceFactory(http))
			.build();
		// Declare media usage with movie content type, and let the player handle audio focus.
		player.setAudioAttributes(
			new AudioAttributes.Builder()
				.setUsage(C.USAGE_MEDIA)
				.setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
				.build(),
			/* handleAudioFocus= */ true);
		player.setVolume(isMuted ? 0f : 1f);
		player.addListener(playerListener);
		playerView.setPlayer(player);

		MediaItem.Builder item = new MediaItem.Builder()
			.setUri(url)
			.setMediaMetadata(
				new MediaMetadata.Builder()
					.setTitle(titleLabel.getText().toString())
					.build());
		setMediaItemWithMime(item.build(), format);
		player.prepare();
		player.setPlayWhenReady(true);
		// A new stream starts unpaused, so the stall watchdog is active for it.
		userPaused = false;
		updatePlayPauseIcon();

		// Remove before posting so at most one ticker loop runs.
		mainHandler.removeCallbacks(progressTicker);
		mainHandler.post(progressTicker);
	}

	private void releasePlayer() {
		mainHandler.removeCallbacks(progressTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		playerView.setPlayer(null);
	}

	/**
	 * When the stream format is known, set an explicit MIME so ExoPlayer doesn't have to infer it from the URL. Null/unknown → leave it to ExoPlayer's
	 * own inference.
	 */
	private void setMediaItemWithMime(MediaItem item, EmbedManifest.Format format) {
		String mime = format == null ? null : format.mimeType();
		if (mime != null)
			item = item.buildUpon().setMimeType(mime).build();
		player.setMediaItem(item);
	}

	// ── Channel list ────────────────────────────────────────────────

	private boolean hasChannels() {
		// Channel mode needs at least two channels and an adapter. setupChannels collapses a
		// single-channel launch to the one-shot path.
		return railAdapter != null && channels.size() > 1;
	}

	private void setupChannels(Intent intent) {
		List<PlayerChannel> list = PlayerChannel.fromIntent(intent);
		// Collapse both bands up front and re-enable per mode below, so a relaunch with fewer than two channels leaves no stale band on screen.
		channelRail.setAdapter(null);
		channelRail.setVisibility(View.GONE);
		serverChips.setAdapter(null);
		serverChips.setVisibility(View.GONE);
		prevChannelButton.setVisibility(View.GONE);
		nextChannelButton.setVisibility(View.GONE);
		if (list.size() < 2) {
			channels = Collections.emptyList();
			railAdapter = null;
			serverMode = false;
			placeToast();
			return;
		}
		channels = list;
		// Clamp the launch index into range. For example, with 5 channels an extra of 9 becomes 4
		// and -2 becomes 0.
		channelIndex = Math.max(
			0, Math.min(list.size() - 1, intent.getIntExtra(EXTRA_CHANNEL_INDEX, 0)));
		serverMode = "chips".equals(intent.getStringExtra(EXTRA_CHANNEL_STYLE));
		placeToast();

		if (serverMode) {
			// Server mode: chips without logos; clicking one is just a channel pick.
			railAdapter = new ChannelRailAdapter(channels, channelIndex, null,
				true, this::onChannelPicked);
			serverChips.setAdapter(railAdapter);
			serverChips.setVisibility(View.VISIBLE);
		} else {
			if (logoLoader == null)
				logoLoader = new ChannelLogoLoader();
			railAdapter = new ChannelRailAdapter(channels, channelIndex, logoLoader,
				false, this::onChannelPicked);
			channelRail.setAdapter(railAdapter);
			channelRail.setVisibility(View.VISIBLE);
			prevChannelButton.setVisibility(View.VISIBLE);
			nextChannelButton.setVisibility(View.VISIBLE);
		}
		updateChannelPosition();
		scrollRailToCurrent();
	}

	private void placeToast() {
		// The toast sits below whichever band is shown; the server chip band needs more room.
		FrameLayout.LayoutParams lp =
			(FrameLayout.LayoutParams) toastView.getLayoutParams();
		int topDp = serverMode ? 122 : 76;
		float density = getResources().getDisplayMetrics().density;
		// dp to px. For example, 76 dp at density 2.75 is 209 px.
		lp.topMargin = Math.round(topDp * density);
		toastView.setLayoutParams(lp);
	}

	/** Rail/chip tap: jump to that channel now and reset the auto-switch count. */
	private void onChannelPicked(int position) {
		// Picking the current channel only re-arms the hide timer, unless the error panel is up;
		// then the pick acts as a retry of that channel.
		if (position == channelIndex && errorPanel.getVisibility() != View.VISIBLE) {
			scheduleHideControls(); // picking the current channel is a no-op
			return;
		}
		autoSwitches = 0;
		railAdapter.setFailed(position, false); // a manual pick is an explicit re-test
		switchToChannel(position, getString(R.string.player_switching_to, channels.get(position).name));
		scheduleHideControls();
	}

	private void stepChannel(int delta) {
		if (!hasChannels())
			return;
		// Wraps in both directions even for a negative delta. For example, index 0 with delta -1
		// over 5 channels gives ((−1 % 5) + 5) % 5 = 4.
		int next = ((channelIndex + delta) % channels.size() + channels.size()) % channels.size();
		onChannelPicked(next);
	}

	private void switchToChannel(int index, String toast) {
		PlayerChannel channel = channels.get(index);
		channelIndex = index;
		sourceUrl = channel.url;
		// Cleared so startPlayback loads the new channel instead of taking the fast path with the
		// previous manifest.
		resolvedUrl = null; // startPlayback resolves the NEW channel, never recycles the old manifest
		resolvedHeaders = null;
		resolvedFormat = null;
		retryUsesDirectUrl = false;
		lastQuietRetryAt = 0L;
		// The switch message persists across the loader shows of this attempt until READY or the
		// final error clears it.
		loaderMessage = toast;

		if (!serverMode)
			titleLabel.setText(channel.name);
		qualityLabel.setVisibility(View.GONE);
		updateChannelPosition();
		railAdapter.setCurrent(index);
		scrollRailToCurrent();
		startPlayback();
	}

	/** The current channel/server cannot deliver: reconnect in place once, else auto-switch, else error. Main thread. */
	private void onStreamFailed(int errorMessageRes) {
		mainHandler.removeCallbacks(stallWatchdog);
		if (!hasChannels()) { // one-shot play: show the error; the user can retry from there
			showLoader(false, null);
			showError(getString(errorMessageRes));
			return;
		}
		long now = SystemClock.elapsedRealtime();

		// A stream that already played and then died gets one quiet retry in place before switching away, rate-limited so a dead source can't
		// reconnect forever.
		if (reachedReady && (now - lastQuietRetryAt) > QUIET_RETRY_WINDOW_MS) {
			lastQuietRetryAt = now;
			startPlayback();
			return;
		}

		railAdapter.setFailed(channelIndex, true);
		int next = nextLiveCandidate();
		// The budget resets only when a channel is actually playing, in onIsPlayingChanged, or on
		// a manual pick or retry. That caps a run of dead channels at 8 hops.
		if (next >= 0 && autoSwitches < MAX_AUTO_SWITCHES) {
			autoSwitches++;
			switchToChannel(next, getString(R.string.player_auto_switching,
				channels.get(channelIndex).name, channels.get(next).name));
			return;
		}
		// Every channel is dead (or the auto-switch budget spent): stop the player and show the error.
		if (player != null)
			player.stop();
		loaderMessage = null;
		showLoader(false, null);
		// playback_failed, which is the network-error case, selects the "all failed" wording; any
		// other message selects "all offline".
		boolean offline = errorMessageRes == R.string.player_playback_failed;
		int allFailed = serverMode
			? (offline ? R.string.player_servers_all_failed : R.string.player_servers_all_offline)
			: (offline ? R.string.player_channels_all_failed : R.string.player_channels_all_offline);
		// The band-wide wording is used only once at least one auto-switch happened. Otherwise the
		// original per-stream message stands.
		showError(getString(autoSwitches > 0 ? allFailed : errorMessageRes));
	}

	/** Next channel not yet marked failed, circulating from the current one. */
	private int nextLiveCandidate() {
		int count = channels.size();
		// This starts at step 1, so the current channel is never a candidate. For example, index 3
		// of 5 tries 4, 0, 1, 2, and returns -1 when all of them are marked failed.
		for (int step = 1; step < count; step++) {
			int candidate = (channelIndex + step) % count;
			if (!railAdapter.isFailed(candidate))
				return candidate;
		}
		return -1;
	}

	private void updateChannelPosition() {
		// "Channel N of M" in the subtitle; server mode leaves the subtitle alone.
		if (hasChannels() && !serverMode)
			subtitleLabel.setText(
				getString(R.string.player_channel_position,
					channelIndex + 1, channels.size()));
	}

	private void scrollRailToCurrent() {
		if (!hasChannels())
			return;
		final int index = channelIndex;
		if (serverMode) {
			serverChips.post(() -> serverChips.smoothScrollToPosition(index));
			return;
		}
		// Posted so the rail is laid out and has a width. For example, a 1080 px rail with a 336
		// px tile (112 dp at density 3) gives an offset of 372. The offset is clamped to 0 when
		// the rail is narrower than a tile.
		channelRail.post(() -> {
			// Center the active tile in the rail: offset by half the rail width minus half a 112dp tile.
			int tileWidth = Math.round(112 * getResources().getDisplayMetrics().density);
			railLayout.scrollToPositionWithOffset(
				index, Math.max(0, (channelRail.getWidth() - tileWidth) / 2));
		});
	}

	/** Center buttons are hidden under the error panel and shown otherwise. */
	private void setCenterControlsVisible(boolean visible) {
		playPauseButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (hasChannels() && !serverMode) {
			prevChannelButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			nextChannelButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	// ── Controls ─────────────────────────────────────────────────────────────────────────────────────────────────────────

	private void toggleControls() {
		setControlsVisible(!controlsVisible);
	}

	private void showControls() {
		setControlsVisible(true);
	}

	private void setControlsVisible(boolean visible) {
		// Forced hidden in PiP, whatever the caller asked for.
		if (inPip)
			visible = false; // PiP frames the video, not chrome
		// Also counts as a change when the bar was left GONE by an ended hide, so a re-show always
		// animates in.
		boolean changed = this.controlsVisible != visible || (controlsBar.getVisibility() != View.VISIBLE);
		controlsVisible = visible;
		mainHandler.removeCallbacks(hideControls);
		if (changed)
			animateControls(visible);
		if (changed && visible)
			scrollRailToCurrent();
		if (visible)
			scheduleHideControls();
	}

	/**
	 * The controls motion (SFY Motion): the bar fades (320ms easeOutQuint in, 200ms cubic out) while the top and bottom bars slide 24dp and the play
	 * button scales 0.85→1, all on the same curve and duration. GONE is applied at the end of the hide, and skipped if the animation was cancelled by a
	 * re-show.
	 */
	private void animateControls(boolean show) {
		float dp = getResources().getDisplayMetrics().density;
		if (show)
			controlsBar.setVisibility(View.VISIBLE);
		long duration = show ? 320 : 200;
		PathInterpolator curve = show ? EASE_OUT : EASE_IN;
		controlsBar.animate()
			.alpha(show ? 1f : 0f)
			.setDuration(duration)
			.setInterpolator(curve)
			.setListener(
				new AnimatorListenerAdapter() {
					private boolean cancelled = false;

					@Override
					public void onAnimationStart(Animator a) {
						cancelled = false;
					}

					@Override
					public void onAnimationCancel(Animator a) {
						cancelled = true;
					}

					@Override
					public void onAnimationEnd(Animator a) {
						// Apply GONE only if this hide ran to the end and no re-show was requested
						// meanwhile. A cancelled hide leaves the bar VISIBLE.
						if (!cancelled && !controlsVisible)
							controlsBar.setVisibility(View.GONE);
					}
				})
			.start();
		topBar.animate()
			.translationY(show ? 0f : -24 * dp)
			.setDuration(duration)
			.setInterpolator(curve)
			.start();
		bottomBar.animate()
			.translationY(show ? 0f : 24 * dp)
			.setDuration(duration)
			.setInterpolator(curve)
			.start();
		playPauseButton.animate()
			.scaleX(show ? 1f : 0.85f)
			.scaleY(show ? 1f : 0.85f)
			.setDuration(duration)
			.setInterpolator(curve)
			.start();
	}

	// ── Gestures ─────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────────

	private void wireGestures() {
		GestureDetector tap = new GestureDetector(
			this,
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true from onDown keeps the detector receiving the rest of the
					// gesture; without it taps and double taps are not recognised.
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					toggleControls();
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Index 0 is FIT and 1 is ZOOM. From STRETCH (2), a double tap returns to FIT.
					setResizeIndex(resizeIndex == 0 ? 1 : 0); // toggle FIT ↔ CROP-FILL
					return true;
				}
			});

		// Two-finger pinch anywhere on the video: out → CROP-FILL, in → FIT.
		ScaleGestureDetector scale = new ScaleGestureDetector(
			this,
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				private float totalFactor = 1f;

				@Override
				public boolean onScaleBegin(ScaleGestureDetector d) {
					totalFactor = 1f;
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector d) {
					// Factors multiply across the gesture. For example, 1.1 × 1.1 = 1.21 passes
					// the 1.15 zoom threshold.
					totalFactor *= d.getScaleFactor();
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector d) {
					// Pinch-out → zoom (crop-fill); pinch-in → back to fit.
					if (totalFactor > 1.15f && resizeIndex != 1)
						setResizeIndex(1);
					else if (totalFactor < 0.87f && resizeIndex != 0)
						setResizeIndex(0);
				}
			});

		// The pinch detector sees every event; taps are only handled while no pinch is in progress.
		playerView.setOnTouchListener((v, event) -> {
			// Every touch is consumed here, so PlayerView's own controller never reacts to taps.
			scale.onTouchEvent(event);
			if (!scale.isInProgress())
				tap.onTouchEvent(event);
			return true;
		});
	}

	// ── Toast ───────────────────────────────────────────────────────────────────────────────────────────────

	/** Shows a short note that slides in and hides itself after a moment. */
	private void showToast(String text) {
		if (inPip)
			return;
		mainHandler.removeCallbacks(hideToast);
		toastView.animate().cancel();
		toastView.setText(text);
		if (toastView.getVisibility() != View.VISIBLE) {
			toastView.setAlpha(0f);
			toastView.setTranslationY(-8f);
			toastView.setVisibility(View.VISIBLE);
		}
		// ENTER (SFY Motion): slide 8px + fade in over 220ms easeOutQuint; the exit mirrors it on the quicker in-curve, with GONE deferred to the end-action.
		toastView.animate()
			.alpha(1f)
			.translationY(0f)
			.setDuration(220)
			.setInterpolator(EASE_OUT)
			.start();
		mainHandler.postDelayed(hideToast, 1400);
	}

	private void scheduleHideControls() {
		mainHandler.removeCallbacks(hideControls);
		mainHandler.postDelayed(hideControls, CONTROLS_HIDE_DELAY_MS);
	}

	// ── Play/pause ──────────────────────────────────────────────────────────────────────────────────────────────────

	private void togglePlayPause() {
		if (player == null)
			return;
		if (player.isPlaying()) {
			player.pause();
			userPaused = true;
		} else {
			player.play();
			userPaused = false;
		}
		updatePlayPauseIcon();
		scheduleHideControls();
	}

	private void updatePlayPauseIcon() {
		boolean playing = player != null && player.isPlaying();
		playPauseButton.setImageResource(
			playing ? R.drawable.ic_sfy_pause : R.drawable.ic_sfy_play);
		playPauseButton.setContentDescription(
			getString(playing ? R.string.player_pause : R.string.player_play));
	}

	private void toggleMute() {
		isMuted = !isMuted;
		if (player != null)
			player.setVolume(isMuted ? 0f : 1f);
		muteButton.setImageResource(
			isMuted ? R.drawable.ic_sfy_volume_off : R.drawable.ic_sfy_volume_on);
		muteButton.setContentDescription(
			getString(isMuted ? R.string.player_unmute : R.string.player_mute));
		showToast(getString(isMuted ? R.string.player_muted : R.string.player_unmuted));
		scheduleHideControls();
	}

	// ── Quality / aspect — chrome buttons ───────────────────────────────────────────────────────────────────

	/** Opens the video track selection dialog. */
	private void showQualityDialog() {
		if (player == null)
			return;
		new TrackSelectionDialogBuilder(
			this, getString(R.string.player_quality), player, C.TRACK_TYPE_VIDEO)
			.setTheme(R.style.PlayerTheme)
			.build()
			.show();
	}

	private void cycleResizeMode() {
		int next = (resizeIndex + 1) % RESIZE_MODES.length;
		setResizeIndex(next);
		scheduleHideControls();
	}

	private void setResizeIndex(int index) {
		resizeIndex = index;
		playerView.setResizeMode(RESIZE_MODES[index]);
		showToast(getString(RESIZE_LABELS[index]));
		gestureHint.setVisibility(View.INVISIBLE);
	}

	// ── Picture-in-Picture ──────────────────────────────────────────────────────────────────────────────────────────

	private boolean supportsPip() {
		// PictureInPictureParams needs API 26, and the device must also declare the PiP feature.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			&& getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
	}

	/**
	 * Shrinks the activity into the system PiP window. Returns false when PiP is unavailable or was refused, after restoring the overlays, so callers
	 * can fall back.
	 */
	public boolean enterPipMode() {
		if (!supportsPip())
			return false;
		try {
			// Overlays are cleared before entering, so the PiP window shows no chrome. They are
			// restored below if the system refuses or throws.
			setPipOverlays(true);
			boolean entered = enterPictureInPictureMode(
				new PictureInPictureParams.Builder()
					.setAspectRatio(new Rational(16, 9))
					.build());
			// A refused entry falls through to restoring the overlays.
			if (entered)
				return true; // else fall through to the undo below
		} catch (Exception ignored) {
		}
		setPipOverlays(false);
		return false;
	}

	/** Back navigation: minimize to PiP unless the error panel is showing, otherwise finish. */
	private void minimizeOrFinish() {
		if (errorPanel.getVisibility() != View.VISIBLE && enterPipMode())
			return;
		finish();
	}

	/** Auto-enter PiP on home/recents while a stream is playing. */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Auto-PiP on leaving the app happens only while a stream is actually playing.
		if (player != null && player.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			enterPipMode();
	}

	/**
	 * Leaving PiP while the activity is not at least STARTED means the PiP window was dismissed rather than expanded, so finish. Otherwise sync the
	 * overlays with the PiP state.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean pip, Configuration newConfig) {
		super.onPictureInPictureModeChanged(pip, newConfig);
		// Leaving PiP while not STARTED means the window was dismissed, not expanded, so the
		// activity finishes.
		if (!pip
			&& !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			finish();
			return;
		}
		setPipOverlays(pip);
	}

	private void setPipOverlays(boolean inPip) {
		this.inPip = inPip;
		if (inPip) {
			setControlsVisible(false);
			mainHandler.removeCallbacks(hideToast);
			toastView.setVisibility(View.GONE);
			loaderBar.setVisibility(View.GONE);
			// A visible error is hidden for the PiP window and flagged, and setPipOverlays(false)
			// shows it again with the same text.
			if (errorPanel.getVisibility() == View.VISIBLE) { // re-surfaced on return
				errorPanel.setVisibility(View.GONE);
				errorPending = true;
			}
		} else {
			// loaderWanted keeps the loader request made while in PiP, so it reappears on return.
			loaderBar.setVisibility(loaderWanted ? View.VISIBLE : View.GONE);
			if (errorPending) {
				errorPending = false;
				showError(errorText.getText().toString());
			} else
				showControls();
		}
	}

	// ── Live status / progress ───────────────────────────────────────────────────────────────────────────────────────────────────────────────

	/** LIVE badge for a live stream; a "Go live" chip when behind the live edge; else a scrubber for VOD. */
	private void applyLiveBadge() {
		boolean isLive = player != null && player.isCurrentMediaItemLive();
		boolean behindLive = false;
		if (isLive) {
			long offset = player.getCurrentLiveOffset();
			Timeline timeline = player.getCurrentTimeline();
			// Used when the timeline is empty or the window reports no target offset.
			long target = DEFAULT_LIVE_TARGET_MS;
			if (!timeline.isEmpty()) {
				Timeline.Window w =
					timeline.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
				if (w.liveConfiguration != null
					&& w.liveConfiguration.targetOffsetMs != C.TIME_UNSET)
					target = w.liveConfiguration.targetOffsetMs;
			}
			// Example: with the default 30,000 ms target plus 15,000 ms slack, an offset of 50,000
			// ms shows the "Go live" chip instead of the LIVE badge.
			behindLive = offset != C.TIME_UNSET
				&& offset > target + BEHIND_LIVE_SLACK_MS;
		}
		liveBadge.setVisibility(isLive && !behindLive ? View.VISIBLE : View.GONE);
		goLiveChip.setVisibility(isLive && behindLive ? View.VISIBLE : View.GONE);
		seekRow.setVisibility(isLive ? View.GONE : View.VISIBLE);
	}

	private void updateProgressUi() {
		if (player == null)
			return;
		long duration = player.getDuration();
		long position = player.getCurrentPosition();
		// Live streams report no duration, or zero, so the time labels are hidden.
		if (duration != C.TIME_UNSET && duration > 0) {
			seekBar.setMax((int) duration);
			seekBar.setProgress((int) Math.max(0, position));
			positionLabel.setText(formatTime(position));
			durationLabel.setText(formatTime(duration));
			positionLabel.setVisibility(View.VISIBLE);
			durationLabel.setVisibility(View.VISIBLE);
		} else {
			positionLabel.setVisibility(View.GONE);
			durationLabel.setVisibility(View.GONE);
		}
		applyLiveBadge();
	}

	private static String formatTime(long ms) {
		// Hours appear only when non-zero. For example, 3,725,000 ms gives "1:02:05" and 65,000 ms
		// gives "1:05".
		long s = ms / 1000;
		long h = s / 3600;
		long m = (s % 3600) / 60;
		long sec = s % 60;
		return h > 0
			? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
			: String.format(Locale.US, "%d:%02d", m, sec);
	}

	// ── Loader / error ──────────────────────────────────────────────────────────────────────────────────────────────

	private void showLoader(boolean visible, String toastMessage) {
		loaderWanted = visible;
		// loaderWanted records the request even in PiP, where the bar itself stays hidden.
		loaderBar.setVisibility(visible && !inPip ? View.VISIBLE : View.GONE);
		// Label precedence: explicit per-call message → persisted channel-switch message → the generic loading string.
		TextView label = findViewById(R.id.loader_status);
		// An empty per-call message counts as absent and falls back to the persisted switch
		// message.
		String message = toastMessage != null && !toastMessage.isEmpty()
			? toastMessage
			: loaderMessage;
		if (visible && message != null && !message.isEmpty()) {
			label.setText(message);
			label.setVisibility(View.VISIBLE);
		} else if (visible) {
			label.setText(R.string.player_loading);
			label.setVisibility(View.VISIBLE);
		} else
			label.setVisibility(View.GONE);
	}

	private void showError(String message) {
		errorText.setText(message);
		// The message text is stored first, so leaving PiP can re-show it from errorText.
		if (inPip) {
			errorPending = true; // shown once we're back from PiP
			return;
		}
		// PANEL PUSH (SFY Motion): the panel fades in with a 0.94→1.0 scale over 260ms easeOutQuint, and the center buttons step out.
		// VISIBLE is set up front so the alpha has something to animate.
		errorPanel.setAlpha(0f);
		errorPanel.setScaleX(0.94f);
		errorPanel.setScaleY(0.94f);
		errorPanel.setVisibility(View.VISIBLE);
		errorPanel.animate()
			.alpha(1f)
			.scaleX(1f)
			.scaleY(1f)
			.setDuration(260)
			.setInterpolator(EASE_OUT)
			.start();
		setCenterControlsVisible(false);
		// The order matters: setControlsVisible schedules an auto-hide, and the next line cancels
		// it so the bars stay up under the error panel.
		setControlsVisible(true); // pin the bars under the error screen
		mainHandler.removeCallbacks(hideControls);
	}

	private void hideError() {
		errorPending = false;
		errorPanel.setVisibility(View.GONE);
	}

	/** Host of a URL, or null when it can't be parsed. */
	private static String hostOf(String url) {
		if (url == null)
			return null;
		try {
			// Parse failures and URLs without a host both yield null, and the ad-host check treats
			// null as no match.
			return Uri.parse(url).getHost();
		} catch (Throwable ignored) {
			return null;
		}
	}
}
