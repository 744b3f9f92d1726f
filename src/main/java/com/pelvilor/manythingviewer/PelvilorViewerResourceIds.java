/*
 * Gives fixed int identifiers names, in two nested holder classes: one for text entries and one
 * for drawable entries. Other code can then refer to a resource by a named constant instead of a
 * bare number. Every member is a public static final int set from a literal, which makes it a
 * compile-time constant. The compiler copies the number into each class that uses it, so a changed
 * value only reaches callers after they are recompiled, and each constant can serve as a switch
 * case label. There is no state, no method and no required call order. Within each holder the
 * values form one unbroken ascending run in declaration order, and the two runs do not overlap.
 */
package com.pelvilor.manythingviewer;

// ############################################
// PelvilorViewerResourceIds
// ############################################
public final class PelvilorViewerResourceIds
{


	// ############################################
	// ############################################
	// CONSTANT RESOURCE IDS
	// ############################################
	// ############################################
	

	// ############################################
	// StringResourceIds
	// ############################################
	public static final class StringResourceIds
	{


		// ############################################
		// STATIC CONSTANT VALUES
		// ############################################
		
		public static final int Aliens = 2131492864;
		/**
		 * Aliens, declared just above, holds the lowest text id, 2131492864, and every later entry
		 * in this class is exactly one higher than the one before it. An entry's position in the
		 * class is therefore its value minus 2131492864: Burglars is 2131492865, position 1. The
		 * run has no gaps and no repeats, which keeps every text id distinct. A new entry needs a
		 * value outside 2131492864 to 2131494183 so that it does not collide with one already
		 * here.
		 */
		public static final int Burglars = 2131492865;
		public static final int Cats = 2131492866;
		public static final int Dogs = 2131492867;
		/**
		 * EEEE_MMM_d (2131492868) and EEE_MMM_d (2131492869) are separate constants with
		 * neighbouring values. Both are plain int, so the compiler accepts either wherever an int
		 * is expected, and picking the wrong one only changes which entry is looked up.
		 */
		public static final int EEEE_MMM_d = 2131492868;
		public static final int EEE_MMM_d = 2131492869;
		public static final int MM_dd_yy_h_mm_ss_a = 2131492870;
		public static final int Mail = 2131492871;
		public static final int Mischief = 2131492872;
		public static final int Nature = 2131492873;
		/**
		 * Other (2131492874) and the lower-case other further down (2131493745) are different
		 * identifiers because Java names are case-sensitive. They are 871 apart and are two
		 * distinct entries.
		 */
		public static final int Other = 2131492874;
		public static final int Wildlife = 2131492875;
		/**
		 * The names from here to _public begin with an underscore, because a Java identifier may
		 * not start with a digit. A new entry whose name would open with a number needs a leading
		 * character like this. In this stretch the entries follow character-code order, where
		 * upper-case letters come before the underscore and the underscore comes before lower-case
		 * letters. That is why Wildlife (2131492875) sits just before _0_minutes (2131492876).
		 */
		public static final int _0_minutes = 2131492876;
		public static final int _100_mb = 2131492877;
		/**
		 * _100_mb (2131492877) comes before _10_gb (2131492878) because, after the shared "_10",
		 * the digit 0 has a lower character code than the underscore. The ordering here follows
		 * characters, not the numbers the names contain.
		 */
		public static final int _10_gb = 2131492878;
		/**
		 * Durations are spread out in the same way: _0_minutes is 2131492876, _10_minutes is
		 * 2131492879 and _15_minutes is 2131492887. The values have no numeric relation to the
		 * minutes, so a list of them in time order must name each constant.
		 */
		public static final int _10_minutes = 2131492879;
		public static final int _10_seconds = 2131492880;
		/**
		 * The ordinal names from _1st to _31st are scattered through this run rather than grouped:
		 * _10th is 2131492881, _1st is 2131492903 and _2nd is 2131492923. Code that needs the id
		 * for day n of a month cannot compute it as a base plus n and has to map each day to its
		 * constant.
		 */
		public static final int _10th = 2131492881;
		public static final int _11th = 2131492882;
		public static final int _12_hours = 2131492883;
		public static final int _12th = 2131492884;
		public static final int _13th = 2131492885;
		public static final int _14th = 2131492886;
		public static final int _15_minutes = 2131492887;
		public static final int _15th = 2131492888;
		public static final int _16th = 2131492889;
		public static final int _17th = 2131492890;
		public static final int _18_hours = 2131492891;
		public static final int _18th = 2131492892;
		public static final int _19th = 2131492893;
		/**
		 * _1_camera (2131492894) follows _19th (2131492893) because the underscore sorts after the
		 * digit 9. _1_camera_value comes straight after it at 2131492895, because a name that
		 * extends another sorts right behind it.
		 */
		public static final int _1_camera = 2131492894;
		public static final int _1_camera_value = 2131492895;
		public static final int _1_device_found = 2131492896;
		public static final int _1_gb = 2131492897;
		public static final int _1_hour = 2131492898;
		public static final int _1_minute = 2131492899;
		public static final int _1_quiet_10_loud = 2131492900;
		public static final int _1_second = 2131492901;
		public static final int _1_small_10_big = 2131492902;
		/**
		 * _1st lands at 2131492903, position 39, after every name starting with _1_, because the
		 * letter s sorts after the underscore.
		 */
		public static final int _1st = 2131492903;
		public static final int _20_gb = 2131492904;
		public static final int _20_minutes = 2131492905;
		public static final int _20_seconds = 2131492906;
		public static final int _20th = 2131492907;
		public static final int _21st = 2131492908;
		public static final int _22nd = 2131492909;
		public static final int _23rd = 2131492910;
		public static final int _24_hours = 2131492911;
		public static final int _24th = 2131492912;
		public static final int _250_mb = 2131492913;
		public static final int _25th = 2131492914;
		public static final int _26th = 2131492915;
		public static final int _27th = 2131492916;
		public static final int _28th = 2131492917;
		public static final int _29th = 2131492918;
		public static final int _2_gb = 2131492919;
		public static final int _2_hours = 2131492920;
		public static final int _2_minutes = 2131492921;
		public static final int _2_seconds = 2131492922;
		public static final int _2nd = 2131492923;
		public static final int _30_minutes = 2131492924;
		public static final int _30_seconds = 2131492925;
		public static final int _30th = 2131492926;
		public static final int _31st = 2131492927;
		/**
		 * The three names made of two numbers, _320_240, _480_360 and _640_480, get 2131492928,
		 * 2131492934 and 2131492944. They are not adjacent, so any list built from them has to
		 * name each constant.
		 */
		public static final int _320_240 = 2131492928;
		public static final int _3_hours = 2131492929;
		public static final int _3_minutes = 2131492930;
		public static final int _3_seconds = 2131492931;
		public static final int _3rd = 2131492932;
		public static final int _40_minutes = 2131492933;
		public static final int _480_360 = 2131492934;
		public static final int _4_hours = 2131492935;
		public static final int _4_minutes = 2131492936;
		public static final int _4th = 2131492937;
		public static final int _500_mb = 2131492938;
		public static final int _5_gb = 2131492939;
		public static final int _5_hours = 2131492940;
		public static final int _5_minutes = 2131492941;
		public static final int _5_seconds = 2131492942;
		public static final int _5th = 2131492943;
		public static final int _640_480 = 2131492944;
		public static final int _6_hours = 2131492945;
		public static final int _6th = 2131492946;
		public static final int _750_mb = 2131492947;
		public static final int _7th = 2131492948;
		public static final int _8th = 2131492949;
		public static final int _9th = 2131492950;
		/**
		 * continue, private and public are Java reserved words and cannot be field names on their
		 * own. These three entries therefore carry a leading underscore so that they compile;
		 * their values are 2131492951, 2131492952 and 2131492953.
		 */
		public static final int _continue = 2131492951;
		public static final int _private = 2131492952;
		public static final int _public = 2131492953;
		/**
		 * a_dot_m_dot, at 2131492954 (position 90), is the first entry whose name starts with a
		 * lower-case letter. Each value from here is still one above the value on the line before.
		 */
		public static final int a_dot_m_dot = 2131492954;
		/**
		 * The 29 entries sharing the abc_ prefix fill 2131492955 through 2131492983 without a
		 * break. Their count is 2131492983 minus 2131492955 plus 1.
		 */
		public static final int abc_action_bar_home_description = 2131492955;
		public static final int abc_action_bar_up_description = 2131492956;
		public static final int abc_action_menu_overflow_description = 2131492957;
		public static final int abc_action_mode_done = 2131492958;
		public static final int abc_activity_chooser_view_see_all = 2131492959;
		public static final int abc_activitychooserview_choose_application = 2131492960;
		public static final int abc_capital_off = 2131492961;
		public static final int abc_capital_on = 2131492962;
		public static final int abc_font_family_body_1_material = 2131492963;
		public static final int abc_font_family_body_2_material = 2131492964;
		public static final int abc_font_family_button_material = 2131492965;
		public static final int abc_font_family_caption_material = 2131492966;
		public static final int abc_font_family_display_1_material = 2131492967;
		public static final int abc_font_family_display_2_material = 2131492968;
		public static final int abc_font_family_display_3_material = 2131492969;
		public static final int abc_font_family_display_4_material = 2131492970;
		public static final int abc_font_family_headline_material = 2131492971;
		public static final int abc_font_family_menu_material = 2131492972;
		public static final int abc_font_family_subhead_material = 2131492973;
		public static final int abc_font_family_title_material = 2131492974;
		public static final int abc_search_hint = 2131492975;
		public static final int abc_searchview_description_clear = 2131492976;
		public static final int abc_searchview_description_query = 2131492977;
		public static final int abc_searchview_description_search = 2131492978;
		public static final int abc_searchview_description_submit = 2131492979;
		public static final int abc_searchview_description_voice = 2131492980;
		public static final int abc_shareactionprovider_share_with = 2131492981;
		public static final int abc_shareactionprovider_share_with_application = 2131492982;
		public static final int abc_toolbar_collapse_description = 2131492983;
		/**
		 * about follows the prefix run at 2131492984, position 120, one past the last abc_ entry.
		 */
		public static final int about = 2131492984;
		public static final int about_apple_subscriptions = 2131492985;
		public static final int accessories = 2131492986;
		public static final int accessories_url = 2131492987;
		public static final int account = 2131492988;
		public static final int account_and_support = 2131492989;
		public static final int account_updating_please_wait = 2131492990;
		public static final int activating_camera = 2131492991;
		/**
		 * The activity_ entries form a block of 32 consecutive values, 2131492992 to 2131493023,
		 * ending just before add.
		 */
		public static final int activity_account_data_not_available = 2131492992;
		public static final int activity_camera_crash_protection_mode_text = 2131492993;
		public static final int activity_camera_pelvilor_restarting_title = 2131492994;
		public static final int activity_coverflow_stream_facebook_live_update_required_text = 2131492995;
		public static final int activity_coverflow_stream_talkback_update_required_text = 2131492996;
		public static final int activity_device_list_camera_setup_text = 2131492997;
		public static final int activity_event_flow_permissions_required_title_text = 2131492998;
		public static final int activity_event_flow_storage_permissions_text = 2131492999;
		public static final int activity_facebook_login_error_title = 2131493000;
		public static final int activity_main_monitor_anything_text = 2131493001;
		public static final int activity_reset_password_current_incorrect = 2131493002;
		public static final int activity_reset_password_enter_current = 2131493003;
		public static final int activity_reset_password_enter_new = 2131493004;
		public static final int activity_reset_password_repeat_new = 2131493005;
		public static final int activity_select_extra_subject = 2131493006;
		public static final int activity_select_extra_text_1 = 2131493007;
		public static final int activity_select_extra_text_2 = 2131493008;
		public static final int activity_select_permissions_required_text = 2131493009;
		public static final int activity_select_permissions_required_title = 2131493010;
		public static final int activity_settings_cellular_video_quality_text = 2131493011;
		public static final int activity_settings_month_rollover_date_text = 2131493012;
		public static final int activity_settings_no_connection_behaviour = 2131493013;
		public static final int activity_settings_screen_dimmer_text = 2131493014;
		public static final int activity_settings_set_data_limit_text = 2131493015;
		public static final int activity_settings_time_delay_text = 2131493016;
		public static final int activity_settings_wifi_video_quality_text = 2131493017;
		public static final int activity_web_screens_plans_title = 2131493018;
		public static final int activity_web_screens_pricing_title = 2131493019;
		public static final int activity_web_screens_stills_beta_title = 2131493020;
		public static final int activity_web_screens_upgrade_title = 2131493021;
		public static final int activity_welcome_screen_permissions_needed = 2131493022;
		public static final int activity_welcome_screen_permissions_needed_content = 2131493023;
		/**
		 * add, at 2131493024, starts a stretch of names beginning with add, followed by entries
		 * beginning with ad, al and am. The one-step rule continues unchanged through it.
		 */
		public static final int add = 2131493024;
		public static final int add_camera_buy_subscription = 2131493025;
		public static final int add_camera_buy_subscription_legacy_camera = 2131493026;
		public static final int add_camera_manage_cameras = 2131493027;
		public static final int add_cloud_recording_legacy = 2131493028;
		public static final int add_hikvision_cameras = 2131493029;
		public static final int add_hikvision_intro = 2131493030;
		public static final int add_pelvilor_hikvision_camera = 2131493031;
		public static final int add_new_schedule_entry = 2131493032;
		public static final int add_to_schedule = 2131493033;
		public static final int admin_password_installed_cameras = 2131493034;
		public static final int advanced = 2131493035;
		public static final int advanced_capitalised = 2131493036;
		public static final int advanced_settings = 2131493037;
		public static final int advised_number_of_cameras = 2131493038;
		public static final int alarm_length = 2131493039;
		public static final int alert_for_different_user = 2131493040;
		public static final int alert_schedule = 2131493041;
		public static final int alert_schedule_upper = 2131493042;
		public static final int alert_settings = 2131493043;
		public static final int alert_type = 2131493044;
		public static final int alerts_camera_status = 2131493045;
		public static final int alerts_motion_detected = 2131493046;
		public static final int allow_cellular_data = 2131493047;
		public static final int allow_cellular_data_record = 2131493048;
		public static final int allow_minutes_events_appear = 2131493049;
		public static final int allow_saving_enable_settings = 2131493050;
		public static final int already_have_subscription_cancel = 2131493051;
		public static final int already_registered = 2131493052;
		/**
		 * am (2131493053) and pm (2131493798) are 745 apart. Code choosing between them must test
		 * a condition and pick one constant; it cannot offset from one to the other.
		 */
		public static final int am = 2131493053;
		public static final int an_error_occured = 2131493054;
		public static final int an_unknown_future_date = 2131493055;
		/**
		 * app_name sits at 2131493056, position 192. Like every constant here it is inlined into
		 * each class that reads it, so renumbering it would leave old copies in callers that are
		 * not rebuilt.
		 */
		public static final int app_name = 2131493056;
		public static final int app_uses_ffmpeg = 2131493057;
		public static final int appbar_scrolling_view_behavior = 2131493058;
		public static final int apply_to_all_cameras = 2131493059;
		public static final int apply_to_all_question = 2131493060;
		public static final int apply_to_other_days = 2131493061;
		public static final int arctic = 2131493062;
		public static final int are_cameras_compatible = 2131493063;
		public static final int are_you_sure = 2131493064;
		public static final int audio_and_stills_mode = 2131493065;
		public static final int audio_codec_not_found = 2131493066;
		public static final int audio_codec_not_opened = 2131493067;
		public static final int audio_format_not_supported = 2131493068;
		public static final int audio_opened_close_first = 2131493069;
		public static final int audio_photos_instead_video = 2131493070;
		public static final int audio_stream_not_found = 2131493071;
		public static final int auto_sensitivity_adjust = 2131493072;
		public static final int available_upload_speed = 2131493073;
		public static final int back = 2131493074;
		public static final int back_camera = 2131493075;
		public static final int bottom_sheet_behavior = 2131493076;
		public static final int bright_on_movement = 2131493077;
		public static final int broadcast_camera_live_facebook = 2131493078;
		/**
		 * calendar here is 2131493079, while DrawableResourceIds also declares a calendar, at
		 * 2131230866. Because the same simple name exists in both nested classes, a caller must
		 * qualify it with the holder class. Statically importing both holders makes the bare name
		 * ambiguous at the point of use.
		 */
		public static final int calendar = 2131493079;
		public static final int cam_ports_upper = 2131493080;
		/**
		 * Pairs of a base name and a suffixed variant are not always adjacent. advanced
		 * (2131493035) and advanced_capitalised (2131493036) differ by one, but camera
		 * (2131493081) and camera_upper (2131493096) differ by fifteen. Each variant must be
		 * referenced by its own constant.
		 */
		public static final int camera = 2131493081;
		public static final int camera_ip_wrong_subnet = 2131493082;
		public static final int camera_limit_reached = 2131493083;
		public static final int camera_live_on_facebook = 2131493084;
		public static final int camera_location = 2131493085;
		public static final int camera_must_be_connected = 2131493086;
		public static final int camera_offline = 2131493087;
		public static final int camera_offline_ensure_power = 2131493088;
		public static final int camera_on = 2131493089;
		public static final int camera_password = 2131493090;
		public static final int camera_schedule = 2131493091;
		public static final int camera_schedule_upper = 2131493092;
		public static final int camera_setup_has_cancelled = 2131493093;
		public static final int camera_standby_start_recording = 2131493094;
		public static final int camera_stats = 2131493095;
		public static final int camera_upper = 2131493096;
		public static final int camera_will_stop_battery = 2131493097;
		/**
		 * cameras_ (2131493098) and cameras_ready_to_view (2131493099) are neighbours because a
		 * name that is a prefix of another sorts first. The trailing underscore is part of the
		 * identifier.
		 */
		public static final int cameras_ = 2131493098;
		public static final int cameras_ready_to_view = 2131493099;
		public static final int cancel = 2131493100;
		public static final int cancelling___ = 2131493101;
		public static final int cannot_allocate_memory_audio = 2131493102;
		public static final int cannot_allocate_memory_video = 2131493103;
		public static final int cannot_find_stream_info = 2131493104;
		public static final int cannot_open_av_stream = 2131493105;
		public static final int cannot_read_stream_server = 2131493106;
		public static final int cant_send_email = 2131493107;
		public static final int category = 2131493108;
		/**
		 * The 22 cctv_button_colour_ entries take 2131493109 to 2131493130. Their suffixes
		 * reappear in the same order on the 22 cctv_nav_colour_ entries further down. For a given
		 * suffix the nav value is the button value plus 63: the first pair is 2131493109 and
		 * 2131493172, the last 2131493130 and 2131493193.
		 */
		public static final int cctv_button_colour_96t9h5791c = 2131493109;
		public static final int cctv_button_colour_akyr3m8nfc = 2131493110;
		public static final int cctv_button_colour_b7q5058yng = 2131493111;
		public static final int cctv_button_colour_blx7gp6av2 = 2131493112;
		public static final int cctv_button_colour_dczr6qp0pk = 2131493113;
		public static final int cctv_button_colour_ernitecds1 = 2131493114;
		public static final int cctv_button_colour_fqdgbu1ser = 2131493115;
		public static final int cctv_button_colour_hhfrcugowa = 2131493116;
		public static final int cctv_button_colour_ion309vkn5 = 2131493117;
		public static final int cctv_button_colour_iqfr48y3yu = 2131493118;
		public static final int cctv_button_colour_it9d88yq8 = 2131493119;
		public static final int cctv_button_colour_jrs3dhvp0w = 2131493120;
		public static final int cctv_button_colour_k3m6cbgbb3 = 2131493121;
		public static final int cctv_button_colour_k4pngab6hv = 2131493122;
		public static final int cctv_button_colour_plk3y7byf3 = 2131493123;
		public static final int cctv_button_colour_rv5gn2itsr = 2131493124;
		public static final int cctv_button_colour_sju3gs78d5 = 2131493125;
		public static final int cctv_button_colour_uaipmgfpew = 2131493126;
		public static final int cctv_button_colour_v4xao7l8iz = 2131493127;
		public static final int cctv_button_colour_yx0ztnx5ws = 2131493128;
		public static final int cctv_button_colour_z7nii6ee25 = 2131493129;
		public static final int cctv_button_colour_z9emjtakm1 = 2131493130;
		/**
		 * The 38 cctv_colour_ entries fill 2131493131 to 2131493168, directly after the button
		 * list. Not all of their suffixes match the button list, so no single offset links these
		 * two groups.
		 */
		public static final int cctv_colour_0x86bro9ju = 2131493131;
		public static final int cctv_colour_2wwdldj4ug = 2131493132;
		public static final int cctv_colour_31wp2dpoou = 2131493133;
		public static final int cctv_colour_4x0827vrq4 = 2131493134;
		public static final int cctv_colour_5rb0azkt87 = 2131493135;
		public static final int cctv_colour_66xig04y4w = 2131493136;
		public static final int cctv_colour_70gj16ocs4 = 2131493137;
		public static final int cctv_colour_7bx6j7r2zb = 2131493138;
		public static final int cctv_colour_7t03hnape5 = 2131493139;
		public static final int cctv_colour_8kdpkq2vgs = 2131493140;
		public static final int cctv_colour_8w5bvdj1we = 2131493141;
		public static final int cctv_colour_99vvldi9l8 = 2131493142;
		public static final int cctv_colour_9dyk3vwvef = 2131493143;
		public static final int cctv_colour_bbbdistri1 = 2131493144;
		public static final int cctv_colour_cncttest01 = 2131493145;
		public static final int cctv_colour_cncttest02 = 2131493146;
		public static final int cctv_colour_cuzvd214g = 2131493147;
		public static final int cctv_colour_e9rlyb16s6 = 2131493148;
		public static final int cctv_colour_eaxs59x3ws = 2131493149;
		public static final int cctv_colour_g2owm6e8d8 = 2131493150;
		public static final int cctv_colour_h4z745yq6o = 2131493151;
		public static final int cctv_colour_iscsdista1 = 2131493152;
		public static final int cctv_colour_iw47804os1 = 2131493153;
		public static final int cctv_colour_j34x60xgy = 2131493154;
		public static final int cctv_colour_jisbjhebh3 = 2131493155;
		public static final int cctv_colour_kbx4slr5f5 = 2131493156;
		public static final int cctv_colour_mp6whbs8n8 = 2131493157;
		public static final int cctv_colour_n183cv2ue8 = 2131493158;
		public static final int cctv_colour_ocpvmgroee = 2131493159;
		public static final int cctv_colour_oicqqgv6jx = 2131493160;
		public static final int cctv_colour_opb3m8ys1c = 2131493161;
		public static final int cctv_colour_oyiscj2y4p = 2131493162;
		public static final int cctv_colour_oyssk28ins = 2131493163;
		public static final int cctv_colour_q6tgg5rh6h = 2131493164;
		public static final int cctv_colour_ur3shaw374 = 2131493165;
		public static final int cctv_colour_uv156su0qr = 2131493166;
		public static final int cctv_colour_xlcyccanbs = 2131493167;
		public static final int cctv_colour_zbz6vi5pj5 = 2131493168;
		/**
		 * cctv_connect_link, _picture and _video are consecutive, 2131493169 to 2131493171, in
		 * link, picture, video order. Further down, four more prefixes carry all three of these
		 * suffixes, and each of those trios is likewise consecutive in the same order.
		 */
		public static final int cctv_connect_link = 2131493169;
		public static final int cctv_connect_picture = 2131493170;
		public static final int cctv_connect_video = 2131493171;
		/**
		 * The gap of 63 between a button-colour entry and its nav-colour twin comes from what lies
		 * between them: 22 button entries, 38 colour entries and 3 connect entries. 22 + 38 + 3
		 * gives 63, so the nav block runs from 2131493172 to 2131493193.
		 */
		public static final int cctv_nav_colour_96t9h5791c = 2131493172;
		public static final int cctv_nav_colour_akyr3m8nfc = 2131493173;
		public static final int cctv_nav_colour_b7q5058yng = 2131493174;
		public static final int cctv_nav_colour_blx7gp6av2 = 2131493175;
		public static final int cctv_nav_colour_dczr6qp0pk = 2131493176;
		public static final int cctv_nav_colour_ernitecds1 = 2131493177;
		public static final int cctv_nav_colour_fqdgbu1ser = 2131493178;
		public static final int cctv_nav_colour_hhfrcugowa = 2131493179;
		public static final int cctv_nav_colour_ion309vkn5 = 2131493180;
		public static final int cctv_nav_colour_iqfr48y3yu = 2131493181;
		public static final int cctv_nav_colour_it9d88yq8 = 2131493182;
		public static final int cctv_nav_colour_jrs3dhvp0w = 2131493183;
		public static final int cctv_nav_colour_k3m6cbgbb3 = 2131493184;
		public static final int cctv_nav_colour_k4pngab6hv = 2131493185;
		public static final int cctv_nav_colour_plk3y7byf3 = 2131493186;
		public static final int cctv_nav_colour_rv5gn2itsr = 2131493187;
		public static final int cctv_nav_colour_sju3gs78d5 = 2131493188;
		public static final int cctv_nav_colour_uaipmgfpew = 2131493189;
		public static final int cctv_nav_colour_v4xao7l8iz = 2131493190;
		public static final int cctv_nav_colour_yx0ztnx5ws = 2131493191;
		public static final int cctv_nav_colour_z7nii6ee25 = 2131493192;
		public static final int cctv_nav_colour_z9emjtakm1 = 2131493193;
		public static final int celcius = 2131493194;
		/**
		 * The seven cellular_ entries run from 2131493195 to 2131493201. Only their shared prefix
		 * marks them as a group; the values follow the same one-step rule as the rest of the
		 * class.
		 */
		public static final int cellular_data_limit = 2131493195;
		public static final int cellular_data_usage = 2131493196;
		public static final int cellular_disabled = 2131493197;
		public static final int cellular_live_stream_only = 2131493198;
		public static final int cellular_rollover_date = 2131493199;
		public static final int cellular_streaming = 2131493200;
		public static final int cellular_video_quality = 2131493201;
		public static final int change_camera_password = 2131493202;
		public static final int change_device_identity = 2131493203;
		public static final int change_password = 2131493204;
		public static final int change_password_logged_out = 2131493205;
		public static final int change_password_same_network = 2131493206;
		public static final int change_plan_contact_installer = 2131493207;
		public static final int changing_on = 2131493208;
		public static final int character_counter_pattern = 2131493209;
		public static final int check_out_pelvilor = 2131493210;
		public static final int checking_account_status = 2131493211;
		public static final int checking_camera_status = 2131493212;
		public static final int checking_capabilities = 2131493213;
		public static final int checking_status = 2131493214;
		public static final int choose_what_happen_when_light_level_drops = 2131493215;
		public static final int class_dialog_1_month_pass_option_text = 2131493216;
		public static final int class_dialog__create_user_hint = 2131493217;
		public static final int class_dialog_create_password_set = 2131493218;
		public static final int class_dialog_pricing_text = 2131493219;
		public static final int class_dialog_retest_content = 2131493220;
		public static final int class_dialog_stop_text = 2131493221;
		public static final int clip_chart = 2131493222;
		public static final int clip_description = 2131493223;
		public static final int clip_title = 2131493224;
		public static final int clips = 2131493225;
		public static final int close = 2131493226;
		public static final int closing_stream = 2131493227;
		public static final int cloud_ = 2131493228;
		public static final int cloud_cameras_ = 2131493229;
		public static final int cloud_length_ = 2131493230;
		public static final int cloud_limit_reached = 2131493231;
		public static final int cloud_nvr = 2131493232;
		public static final int cloud_only = 2131493233;
		public static final int cloud_recording = 2131493234;
		public static final int cloud_recording_explained = 2131493235;
		public static final int cloud_recording_not_enabled = 2131493236;
		public static final int cloud_recording_not_enabled_read_only = 2131493237;
		public static final int cloud_recording_professional_cameras = 2131493238;
		public static final int cloud_recording_security_cameras = 2131493239;
		public static final int cloud_recording_successfully_disabled = 2131493240;
		public static final int cloud_recording_successfully_enabled = 2131493241;
		public static final int cloud_recording_upper = 2131493242;
		public static final int cloud_url = 2131493243;
		public static final int coldest = 2131493244;
		public static final int colour_palette = 2131493245;
		/**
		 * The 16 com_facebook_ entries span 2131493246 to 2131493261, immediately after
		 * colour_palette and before comments.
		 */
		public static final int com_facebook_image_download_unknown_error = 2131493246;
		public static final int com_facebook_internet_permission_error_message = 2131493247;
		public static final int com_facebook_internet_permission_error_title = 2131493248;
		public static final int com_facebook_like_button_liked = 2131493249;
		public static final int com_facebook_like_button_not_liked = 2131493250;
		public static final int com_facebook_loading = 2131493251;
		public static final int com_facebook_loginview_cancel_action = 2131493252;
		public static final int com_facebook_loginview_log_in_button = 2131493253;
		public static final int com_facebook_loginview_log_in_button_long = 2131493254;
		public static final int com_facebook_loginview_log_out_action = 2131493255;
		public static final int com_facebook_loginview_log_out_button = 2131493256;
		public static final int com_facebook_loginview_logged_in_as = 2131493257;
		public static final int com_facebook_loginview_logged_in_using_facebook = 2131493258;
		public static final int com_facebook_send_button_text = 2131493259;
		public static final int com_facebook_share_button_text = 2131493260;
		public static final int com_facebook_tooltip_default = 2131493261;
		public static final int comments = 2131493262;
		/**
		 * The 15 common_google_play_services_ entries take 2131493263 to 2131493277, ending just
		 * before common_open_on_phone at 2131493278.
		 */
		public static final int common_google_play_services_enable_button = 2131493263;
		public static final int common_google_play_services_enable_text = 2131493264;
		public static final int common_google_play_services_enable_title = 2131493265;
		public static final int common_google_play_services_install_button = 2131493266;
		public static final int common_google_play_services_install_text = 2131493267;
		public static final int common_google_play_services_install_title = 2131493268;
		public static final int common_google_play_services_notification_channel_name = 2131493269;
		public static final int common_google_play_services_notification_ticker = 2131493270;
		public static final int common_google_play_services_unknown_issue = 2131493271;
		public static final int common_google_play_services_unsupported_text = 2131493272;
		public static final int common_google_play_services_update_button = 2131493273;
		public static final int common_google_play_services_update_text = 2131493274;
		public static final int common_google_play_services_update_title = 2131493275;
		public static final int common_google_play_services_updating_text = 2131493276;
		public static final int common_google_play_services_wear_update_text = 2131493277;
		public static final int common_open_on_phone = 2131493278;
		public static final int common_signin_button_text = 2131493279;
		public static final int common_signin_button_text_long = 2131493280;
		public static final int compatible_cameras_question = 2131493281;
		public static final int compatible_device_found = 2131493282;
		public static final int compatible_with_these_hikvision = 2131493283;
		public static final int configuring_app = 2131493284;
		public static final int configuring_device = 2131493285;
		public static final int configuring_user_account = 2131493286;
		public static final int confirm = 2131493287;
		public static final int confirm_change_device_identity = 2131493288;
		public static final int connecting___ = 2131493289;
		public static final int connecting_to_video_server = 2131493290;
		public static final int connection_error = 2131493291;
		public static final int connection_issue = 2131493292;
		public static final int contact_epcom_installer_account = 2131493293;
		public static final int contact_installer_cloud_recording = 2131493294;
		public static final int contact_pelvilor_installer_account = 2131493295;
		public static final int contact_us = 2131493296;
		public static final int contacting_camera___ = 2131493297;
		public static final int continous_recording_buy_subscription = 2131493298;
		public static final int continue_purchase_pending_approval = 2131493299;
		public static final int continue_stop_subscription_replace = 2131493300;
		public static final int continuous_recording = 2131493301;
		public static final int contrast = 2131493302;
		public static final int copy = 2131493303;
		public static final int copyright_pelvilor_systems_ltd = 2131493304;
		public static final int copyrights = 2131493305;
		public static final int correct_set_up_question = 2131493306;
		public static final int could_not_delete_event = 2131493307;
		public static final int could_not_process_request = 2131493308;
		public static final int could_not_verify_details = 2131493309;
		public static final int create_password_new_cameras = 2131493310;
		public static final int creating_link = 2131493311;
		public static final int current_queue = 2131493312;
		public static final int custom_clip_chart_adapter_pelvilor_clip_link_subject_text = 2131493313;
		public static final int custom_menu_adapter_error_continuous_mode = 2131493314;
		public static final int custom_public_clip_adapter_at_text = 2131493315;
		public static final int data_usage_exceeded = 2131493316;
		public static final int date_formatted = 2131493317;
		public static final int default_web_client_id = 2131493318;
		public static final int delete = 2131493319;
		public static final int delete_all = 2131493320;
		public static final int delete_all_newline = 2131493321;
		public static final int delete_old_data_when_disk_full = 2131493322;
		public static final int deleting_application = 2131493323;
		public static final int detection_zones = 2131493324;
		public static final int developer = 2131493325;
		public static final int device = 2131493326;
		public static final int device_details = 2131493327;
		public static final int device_has_no_front_torch = 2131493328;
		public static final int device_has_no_torch = 2131493329;
		public static final int device_must_be_ready = 2131493330;
		public static final int device_name = 2131493331;
		public static final int device_needs_updating_latest = 2131493332;
		public static final int device_not_responding_check = 2131493333;
		public static final int device_number = 2131493334;
		public static final int device_offline = 2131493335;
		public static final int device_same_network_dvr = 2131493336;
		/**
		 * The nine device_status_ entries take 2131493337 to 2131493345. Each is a compile-time
		 * constant, so code that turns a status into text can use them directly as switch case
		 * labels, one case per constant.
		 */
		public static final int device_status_battery_low = 2131493337;
		public static final int device_status_cellular_limit_reached = 2131493338;
		public static final int device_status_cellular_off = 2131493339;
		public static final int device_status_database_corrupt = 2131493340;
		public static final int device_status_disk_full = 2131493341;
		public static final int device_status_enhanced_stills = 2131493342;
		public static final int device_status_network_bad = 2131493343;
		public static final int device_status_network_off = 2131493344;
		public static final int device_status_wifi_limit_reached = 2131493345;
		public static final int devices_found_none_supported = 2131493346;
		public static final int diagnostics = 2131493347;
		public static final int disable_cloud_recording = 2131493348;
		public static final int disabled = 2131493349;
		public static final int disabling_upnp = 2131493350;
		public static final int disk_full = 2131493351;
		public static final int dismiss = 2131493352;
		public static final int display_capitalised = 2131493353;
		public static final int display_stream_info = 2131493354;
		public static final int doesnt_include_cloud_recording = 2131493355;
		public static final int done = 2131493356;
		public static final int dont_have_an_account = 2131493357;
		public static final int dont_have_email_setup = 2131493358;
		public static final int dont_show_again = 2131493359;
		public static final int download = 2131493360;
		public static final int download_completed = 2131493361;
		public static final int download_error = 2131493362;
		public static final int download_on_another_device = 2131493363;
		/**
		 * downloading (2131493364) and downloading___ (2131493365) are neighbours that differ only
		 * by trailing underscores. The same holds for warning and warning___ at 2131494159 and
		 * 2131494160. Each such name is its own constant, and mixing them up still compiles.
		 */
		public static final int downloading = 2131493364;
		public static final int downloading___ = 2131493365;
		public static final int downloading_app = 2131493366;
		public static final int downloading_firmware = 2131493367;
		public static final int downloading_rescue_app = 2131493368;
		public static final int draw_mask_dont_monitor = 2131493369;
		public static final int duration = 2131493370;
		public static final int duration_value = 2131493371;
		public static final int e_ = 2131493372;
		public static final int edit = 2131493373;
		public static final int edit_clip = 2131493374;
		public static final int edit_public = 2131493375;
		public static final int email = 2131493376;
		public static final int email_4_characters_length = 2131493377;
		public static final int email_address = 2131493378;
		public static final int emissivity = 2131493379;
		public static final int emissivity_ability_material_infrared = 2131493380;
		public static final int enable_sound_detection = 2131493381;
		public static final int enabling_dhcp = 2131493382;
		public static final int enabling_ntp = 2131493383;
		public static final int end_of_stream = 2131493384;
		public static final int enhanced_stills = 2131493385;
		public static final int enhanced_stills_mode = 2131493386;
		public static final int ensure_connected_internet = 2131493387;
		public static final int ensure_router_connected_port = 2131493388;
		public static final int enter_both_email_password = 2131493389;
		public static final int enter_category = 2131493390;
		public static final int enter_password = 2131493391;
		public static final int epcom_cloud_link = 2131493392;
		public static final int epcom_cloud_picture = 2131493393;
		public static final int epcom_cloud_video = 2131493394;
		public static final int error = 2131493395;
		public static final int error_fetching_list_videos = 2131493396;
		public static final int error_occured_try_again = 2131493397;
		public static final int error_occurred_while_installing = 2131493398;
		public static final int error_parsing_list_videos = 2131493399;
		public static final int error_read_error = 2131493400;
		public static final int error_refreshing_device = 2131493401;
		public static final int error_try_again = 2131493402;
		public static final int event_already_exists = 2131493403;
		public static final int event_delete_message = 2131493404;
		public static final int event_delete_title = 2131493405;
		public static final int event_has_been_saved = 2131493406;
		public static final int event_permanently_deleted = 2131493407;
		public static final int event_shared_from_pelvilor = 2131493408;
		public static final int events = 2131493409;
		public static final int events_saved = 2131493410;
		public static final int excellent_700k = 2131493411;
		public static final int existing_subscription = 2131493412;
		public static final int facebook = 2131493413;
		public static final int facebook_app_id = 2131493414;
		public static final int facebook_id_is_different = 2131493415;
		public static final int facebook_no_longer_supported = 2131493416;
		public static final int fahrenheit = 2131493417;
		public static final int failed_connect_stream_server = 2131493418;
		public static final int fair_300k = 2131493419;
		public static final int faq = 2131493420;
		public static final int faq_url = 2131493421;
		public static final int favourite = 2131493422;
		public static final int fcm_fallback_notification_channel_label = 2131493423;
		public static final int feed_cannot_start_connection = 2131493424;
		public static final int feedback_from_value = 2131493425;
		public static final int fetching_account_information = 2131493426;
		public static final int find_customers_install_cameras = 2131493427;
		public static final int fine_scrubbing = 2131493428;
		public static final int finished_installing_cannot_connect = 2131493429;
		public static final int finishing_setup = 2131493430;
		public static final int firebase_database_url = 2131493431;
		public static final int firmware_version_not_supported_accept_risks = 2131493432;
		public static final int firmware_version_too_new = 2131493433;
		public static final int firmware_version_too_old = 2131493434;
		public static final int flip_image = 2131493435;
		public static final int flir = 2131493436;
		public static final int flir_enabled = 2131493437;
		public static final int for_higher_quality_contact_installer = 2131493438;
		public static final int for_more_upgrade_subscription = 2131493439;
		public static final int forgot_password_url = 2131493440;
		public static final int forgot_password_url_cctv = 2131493441;
		public static final int forgotten_your_password = 2131493442;
		public static final int free_trial_5_cameras = 2131493443;
		/**
		 * The weekday entries follow name order, not weekday order. monday is 2131493672, tuesday
		 * 2131494065, wednesday 2131494163, thursday 2131494045, friday (here) 2131493444,
		 * saturday 2131493881 and sunday 2131494004. A loop over the days cannot step through them
		 * by adding 1; it needs a table of the seven constants.
		 */
		public static final int friday = 2131493444;
		public static final int front_camera = 2131493445;
		public static final int gcdwebserver_copyright = 2131493446;
		public static final int gcm_defaultSenderId = 2131493447;
		public static final int general_capitalised = 2131493448;
		public static final int generate_monthly_revenue = 2131493449;
		public static final int getting_app_status = 2131493450;
		public static final int getting_device_information = 2131493451;
		public static final int getting_installed_apps = 2131493452;
		public static final int getting_network_interfaces = 2131493453;
		public static final int getting_still_image_back = 2131493454;
		public static final int give_permission_camera_roll = 2131493455;
		public static final int glossy = 2131493456;
		public static final int go_live = 2131493457;
		public static final int go_to_facebook = 2131493458;
		public static final int good_400k = 2131493459;
		public static final int good_600kbps = 2131493460;
		public static final int good_lower_better = 2131493461;
		public static final int google_api_key = 2131493462;
		public static final int google_app_id = 2131493463;
		public static final int google_crash_reporting_api_key = 2131493464;
		public static final int google_storage_bucket = 2131493465;
		public static final int grey = 2131493466;
		public static final int havent_set_up_cameras = 2131493467;
		public static final int havent_set_up_devices = 2131493468;
		public static final int here_change_time_delay_before_screen_dimmed = 2131493469;
		public static final int here_set_min_max_temperatures = 2131493470;
		public static final int hide = 2131493471;
		public static final int hide_status_bar = 2131493472;
		public static final int high_500k = 2131493473;
		public static final int high_speed_scrubbing = 2131493474;
		public static final int higher_video_quality_more_data = 2131493475;
		public static final int hikvision_and_software_detection = 2131493476;
		public static final int hikvision_basic_event_detection = 2131493477;
		/**
		 * The 71 entries sharing the hockeyapp_ prefix run without a break from 2131493478 to
		 * 2131493548.
		 */
		public static final int hockeyapp_crash_dialog_app_name_fallback = 2131493478;
		public static final int hockeyapp_crash_dialog_message = 2131493479;
		public static final int hockeyapp_crash_dialog_negative_button = 2131493480;
		public static final int hockeyapp_crash_dialog_neutral_button = 2131493481;
		public static final int hockeyapp_crash_dialog_positive_button = 2131493482;
		public static final int hockeyapp_crash_dialog_title = 2131493483;
		public static final int hockeyapp_dialog_error_message = 2131493484;
		public static final int hockeyapp_dialog_error_title = 2131493485;
		public static final int hockeyapp_dialog_negative_button = 2131493486;
		public static final int hockeyapp_dialog_positive_button = 2131493487;
		public static final int hockeyapp_download_failed_dialog_message = 2131493488;
		public static final int hockeyapp_download_failed_dialog_negative_button = 2131493489;
		public static final int hockeyapp_download_failed_dialog_positive_button = 2131493490;
		public static final int hockeyapp_download_failed_dialog_title = 2131493491;
		public static final int hockeyapp_error_no_network_message = 2131493492;
		public static final int hockeyapp_expiry_info_text = 2131493493;
		public static final int hockeyapp_expiry_info_title = 2131493494;
		public static final int hockeyapp_feedback_attach_file = 2131493495;
		public static final int hockeyapp_feedback_attach_picture = 2131493496;
		public static final int hockeyapp_feedback_attachment_button_text = 2131493497;
		public static final int hockeyapp_feedback_attachment_error = 2131493498;
		public static final int hockeyapp_feedback_attachment_loading = 2131493499;
		public static final int hockeyapp_feedback_email_hint = 2131493500;
		public static final int hockeyapp_feedback_failed_text = 2131493501;
		public static final int hockeyapp_feedback_failed_title = 2131493502;
		public static final int hockeyapp_feedback_fetching_feedback_text = 2131493503;
		public static final int hockeyapp_feedback_generic_error = 2131493504;
		public static final int hockeyapp_feedback_last_updated_text = 2131493505;
		public static final int hockeyapp_feedback_max_attachments_allowed = 2131493506;
		public static final int hockeyapp_feedback_message_hint = 2131493507;
		public static final int hockeyapp_feedback_name_hint = 2131493508;
		public static final int hockeyapp_feedback_refresh_button_text = 2131493509;
		public static final int hockeyapp_feedback_response_button_text = 2131493510;
		public static final int hockeyapp_feedback_select_file = 2131493511;
		public static final int hockeyapp_feedback_select_picture = 2131493512;
		public static final int hockeyapp_feedback_send_button_text = 2131493513;
		public static final int hockeyapp_feedback_send_generic_error = 2131493514;
		public static final int hockeyapp_feedback_send_network_error = 2131493515;
		public static final int hockeyapp_feedback_sending_feedback_text = 2131493516;
		public static final int hockeyapp_feedback_subject_hint = 2131493517;
		public static final int hockeyapp_feedback_title = 2131493518;
		public static final int hockeyapp_feedback_validate_email_empty = 2131493519;
		public static final int hockeyapp_feedback_validate_email_error = 2131493520;
		public static final int hockeyapp_feedback_validate_name_error = 2131493521;
		public static final int hockeyapp_feedback_validate_subject_error = 2131493522;
		public static final int hockeyapp_feedback_validate_text_error = 2131493523;
		public static final int hockeyapp_login_email_hint = 2131493524;
		public static final int hockeyapp_login_headline_text = 2131493525;
		public static final int hockeyapp_login_headline_text_email_only = 2131493526;
		public static final int hockeyapp_login_login_button_text = 2131493527;
		public static final int hockeyapp_login_missing_credentials_toast = 2131493528;
		public static final int hockeyapp_login_password_hint = 2131493529;
		public static final int hockeyapp_paint_dialog_message = 2131493530;
		public static final int hockeyapp_paint_dialog_negative_button = 2131493531;
		public static final int hockeyapp_paint_dialog_neutral_button = 2131493532;
		public static final int hockeyapp_paint_dialog_positive_button = 2131493533;
		public static final int hockeyapp_paint_indicator_toast = 2131493534;
		public static final int hockeyapp_paint_menu_clear = 2131493535;
		public static final int hockeyapp_paint_menu_save = 2131493536;
		public static final int hockeyapp_paint_menu_undo = 2131493537;
		public static final int hockeyapp_permission_dialog_negative_button = 2131493538;
		public static final int hockeyapp_permission_dialog_positive_button = 2131493539;
		public static final int hockeyapp_permission_update_message = 2131493540;
		public static final int hockeyapp_permission_update_title = 2131493541;
		public static final int hockeyapp_update_button = 2131493542;
		public static final int hockeyapp_update_dialog_message = 2131493543;
		public static final int hockeyapp_update_dialog_negative_button = 2131493544;
		public static final int hockeyapp_update_dialog_positive_button = 2131493545;
		public static final int hockeyapp_update_dialog_title = 2131493546;
		public static final int hockeyapp_update_mandatory_toast = 2131493547;
		public static final int hockeyapp_update_version_details_label = 2131493548;
		public static final int hottest = 2131493549;
		public static final int i_accept_firmware = 2131493550;
		public static final int i_devices_found = 2131493551;
		public static final int if_cameras_standalone = 2131493552;
		public static final int if_using_nvr = 2131493553;
		public static final int ifttt = 2131493554;
		public static final int ifttt_settings = 2131493555;
		public static final int ifttt_url = 2131493556;
		public static final int ill_use_professional_installer = 2131493557;
		public static final int im_installing_myself = 2131493558;
		public static final int important = 2131493559;
		public static final int incorrect_subnet_detected = 2131493560;
		public static final int incorrect_username_password = 2131493561;
		public static final int increase_cellular_data_record = 2131493562;
		public static final int increase_wifi_data_record = 2131493563;
		public static final int indoor = 2131493564;
		public static final int initialising = 2131493565;
		public static final int install_dvr = 2131493566;
		public static final int install_error = 2131493567;
		public static final int installed = 2131493568;
		public static final int installed_camera_password_here = 2131493569;
		public static final int installer_intro = 2131493570;
		public static final int installing_app = 2131493571;
		public static final int installing_application = 2131493572;
		public static final int installing_firmware = 2131493573;
		public static final int installing_for = 2131493574;
		public static final int installing_please_wait = 2131493575;
		public static final int installing_rescue_app = 2131493576;
		public static final int instant_cloud_scan_network = 2131493577;
		public static final int internet_connection_required = 2131493578;
		public static final int intro = 2131493579;
		public static final int intro_video_url = 2131493580;
		public static final int introductory_plan_change = 2131493581;
		public static final int intvalue_days_cloud_recording = 2131493582;
		public static final int invalid_token = 2131493583;
		public static final int ios_10_only = 2131493584;
		public static final int ios_8_required = 2131493585;
		public static final int ip_address = 2131493586;
		public static final int ip_address_info = 2131493587;
		public static final int iron = 2131493588;
		public static final int keep_torch_on = 2131493589;
		public static final int kelvin = 2131493590;
		public static final int keyPart4XML = 2131493591;
		public static final int lan_upper = 2131493592;
		public static final int last_updated_value = 2131493593;
		public static final int learn_more = 2131493594;
		public static final int libraries = 2131493595;
		public static final int liked = 2131493596;
		public static final int likes = 2131493597;
		public static final int lincoln_link = 2131493598;
		public static final int lincoln_picture = 2131493599;
		public static final int lincoln_video = 2131493600;
		public static final int live = 2131493601;
		public static final int live_feed_unavailable = 2131493602;
		public static final int live_session = 2131493603;
		public static final int live_stills = 2131493604;
		public static final int live_stream_started = 2131493605;
		public static final int live_stream_stopped = 2131493606;
		public static final int live_streaming = 2131493607;
		public static final int live_video = 2131493608;
		public static final int live_video_muted = 2131493609;
		public static final int live_viewers = 2131493610;
		public static final int loaded = 2131493611;
		public static final int loading___ = 2131493612;
		public static final int loading_channel_information = 2131493613;
		public static final int loading_more_events = 2131493614;
		public static final int locale_code = 2131493615;
		public static final int lock_orientation_while_recording = 2131493616;
		public static final int log_in = 2131493617;
		public static final int log_in_as_subscriber = 2131493618;
		public static final int log_in_here = 2131493619;
		public static final int log_in_originally_registered = 2131493620;
		public static final int log_in_required = 2131493621;
		public static final int log_in_with = 2131493622;
		public static final int logging_in_with_facebook = 2131493623;
		public static final int login = 2131493624;
		public static final int login_computer_full_session = 2131493625;
		public static final int login_error_incorrect_time = 2131493626;
		public static final int login_failed = 2131493627;
		public static final int login_required = 2131493628;
		public static final int login_with_facebook = 2131493629;
		public static final int logout = 2131493630;
		public static final int look_at_this_app = 2131493631;
		public static final int looking_people_franchise = 2131493632;
		public static final int lost_connection_preferences = 2131493633;
		public static final int lost_connection_problem_server = 2131493634;
		public static final int low_200k = 2131493635;
		public static final int low_light_mode = 2131493636;
		public static final int mail_not_configured = 2131493637;
		public static final int make_clip_public = 2131493638;
		public static final int make_clip_public_rewards = 2131493639;
		public static final int make_sure_same_network = 2131493640;
		public static final int manage = 2131493641;
		public static final int manage_cameras = 2131493642;
		public static final int manage_subscription = 2131493643;
		public static final int pelvilor_clip_chart = 2131493644;
		public static final int pelvilor_clip_link = 2131493645;
		public static final int pelvilor_dismiss_listener_edit_unshare_text = 2131493646;
		public static final int pelvilor_for_spare_devices = 2131493647;
		public static final int pelvilor_header_save_text = 2131493648;
		public static final int pelvilor_out_of_date = 2131493649;
		public static final int pelvilor_picture = 2131493650;
		public static final int pelvilor_support_email = 2131493651;
		public static final int pelvilor_version = 2131493652;
		public static final int pelvilor_video = 2131493653;
		public static final int manythings_privacy_policy = 2131493654;
		public static final int matte_recommended = 2131493655;
		/**
		 * max_temp_c, _f and _k take 2131493656 to 2131493658, and the matching min_temp_ entries
		 * take 2131493666 to 2131493668. For each unit suffix the min value is the max value plus
		 * 10, and the unit order c, f, k is the same in both trios.
		 */
		public static final int max_temp_c = 2131493656;
		public static final int max_temp_f = 2131493657;
		public static final int max_temp_k = 2131493658;
		public static final int maximum = 2131493659;
		public static final int measuring_upload_speed = 2131493660;
		public static final int messenger_send_button_text = 2131493661;
		public static final int microphone_access = 2131493662;
		public static final int min_gap_between_alarm_output = 2131493663;
		public static final int min_gap_between_emails = 2131493664;
		public static final int min_gap_between_notifications = 2131493665;
		public static final int min_temp_c = 2131493666;
		public static final int min_temp_f = 2131493667;
		public static final int min_temp_k = 2131493668;
		public static final int mode = 2131493669;
		public static final int model_unrecognised = 2131493670;
		public static final int model_unsupported = 2131493671;
		public static final int monday = 2131493672;
		public static final int month_rollover_date = 2131493673;
		public static final int monthly_subscription_plans = 2131493674;
		public static final int monthly_totals = 2131493675;
		public static final int more_cameras_optimal_number = 2131493676;
		public static final int more_coming_soon = 2131493677;
		public static final int more_info = 2131493678;
		public static final int motion_detection_capitalised = 2131493679;
		public static final int motion_detection_temperatures = 2131493680;
		public static final int motion_score = 2131493681;
		public static final int msx = 2131493682;
		public static final int multi_spectral_dynamic_imaging = 2131493683;
		public static final int mute_audio = 2131493684;
		public static final int mute_microphone = 2131493685;
		public static final int my_account = 2131493686;
		public static final int my_plan = 2131493687;
		public static final int my_plan_account_levels_call_failed_text = 2131493688;
		public static final int my_plan_existing_apple_subscription_text = 2131493689;
		public static final int my_plan_free = 2131493690;
		public static final int my_plan_google_query_products_error_text = 2131493691;
		public static final int my_plan_iab_setup_error_text = 2131493692;
		public static final int my_plan_lowercase = 2131493693;
		public static final int my_plan_manageSubscription = 2131493694;
		public static final int my_plan_no_products_returned_error_text = 2131493695;
		public static final int my_plan_something_went_wrong_text = 2131493696;
		public static final int my_plan_the_last_text = 2131493697;
		public static final int my_plan_unlimited_cameras_text = 2131493698;
		public static final int my_plan_upgrades_call_failed_text = 2131493699;
		public static final int need_connection_view_video = 2131493700;
		public static final int need_wifi_and_internet_for_camera_discovery = 2131493701;
		public static final int need_wifi_for_camera_discovery = 2131493702;
		public static final int network_error = 2131493703;
		public static final int network_problem = 2131493704;
		public static final int network_problem_error_code = 2131493705;
		public static final int network_unavailable = 2131493706;
		public static final int never = 2131493707;
		public static final int new_detection_zone_active = 2131493708;
		/**
		 * new_password (2131493709) and new_password_ (2131493710) differ only by a trailing
		 * underscore and by one in value. The compiler accepts either, so a slip between them
		 * compiles and only changes which entry is used. old_password and old_password_
		 * (2131493737, 2131493738), repeat_new_password and repeat_new_password_ (2131493866,
		 * 2131493867), and username and username_ (2131494118, 2131494119) follow the same
		 * pattern.
		 */
		public static final int new_password = 2131493709;
		public static final int new_password_ = 2131493710;
		public static final int new_session_started = 2131493711;
		public static final int new_zone_hasnt_saved = 2131493712;
		public static final int next = 2131493713;
		public static final int no = 2131493714;
		public static final int no_cameras_found = 2131493715;
		public static final int no_compatible_cameras_found = 2131493716;
		public static final int no_compatible_cameras_found_check_network = 2131493717;
		public static final int no_devices_found = 2131493718;
		public static final int no_high_res_still_available_for_event = 2131493719;
		public static final int no_internet_connection = 2131493720;
		public static final int no_longer_streaming_facebook = 2131493721;
		public static final int no_match = 2131493722;
		public static final int no_upgrade_options = 2131493723;
		public static final int none = 2131493724;
		public static final int not_authenticated = 2131493725;
		public static final int not_change_password_facebook = 2131493726;
		public static final int not_configured_properly = 2131493727;
		public static final int not_configured_sending_email = 2131493728;
		public static final int not_enough_space_delete = 2131493729;
		public static final int not_installed = 2131493730;
		public static final int not_loaded = 2131493731;
		public static final int now_streaming_to_facebook = 2131493732;
		public static final int nvr_mode = 2131493733;
		public static final int offline = 2131493734;
		public static final int ok = 2131493735;
		public static final int ok_lower_better = 2131493736;
		public static final int old_password = 2131493737;
		public static final int old_password_ = 2131493738;
		public static final int on_clip_chart = 2131493739;
		public static final int online = 2131493740;
		public static final int oops_no_cameras_found = 2131493741;
		public static final int open = 2131493742;
		public static final int optimal = 2131493743;
		public static final int or_upper = 2131493744;
		public static final int other = 2131493745;
		public static final int out_of_space = 2131493746;
		public static final int outdoor = 2131493747;
		public static final int overview = 2131493748;
		public static final int page = 2131493749;
		public static final int partial_success = 2131493750;
		public static final int password = 2131493751;
		public static final int password_8_characters_length = 2131493752;
		public static final int password_changed_failed_cameras = 2131493753;
		public static final int password_changed_successfully = 2131493754;
		public static final int password_complete_all_fields = 2131493755;
		public static final int password_could_not_be_changed = 2131493756;
		public static final int password_dvr = 2131493757;
		public static final int password_successfully_changed_cameras = 2131493758;
		public static final int password_toggle_content_description = 2131493759;
		public static final int password_too_weak = 2131493760;
		public static final int passwords_do_not_match = 2131493761;
		public static final int path_password_eye = 2131493762;
		public static final int path_password_eye_mask_strike_through = 2131493763;
		public static final int path_password_eye_mask_visible = 2131493764;
		public static final int path_password_strike_through = 2131493765;
		public static final int paused = 2131493766;
		public static final int payment_charged_confirm_purchase = 2131493767;
		public static final int permanently_delete_all_events = 2131493768;
		public static final int permission_error = 2131493769;
		public static final int permission_save_camera_roll = 2131493770;
		public static final int phone_tablet_same_network = 2131493771;
		public static final int photo_saving_denied = 2131493772;
		public static final int photos_instead_video = 2131493773;
		public static final int photos_instead_video_audio = 2131493774;
		/**
		 * The nine pickerview_ entries are consecutive, from 2131493775 to 2131493783.
		 */
		public static final int pickerview_ampm = 2131493775;
		public static final int pickerview_cancel = 2131493776;
		public static final int pickerview_day = 2131493777;
		public static final int pickerview_hours = 2131493778;
		public static final int pickerview_minutes = 2131493779;
		public static final int pickerview_month = 2131493780;
		public static final int pickerview_seconds = 2131493781;
		public static final int pickerview_submit = 2131493782;
		public static final int pickerview_year = 2131493783;
		public static final int picture_saved_camera_roll = 2131493784;
		public static final int plan_is_capped_camera = 2131493785;
		public static final int plan_is_capped_cameras = 2131493786;
		public static final int please_activate_dvr = 2131493787;
		public static final int please_check_network_settings = 2131493788;
		public static final int please_complete_all_fields = 2131493789;
		public static final int please_connect_cameras = 2131493790;
		public static final int please_ensure_same_network = 2131493791;
		public static final int please_enter_username_password = 2131493792;
		public static final int please_note = 2131493793;
		public static final int please_select_one_camera = 2131493794;
		public static final int please_send_me_emails = 2131493795;
		public static final int please_stay_on_screen = 2131493796;
		public static final int please_wait = 2131493797;
		public static final int pm = 2131493798;
		public static final int poe_switch_upper = 2131493799;
		public static final int poor_lower_better = 2131493800;
		public static final int port = 2131493801;
		public static final int power_disconnected = 2131493802;
		public static final int power_upper = 2131493803;
		public static final int powered_by = 2131493804;
		public static final int preparing_file = 2131493805;
		public static final int preparing_public_clip = 2131493806;
		public static final int preparing_video = 2131493807;
		public static final int press_continue_to_install = 2131493808;
		public static final int press_hold_up_close = 2131493809;
		public static final int press_red_button_start = 2131493810;
		public static final int previous = 2131493811;
		public static final int prioritise_live_stream = 2131493812;
		public static final int privacy_policy = 2131493813;
		/**
		 * The eight privacy_policy_url entries, 2131493814 to 2131493821, share their suffixes and
		 * order with the eight terms_url entries at 2131494020 to 2131494027. For any suffix the
		 * terms value is the privacy value plus 206; for the unsuffixed pair that gives 2131493814
		 * and 2131494020.
		 */
		public static final int privacy_policy_url = 2131493814;
		public static final int privacy_policy_url_cctv = 2131493815;
		public static final int privacy_policy_url_epcom = 2131493816;
		public static final int privacy_policy_url_lincoln = 2131493817;
		public static final int privacy_policy_url_pro = 2131493818;
		public static final int privacy_policy_url_pro_manager = 2131493819;
		public static final int privacy_policy_url_sitesec = 2131493820;
		public static final int privacy_policy_url_ssi = 2131493821;
		public static final int problem_authenticating_facebook = 2131493822;
		public static final int problem_connecting_tap_reload = 2131493823;
		public static final int problem_connecting_to_facebook = 2131493824;
		public static final int problem_create_link = 2131493825;
		public static final int problem_displaying_tap_reload = 2131493826;
		public static final int problem_download_try_again = 2131493827;
		public static final int problem_sending_stream_facebook = 2131493828;
		public static final int problem_share_content = 2131493829;
		public static final int problem_trying_upload_youtube = 2131493830;
		public static final int problem_with_internet_connection = 2131493831;
		public static final int processing___ = 2131493832;
		public static final int profile = 2131493833;
		public static final int protocol_is_not_supported = 2131493834;
		public static final int pull_to_refresh = 2131493835;
		public static final int purchase_in_progress = 2131493836;
		public static final int purchase_in_progress_wait = 2131493837;
		public static final int push_notifications = 2131493838;
		public static final int quick_login_id = 2131493839;
		public static final int quick_login_password = 2131493840;
		public static final int rainbow = 2131493841;
		public static final int reason_unknown = 2131493842;
		public static final int recent_spaced = 2131493843;
		public static final int reconfigure_nvr_password_change = 2131493844;
		public static final int record_continuously = 2131493845;
		public static final int record_on_motion = 2131493846;
		public static final int recorded_on_space = 2131493847;
		public static final int recorded_space = 2131493848;
		public static final int recording_ended = 2131493849;
		public static final int recording_mode = 2131493850;
		public static final int recording_paused = 2131493851;
		public static final int recording_resume_camera_screen = 2131493852;
		public static final int recording_stills = 2131493853;
		public static final int recording_stop_after_minutes = 2131493854;
		public static final int recording_stop_device_full = 2131493855;
		public static final int recording_stop_storage_full = 2131493856;
		public static final int recording_video = 2131493857;
		public static final int recording_warning_low_memory_title = 2131493858;
		public static final int recording_will_stop_minutes = 2131493859;
		public static final int registering_camera_x = 2131493860;
		public static final int reinstall = 2131493861;
		public static final int release_to_refresh = 2131493862;
		public static final int remote_control = 2131493863;
		public static final int remote_device_brackets = 2131493864;
		public static final int remove = 2131493865;
		public static final int repeat_new_password = 2131493866;
		public static final int repeat_new_password_ = 2131493867;
		public static final int repeat_on_motion = 2131493868;
		public static final int requires_access_microphone = 2131493869;
		public static final int reset_camera_password = 2131493870;
		public static final int reset_data_usage = 2131493871;
		public static final int reset_password = 2131493872;
		public static final int resetting_data_will_clear_usage_stats = 2131493873;
		public static final int restarting___ = 2131493874;
		public static final int restarting_camera = 2131493875;
		public static final int restarting_recorder = 2131493876;
		public static final int restore_purchases = 2131493877;
		public static final int retest_upload_speed = 2131493878;
		public static final int retry = 2131493879;
		public static final int router_upper = 2131493880;
		public static final int saturday = 2131493881;
		public static final int save = 2131493882;
		public static final int saved_to_gallery_text = 2131493883;
		public static final int scan_network_compatible_cameras = 2131493884;
		public static final int schedule_applied_to_all = 2131493885;
		public static final int screen_dimmer = 2131493886;
		public static final int search_menu_title = 2131493887;
		public static final int searching_for_devices = 2131493888;
		public static final int searching_for_devices_found = 2131493889;
		public static final int seconds = 2131493890;
		public static final int see_clips_vote_best = 2131493891;
		public static final int see_clips_vote_best_newline = 2131493892;
		public static final int select_a_category = 2131493893;
		public static final int select_cameras = 2131493894;
		public static final int select_cloud_only_if = 2131493895;
		public static final int select_device = 2131493896;
		public static final int select_subscriber = 2131493897;
		public static final int select_user = 2131493898;
		public static final int select_viewer_watch_events = 2131493899;
		public static final int select_which_trigger_events = 2131493900;
		public static final int semi_glossy = 2131493901;
		public static final int semi_matte = 2131493902;
		public static final int send_alert_emails = 2131493903;
		public static final int send_me_email_password = 2131493904;
		public static final int send_push_notifications = 2131493905;
		public static final int sending_still_image = 2131493906;
		public static final int sensitivity_threshold = 2131493907;
		public static final int serial_no = 2131493908;
		public static final int server_unreachable = 2131493909;
		public static final int service_update_message = 2131493910;
		public static final int session_paused = 2131493911;
		public static final int set = 2131493912;
		public static final int set_camera_keep_recording_if_lose_connection = 2131493913;
		public static final int set_camera_password = 2131493914;
		public static final int set_data_limit = 2131493915;
		public static final int set_limit_on_device_cellular_data = 2131493916;
		public static final int set_limit_on_device_wifi_data = 2131493917;
		public static final int set_sensitivity_threshold = 2131493918;
		public static final int set_time = 2131493919;
		public static final int setting_bright_on_movement_keep_screen_dimmed = 2131493920;
		public static final int setting_not_applied = 2131493921;
		public static final int setting_root_credentials = 2131493922;
		public static final int setting_time = 2131493923;
		public static final int setting_up_axis_camera = 2131493924;
		public static final int setting_up_dahua_camera = 2131493925;
		public static final int setting_up_hikvision_camera = 2131493926;
		/**
		 * settings here is 2131493927, and DrawableResourceIds has its own settings at 2131231117.
		 * The same holds for logout (2131493630 here, 2131231006 there) and share_link (2131493932
		 * here, 2131231125 there). Each use must say which holder it means.
		 */
		public static final int settings = 2131493927;
		public static final int settings_powered_by_inappsettingskit = 2131493928;
		public static final int setup_failed = 2131493929;
		public static final int share = 2131493930;
		public static final int share_best_clips_community = 2131493931;
		public static final int share_link = 2131493932;
		public static final int share_picture = 2131493933;
		public static final int share_video = 2131493934;
		public static final int shared = 2131493935;
		public static final int shared_link = 2131493936;
		public static final int show_all = 2131493937;
		public static final int show_crosshair = 2131493938;
		public static final int show_date_time = 2131493939;
		public static final int show_min_max = 2131493940;
		public static final int sign_up = 2131493941;
		public static final int sign_up_here = 2131493942;
		public static final int sign_up_with = 2131493943;
		public static final int site_survey = 2131493944;
		public static final int sitesec_link = 2131493945;
		public static final int sitesec_picture = 2131493946;
		public static final int sitesec_video = 2131493947;
		public static final int skip = 2131493948;
		public static final int skip_i_know = 2131493949;
		public static final int slide_finger_adjust_scrubbing = 2131493950;
		public static final int software_motion_detection = 2131493951;
		public static final int some_resources_not_loaded = 2131493952;
		public static final int something_wrong_camera_restart = 2131493953;
		public static final int sorry = 2131493954;
		public static final int sorry_error_play_video = 2131493955;
		public static final int sound_detection_capitalised = 2131493956;
		public static final int sound_on = 2131493957;
		public static final int sound_score = 2131493958;
		public static final int sound_sensitivity_threshold = 2131493959;
		public static final int space_brackets_facebook = 2131493960;
		public static final int space_value_likes = 2131493961;
		public static final int spare_device_monitoring_camera = 2131493962;
		public static final int special_introductory_plan = 2131493963;
		public static final int speed_test_failed = 2131493964;
		public static final int ssi_link = 2131493965;
		public static final int ssi_picture = 2131493966;
		public static final int ssi_video = 2131493967;
		public static final int standard_400kbps = 2131493968;
		public static final int standby = 2131493969;
		public static final int standby_mode = 2131493970;
		public static final int start = 2131493971;
		public static final int starting_app = 2131493972;
		public static final int starting_application = 2131493973;
		public static final int starting_install = 2131493974;
		public static final int starting_rescue_app = 2131493975;
		public static final int status_bar_notification_info_overflow = 2131493976;
		public static final int stay_on_screen_during_install = 2131493977;
		public static final int still_image_mode = 2131493978;
		public static final int still_loading = 2131493979;
		public static final int still_trying = 2131493980;
		public static final int stills_interval = 2131493981;
		public static final int stills_interval_during_motion = 2131493982;
		public static final int stills_mode = 2131493983;
		public static final int stop = 2131493984;
		public static final int stop_recording = 2131493985;
		public static final int stopped_low_memory_restart = 2131493986;
		public static final int stopping_application = 2131493987;
		public static final int stopping_existing_app = 2131493988;
		public static final int stopping_rescue_app = 2131493989;
		public static final int storage_mode = 2131493990;
		public static final int stream_cannot_be_opened = 2131493991;
		public static final int stream_cannot_be_parsed = 2131493992;
		public static final int stream_duration_not_found = 2131493993;
		public static final int streaming_closed_new_session = 2131493994;
		public static final int streaming_use_data_allowance = 2131493995;
		public static final int streaming_video = 2131493996;
		public static final int submit_clip = 2131493997;
		public static final int submit_clip_public = 2131493998;
		public static final int submit_to_clip_chart = 2131493999;
		public static final int subscriber = 2131494000;
		public static final int success = 2131494001;
		public static final int suggest_new_category = 2131494002;
		public static final int summary_check_list = 2131494003;
		public static final int sunday = 2131494004;
		public static final int superzoom = 2131494005;
		public static final int superzoom_enabled = 2131494006;
		public static final int superzoom_unavailable = 2131494007;
		public static final int support = 2131494008;
		public static final int support_and_tutorials = 2131494009;
		public static final int sure_log_in_facebook = 2131494010;
		public static final int sure_want_to_continue = 2131494011;
		public static final int switch_camera = 2131494012;
		public static final int t_ = 2131494013;
		public static final int talk = 2131494014;
		public static final int talk_here = 2131494015;
		public static final int tap_m_menu_events = 2131494016;
		public static final int tap_to_install = 2131494017;
		public static final int tell_a_friend = 2131494018;
		public static final int terms = 2131494019;
		/**
		 * The offset of 206 from the privacy_policy_url block to this block comes from the 8
		 * privacy entries plus the 198 entries declared between the two blocks. 8 + 198 gives 206,
		 * so terms_url is 2131494020.
		 */
		public static final int terms_url = 2131494020;
		public static final int terms_url_cctv = 2131494021;
		public static final int terms_url_epcom = 2131494022;
		public static final int terms_url_lincoln = 2131494023;
		public static final int terms_url_pro = 2131494024;
		public static final int terms_url_pro_manager = 2131494025;
		public static final int terms_url_sitesec = 2131494026;
		public static final int terms_url_ssi = 2131494027;
		public static final int test = 2131494028;
		public static final int test_network_speed = 2131494029;
		public static final int testing_upload_speed = 2131494030;
		public static final int text_welcome_screen_line1 = 2131494031;
		public static final int text_welcome_screen_line2 = 2131494032;
		public static final int the_purchase_was_unsuccessful = 2131494033;
		public static final int theres_a_problem = 2131494034;
		public static final int theres_more = 2131494035;
		public static final int thermal = 2131494036;
		public static final int this_app_requires_cctv = 2131494037;
		public static final int this_app_requires_lincoln = 2131494038;
		public static final int this_app_requires_sitesec = 2131494039;
		public static final int this_app_requires_ssi = 2131494040;
		public static final int this_cannot_be_undone = 2131494041;
		public static final int this_date_data_usage_reset = 2131494042;
		public static final int this_device = 2131494043;
		public static final int this_device_brackets = 2131494044;
		public static final int thursday = 2131494045;
		public static final int time_delay = 2131494046;
		public static final int timeout = 2131494047;
		public static final int tip_device_same_network = 2131494048;
		public static final int to_change_cancel_subscription = 2131494049;
		public static final int to_change_your_subscription = 2131494050;
		public static final int to_enable_cloud_recording = 2131494051;
		public static final int to_use_spare_device = 2131494052;
		public static final int today = 2131494053;
		public static final int torch = 2131494054;
		public static final int torch_on_only_with_camera = 2131494055;
		public static final int torch_on_timer = 2131494056;
		public static final int total_available = 2131494057;
		public static final int total_installed = 2131494058;
		public static final int total_viewers = 2131494059;
		public static final int transaction_error = 2131494060;
		public static final int transaction_failed = 2131494061;
		public static final int transmitting___ = 2131494062;
		public static final int trigger_alarm_output = 2131494063;
		public static final int trigger_type = 2131494064;
		public static final int tuesday = 2131494065;
		public static final int turn_torch_on_after_sound = 2131494066;
		public static final int tutorial = 2131494067;
		public static final int tutorial_video_url = 2131494068;
		public static final int tutorial_videos = 2131494069;
		public static final int tutorial_videos_upper = 2131494070;
		public static final int unable_make_clip_public = 2131494071;
		public static final int unable_stop_facebook_live = 2131494072;
		public static final int unable_to_apply_all = 2131494073;
		public static final int unable_to_setup_scaler = 2131494074;
		public static final int unhide = 2131494075;
		public static final int uninstalling_existing_app = 2131494076;
		public static final int uninstalling_rescue_app = 2131494077;
		public static final int units = 2131494078;
		public static final int unknown = 2131494079;
		public static final int unknown_email_password = 2131494080;
		public static final int unknown_error = 2131494081;
		public static final int unknown_token_problem = 2131494082;
		public static final int unknown_user_password = 2131494083;
		public static final int unknown_username_password = 2131494084;
		public static final int unlimited = 2131494085;
		public static final int unlimited_cameras = 2131494086;
		public static final int unlimited_cameras_simultaneously = 2131494087;
		public static final int unlimited_cameras_value = 2131494088;
		public static final int unshare = 2131494089;
		public static final int unsupported = 2131494090;
		public static final int unsupported_camera = 2131494091;
		public static final int untitled = 2131494092;
		public static final int up_to_value_cameras = 2131494093;
		public static final int update = 2131494094;
		public static final int update_app_best_functionality = 2131494095;
		public static final int update_available = 2131494096;
		public static final int update_available_tap_install = 2131494097;
		public static final int update_camera_url = 2131494098;
		public static final int update_device_ios7 = 2131494099;
		public static final int update_failed = 2131494100;
		public static final int update_pelvilor_start_streaming = 2131494101;
		public static final int update_pelvilor_use_feature = 2131494102;
		public static final int update_required = 2131494103;
		public static final int update_schedule = 2131494104;
		public static final int update_to_ios_10 = 2131494105;
		public static final int updating_please_wait = 2131494106;
		public static final int updating_your_account = 2131494107;
		public static final int upgrade_now = 2131494108;
		public static final int upgrade_to_view = 2131494109;
		public static final int upgrade_upper = 2131494110;
		public static final int upgrade_view_this_event = 2131494111;
		public static final int upload_2mb_video = 2131494112;
		public static final int upto_value_cameras_simultaneously = 2131494113;
		public static final int usage = 2131494114;
		public static final int usage_exceeded = 2131494115;
		public static final int use_bottom_microphone = 2131494116;
		public static final int user_not_logged_in = 2131494117;
		public static final int username = 2131494118;
		public static final int username_ = 2131494119;
		public static final int username_dvr = 2131494120;
		public static final int username_password_no_longer_valid = 2131494121;
		public static final int using_ucl_common_multimedia_library = 2131494122;
		/**
		 * The seven value_ entries take 2131494123 to 2131494129, in the same one-step sequence as
		 * their neighbours.
		 */
		public static final int value_cameras_value = 2131494123;
		public static final int value_days = 2131494124;
		public static final int value_days_cloud_recording = 2131494125;
		public static final int value_hours = 2131494126;
		public static final int value_hours_cloud_recording = 2131494127;
		public static final int value_hours_recording = 2131494128;
		public static final int value_views = 2131494129;
		public static final int verifying_install = 2131494130;
		public static final int version = 2131494131;
		public static final int very_good_lower_better = 2131494132;
		public static final int very_high_600k = 2131494133;
		public static final int very_low_100k = 2131494134;
		public static final int video = 2131494135;
		public static final int video_codec_not_found = 2131494136;
		public static final int video_codec_not_opened = 2131494137;
		public static final int video_page_links_file = 2131494138;
		public static final int video_quality = 2131494139;
		public static final int video_quality_capitalised = 2131494140;
		public static final int video_resolution = 2131494141;
		public static final int video_saved_camera_roll = 2131494142;
		public static final int video_saved_youtube_channel = 2131494143;
		public static final int video_securely_saved = 2131494144;
		public static final int video_stream_not_found = 2131494145;
		public static final int view = 2131494146;
		public static final int view_camera_password = 2131494147;
		public static final int view_cameras = 2131494148;
		public static final int view_demo = 2131494149;
		public static final int view_event_upgrade_account = 2131494150;
		public static final int viewer = 2131494151;
		public static final int visual = 2131494152;
		public static final int waiting = 2131494153;
		public static final int waiting_for_approval = 2131494154;
		public static final int waiting_for_camera_restart = 2131494155;
		public static final int waiting_for_motion = 2131494156;
		public static final int waiting_for_password = 2131494157;
		public static final int waiting_for_recorder_restart = 2131494158;
		public static final int warning = 2131494159;
		public static final int warning___ = 2131494160;
		public static final int we_supply_equipment = 2131494161;
		public static final int web_page_error = 2131494162;
		public static final int wednesday = 2131494163;
		public static final int what_is_cloud_recording = 2131494164;
		public static final int what_was_found = 2131494165;
		public static final int whats_happening = 2131494166;
		public static final int who_you_installing_for = 2131494167;
		public static final int wifi_data_usage = 2131494168;
		public static final int wifi_required = 2131494169;
		public static final int wifi_video_quality = 2131494170;
		public static final int will_appear_new_device = 2131494171;
		public static final int will_stop_events_recorded = 2131494172;
		public static final int wont_work_with_oem = 2131494173;
		public static final int work_for_pelvilor = 2131494174;
		public static final int xvr_finished_installing_cannot_connect = 2131494175;
		public static final int yes = 2131494176;
		public static final int yesterday = 2131494177;
		public static final int you_already_have_subscription = 2131494178;
		public static final int you_not_logged_in = 2131494179;
		public static final int you_tube = 2131494180;
		public static final int youtube_share_completed = 2131494181;
		public static final int youtube_share_error = 2131494182;
		/**
		 * zone_updated, at 2131494183, closes the run: 1320 text ids in all, at positions 0 to
		 * 1319. It lies 15989464 below Integer.MAX_VALUE, so the int type leaves room for later
		 * entries above it.
		 */
		public static final int zone_updated = 2131494183;


		
	} // StringResourceIds


