package org.fentera.app;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One channel in the picker. */
final class PlayerChannel {
  final String id;
  final String name;
  final String url;
  final String logo;

  PlayerChannel(String id, String name, String url, String logo) {
    this.id = id;
    // Null name and logo become empty strings; id and url are kept as given and may be null.
    this.name = name == null ? "" : name;
    this.url = url;
    this.logo = logo == null ? "" : logo;
  }

  /**
   * Reads the parallel channel arrays passed through the launch intent. Returns an empty list when
   * they are missing or of unequal length so a malformed payload can never index out of bounds.
   */
  static List<PlayerChannel> fromIntent(Intent intent) {
    String[] ids = intent.getStringArrayExtra(PlayerActivity.EXTRA_CHANNEL_IDS);
    String[] names = intent.getStringArrayExtra(PlayerActivity.EXTRA_CHANNEL_NAMES);
    String[] urls = intent.getStringArrayExtra(PlayerActivity.EXTRA_CHANNEL_URLS);
    String[] logos = intent.getStringArrayExtra(PlayerActivity.EXTRA_CHANNEL_LOGOS);
    if (ids == null || names == null || urls == null || logos == null) return Collections.emptyList();
    // urls sets the expected length; every other array must match it exactly.
    int size = urls.length;
    if (ids.length != size || names.length != size || logos.length != size) {
      return Collections.emptyList();
    }
    List<PlayerChannel> channels = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      channels.add(new PlayerChannel(ids[i], names[i], urls[i], logos[i]));
    }
    return channels;
  }

  /** Monogram for the placeholder badge when {@link #logo} is unavailable. */
  String initials() {
    String cleaned = name.replaceAll("[^A-Za-z0-9 ]", "").trim();
    StringBuilder out = new StringBuilder();
    for (String word : cleaned.split("\\s+")) {
      if (word.isEmpty()) continue;
      out.append(Character.toUpperCase(word.charAt(0)));
      // At most two letters: "Star Sports 1" gives "SS". A name with no letters or digits, such as
      // "!!!", gives "TV".
      if (out.length() == 2) break;
    }
    return out.length() == 0 ? "TV" : out.toString();
  }

  /** Stable hue for the placeholder badge so the same channel always reads the same colour. */
  int hue() {
    int hash = 0;
    for (int i = 0; i < name.length(); i++) {
      // Reducing mod 360 each step keeps hash below 360, so it never overflows and stays in
      // 0..359. "AB": 65, then (65*31+66)%360 = 281.
      hash = (hash * 31 + name.charAt(i)) % 360;
    }
    return hash;
  }
}
