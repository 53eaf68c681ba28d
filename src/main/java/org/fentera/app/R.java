package org.fentera.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int item_player_channel = 2131558446;
        public static int item_player_server_chip = 2131558447;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int player_error_title = 2131820674;
        public static int player_retry = 2131820694;
        public static int player_back = 2131820664;
        public static int player_pause = 2131820686;
        public static int player_play = 2131820688;
        public static int player_gesture_hint = 2131820675;
        public static int player_servers_all_failed = 2131820696;
        public static int player_servers_all_offline = 2131820697;
        public static int player_stream_offline = 2131820698;
        public static int player_live = 2131820678;
        public static int player_back_to_live = 2131820665;
        public static int player_pip = 2131820687;
        public static int player_mute = 2131820683;
        public static int player_unmute = 2131820700;
        public static int player_resize = 2131820692;
        public static int player_loading = 2131820679;
        public static int player_muted = 2131820684;
        public static int player_unmuted = 2131820701;
        public static int player_mode_fit = 2131820680;
        public static int player_mode_stretch = 2131820681;
        public static int player_mode_zoom = 2131820682;
        public static int player_playback_failed = 2131820689;
        public static int player_resolve_failed = 2131820693;
        public static int player_auto_switching = 2131820663;
        public static int player_switching_to = 2131820699;
        public static int title_activity_main = 2131820705;
        public static int package_name = 2131820662;
        public static int custom_url_scheme = 2131820599;
        public static int player_servers = 2131820695;
        public static int player_next_channel = 2131820685;
        public static int player_prev_channel = 2131820690;
        public static int player_channels = 2131820671;
        public static int player_quality = 2131820691;
        public static int player_go_live = 2131820676;
        public static int player_go_live_hint = 2131820677;
        public static int player_channel_watch = 2131820670;
        public static int player_channel_offline = 2131820667;
        public static int player_channel_now = 2131820666;
        public static int player_channel_position = 2131820669;
        public static int player_channel_playing = 2131820668;
        public static int player_channels_all_failed = 2131820672;
        public static int player_channels_all_offline = 2131820673;
        public static int gcm_defaultSenderId = 2131820656;
        public static int google_api_key = 2131820657;
        public static int google_app_id = 2131820658;
        public static int google_crash_reporting_api_key = 2131820659;
        public static int google_storage_bucket = 2131820660;
        public static int project_id = 2131820702;

        private string() {}
    }

    public static final class id {
        public static int player_root = 2131361996;
        public static int player_view = 2131361997;
        public static int top_bar = 2131362092;
        public static int bottom_bar = 2131361862;
        public static int sfy_back = 2131362025;
        public static int server_chip = 2131362024;
        public static int action_dock = 2131361841;
        public static int seek_row = 2131362022;
        public static int sfy_toast = 2131362046;
        public static int sfy_hint = 2131362029;
        public static int sfy_subtitle = 2131362044;
        public static int loader_status = 2131361982;
        public static int loader_bar = 2131361981;
        public static int error_panel = 2131361898;
        public static int error_text = 2131361899;
        public static int error_back = 2131361897;
        public static int sfy_retry = 2131362041;
        public static int sfy_server_chips = 2131362043;
        public static int sfy_position = 2131362036;
        public static int sfy_seek = 2131362042;
        public static int sfy_duration = 2131362027;
        public static int sfy_go_live = 2131362028;
        public static int sfy_play_pause = 2131362035;
        public static int sfy_title = 2131362045;
        public static int sfy_logo_tag = 2131362031;
        public static int channel_logo = 2131361873;
        public static int sfy_live_badge = 2131362030;
        public static int sfy_channel_rail = 2131362026;
        public static int channel_ring = 2131361876;
        public static int channel_monogram = 2131361874;
        public static int channel_name = 2131361875;
        public static int channel_state = 2131361877;
        public static int sfy_prev_channel = 2131362037;
        public static int sfy_next_channel = 2131362033;
        public static int controls_bar = 2131361886;
        public static int center_cluster = 2131361870;
        public static int sfy_quality = 2131362038;
        public static int sfy_mute = 2131362032;
        public static int sfy_pip = 2131362034;
        public static int sfy_resize = 2131362040;
        public static int sfy_quality_label = 2131362039;
        public static int scrim_top = 2131362020;
        public static int scrim_bottom = 2131362021;

        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230917;
        public static int ic_sfy_alert = 2131230918;
        public static int ic_sfy_back = 2131230919;
        public static int ic_sfy_pause = 2131230922;
        public static int ic_sfy_pip = 2131230923;
        public static int ic_sfy_play = 2131230924;
        public static int ic_sfy_quality = 2131230926;
        public static int ic_sfy_resize = 2131230927;
        public static int ic_sfy_volume_off = 2131230928;
        public static int ic_sfy_volume_on = 2131230929;
        public static int sfy_btn_primary = 2131230946;
        public static int sfy_channel_card = 2131230947;
        public static int sfy_channel_ring = 2131230948;
        public static int sfy_dot = 2131230949;
        public static int sfy_glass_card = 2131230950;
        public static int sfy_glass_chip = 2131230951;
        public static int sfy_glass_circle = 2131230952;
        public static int sfy_glass_pill = 2131230953;
        public static int sfy_live_badge = 2131230954;
        public static int sfy_logo_badge = 2131230955;
        public static int sfy_play_circle = 2131230956;
        public static int sfy_scrim_bottom = 2131230957;
        public static int sfy_scrim_top = 2131230958;
        public static int sfy_seek_progress = 2131230959;
        public static int sfy_seek_thumb = 2131230960;
        public static int sfy_server_chip = 2131230961;
        public static int ic_sfy_next_channel = 2131230921;
        public static int ic_sfy_prev_channel = 2131230925;
        public static int ic_sfy_check = 2131230920;
        public static int ic_stat_sportzfy = 2131230930;
        public static int splash = 2131230962;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2132017153;
        public static int config = 2132017152;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131886086;
        public static int AppTheme = 2131886085;
        public static int AppTheme_NoActionBarLaunch = 2131886087;
        public static int PlayerTheme = 2131886293;

        private style() {}
    }

    public static final class color {
        public static int colorPrimary = 2131099696;
        public static int colorPrimaryDark = 2131099697;
        public static int colorAccent = 2131099695;
        public static int windowBackground = 2131099765;
        public static int systemBars = 2131099762;
        public static int notificationAccent = 2131099739;
        public static int ic_launcher_background = 2131099726;

        private color() {}
    }
}