	// ############################################
	// DrawableResourceIds
	// ############################################
	public static final class DrawableResourceIds
	{


		// ############################################
		// STATIC CONSTANT VALUES
		// ############################################
		
		public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
		/**
		 * abc_ab_share_pack_mtrl_alpha, just above, holds the lowest drawable id, 2131230726. Each
		 * later entry adds one, so position equals value minus 2131230726; this line is
		 * 2131230727, position 1. Every drawable id is below the lowest text id, 2131492864, so
		 * the two holders share no value. Both kinds are still plain int, however, and passing a
		 * text id where a drawable id is expected compiles without complaint.
		 */
		public static final int abc_action_bar_item_background_material = 2131230727;
		public static final int abc_btn_borderless_material = 2131230728;
		public static final int abc_btn_check_material = 2131230729;
		public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
		public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
		public static final int abc_btn_colored_material = 2131230732;
		public static final int abc_btn_default_mtrl_shape = 2131230733;
		public static final int abc_btn_radio_material = 2131230734;
		public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
		public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
		public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
		public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
		public static final int abc_cab_background_internal_bg = 2131230739;
		public static final int abc_cab_background_top_material = 2131230740;
		public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
		public static final int abc_control_background_material = 2131230742;
		public static final int abc_dialog_material_background = 2131230743;
		public static final int abc_edit_text_material = 2131230744;
		public static final int abc_ic_ab_back_material = 2131230745;
		public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
		public static final int abc_ic_clear_material = 2131230747;
		public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
		public static final int abc_ic_go_search_api_material = 2131230749;
		public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
		public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
		public static final int abc_ic_menu_overflow_material = 2131230752;
		public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
		public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
		public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
		public static final int abc_ic_search_api_material = 2131230756;
		public static final int abc_ic_star_black_16dp = 2131230757;
		public static final int abc_ic_star_black_36dp = 2131230758;
		public static final int abc_ic_star_black_48dp = 2131230759;
		public static final int abc_ic_star_half_black_16dp = 2131230760;
		public static final int abc_ic_star_half_black_36dp = 2131230761;
		public static final int abc_ic_star_half_black_48dp = 2131230762;
		public static final int abc_ic_voice_search_api_material = 2131230763;
		public static final int abc_item_background_holo_dark = 2131230764;
		public static final int abc_item_background_holo_light = 2131230765;
		public static final int abc_list_divider_mtrl_alpha = 2131230766;
		public static final int abc_list_focused_holo = 2131230767;
		public static final int abc_list_longpressed_holo = 2131230768;
		public static final int abc_list_pressed_holo_dark = 2131230769;
		public static final int abc_list_pressed_holo_light = 2131230770;
		public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
		public static final int abc_list_selector_background_transition_holo_light = 2131230772;
		public static final int abc_list_selector_disabled_holo_dark = 2131230773;
		public static final int abc_list_selector_disabled_holo_light = 2131230774;
		public static final int abc_list_selector_holo_dark = 2131230775;
		public static final int abc_list_selector_holo_light = 2131230776;
		public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
		public static final int abc_popup_background_mtrl_mult = 2131230778;
		public static final int abc_ratingbar_indicator_material = 2131230779;
		public static final int abc_ratingbar_material = 2131230780;
		public static final int abc_ratingbar_small_material = 2131230781;
		public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
		public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
		public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
		public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
		public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
		public static final int abc_seekbar_thumb_material = 2131230787;
		public static final int abc_seekbar_tick_mark_material = 2131230788;
		public static final int abc_seekbar_track_material = 2131230789;
		public static final int abc_spinner_mtrl_am_alpha = 2131230790;
		public static final int abc_spinner_textfield_background_material = 2131230791;
		public static final int abc_switch_thumb_material = 2131230792;
		public static final int abc_switch_track_mtrl_alpha = 2131230793;
		public static final int abc_tab_indicator_material = 2131230794;
		public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
		public static final int abc_text_cursor_material = 2131230796;
		public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
		public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
		public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
		public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
		public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
		public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
		public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
		public static final int abc_textfield_default_mtrl_alpha = 2131230804;
		public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
		public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
		public static final int abc_textfield_search_material = 2131230807;
		public static final int abc_vector_test = 2131230808;
		/**
		 * add_cameras_image, at 2131230809 (position 83), is the first entry after the unbroken
		 * run of 83 abc_ entries, 2131230726 to 2131230808.
		 */
		public static final int add_cameras_image = 2131230809;
		public static final int android_pelvilor_icon = 2131230810;
		public static final int android_share_button = 2131230811;
		/**
		 * The four arrowleft variants take 2131230812 to 2131230815. arrowleft2 comes before
		 * arrowleft_old because the digit 2 sorts before the underscore.
		 */
		public static final int arrowleft = 2131230812;
		public static final int arrowleft2 = 2131230813;
		public static final int arrowleft_old = 2131230814;
		public static final int arrowleft_slim = 2131230815;
		public static final int avd_hide_password = 2131230816;
		public static final int avd_show_password = 2131230817;
		public static final int backbutton = 2131230818;
		/**
		 * The battery entries start here at 2131230819 and run for 30 lines, to battery_red_20 at
		 * 2131230848. Each colour group inside is consecutive, but the levels are uneven:
		 * battery_black_ covers 30 to 90 in tens plus full, while battery_green_ has only 30, 50,
		 * 70 and 90. Code that picks an icon from a charge level must map each level to a named
		 * constant rather than add a step to a base value.
		 */
		public static final int battery_40_percent = 2131230819;
		public static final int battery_60_percent = 2131230820;
		public static final int battery_80_percent = 2131230821;
		public static final int battery_black_30 = 2131230822;
		public static final int battery_black_40 = 2131230823;
		public static final int battery_black_50 = 2131230824;
		public static final int battery_black_60 = 2131230825;
		public static final int battery_black_70 = 2131230826;
		public static final int battery_black_80 = 2131230827;
		public static final int battery_black_90 = 2131230828;
		public static final int battery_black_full = 2131230829;
		public static final int battery_empty = 2131230830;
		public static final int battery_full = 2131230831;
		public static final int battery_green_30 = 2131230832;
		public static final int battery_green_50 = 2131230833;
		public static final int battery_green_70 = 2131230834;
		public static final int battery_green_90 = 2131230835;
		/**
		 * The eleven battery_greyed_out_ entries take 2131230836 to 2131230846 and are ordered by
		 * characters, not by number: _100 sits at 2131230838, between _10 (2131230837) and _20
		 * (2131230839). A mapping of base plus level divided by ten would send 100 to 2131230846,
		 * which is _90.
		 */
		public static final int battery_greyed_out_0 = 2131230836;
		public static final int battery_greyed_out_10 = 2131230837;
		public static final int battery_greyed_out_100 = 2131230838;
		public static final int battery_greyed_out_20 = 2131230839;
		public static final int battery_greyed_out_30 = 2131230840;
		public static final int battery_greyed_out_40 = 2131230841;
		public static final int battery_greyed_out_50 = 2131230842;
		public static final int battery_greyed_out_60 = 2131230843;
		public static final int battery_greyed_out_70 = 2131230844;
		public static final int battery_greyed_out_80 = 2131230845;
		public static final int battery_greyed_out_90 = 2131230846;
		/**
		 * battery_red_10 and battery_red_20 (2131230847, 2131230848) cover only the two lowest
		 * levels, so a red icon for any other level has no constant here.
		 */
		public static final int battery_red_10 = 2131230847;
		public static final int battery_red_20 = 2131230848;
		public static final int beta_testing_icon = 2131230849;
		public static final int bg_rounded = 2131230850;
		public static final int bg_rounded_gray = 2131230851;
		public static final int bg_rounded_teninch = 2131230852;
		public static final int black_arrow = 2131230853;
		public static final int black_arrow_next = 2131230854;
		public static final int black_arrow_prev = 2131230855;
		public static final int blue_download = 2131230856;
		public static final int blue_download_new = 2131230857;
		public static final int bluepassive = 2131230858;
		public static final int bottom_logo = 2131230859;
		public static final int burglar = 2131230860;
		public static final int burglar_black = 2131230861;
		public static final int burglar_orange = 2131230862;
		public static final int burglar_white = 2131230863;
		public static final int button_round_shadow = 2131230864;
		public static final int button_text_color = 2131230865;
		/**
		 * calendar here, 2131230866, shares its name with the text entry calendar (2131493079).
		 * Drawable and text constants with equal names never have equal values, because the
		 * drawable run ends below the text run.
		 */
		public static final int calendar = 2131230866;
		public static final int calendar_clear = 2131230867;
		public static final int cam_installer_intro = 2131230868;
		public static final int catonawire = 2131230869;
		public static final int cctv_connect_logo = 2131230870;
		public static final int chalk_arrow = 2131230871;
		public static final int chalk_arrow_opposite = 2131230872;
		public static final int charger = 2131230873;
		public static final int charging_greyed_out = 2131230874;
		public static final int checkbox_selector = 2131230875;
		public static final int circle_1_2x = 2131230876;
		public static final int circle_2_2x = 2131230877;
		public static final int circle_3_2x = 2131230878;
		public static final int circle_download = 2131230879;
		public static final int circle_x = 2131230880;
		public static final int cloud_filled_grey = 2131230881;
		public static final int cloud_grey = 2131230882;
		public static final int cloud_orange = 2131230883;
		public static final int cloud_tick = 2131230884;
		/**
		 * The 18 com_facebook_ drawable entries span 2131230885 to 2131230902.
		 * common_full_open_on_phone follows at 2131230903, then the common_google_signin_btn_
		 * entries.
		 */
		public static final int com_facebook_button_background = 2131230885;
		public static final int com_facebook_button_icon = 2131230886;
		public static final int com_facebook_button_like_background = 2131230887;
		public static final int com_facebook_button_like_icon_selected = 2131230888;
		public static final int com_facebook_button_login_silver_background = 2131230889;
		public static final int com_facebook_button_send_background = 2131230890;
		public static final int com_facebook_button_send_icon = 2131230891;
		public static final int com_facebook_close = 2131230892;
		public static final int com_facebook_profile_picture_blank_portrait = 2131230893;
		public static final int com_facebook_profile_picture_blank_square = 2131230894;
		public static final int com_facebook_tooltip_black_background = 2131230895;
		public static final int com_facebook_tooltip_black_bottomnub = 2131230896;
		public static final int com_facebook_tooltip_black_topnub = 2131230897;
		public static final int com_facebook_tooltip_black_xout = 2131230898;
		public static final int com_facebook_tooltip_blue_background = 2131230899;
		public static final int com_facebook_tooltip_blue_bottomnub = 2131230900;
		public static final int com_facebook_tooltip_blue_topnub = 2131230901;
		public static final int com_facebook_tooltip_blue_xout = 2131230902;
		public static final int common_full_open_on_phone = 2131230903;
		/**
		 * The 18 common_google_signin_btn_ entries, 2131230904 to 2131230921, split into an icon
		 * half and a text half of nine each, in the same order: a dark set, a disabled entry, then
		 * a light set. A text entry is the matching icon entry plus 9; for example, 2131230904
		 * pairs with 2131230913.
		 */
		public static final int common_google_signin_btn_icon_dark = 2131230904;
		public static final int common_google_signin_btn_icon_dark_focused = 2131230905;
		public static final int common_google_signin_btn_icon_dark_normal = 2131230906;
		public static final int common_google_signin_btn_icon_dark_normal_background = 2131230907;
		public static final int common_google_signin_btn_icon_disabled = 2131230908;
		public static final int common_google_signin_btn_icon_light = 2131230909;
		public static final int common_google_signin_btn_icon_light_focused = 2131230910;
		public static final int common_google_signin_btn_icon_light_normal = 2131230911;
		public static final int common_google_signin_btn_icon_light_normal_background = 2131230912;
		public static final int common_google_signin_btn_text_dark = 2131230913;
		public static final int common_google_signin_btn_text_dark_focused = 2131230914;
		public static final int common_google_signin_btn_text_dark_normal = 2131230915;
		public static final int common_google_signin_btn_text_dark_normal_background = 2131230916;
		public static final int common_google_signin_btn_text_disabled = 2131230917;
		public static final int common_google_signin_btn_text_light = 2131230918;
		public static final int common_google_signin_btn_text_light_focused = 2131230919;
		public static final int common_google_signin_btn_text_light_normal = 2131230920;
		public static final int common_google_signin_btn_text_light_normal_background = 2131230921;
		public static final int design_bottom_navigation_item_background = 2131230922;
		public static final int design_fab_background = 2131230923;
		public static final int design_ic_visibility = 2131230924;
		public static final int design_ic_visibility_off = 2131230925;
		public static final int design_password_eye = 2131230926;
		public static final int design_snackbar_background = 2131230927;
		public static final int download_button = 2131230928;
		public static final int download_materials = 2131230929;
		public static final int dvr_pic = 2131230930;
		public static final int edit_box_background = 2131230931;
		public static final int edit_pen = 2131230932;
		public static final int edit_text_background = 2131230933;
		public static final int edit_text_background_for_installers = 2131230934;
		public static final int emailbold = 2131230935;
		public static final int emaillogin = 2131230936;
		public static final int envelope = 2131230937;
		public static final int epcom_logo = 2131230938;
		public static final int extra_wide_large_landscape_cops_graphic = 2131230939;
		public static final int facebg = 2131230940;
		public static final int facebook_go_live_big_button = 2131230941;
		public static final int facebook_logo = 2131230942;
		public static final int facebookbold = 2131230943;
		public static final int facebooklogin = 2131230944;
		public static final int fb_live_off = 2131230945;
		public static final int fb_live_on = 2131230946;
		public static final int finish_stream_button = 2131230947;
		public static final int gallery_image = 2131230948;
		public static final int garbage_bin = 2131230949;
		public static final int googleg_disabled_color_18 = 2131230950;
		public static final int googleg_standard_color_18 = 2131230951;
		public static final int goto_facebook_button = 2131230952;
		public static final int greyarrow = 2131230953;
		public static final int grid_icon = 2131230954;
		public static final int grid_pure_icon = 2131230955;
		public static final int hikvision_cameras = 2131230956;
		public static final int hikvision_intro = 2131230957;
		public static final int hockeyapp_btn_background = 2131230958;
		public static final int home_icon = 2131230959;
		public static final int ic_action_overflow = 2131230960;
		public static final int ic_action_refresh = 2131230961;
		public static final int ic_add_black_24dp = 2131230962;
		public static final int ic_arrow_down = 2131230963;
		public static final int ic_arrow_left = 2131230964;
		public static final int ic_arrow_right = 2131230965;
		public static final int ic_arrow_up = 2131230966;
		public static final int ic_delete_black_24dp = 2131230967;
		public static final int ic_launcher = 2131230968;
		public static final int ic_stat_notification = 2131230969;
		public static final int ic_view_list_white_24dp = 2131230970;
		public static final int ic_view_module_white_24dp = 2131230971;
		public static final int icon_add_category = 2131230972;
		public static final int info_icon = 2131230973;
		public static final int installer_logo = 2131230974;
		public static final int installer_tut_arrow = 2131230975;
		public static final int installer_tut_cam = 2131230976;
		public static final int installer_tut_cloud_orange = 2131230977;
		public static final int installer_tut_cloud_white = 2131230978;
		public static final int installer_tut_lock = 2131230979;
		public static final int installer_tut_mail_one = 2131230980;
		public static final int installer_tut_mail_two = 2131230981;
		public static final int installer_tut_papers = 2131230982;
		public static final int installer_tut_tab_indicator_selected = 2131230983;
		public static final int installer_tut_tab_selector = 2131230984;
		public static final int intro_pelvilor_thumb = 2131230985;
		public static final int intro_overview_thumb = 2131230986;
		public static final int intro_thumb_glow = 2131230987;
		public static final int iphone_graphic = 2131230988;
		public static final int iphone_graphic_branded = 2131230989;
		public static final int iphone_graphic_no_hikvision = 2131230990;
		public static final int kids = 2131230991;
		public static final int kindle_grey_button = 2131230992;
		public static final int kindle_orange_button = 2131230993;
		public static final int large_landscape_cops_graphic = 2131230994;
		public static final int large_portrait_cop_graphic = 2131230995;
		public static final int list_icon = 2131230996;
		public static final int login_with_facebook_button = 2131230997;
		public static final int loginbarbottom = 2131230998;
		public static final int loginbarlong = 2131230999;
		public static final int loginbarlongbold = 2131231000;
		public static final int loginbarmiddle = 2131231001;
		public static final int loginbartop = 2131231002;
		public static final int loginbold = 2131231003;
		public static final int loginbutton = 2131231004;
		public static final int loginshort = 2131231005;
		public static final int logout = 2131231006;
		public static final int logoutbold = 2131231007;
		public static final int logoutbutton = 2131231008;
		public static final int logoutcenter = 2131231009;
		/**
		 * mail, at 2131231010, is distinct from the text constant Mail (2131492871) both by case
		 * and by holder.
		 */
		public static final int mail = 2131231010;
		public static final int mailbox_trans = 2131231011;
		public static final int mailboxred = 2131231012;
		public static final int pelvilor = 2131231013;
		public static final int pelvilor_black_button_new = 2131231014;
		public static final int pelvilor_black_button_new_2 = 2131231015;
		public static final int pelvilor_black_button_wide = 2131231016;
		public static final int pelvilor_blue_button = 2131231017;
		public static final int pelvilor_blue_button_new = 2131231018;
		public static final int pelvilor_blue_button_new_2 = 2131231019;
		public static final int pelvilor_button_black = 2131231020;
		public static final int pelvilor_button_green = 2131231021;
		public static final int pelvilor_button_green_darker = 2131231022;
		public static final int pelvilor_button_green_lighter = 2131231023;
		public static final int pelvilor_button_grey = 2131231024;
		public static final int pelvilor_button_orange_passive = 2131231025;
		public static final int pelvilor_logo = 2131231026;
		public static final int pelvilor_orange_long_button = 2131231027;
		public static final int pelvilor_red_button_new = 2131231028;
		public static final int pelvilor_red_button_new_2 = 2131231029;
		public static final int manythinglogo = 2131231030;
		public static final int manythingman = 2131231031;
		public static final int manythingman_white = 2131231032;
		public static final int mask = 2131231033;
		public static final int mcv_action_next = 2131231034;
		public static final int mcv_action_previous = 2131231035;
		public static final int media_full = 2131231036;
		public static final int media_minimize = 2131231037;
		public static final int media_pause = 2131231038;
		public static final int media_play = 2131231039;
		public static final int messenger_bubble_large_blue = 2131231040;
		public static final int messenger_bubble_large_white = 2131231041;
		public static final int messenger_bubble_small_blue = 2131231042;
		public static final int messenger_bubble_small_white = 2131231043;
		public static final int messenger_button_blue_bg_round = 2131231044;
		public static final int messenger_button_blue_bg_selector = 2131231045;
		public static final int messenger_button_send_round_shadow = 2131231046;
		public static final int messenger_button_white_bg_round = 2131231047;
		public static final int messenger_button_white_bg_selector = 2131231048;
		public static final int mic_button = 2131231049;
		public static final int microphone_black = 2131231050;
		public static final int microphone_white = 2131231051;
		public static final int move_cell = 2131231052;
		public static final int move_remove_separator = 2131231053;
		public static final int mp4_file = 2131231054;
		public static final int navigation_empty_icon = 2131231055;
		/**
		 * nocam_black, nocam_red and nocam_white take 2131231056 to 2131231058, in that colour
		 * order. nosound_ repeats the order at 2131231061 to 2131231063, and still_ at 2131231129
		 * to 2131231131. rec_ inserts rec_red_new between red and white, so its white is at
		 * 2131231096 rather than two after black at 2131231093.
		 */
		public static final int nocam_black = 2131231056;
		public static final int nocam_red = 2131231057;
		public static final int nocam_white = 2131231058;
		public static final int nocamera = 2131231059;
		public static final int nophoto = 2131231060;
		public static final int nosound_black = 2131231061;
		public static final int nosound_red = 2131231062;
		public static final int nosound_white = 2131231063;
		public static final int not_charging = 2131231064;
		public static final int not_charging_greyed_out = 2131231065;
		/**
		 * The notification_ entries take 2131231066 to 2131231076, with
		 * notify_panel_notification_icon_bg following at 2131231077.
		 */
		public static final int notification_action_background = 2131231066;
		public static final int notification_bg = 2131231067;
		public static final int notification_bg_low = 2131231068;
		public static final int notification_bg_low_normal = 2131231069;
		public static final int notification_bg_low_pressed = 2131231070;
		public static final int notification_bg_normal = 2131231071;
		public static final int notification_bg_normal_pressed = 2131231072;
		public static final int notification_icon_background = 2131231073;
		public static final int notification_template_icon_bg = 2131231074;
		public static final int notification_template_icon_low_bg = 2131231075;
		public static final int notification_tile_bg = 2131231076;
		public static final int notify_panel_notification_icon_bg = 2131231077;
		public static final int orange_audio = 2131231078;
		public static final int orange_share = 2131231079;
		public static final int orange_share_new = 2131231080;
		public static final int orange_talk = 2131231081;
		public static final int padlock = 2131231082;
		public static final int pauseiconshadow = 2131231083;
		public static final int pets_and_cops_graphic = 2131231084;
		public static final int playicon = 2131231085;
		public static final int playiconshadow = 2131231086;
		public static final int playiconwhite = 2131231087;
		public static final int point_down = 2131231088;
		public static final int popup_window_transparent = 2131231089;
		public static final int portal = 2131231090;
		public static final int radio_checked = 2131231091;
		public static final int radio_unchecked = 2131231092;
		public static final int rec_black = 2131231093;
		public static final int rec_red = 2131231094;
		public static final int rec_red_new = 2131231095;
		public static final int rec_white = 2131231096;
		public static final int record_off = 2131231097;
		public static final int record_on = 2131231098;
		public static final int record_on_glow = 2131231099;
		public static final int redpassive = 2131231100;
		/**
		 * The four refreshicon entries take 2131231101 to 2131231104. The unsuffixed name comes
		 * first because it is a prefix of the others.
		 */
		public static final int refreshicon = 2131231101;
		public static final int refreshicon_new = 2131231102;
		public static final int refreshicon_old = 2131231103;
		public static final int refreshicon_white = 2131231104;
		public static final int remove_cell = 2131231105;
		public static final int replayiconshadow = 2131231106;
		public static final int round = 2131231107;
		public static final int s01_exclamation = 2131231108;
		public static final int s02_diagram = 2131231109;
		public static final int s03_circle = 2131231110;
		public static final int s03_option1 = 2131231111;
		public static final int s03_option2 = 2131231112;
		public static final int s05_wifi = 2131231113;
		public static final int s06_list = 2131231114;
		public static final int s06_tick = 2131231115;
		public static final int selector_pickerview_btn = 2131231116;
		/**
		 * settings (2131231117) and its variants run to settingsred_new at 2131231122.
		 * settings_white (2131231119) comes before settingsorange (2131231120) because the
		 * underscore sorts before lower-case letters.
		 */
		public static final int settings = 2131231117;
		public static final int settings_dark_grey = 2131231118;
		public static final int settings_white = 2131231119;
		public static final int settingsorange = 2131231120;
		public static final int settingsred = 2131231121;
		public static final int settingsred_new = 2131231122;
		public static final int shadow = 2131231123;
		public static final int share_button = 2131231124;
		public static final int share_link = 2131231125;
		public static final int speaker_black = 2131231126;
		public static final int speaker_white = 2131231127;
		public static final int star_favourite = 2131231128;
		public static final int still_black = 2131231129;
		public static final int still_red = 2131231130;
		public static final int still_white = 2131231131;
		public static final int stopwatch = 2131231132;
		public static final int stopwatch_white = 2131231133;
		public static final int store_boy_pad = 2131231134;
		public static final int store_cloud = 2131231135;
		public static final int swap_camera = 2131231136;
		public static final int tab_indicator_default = 2131231137;
		public static final int tab_indicator_selected = 2131231138;
		public static final int tab_selector = 2131231139;
		public static final int thick_android_share_button = 2131231140;
		public static final int thumbs_up = 2131231141;
		public static final int thumbs_up_greyed = 2131231142;
		/**
		 * tick_box_ticked, tick_box_unticked, tickbox and tickbox_ticked take 2131231143 to
		 * 2131231146. They are four separate constants with near-identical names, and a mix-up
		 * between them compiles.
		 */
		public static final int tick_box_ticked = 2131231143;
		public static final int tick_box_unticked = 2131231144;
		public static final int tickbox = 2131231145;
		public static final int tickbox_ticked = 2131231146;
		public static final int tooltip_frame_dark = 2131231147;
		public static final int tooltip_frame_light = 2131231148;
		public static final int tutorial_thumb_glow = 2131231149;
		public static final int update_now_button = 2131231150;
		public static final int upgrade_button = 2131231151;
		public static final int upload_arrow = 2131231152;
		public static final int video1_thumb = 2131231153;
		public static final int video2_thumb = 2131231154;
		public static final int viewerbarbold = 2131231155;
		public static final int viewerbarcenter = 2131231156;
		public static final int viewrbar = 2131231157;
		public static final int whitearrow = 2131231158;
		public static final int whitebg = 2131231159;
		/**
		 * yellow_star_favourite closes the drawable run at 2131231160, position 434, so this
		 * holder declares 435 ids. The gap up to the first text id, 2131492864, is 261704. New
		 * drawable ids placed above 2131231160 stay clear of the text range as long as each value
		 * remains unique.
		 */
		public static final int yellow_star_favourite = 2131231160;


		
	} // DrawableResourceIds






} // PelvilorViewerResourceIds
