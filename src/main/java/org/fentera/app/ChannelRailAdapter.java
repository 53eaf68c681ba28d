package org.fentera.app;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The channel rail of the fullscreen player.
 *
 * <p>Rows show the channel name, a monogram tile and, when it loads, the
 * channel logo. A logo failure is not an item failure: the monogram renders
 * first and the logo is an upgrade that fails silently. Stream failures are
 * tracked separately through {@link #setFailed}.
 */
final class ChannelRailAdapter extends RecyclerView.Adapter<ChannelRailAdapter.Holder> {

    interface Listener {
        void onChannelPicked(int index);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView monogram;
        final TextView name;
        final TextView state;

        Holder(@NonNull View v) {
            super(v);
            logo = v.findViewById(R.id.channel_logo);
            monogram = v.findViewById(R.id.channel_monogram);
            name = v.findViewById(R.id.channel_name);
            state = v.findViewById(R.id.channel_state);
        }
    }

    private final List<PlayerChannel> channels;
    private final ChannelLogoLoader logos;
    private final Listener listener;
    /** The collapsed deck is one-line chips, not cards. Same bind, different row. */
    private final boolean chips;

    private int current;
    /** Indices whose streams are currently known-bad. */
    private final Set<Integer> failed = new HashSet<>();

    ChannelRailAdapter(@NonNull List<PlayerChannel> channels, int current,
                       @Nullable ChannelLogoLoader logos, boolean chips, @NonNull Listener listener) {
        this.channels = channels;
        this.current = current;
        this.logos = logos;
        this.chips = chips;
        this.listener = listener;
    }

    /** Move the "playing" mark. */
    void setCurrent(int index) {
        int old = current;
        current = index;
        notifyItemChanged(old);
        notifyItemChanged(index);
    }

    /** Record/clear a failure and repaint that row if it changed. */
    void setFailed(int index, boolean isFailed) {
        // Set.add and Set.remove report whether the set changed, so repeating the same state
        // triggers no repaint.
        boolean changed = isFailed ? failed.add(index) : failed.remove(index);
        if (changed) notifyItemChanged(index);
    }

    boolean isFailed(int index) {
        return failed.contains(index);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = chips ? R.layout.item_player_server_chip : R.layout.item_player_channel;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Cards clip their children to the rounded outline; chips need no clipping.
        if (!chips) v.setClipToOutline(true);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        PlayerChannel ch = channels.get(position);
        boolean playing = position == current;
        boolean bad = failed.contains(position);

        // The whole row is the target.
        h.itemView.setOnClickListener(v -> {
            // Read at click time rather than captured from position, which may be stale after
            // inserts or moves. NO_POSITION means the row is leaving.
            int pos = h.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onChannelPicked(pos);
        });
        h.itemView.setContentDescription(h.itemView.getContext().getString(
                playing ? R.string.player_channel_now : R.string.player_channel_watch, ch.name));

        h.itemView.setSelected(playing);
        // A known-bad row stays tappable; it is only dimmed.
        h.itemView.setAlpha(bad && !playing ? 0.45f : 1f);

        if (chips) {
            // In chip mode the inflated root is itself the TextView. Chips get no logo load and no
            // state label.
            TextView c = (TextView) h.itemView;
            c.setText(ch.name);
            c.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    playing ? R.drawable.ic_sfy_check : 0, 0, 0, 0);
            c.setTextColor(playing ? 0xFF1ED760 : 0xFFFFFFFF);
            return;
        }

        h.name.setText(ch.name);
        h.monogram.setText(ch.initials());

        int hue = ch.hue();
        // Two-stop gradient derived from the channel hue. The second stop is shifted 40 degrees
        // and wraps, e.g. hue 340 gives 20.
        h.monogram.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ColorUtils.HSLToColor(new float[]{hue, 0.55f, 0.24f}),
                ColorUtils.HSLToColor(new float[]{(hue + 40) % 360, 0.45f, 0.11f}),
        }));

        // Monogram first, logo second.
        h.logo.setVisibility(View.GONE);
        // A recycled holder may still show a previous channel's logo, so visibility is reset
        // before loading.
        h.monogram.setVisibility(View.VISIBLE);
        // The callback can run twice per bind (null, then the logo) and again on every rebind, so
        // each branch sets the full visible state.
        logos.load(ch.logo, h.logo, bitmap -> {
            // A bad or missing logo falls back to the monogram tile.
            if (bitmap == null) {
                h.logo.setImageDrawable(null);
                h.logo.setVisibility(View.GONE);
                h.monogram.setVisibility(View.VISIBLE);
                return;
            }
            // Wordmark-shaped logos fill the tile; everything else is fitted
            // with padding so the whole mark stays visible.
            float ratio = bitmap.getWidth() / (float) Math.max(1, bitmap.getHeight());
            // A ratio strictly between 1.45 and 2.1 is a wordmark. A 320x180 logo (1.78) is
            // cropped to fill with no padding; a square one (1.0) is fitted inside 12 dp. Math.max
            // guards against a zero height.
            boolean wordmark = ratio > 1.45f && ratio < 2.1f;
            int padPx = wordmark ? 0 : Math.round(12 * h.itemView.getResources()
                    .getDisplayMetrics().density);
            h.logo.setScaleType(wordmark ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            h.logo.setPadding(padPx, padPx, padPx, padPx);
            h.logo.setImageBitmap(bitmap);
            h.logo.setVisibility(View.VISIBLE);
            // Only the letters are cleared; the monogram view stays visible.
            h.monogram.setText("");
        });

        // When a row is both playing and failed, the playing label wins.
        if (playing || bad) {
            h.state.setText(playing ? R.string.player_channel_playing : R.string.player_channel_offline);
            h.state.setVisibility(View.VISIBLE);
        } else {
            h.state.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}
