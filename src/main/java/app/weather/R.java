package app.weather;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_bg = 2130837508;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_add = 2130968576;
        public static int ic_back_arrow = 2130968577;
        public static int ic_fg = 2130968584;
        public static int ic_rain = 2130968585;
        public static int ic_refresh = 2130968586;
        public static int ic_settings = 2130968587;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131296256;
        public static int about_tagline = 2131296257;
        public static int add_place = 2131296258;
        public static int added = 2131296259;
        public static int app_name = 2131296261;
        public static int app_title = 2131296262;
        public static int cancel = 2131296270;
        public static int close = 2131296271;
        public static int col_place = 2131296272;
        public static int col_time = 2131296273;
        public static int compare_agree = 2131296274;
        public static int compare_button = 2131296275;
        public static int compare_differ = 2131296276;
        public static int compare_failed = 2131296277;
        public static int compare_legend = 2131296278;
        public static int compare_loading = 2131296279;
        public static int compare_none = 2131296280;
        public static int compare_only = 2131296281;
        public static int compare_title = 2131296282;
        public static int contact_email = 2131296283;
        public static int delete = 2131296284;
        public static int delete_ask = 2131296285;
        public static int empty_text = 2131296286;
        public static int finding_position = 2131296287;
        public static int help = 2131296288;
        public static int help_text = 2131296289;
        public static int help_title = 2131296290;
        public static int here_allow = 2131296291;
        public static int here_looking = 2131296292;
        public static int here_none = 2131296293;
        public static int here_now = 2131296294;
        public static int hide_tomorrow = 2131296295;
        public static int is_favorite = 2131296296;
        public static int job_180 = 2131296297;
        public static int job_30 = 2131296298;
        public static int job_60 = 2131296299;
        public static int job_off = 2131296300;
        public static int loading = 2131296301;
        public static int m_delete = 2131296302;
        public static int m_down = 2131296303;
        public static int m_favorite = 2131296304;
        public static int m_open = 2131296305;
        public static int m_rename = 2131296306;
        public static int m_save_here = 2131296307;
        public static int m_up = 2131296308;
        public static int name_place = 2131296309;
        public static int no_data = 2131296310;
        public static int no_more_hours = 2131296311;
        public static int no_position = 2131296312;
        public static int no_position_allowed = 2131296313;
        public static int ok = 2131296314;
        public static int or_type = 2131296315;
        public static int rain_blocked = 2131296316;
        public static int rain_body = 2131296317;
        public static int rain_body_chance = 2131296318;
        public static int rain_channel = 2131296319;
        public static int rain_channel_note = 2131296320;
        public static int rain_denied = 2131296321;
        public static int rain_job_on = 2131296322;
        public static int rain_off_with_job = 2131296323;
        public static int rain_title_rain = 2131296324;
        public static int rain_title_sleet = 2131296325;
        public static int rain_title_snow = 2131296326;
        public static int rain_title_thunder = 2131296327;
        public static int rest_of_day = 2131296328;
        public static int save = 2131296329;
        public static int screen_auto = 2131296330;
        public static int screen_note = 2131296331;
        public static int screen_phone = 2131296332;
        public static int screen_tablet = 2131296333;
        public static int screen_title = 2131296334;
        public static int search = 2131296335;
        public static int search_failed = 2131296336;
        public static int search_hint = 2131296337;
        public static int search_none = 2131296338;
        public static int search_pick = 2131296339;
        public static int searching = 2131296340;
        public static int set_here = 2131296341;
        public static int set_here_note = 2131296342;
        public static int set_here_switch = 2131296343;
        public static int set_job = 2131296344;
        public static int set_job_note = 2131296345;
        public static int set_rain = 2131296346;
        public static int set_rain_note = 2131296347;
        public static int set_rain_switch = 2131296348;
        public static int set_source = 2131296349;
        public static int set_source_note = 2131296350;
        public static int set_update_note = 2131296351;
        public static int set_update_title = 2131296352;
        public static int settings = 2131296353;
        public static int show_tomorrow = 2131296354;
        public static int source_line = 2131296355;
        public static int src_auto = 2131296356;
        public static int src_open_meteo = 2131296357;
        public static int src_smhi = 2131296358;
        public static int sunrise = 2131296360;
        public static int sunset = 2131296361;
        public static int terms = 2131296362;
        public static int tomorrow = 2131296363;
        public static int updated_at = 2131296364;
        public static int use_position = 2131296365;
        public static int uv_extreme = 2131296366;
        public static int uv_high = 2131296367;
        public static int uv_low = 2131296368;
        public static int uv_moderate = 2131296369;
        public static int uv_very_high = 2131296370;

        private string() {
        }
    }
}
