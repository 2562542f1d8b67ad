package zddz.smarttravel;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int fade_in = 2130771996;
        public static final int fade_out = 2130771997;

        private anim() {
        }
    }

    public static final class array {
        public static final int permissions = 2130903040;
        public static final int weather = 2130903041;

        private array() {
        }
    }

    public static final class attr {
        public static final int backgroundColor = 2130968645;
        public static final int backgroundSource = 2130968651;
        public static final int barWidth = 2130968672;
        public static final int button_bitmap = 2130968727;
        public static final int checkTextColor = 2130968751;
        public static final int endColor = 2130968989;
        public static final int innerColor = 2130969145;
        public static final int innerSide = 2130969146;
        public static final int innerSrc = 2130969147;
        public static final int innerText = 2130969148;
        public static final int innerTextColor = 2130969149;
        public static final int innerTextSize = 2130969150;
        public static final int mainColor = 2130969293;
        public static final int mainSource = 2130969294;
        public static final int max = 2130969344;
        public static final int outColor = 2130969436;
        public static final int outWidth = 2130969437;
        public static final int progressColor = 2130969480;
        public static final int pv_count = 2130969481;
        public static final int pv_radius = 2130969482;
        public static final int rotate_bitmap = 2130969506;
        public static final int scale = 2130969511;
        public static final int startAngle = 2130969575;
        public static final int startColor = 2130969576;
        public static final int strokeColor = 2130969596;
        public static final int strokeWidth = 2130969597;
        public static final int sweepAngle = 2130969613;
        public static final int textColor = 2130969694;
        public static final int thumbSource = 2130969725;

        private attr() {
        }
    }

    public static final class color {
        public static final int background = 2131099677;
        public static final int black = 2131099682;
        public static final int button_n = 2131099691;
        public static final int cancel = 2131099692;
        public static final int confirm = 2131099697;
        public static final int dark_gray = 2131099698;
        public static final int gray = 2131099745;
        public static final int light_gray = 2131099748;
        public static final int main = 2131100161;
        public static final int purple_200 = 2131100383;
        public static final int purple_500 = 2131100384;
        public static final int purple_700 = 2131100385;
        public static final int red = 2131100386;
        public static final int solid = 2131100393;
        public static final int study = 2131100394;
        public static final int teal_200 = 2131100401;
        public static final int teal_700 = 2131100402;
        public static final int transparent = 2131100405;
        public static final int white = 2131100406;
        public static final int yellow = 2131100407;

        private color() {
        }
    }

    public static final class drawable {
        public static final int auto_background = 2131230840;
        public static final int back_h = 2131230843;
        public static final int back_n = 2131230844;
        public static final int background = 2131230845;
        public static final int backspace = 2131230846;
        public static final int backspace_h = 2131230847;
        public static final int backspace_n = 2131230848;
        public static final int brightness_bar_background = 2131230849;
        public static final int brightness_bar_layer = 2131230850;
        public static final int brightness_max_h = 2131230851;
        public static final int brightness_max_n = 2131230852;
        public static final int brightness_min_h = 2131230853;
        public static final int brightness_min_n = 2131230854;
        public static final int brightness_thumb = 2131230855;
        public static final int btn_min_bg = 2131230860;
        public static final int button_background = 2131230865;
        public static final int cct_custom_h = 2131230866;
        public static final int cct_custom_n = 2131230867;
        public static final int cct_day_light_h = 2131230868;
        public static final int cct_day_light_n = 2131230869;
        public static final int cct_half_h = 2131230870;
        public static final int cct_half_n = 2131230871;
        public static final int cct_white_h = 2131230872;
        public static final int cct_white_n = 2131230873;
        public static final int cct_yellow_h = 2131230874;
        public static final int cct_yellow_n = 2131230875;
        public static final int checkbox_h = 2131230876;
        public static final int checkbox_n = 2131230877;
        public static final int close = 2131230878;
        public static final int close_h = 2131230879;
        public static final int close_n = 2131230880;
        public static final int day_light_dialog = 2131230881;
        public static final int explain00 = 2131230887;
        public static final int explain01 = 2131230888;
        public static final int explain02 = 2131230889;
        public static final int explain03 = 2131230890;
        public static final int explain04 = 2131230891;
        public static final int explain05 = 2131230892;
        public static final int explain06 = 2131230893;
        public static final int explain07 = 2131230894;
        public static final int explain08 = 2131230895;
        public static final int explain09 = 2131230896;
        public static final int frame_selector = 2131230897;
        public static final int frame_shape = 2131230898;
        public static final int ic_launcher_background = 2131230903;
        public static final int ic_launcher_foreground = 2131230904;
        public static final int layer_edit_text = 2131230913;
        public static final int layer_fall_line = 2131230914;
        public static final int layout_selector_button = 2131230915;
        public static final int layout_selector_text_color = 2131230916;
        public static final int layout_shape_cell = 2131230917;
        public static final int layout_shape_frame = 2131230918;
        public static final int level_explain = 2131230919;
        public static final int level_light_left = 2131230920;
        public static final int level_light_right = 2131230921;
        public static final int level_radio_group = 2131230922;
        public static final int level_scale_bg = 2131230923;
        public static final int level_weather = 2131230924;
        public static final int light_left_connect = 2131230925;
        public static final int light_left_disconnect = 2131230926;
        public static final int light_right_connect = 2131230927;
        public static final int light_right_disconnect = 2131230928;
        public static final int radio_group_left = 2131231000;
        public static final int radio_group_right = 2131231001;
        public static final int scale_bg_0 = 2131231002;
        public static final int scale_bg_1 = 2131231003;
        public static final int scale_bg_2 = 2131231004;
        public static final int scale_bg_3 = 2131231005;
        public static final int scale_bg_4 = 2131231006;
        public static final int scale_bg_5 = 2131231007;
        public static final int scale_bg_6 = 2131231008;
        public static final int scale_bg_7 = 2131231009;
        public static final int scale_button = 2131231010;
        public static final int scale_rotate = 2131231011;
        public static final int scene_cloudy_h = 2131231012;
        public static final int scene_cloudy_n = 2131231013;
        public static final int scene_dense_fog_h = 2131231014;
        public static final int scene_dense_fog_n = 2131231015;
        public static final int scene_explode_flash_h = 2131231016;
        public static final int scene_explode_flash_n = 2131231017;
        public static final int scene_gradients_h = 2131231018;
        public static final int scene_gradients_n = 2131231019;
        public static final int scene_heavy_rain_h = 2131231020;
        public static final int scene_heavy_rain_n = 2131231021;
        public static final int scene_heavy_snow_h = 2131231022;
        public static final int scene_heavy_snow_n = 2131231023;
        public static final int scene_light_rain_h = 2131231024;
        public static final int scene_light_rain_n = 2131231025;
        public static final int scene_light_snow_h = 2131231026;
        public static final int scene_light_snow_n = 2131231027;
        public static final int scene_mist_h = 2131231028;
        public static final int scene_mist_n = 2131231029;
        public static final int scene_moderate_rain_h = 2131231030;
        public static final int scene_moderate_rain_n = 2131231031;
        public static final int scene_moderate_snow_h = 2131231032;
        public static final int scene_moderate_snow_n = 2131231033;
        public static final int scene_night_h = 2131231034;
        public static final int scene_night_n = 2131231035;
        public static final int scene_slow_flash_h = 2131231036;
        public static final int scene_slow_flash_n = 2131231037;
        public static final int scene_sunny_h = 2131231038;
        public static final int scene_sunny_n = 2131231039;
        public static final int scene_thunderstorm_h = 2131231040;
        public static final int scene_thunderstorm_n = 2131231041;
        public static final int selector_agree_button = 2131231042;
        public static final int selector_back = 2131231043;
        public static final int selector_backspace = 2131231044;
        public static final int selector_brightness_max = 2131231045;
        public static final int selector_brightness_min = 2131231046;
        public static final int selector_button = 2131231047;
        public static final int selector_button_gray = 2131231048;
        public static final int selector_cct_custom = 2131231049;
        public static final int selector_cct_day_light = 2131231050;
        public static final int selector_cct_half = 2131231051;
        public static final int selector_cct_white = 2131231052;
        public static final int selector_cct_yellow = 2131231053;
        public static final int selector_checkbox = 2131231054;
        public static final int selector_close = 2131231055;
        public static final int selector_rbt_cloudy = 2131231056;
        public static final int selector_rbt_dense_fog = 2131231057;
        public static final int selector_rbt_explode_flash = 2131231058;
        public static final int selector_rbt_gradients = 2131231059;
        public static final int selector_rbt_heavy_rain = 2131231060;
        public static final int selector_rbt_heavy_snow = 2131231061;
        public static final int selector_rbt_light_rain = 2131231062;
        public static final int selector_rbt_light_snow = 2131231063;
        public static final int selector_rbt_mist = 2131231064;
        public static final int selector_rbt_moderate_rain = 2131231065;
        public static final int selector_rbt_moderate_snow = 2131231066;
        public static final int selector_rbt_night = 2131231067;
        public static final int selector_rbt_slow_flash = 2131231068;
        public static final int selector_rbt_sunny = 2131231069;
        public static final int selector_rbt_thunderstorm = 2131231070;
        public static final int selector_set_up = 2131231071;
        public static final int selector_study_button = 2131231072;
        public static final int selector_text_color = 2131231073;
        public static final int selector_text_color_enable = 2131231074;
        public static final int selector_text_color_study = 2131231075;
        public static final int set_up_h = 2131231076;
        public static final int set_up_n = 2131231077;
        public static final int shape_button = 2131231078;
        public static final int shape_dialog = 2131231079;
        public static final int shape_edit_text = 2131231080;
        public static final int shape_frame = 2131231081;
        public static final int shape_frame_black = 2131231082;
        public static final int shape_frame_min = 2131231083;
        public static final int shape_frame_white = 2131231084;
        public static final int shape_ring = 2131231085;
        public static final int uiv_back = 2131231089;
        public static final int update_notice_shape = 2131231090;
        public static final int weather00_sunny = 2131231091;
        public static final int weather01_clear = 2131231092;
        public static final int weather02_fair = 2131231093;
        public static final int weather03_fair = 2131231094;
        public static final int weather04_cloudy = 2131231095;
        public static final int weather05_partly_cloudy = 2131231096;
        public static final int weather06_partly_cloudy = 2131231097;
        public static final int weather07_mostly_cloudy = 2131231098;
        public static final int weather08_mostly_cloudy = 2131231099;
        public static final int weather09_overcast = 2131231100;
        public static final int weather10_shower = 2131231101;
        public static final int weather11_thundershower = 2131231102;
        public static final int weather12_thundershower_with_hail = 2131231103;
        public static final int weather13_light_rain = 2131231104;
        public static final int weather14_moderate_rain = 2131231105;
        public static final int weather15_heavy_rain = 2131231106;
        public static final int weather16_storm = 2131231107;
        public static final int weather17_heavy_storm = 2131231108;
        public static final int weather18_severe_storm = 2131231109;
        public static final int weather19_ice_rain = 2131231110;
        public static final int weather20_sleet = 2131231111;
        public static final int weather21_snow_flurry = 2131231112;
        public static final int weather22_light_snow = 2131231113;
        public static final int weather23_moderate_snow = 2131231114;
        public static final int weather24_heavy_snow = 2131231115;
        public static final int weather25_snowstorm = 2131231116;
        public static final int weather26_dust = 2131231117;
        public static final int weather27_sand = 2131231118;
        public static final int weather28_duststorm = 2131231119;
        public static final int weather29_sandstorm = 2131231120;
        public static final int weather30_foggy = 2131231121;
        public static final int weather31_haze = 2131231122;
        public static final int weather32_windy = 2131231123;
        public static final int weather33_blustery = 2131231124;
        public static final int weather34_hurricane = 2131231125;
        public static final int weather35_tropical_storm = 2131231126;
        public static final int weather36_tornado = 2131231127;
        public static final int weather37_cold = 2131231128;
        public static final int weather38_hot = 2131231129;
        public static final int weather99_unknown = 2131231130;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bar_prompt = 2131296343;
        public static final int bt_agree = 2131296355;
        public static final int bt_apply = 2131296356;
        public static final int bt_cancel = 2131296357;
        public static final int bt_close = 2131296358;
        public static final int bt_confirm = 2131296359;
        public static final int bt_disagree = 2131296360;
        public static final int bt_exit = 2131296361;
        public static final int bt_last = 2131296362;
        public static final int bt_next = 2131296363;
        public static final int bt_no = 2131296364;
        public static final int bt_privacy_policy = 2131296365;
        public static final int bt_scan = 2131296366;
        public static final int bt_update = 2131296367;
        public static final int bt_user_agreement = 2131296368;
        public static final int bt_yes = 2131296369;
        public static final int cb_no_prompt = 2131296375;
        public static final int cb_no_show = 2131296376;
        public static final int ctv_auto = 2131296407;
        public static final int ctv_cloudy = 2131296408;
        public static final int ctv_custom = 2131296409;
        public static final int ctv_day_light = 2131296410;
        public static final int ctv_dense_fog = 2131296411;
        public static final int ctv_explode_flash = 2131296412;
        public static final int ctv_gradients = 2131296413;
        public static final int ctv_half = 2131296414;
        public static final int ctv_heavy_rain = 2131296415;
        public static final int ctv_heavy_snow = 2131296416;
        public static final int ctv_light_rain = 2131296417;
        public static final int ctv_light_snow = 2131296418;
        public static final int ctv_mist = 2131296419;
        public static final int ctv_moderate_rain = 2131296420;
        public static final int ctv_moderate_snow = 2131296421;
        public static final int ctv_night = 2131296422;
        public static final int ctv_privacy_policy = 2131296423;
        public static final int ctv_slow_flash = 2131296424;
        public static final int ctv_sunny = 2131296425;
        public static final int ctv_thunderstorm = 2131296426;
        public static final int ctv_user_agreement = 2131296427;
        public static final int ctv_white = 2131296428;
        public static final int ctv_yellow = 2131296429;
        public static final int fl_cct = 2131296490;
        public static final int fl_content = 2131296491;
        public static final int ibt_back = 2131296512;
        public static final int ibt_backspace = 2131296513;
        public static final int ibt_left_light = 2131296514;
        public static final int ibt_right_light = 2131296515;
        public static final int ibt_set_up = 2131296516;
        public static final int iv_cct = 2131296531;
        public static final int iv_content = 2131296532;
        public static final int iv_max = 2131296533;
        public static final int iv_min = 2131296534;
        public static final int iv_update_notice = 2131296535;
        public static final int iv_weather = 2131296536;
        public static final int ll_bottom = 2131296549;
        public static final int ll_button = 2131296550;
        public static final int ll_connect = 2131296551;
        public static final int ll_header = 2131296552;
        public static final int ll_page = 2131296553;
        public static final int ll_weather = 2131296554;
        public static final int lv_permission = 2131296555;
        public static final int pv_prompt = 2131296659;
        public static final int rb_cct = 2131296662;
        public static final int rl_background = 2131296669;
        public static final int rl_top = 2131296670;
        public static final int rv_connected_device = 2131296673;
        public static final int rv_other_device = 2131296674;
        public static final int sb_brightness = 2131296678;
        public static final int sb_y_w = 2131296679;
        public static final int tv_all_file_access = 2131296799;
        public static final int tv_app = 2131296800;
        public static final int tv_app_desc = 2131296801;
        public static final int tv_back = 2131296802;
        public static final int tv_bluetooth = 2131296803;
        public static final int tv_bluetooth_desc = 2131296804;
        public static final int tv_cct = 2131296805;
        public static final int tv_city = 2131296806;
        public static final int tv_clear = 2131296807;
        public static final int tv_close = 2131296808;
        public static final int tv_connecting = 2131296809;
        public static final int tv_content = 2131296810;
        public static final int tv_day_light_prompt = 2131296811;
        public static final int tv_done = 2131296812;
        public static final int tv_drive = 2131296813;
        public static final int tv_driveT1 = 2131296814;
        public static final int tv_driveT2 = 2131296815;
        public static final int tv_drive_desc = 2131296816;
        public static final int tv_eight = 2131296817;
        public static final int tv_five = 2131296818;
        public static final int tv_four = 2131296819;
        public static final int tv_function = 2131296820;
        public static final int tv_instructions = 2131296821;
        public static final int tv_led = 2131296822;
        public static final int tv_lightT1 = 2131296823;
        public static final int tv_lightT2 = 2131296824;
        public static final int tv_location = 2131296825;
        public static final int tv_name = 2131296826;
        public static final int tv_network = 2131296827;
        public static final int tv_nine = 2131296828;
        public static final int tv_one = 2131296829;
        public static final int tv_password = 2131296830;
        public static final int tv_permission = 2131296831;
        public static final int tv_privacy_policy = 2131296832;
        public static final int tv_prompt = 2131296833;
        public static final int tv_pwd1 = 2131296834;
        public static final int tv_pwd2 = 2131296835;
        public static final int tv_pwd3 = 2131296836;
        public static final int tv_pwd4 = 2131296837;
        public static final int tv_pwd5 = 2131296838;
        public static final int tv_pwd6 = 2131296839;
        public static final int tv_pwd_prompt = 2131296840;
        public static final int tv_scene = 2131296841;
        public static final int tv_seven = 2131296842;
        public static final int tv_six = 2131296843;
        public static final int tv_system_alert_window = 2131296844;
        public static final int tv_temperature = 2131296845;
        public static final int tv_three = 2131296846;
        public static final int tv_tips = 2131296847;
        public static final int tv_title = 2131296848;
        public static final int tv_two = 2131296849;
        public static final int tv_update = 2131296850;
        public static final int tv_version = 2131296851;
        public static final int tv_weather = 2131296852;
        public static final int tv_wifi = 2131296853;
        public static final int tv_zero = 2131296854;
        public static final int uiv_back = 2131296855;
        public static final int vp_content = 2131296870;
        public static final int yellow_white_max = 2131296880;
        public static final int yellow_white_min = 2131296881;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_agree = 2131492892;
        public static final int activity_crash = 2131492893;
        public static final int activity_main = 2131492894;
        public static final int activity_scan = 2131492895;
        public static final int activity_study = 2131492896;
        public static final int dialog_background = 2131492913;
        public static final int dialog_day_light_prompt = 2131492914;
        public static final int dialog_menu = 2131492915;
        public static final int dialog_password = 2131492916;
        public static final int dialog_prompt = 2131492917;
        public static final int dialog_text = 2131492918;
        public static final int dialog_version = 2131492919;
        public static final int fragment_cct = 2131492920;
        public static final int fragment_content = 2131492921;
        public static final int fragment_scene = 2131492922;
        public static final int item_device = 2131492923;
        public static final int layout_ask_update = 2131492924;
        public static final int permission_dialog = 2131492982;
        public static final int permission_item = 2131492983;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_background = 2131623937;
        public static final int ic_launcher_foreground = 2131623938;
        public static final int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int agree_and_use = 2131755035;
        public static final int allow_permissions = 2131755036;
        public static final int app = 2131755038;
        public static final int app_error = 2131755039;
        public static final int app_name = 2131755040;
        public static final int app_needs_bluetooth_ble_support = 2131755041;
        public static final int app_title = 2131755042;
        public static final int apply = 2131755044;
        public static final int auto = 2131755045;
        public static final int back = 2131755046;
        public static final int backspace = 2131755047;
        public static final int bluetooth = 2131755048;
        public static final int bluetooth_advertise = 2131755049;
        public static final int bluetooth_connect = 2131755050;
        public static final int bluetooth_scan = 2131755051;
        public static final int cancel = 2131755058;
        public static final int cct = 2131755059;
        public static final int check_fail = 2131755063;
        public static final int check_latest_version = 2131755064;
        public static final int check_need_network = 2131755065;
        public static final int choose_device = 2131755066;
        public static final int clear = 2131755067;
        public static final int close = 2131755069;
        public static final int cloudy = 2131755070;
        public static final int communicating = 2131755071;
        public static final int communication = 2131755072;
        public static final int confirm = 2131755073;
        public static final int connect_bluetooth_device = 2131755074;
        public static final int connected_device = 2131755075;
        public static final int current_version = 2131755076;
        public static final int day_light_prompt = 2131755077;
        public static final int dense_fog = 2131755078;
        public static final int device_connected = 2131755079;
        public static final int device_connecting = 2131755080;
        public static final int device_disconnected = 2131755081;
        public static final int device_name = 2131755082;
        public static final int disagree_and_exit = 2131755083;
        public static final int disconnect = 2131755084;
        public static final int done = 2131755085;
        public static final int download_failed = 2131755086;
        public static final int downloading = 2131755087;
        public static final int drive = 2131755088;
        public static final int drive1_temperature = 2131755089;
        public static final int drive2_temperature = 2131755090;
        public static final int eight = 2131755091;
        public static final int exit = 2131755094;
        public static final int explode_flash = 2131755095;
        public static final int five = 2131755099;
        public static final int four = 2131755100;
        public static final int function = 2131755101;
        public static final int function_requires_permission = 2131755102;
        public static final int gradients = 2131755103;
        public static final int half = 2131755104;
        public static final int heavy_rain = 2131755105;
        public static final int heavy_snow = 2131755106;
        public static final int install_failed = 2131755109;
        public static final int install_other_unknown_apps = 2131755110;
        public static final int install_permission = 2131755111;
        public static final int internet = 2131755112;
        public static final int is_latest = 2131755113;
        public static final int last_step = 2131755115;
        public static final int latest_version = 2131755116;
        public static final int learn = 2131755117;
        public static final int led_color = 2131755118;
        public static final int light1 = 2131755119;
        public static final int light1_pwd_error = 2131755120;
        public static final int light1_pwd_modify_fail = 2131755121;
        public static final int light1_temperature = 2131755122;
        public static final int light2 = 2131755123;
        public static final int light2_pwd_error = 2131755124;
        public static final int light2_pwd_modify_fail = 2131755125;
        public static final int light2_temperature = 2131755126;
        public static final int light_rain = 2131755127;
        public static final int light_snow = 2131755128;
        public static final int location = 2131755129;
        public static final int mist = 2131755167;
        public static final int moderate_rain = 2131755168;
        public static final int moderate_snow = 2131755169;
        public static final int modify_password = 2131755170;
        public static final int modify_pwd = 2131755171;
        public static final int modify_pwd_fail = 2131755172;
        public static final int music_rhythm = 2131755235;
        public static final int next_step = 2131755236;
        public static final int night = 2131755237;
        public static final int nine = 2131755238;
        public static final int no = 2131755239;
        public static final int no_prompt_again = 2131755240;
        public static final int no_show_next_time = 2131755241;
        public static final int one = 2131755242;
        public static final int open_gps = 2131755243;
        public static final int operating_instructions = 2131755244;
        public static final int other_device = 2131755245;
        public static final int password = 2131755246;
        public static final int permission = 2131755252;
        public static final int play_mobile_music = 2131755253;
        public static final int privacy_policy = 2131755254;
        public static final int protect_instructions = 2131755255;
        public static final int pwd_correct = 2131755256;
        public static final int pwd_modify_success = 2131755257;
        public static final int pwd_prompt = 2131755258;
        public static final int record_audio = 2131755259;
        public static final int requires_all_file_access = 2131755260;
        public static final int requires_display_float_window = 2131755261;
        public static final int requires_display_window_in_background = 2131755262;
        public static final int requires_location_service = 2131755263;
        public static final int requires_network = 2131755264;
        public static final int requires_open_wifi = 2131755265;
        public static final int run_in_background = 2131755266;
        public static final int save = 2131755267;
        public static final int scan_bluetooth_device = 2131755268;
        public static final int scan_device = 2131755269;
        public static final int scene = 2131755270;
        public static final int send = 2131755275;
        public static final int send_bluetooth_broadcast = 2131755276;
        public static final int set_up = 2131755277;
        public static final int seven = 2131755278;
        public static final int six = 2131755281;
        public static final int slow_flash = 2131755282;
        public static final int software_update = 2131755283;
        public static final int software_upgrade = 2131755284;
        public static final int stop_scan = 2131755286;
        public static final int storage = 2131755287;
        public static final int sunny = 2131755288;
        public static final int system_version = 2131755289;
        public static final int temperature = 2131755290;
        public static final int three = 2131755291;
        public static final int thunderstorm = 2131755292;
        public static final int tips = 2131755293;
        public static final int two = 2131755294;
        public static final int unknown = 2131755295;
        public static final int update = 2131755296;
        public static final int update_fail = 2131755297;
        public static final int update_or_not = 2131755298;
        public static final int user_agreement = 2131755299;
        public static final int version = 2131755300;
        public static final int waiting = 2131755301;
        public static final int weather_change_cct = 2131755302;
        public static final int white = 2131755303;
        public static final int yellow = 2131755304;
        public static final int yes = 2131755305;
        public static final int zero = 2131755306;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131820553;
        public static final int CustomCheckbox = 2131820829;
        public static final int Theme_MotoLock = 2131821162;
        public static final int Transparent = 2131821274;
        public static final int anim_fade = 2131821649;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CustomView_backgroundColor = 0;
        public static final int CustomView_backgroundSource = 1;
        public static final int CustomView_barWidth = 2;
        public static final int CustomView_button_bitmap = 3;
        public static final int CustomView_checkTextColor = 4;
        public static final int CustomView_endColor = 5;
        public static final int CustomView_innerColor = 6;
        public static final int CustomView_innerSide = 7;
        public static final int CustomView_innerSrc = 8;
        public static final int CustomView_innerText = 9;
        public static final int CustomView_innerTextColor = 10;
        public static final int CustomView_innerTextSize = 11;
        public static final int CustomView_mainColor = 12;
        public static final int CustomView_mainSource = 13;
        public static final int CustomView_max = 14;
        public static final int CustomView_outColor = 15;
        public static final int CustomView_outWidth = 16;
        public static final int CustomView_progressColor = 17;
        public static final int CustomView_rotate_bitmap = 18;
        public static final int CustomView_scale = 19;
        public static final int CustomView_startAngle = 20;
        public static final int CustomView_startColor = 21;
        public static final int CustomView_strokeColor = 22;
        public static final int CustomView_strokeWidth = 23;
        public static final int CustomView_sweepAngle = 24;
        public static final int CustomView_textColor = 25;
        public static final int CustomView_thumbSource = 26;
        public static final int ProgressView_pv_count = 0;
        public static final int ProgressView_pv_radius = 1;
        public static final int[] CustomView = {R.attr.backgroundColor, R.attr.backgroundSource, R.attr.barWidth, R.attr.button_bitmap, R.attr.checkTextColor, R.attr.endColor, R.attr.innerColor, R.attr.innerSide, R.attr.innerSrc, R.attr.innerText, R.attr.innerTextColor, R.attr.innerTextSize, R.attr.mainColor, R.attr.mainSource, R.attr.max, R.attr.outColor, R.attr.outWidth, R.attr.progressColor, R.attr.rotate_bitmap, R.attr.scale, R.attr.startAngle, R.attr.startColor, R.attr.strokeColor, R.attr.strokeWidth, R.attr.sweepAngle, R.attr.textColor, R.attr.thumbSource};
        public static final int[] ProgressView = {R.attr.pv_count, R.attr.pv_radius};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
        public static final int file_paths = 2131951618;
        public static final int network_security_config = 2131951619;
        public static final int permission = 2131951620;

        private xml() {
        }
    }
}
