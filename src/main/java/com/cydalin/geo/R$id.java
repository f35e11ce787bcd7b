package com.cydalin.geo;

/**
 * Holds the integer IDs of the views declared in the app's layouts, one field per view ID name.
 * Code passes them to calls such as findViewById or compares them with View.getId. Each value has
 * to equal the ID stored for that name in the app's resource table. If a number here is changed,
 * lookups return a different view or none, with no error at compile time.
 */
public final class R$id {
    /**
     * Values follow the platform's resource ID layout. The top byte is the package, the next byte
     * is the resource type, and the low 16 bits are the entry index. For example, 2131230727 is
     * 0x7F080007: package 0x7F, type 0x08, entry 7. All fields in this class share the 0x7F08
     * prefix. Platform code treats 0 as "no resource", so none of these IDs is 0.
     */
    public static int Image_crown = 2131230727;
    /**
     * Image_share (2131230728), btnShare (2131230839), btn_share (2131230852) and image_share
     * (2131231131) are four separate IDs. Each one finds only the view declared with that exact
     * name. They cannot be swapped for one another, even if the views look alike.
     */
    public static int Image_share = 2131230728;
    /**
     * The numbers rise in the same order as the names sort, but they are not contiguous. For
     * example, this entry follows 2131230728 and is 2131230741. Gaps in the sequence do not mean
     * an ID is free to reuse. A new value must not repeat an existing one, or two views would
     * answer the same lookup.
     */
    public static int about_text_2 = 2131230741;
    public static int about_text_3 = 2131230742;
    public static int about_version = 2131230743;
    public static int account_layout = 2131230778;
    public static int account_name_tip = 2131230779;
    public static int accout_right = 2131230780;
    public static int add_more_geofence = 2131230801;
    public static int add_places = 2131230802;
    public static int all_checkbox = 2131230808;
    public static int ask_button = 2131230815;
    public static int ask_content = 2131230816;
    public static int ask_title = 2131230817;
    public static int battery_progress = 2131230826;
    public static int bg_image = 2131230829;
    public static int bind_tips = 2131230830;
    public static int bottom_info_layout = 2131230833;
    public static int bottom_layout = 2131230834;
    public static int braking_bar_view = 2131230836;
    public static int braking_info = 2131230837;
    public static int braking_label = 2131230838;
    /**
     * btnShare uses camel case, while its neighbours use underscores. It is its own ID, not an
     * alias of btn_share.
     */
    public static int btnShare = 2131230839;
    public static int btn_buy = 2131230840;
    public static int btn_camera = 2131230841;
    public static int btn_cancel = 2131230842;
    public static int btn_close = 2131230843;
    public static int btn_continue = 2131230844;
    public static int btn_create = 2131230845;
    public static int btn_footprint = 2131230846;
    public static int btn_footprint_shadow = 2131230847;
    public static int btn_photo = 2131230848;
    public static int btn_purchase = 2131230849;
    public static int btn_report = 2131230850;
    public static int btn_report_shadow = 2131230851;
    public static int btn_share = 2131230852;
    public static int btn_submit = 2131230853;
    public static int btn_understand = 2131230854;
    public static int btn_zoom_in = 2131230855;
    public static int btn_zoom_out = 2131230856;
    /**
     * button2 and button_action are adjacent in name but not in value (2131230857, then
     * 2131230859). Keep each number exactly as it is, not renumbered to close the gap.
     */
    public static int button2 = 2131230857;
    public static int button_action = 2131230859;
    public static int button_add = 2131230860;
    public static int button_add_geofence = 2131230861;
    public static int button_add_member = 2131230862;
    public static int button_cancel = 2131230863;
    public static int button_card_close = 2131230864;
    public static int button_circle_create = 2131230865;
    public static int button_circle_invite = 2131230866;
    public static int button_circle_join = 2131230867;
    public static int button_close = 2131230868;
    public static int button_continue = 2131230869;
    public static int button_create = 2131230870;
    public static int button_day = 2131230871;
    public static int button_ok = 2131230872;
    public static int button_permanent = 2131230873;
    public static int button_private = 2131230874;
    public static int button_public = 2131230875;
    public static int button_reduce = 2131230876;
    public static int button_send = 2131230877;
    public static int button_set = 2131230878;
    public static int button_start = 2131230879;
    public static int button_subscribe = 2131230880;
    public static int button_weekly = 2131230881;
    public static int button_year = 2131230882;
    public static int cb_not_ask = 2131230885;
    public static int checkbox = 2131230891;
    public static int child_container = 2131230893;
    public static int circle = 2131230900;
    public static int circle_create = 2131230902;
    public static int cl_viewpager_container = 2131230903;
    public static int clipViewLayout = 2131230905;
    public static int code_view = 2131230910;
    public static int container = 2131230913;
    public static int container_et = 2131230914;
    public static int content = 2131230915;
    public static int content_container = 2131230917;
    public static int context = 2131230918;
    public static int countdownSaleView = 2131230922;
    public static int custom_marker_view = 2131230926;
    public static int custom_text_Firstname = 2131230927;
    public static int custom_widget_delete = 2131230928;
    public static int custom_widget_input = 2131230929;
    public static int date = 2131230933;
    public static int detail = 2131230949;
    public static int detail_layout = 2131230950;
    public static int dialog_above_navigation_bg = 2131230951;
    public static int dialog_container = 2131230953;
    public static int dialog_full_bg = 2131230954;
    public static int dialog_img = 2131230955;
    public static int drawer_layout = 2131230969;
    public static int drawer_recycle_view = 2131230970;
    public static int drive_recycle_view = 2131230971;
    /**
     * editText (2131230976) and edit_text (2131230979) differ only in spelling but are distinct
     * IDs. A layout that declares one is not found by the other.
     */
    public static int editText = 2131230976;
    public static int edit_content = 2131230977;
    public static int edit_text = 2131230979;
    public static int end = 2131230982;
    public static int enter_checkbox = 2131230986;
    public static int error_text = 2131230987;
    public static int et_place_address = 2131230988;
    public static int feedback_status_view_holder = 2131230993;
    public static int feedback_subject = 2131230994;
    public static int fill = 2131230995;
    public static int fl_nps_view = 2131231001;
    public static int flag = 2131231002;
    public static int fragment_container = 2131231006;
    public static int geo_recycle_view = 2131231008;
    public static int geofence_private_places = 2131231009;
    public static int geofence_public_places = 2131231010;
    public static int group_shadow = 2131231019;
    public static int guide_button_send = 2131231022;
    public static int history_header = 2131231027;
    public static int history_view_holder = 2131231028;
    public static int holder_spinner = 2131231029;
    public static int holder_view = 2131231030;
    public static int ic_history_arrow_dot = 2131231035;
    public static int ic_history_arrow_up = 2131231036;
    /**
     * image0, image00 and image01 are three separate IDs. image00 is not the same as image0.
     */
    public static int image0 = 2131231045;
    public static int image00 = 2131231046;
    public static int image01 = 2131231047;
    public static int image0_bg = 2131231048;
    public static int image1 = 2131231049;
    public static int image1_bg = 2131231050;
    public static int image2 = 2131231051;
    public static int image2_bg = 2131231052;
    public static int image3 = 2131231053;
    public static int imageAnimation = 2131231054;
    public static int image_address = 2131231055;
    public static int image_arrow = 2131231056;
    public static int image_ask = 2131231057;
    public static int image_ask_close = 2131231058;
    public static int image_avatar = 2131231059;
    /**
     * The numbered avatar IDs here run 0 to 2. layout_avatar0 to layout_avatar3 further down run 0
     * to 3. Code that loops over a numeric suffix has to pick the IDs for each series by name, not
     * by adding an offset to the first value.
     */
    public static int image_avatar0 = 2131231060;
    public static int image_avatar1 = 2131231061;
    public static int image_avatar2 = 2131231062;
    public static int image_avatar_tip = 2131231063;
    public static int image_back = 2131231064;
    public static int image_back_search = 2131231065;
    public static int image_battery = 2131231066;
    public static int image_bg = 2131231067;
    public static int image_big = 2131231068;
    public static int image_bottom_shadow = 2131231069;
    public static int image_braking = 2131231070;
    public static int image_buy = 2131231071;
    public static int image_card_start = 2131231072;
    public static int image_center = 2131231073;
    public static int image_charge = 2131231074;
    public static int image_check = 2131231075;
    public static int image_check_day = 2131231076;
    public static int image_check_permanent = 2131231077;
    public static int image_check_private = 2131231078;
    public static int image_check_public = 2131231079;
    public static int image_circle_add = 2131231080;
    public static int image_circle_switch = 2131231081;
    public static int image_close = 2131231082;
    public static int image_code = 2131231083;
    public static int image_date_left = 2131231084;
    public static int image_date_right = 2131231085;
    public static int image_delete = 2131231086;
    public static int image_disable = 2131231087;
    public static int image_dot = 2131231088;
    public static int image_dot_check_in = 2131231089;
    public static int image_dot_notice = 2131231090;
    public static int image_dot_sos = 2131231091;
    public static int image_drive = 2131231092;
    public static int image_earth_selected = 2131231093;
    public static int image_edit = 2131231094;
    public static int image_edit_close = 2131231095;
    public static int image_faq_braking = 2131231096;
    public static int image_faq_speed = 2131231097;
    public static int image_google = 2131231098;
    public static int image_help_top = 2131231099;
    public static int image_icon = 2131231100;
    public static int image_item = 2131231101;
    public static int image_item1_enable = 2131231102;
    public static int image_item2_enable = 2131231103;
    public static int image_item3_enable = 2131231104;
    public static int image_left = 2131231105;
    public static int image_line = 2131231106;
    public static int image_location = 2131231107;
    public static int image_location_check = 2131231108;
    public static int image_location_reset = 2131231109;
    public static int image_log_check = 2131231110;
    public static int image_map = 2131231111;
    public static int image_map_type = 2131231112;
    public static int image_member_add = 2131231113;
    public static int image_name_edit = 2131231114;
    public static int image_nav = 2131231115;
    public static int image_new_dot = 2131231116;
    public static int image_normal_selected = 2131231117;
    public static int image_notify = 2131231118;
    public static int image_notify_shadow = 2131231119;
    public static int image_place = 2131231120;
    public static int image_private = 2131231121;
    public static int image_public = 2131231122;
    public static int image_radio_two = 2131231123;
    public static int image_radio_zero = 2131231124;
    public static int image_refresh = 2131231125;
    public static int image_remind = 2131231126;
    public static int image_right = 2131231127;
    public static int image_save = 2131231128;
    public static int image_scan = 2131231129;
    public static int image_secure = 2131231130;
    public static int image_share = 2131231131;
    public static int image_sos = 2131231132;
    public static int image_speed = 2131231133;
    public static int image_still = 2131231134;
    public static int image_subscription = 2131231135;
    public static int image_time = 2131231136;
    public static int image_tip = 2131231137;
    public static int image_top = 2131231138;
    public static int image_type = 2131231139;
    public static int image_type_earth = 2131231140;
    public static int image_type_normal = 2131231141;
    public static int image_view = 2131231142;
    public static int image_wait_list_guide = 2131231143;
    /**
     * indicator_0 and indicator_1 are consecutive values (2131231147, 2131231148). Even so, each
     * one should be referenced by name, not computed from the other.
     */
    public static int indicator_0 = 2131231147;
    public static int indicator_1 = 2131231148;
    public static int indicator_container = 2131231149;
    public static int indicator_view = 2131231150;
    public static int info_tab_create = 2131231152;
    public static int info_tab_join = 2131231153;
    public static int item_number = 2131231157;
    public static int ivTorch = 2131231159;
    public static int iv_detail = 2131231160;
    public static int iv_icon = 2131231161;
    public static int iv_info = 2131231162;
    public static int iv_title = 2131231163;
    public static int iv_top = 2131231164;
    public static int layout_about = 2131231170;
    public static int layout_account = 2131231171;
    public static int layout_account_register = 2131231172;
    public static int layout_add_grocery_store = 2131231173;
    public static int layout_add_gym = 2131231174;
    public static int layout_add_home = 2131231175;
    public static int layout_add_school = 2131231176;
    public static int layout_add_work = 2131231177;
    public static int layout_address = 2131231178;
    public static int layout_arrow = 2131231179;
    public static int layout_ask = 2131231180;
    public static int layout_avatar = 2131231181;
    public static int layout_avatar0 = 2131231182;
    public static int layout_avatar1 = 2131231183;
    public static int layout_avatar2 = 2131231184;
    public static int layout_avatar3 = 2131231185;
    public static int layout_avatar_add = 2131231186;
    public static int layout_avatar_name = 2131231187;
    public static int layout_battery = 2131231188;
    public static int layout_bg = 2131231189;
    public static int layout_billing = 2131231190;
    public static int layout_bind = 2131231191;
    public static int layout_bottom = 2131231192;
    public static int layout_button = 2131231193;
    public static int layout_center = 2131231194;
    public static int layout_check = 2131231195;
    public static int layout_circle_container = 2131231196;
    public static int layout_circle_create = 2131231197;
    public static int layout_circle_info = 2131231198;
    public static int layout_circle_info_shadow = 2131231199;
    public static int layout_circle_join = 2131231200;
    public static int layout_circle_join_fragment = 2131231201;
    public static int layout_circle_member = 2131231202;
    public static int layout_circle_name = 2131231203;
    public static int layout_circle_settings = 2131231204;
    public static int layout_container = 2131231205;
    public static int layout_content = 2131231206;
    public static int layout_date = 2131231207;
    public static int layout_delete = 2131231208;
    public static int layout_delete_account = 2131231209;
    public static int layout_disband_circle = 2131231210;
    public static int layout_drawer_container = 2131231211;
    public static int layout_drawer_content = 2131231212;
    public static int layout_drive = 2131231213;
    public static int layout_drive_bar = 2131231214;
    public static int layout_drive_count = 2131231215;
    public static int layout_edit = 2131231216;
    public static int layout_email = 2131231217;
    public static int layout_email1 = 2131231218;
    public static int layout_empty = 2131231219;
    public static int layout_end = 2131231220;
    public static int layout_error = 2131231221;
    public static int layout_faq = 2131231222;
    public static int layout_feedback = 2131231223;
    public static int layout_footprint = 2131231224;
    public static int layout_geofence = 2131231225;
    public static int layout_guest = 2131231226;
    public static int layout_guest1 = 2131231227;
    public static int layout_guide = 2131231228;
    public static int layout_guide_invite = 2131231229;
    public static int layout_help = 2131231230;
    public static int layout_holder = 2131231231;
    public static int layout_image_notify = 2131231232;
    public static int layout_index1 = 2131231233;
    public static int layout_index2 = 2131231234;
    public static int layout_info = 2131231235;
    public static int layout_install = 2131231236;
    public static int layout_invite = 2131231237;
    public static int layout_join = 2131231238;
    public static int layout_keep = 2131231239;
    public static int layout_keyboard_hide = 2131231240;
    public static int layout_keyboard_show = 2131231241;
    public static int layout_leave_circle = 2131231242;
    public static int layout_line = 2131231243;
    public static int layout_location = 2131231244;
    public static int layout_location_sharing = 2131231245;
    public static int layout_log = 2131231246;
    public static int layout_login = 2131231247;
    public static int layout_logout = 2131231248;
    public static int layout_map_marker = 2131231249;
    public static int layout_member = 2131231250;
    public static int layout_member_container = 2131231251;
    public static int layout_membership = 2131231252;
    public static int layout_membership_type = 2131231253;
    public static int layout_mi_bg = 2131231254;
    public static int layout_mi_start = 2131231255;
    public static int layout_name = 2131231256;
    public static int layout_no_billing = 2131231257;
    public static int layout_no_data = 2131231258;
    public static int layout_normal = 2131231259;
    public static int layout_number = 2131231260;
    public static int layout_password = 2131231261;
    public static int layout_physical = 2131231262;
    public static int layout_policy = 2131231263;
    public static int layout_precise = 2131231264;
    public static int layout_progress = 2131231265;
    public static int layout_radio_two = 2131231266;
    public static int layout_radio_zero = 2131231267;
    public static int layout_recycle_view = 2131231268;
    public static int layout_register = 2131231269;
    public static int layout_restore_purchase = 2131231270;
    public static int layout_root = 2131231271;
    public static int layout_seekbar = 2131231272;
    public static int layout_selected = 2131231273;
    public static int layout_shadow = 2131231274;
    public static int layout_share = 2131231275;
    public static int layout_share_location = 2131231276;
    public static int layout_skip = 2131231277;
    public static int layout_sos = 2131231278;
    public static int layout_spinner = 2131231279;
    public static int layout_spinner_time = 2131231280;
    public static int layout_start = 2131231281;
    public static int layout_state = 2131231282;
    public static int layout_still = 2131231283;
    public static int layout_subscribe = 2131231284;
    public static int layout_tab = 2131231285;
    public static int layout_terms = 2131231286;
    public static int layout_time = 2131231287;
    public static int layout_top = 2131231288;
    public static int layout_type = 2131231289;
    public static int layout_type_container = 2131231290;
    public static int layout_unsubscribe = 2131231291;
    public static int leave_checkbox = 2131231292;
    public static int limit_text = 2131231296;
    public static int line_one = 2131231300;
    public static int line_two = 2131231301;
    public static int line_view = 2131231302;
    public static int list_share_time_down = 2131231306;
    public static int list_share_time_up = 2131231307;
    public static int ll_down_time = 2131231308;
    public static int ll_guide_invite = 2131231309;
    public static int ll_share = 2131231310;
    public static int ll_understand = 2131231311;
    public static int location_icon = 2131231313;
    public static int lottie_view2 = 2131231315;
    public static int map = 2131231317;
    public static int map_back = 2131231318;
    public static int map_line = 2131231319;
    public static int map_navigation_view = 2131231320;
    public static int map_spacing = 2131231321;
    public static int map_spacing_holder = 2131231322;
    public static int map_spacing_view = 2131231323;
    public static int map_view = 2131231324;
    public static int member_hide_view_holder = 2131231345;
    public static int member_recycle_view = 2131231346;
    public static int navigation_map_holder = 2131231386;
    public static int navigation_view_holder = 2131231387;
    public static int navigation_view_holder2 = 2131231388;
    public static int navigation_view_holder_page = 2131231389;
    public static int navigation_view_other = 2131231390;
    public static int none_search_results = 2131231394;
    public static int notify_recycle_view = 2131231399;
    public static int permission_item1_error = 2131231415;
    public static int permission_item2_error = 2131231416;
    public static int permission_item3_error = 2131231417;
    public static int place_title = 2131231419;
    public static int pointer = 2131231420;
    public static int pressed = 2131231426;
    public static int price1 = 2131231427;
    public static int price2 = 2131231428;
    public static int price_layout = 2131231429;
    public static int price_tips = 2131231430;
    public static int progressBar1 = 2131231431;
    public static int progress_bar = 2131231432;
    public static int rb_15mins = 2131231438;
    public static int rb_1hour = 2131231439;
    public static int rb_30mins = 2131231440;
    public static int rb_6hours = 2131231441;
    public static int rectangle = 2131231442;
    public static int recycle_view = 2131231444;
    public static int refreshLayout = 2131231446;
    public static int rel_update = 2131231447;
    public static int reset = 2131231448;
    public static int rg_item = 2131231454;
    public static int rg_share_time = 2131231455;
    public static int ripple = 2131231460;
    public static int rl_still_detail = 2131231461;
    public static int root_container = 2131231462;
    public static int safety_tab_layout = 2131231466;
    public static int sale_img = 2131231467;
    /**
     * scrollView (2131231477) and scroll_view (2131231478) are distinct IDs, one apart in value. A
     * lookup with the wrong one returns no view.
     */
    public static int scrollView = 2131231477;
    public static int scroll_view = 2131231478;
    public static int seekbar = 2131231490;
    public static int seekbar2 = 2131231491;
    public static int selected = 2131231494;
    public static int set_all = 2131231520;
    public static int share_item_line = 2131231521;
    public static int showErrorLocation = 2131231524;
    public static int showFused = 2131231525;
    public static int showGps = 2131231526;
    public static int showNet = 2131231528;
    public static int showSma = 2131231529;
    public static int showStill = 2131231530;
    public static int speed_bar_view = 2131231542;
    public static int speed_holder = 2131231543;
    public static int speed_info = 2131231544;
    public static int speed_label = 2131231545;
    public static int spinner_icon = 2131231547;
    public static int start = 2131231557;
    public static int status_map_holder = 2131231563;
    public static int status_view = 2131231564;
    public static int status_view_holder = 2131231565;
    public static int status_view_holder_back = 2131231566;
    public static int status_view_holder_guide = 2131231567;
    public static int status_view_other = 2131231568;
    public static int subscribe_time = 2131231573;
    public static int surfaceView = 2131231574;
    public static int switch_light = 2131231576;
    public static int tab_check_in = 2131231578;
    public static int tab_layout = 2131231579;
    public static int tab_navigation_view_holder = 2131231580;
    public static int tab_notice = 2131231581;
    public static int tab_sos = 2131231582;
    public static int tab_status_view = 2131231583;
    public static int tab_viewpager = 2131231584;
    public static int text_Firstname = 2131231610;
    public static int text_address = 2131231611;
    public static int text_address_content = 2131231612;
    public static int text_address_time = 2131231613;
    public static int text_address_title = 2131231614;
    public static int text_admin = 2131231615;
    public static int text_avatar3 = 2131231616;
    public static int text_back = 2131231617;
    public static int text_battery = 2131231618;
    public static int text_braking = 2131231619;
    public static int text_braking_number = 2131231620;
    public static int text_circle_info = 2131231621;
    public static int text_circle_name = 2131231622;
    public static int text_circle_type = 2131231623;
    public static int text_circle_type_expire = 2131231624;
    public static int text_click = 2131231625;
    public static int text_code_error = 2131231626;
    public static int text_code_tip = 2131231627;
    public static int text_content = 2131231628;
    public static int text_count = 2131231629;
    public static int text_count_number = 2131231630;
    public static int text_create_account = 2131231631;
    public static int text_date = 2131231632;
    public static int text_detail = 2131231633;
    public static int text_distance = 2131231634;
    public static int text_drive = 2131231635;
    public static int text_email = 2131231636;
    public static int text_email_error = 2131231637;
    public static int text_email_tip = 2131231638;
    public static int text_empty = 2131231639;
    public static int text_end = 2131231640;
    public static int text_end_time = 2131231641;
    public static int text_error = 2131231642;
    public static int text_forgot = 2131231643;
    public static int text_geofence_name = 2131231644;
    public static int text_guide = 2131231645;
    public static int text_holder = 2131231646;
    public static int text_hour = 2131231647;
    public static int text_interval = 2131231651;
    public static int text_item = 2131231652;
    public static int text_item1_enable = 2131231653;
    public static int text_item2_enable = 2131231654;
    public static int text_item3_enable = 2131231655;
    public static int text_item4_enable = 2131231656;
    public static int text_item5_enable = 2131231657;
    public static int text_location = 2131231658;
    public static int text_location_allow = 2131231659;
    public static int text_location_info = 2131231660;
    public static int text_login = 2131231661;
    public static int text_login_title = 2131231662;
    public static int text_member_title = 2131231663;
    public static int text_membership_type = 2131231664;
    public static int text_min = 2131231665;
    public static int text_name = 2131231666;
    public static int text_name_arrow = 2131231667;
    public static int text_name_tip = 2131231668;
    public static int text_new = 2131231669;
    public static int text_new_friend = 2131231670;
    public static int text_new_holder_end = 2131231671;
    public static int text_new_holder_top = 2131231672;
    public static int text_new_login_1 = 2131231673;
    public static int text_new_login_2 = 2131231674;
    public static int text_number = 2131231675;
    public static int text_ok = 2131231676;
    public static int text_ok_disable = 2131231677;
    public static int text_password = 2131231678;
    public static int text_password_confirm = 2131231679;
    public static int text_password_confirm_error = 2131231680;
    public static int text_password_error = 2131231681;
    public static int text_permission1 = 2131231682;
    public static int text_permission2 = 2131231683;
    public static int text_policy = 2131231684;
    public static int text_pre_weekly_price = 2131231685;
    public static int text_pre_year_price = 2131231686;
    public static int text_privacy_policy = 2131231687;
    public static int text_progress = 2131231688;
    public static int text_retry = 2131231689;
    public static int text_scan = 2131231690;
    public static int text_scan_title = 2131231691;
    public static int text_sec = 2131231692;
    public static int text_send = 2131231693;
    public static int text_send_again = 2131231694;
    public static int text_share = 2131231695;
    public static int text_sharePeriod = 2131231696;
    public static int text_share_time = 2131231697;
    public static int text_skip = 2131231698;
    public static int text_speed = 2131231699;
    public static int text_speed_number = 2131231700;
    public static int text_speed_over = 2131231701;
    public static int text_start = 2131231702;
    public static int text_start_time = 2131231703;
    public static int text_still_address = 2131231704;
    public static int text_still_time = 2131231705;
    public static int text_subject = 2131231706;
    public static int text_subscribe_tip = 2131231707;
    public static int text_terms_of_use = 2131231708;
    public static int text_third_tip = 2131231709;
    public static int text_time = 2131231710;
    public static int text_time_range = 2131231711;
    public static int text_tip = 2131231712;
    public static int text_tip1 = 2131231713;
    public static int text_tip2 = 2131231714;
    public static int text_tip3 = 2131231715;
    public static int text_title = 2131231716;
    public static int text_toast = 2131231717;
    public static int text_type = 2131231718;
    public static int text_type_name = 2131231719;
    public static int text_type_tip = 2131231720;
    public static int text_version = 2131231721;
    public static int text_view = 2131231722;
    public static int text_week = 2131231723;
    public static int text_weekly = 2131231724;
    public static int text_weekly_price = 2131231725;
    public static int text_year = 2131231726;
    public static int text_year_price = 2131231727;
    public static int text_year_tag = 2131231728;
    public static int thumb = 2131231735;
    public static int title = 2131231737;
    public static int title_bar = 2131231739;
    public static int title_share = 2131231740;
    public static int toast_ok = 2131231742;
    public static int top_img = 2131231746;
    public static int top_layout = 2131231747;
    public static int top_line = 2131231748;
    public static int top_place = 2131231749;
    public static int touch_view = 2131231751;
    public static int triangle = 2131231759;
    /**
     * The camel-case group tvHour1, tvMin1, tvSec1 and tvOffTime1 to 3 is a separate set of IDs
     * from the underscore group tv_hour1, tv_min1 and tv_sec1 below. A layout using one spelling
     * is not found through the other.
     */
    public static int tvHour1 = 2131231760;
    public static int tvHour2 = 2131231761;
    public static int tvMin1 = 2131231762;
    public static int tvMin2 = 2131231763;
    public static int tvOffTime1 = 2131231764;
    public static int tvOffTime2 = 2131231765;
    public static int tvOffTime3 = 2131231766;
    public static int tvSec1 = 2131231767;
    public static int tvSec2 = 2131231768;
    public static int tvTitle = 2131231769;
    public static int tv_cancel = 2131231770;
    public static int tv_confirm = 2131231771;
    public static int tv_content = 2131231772;
    public static int tv_content1 = 2131231773;
    public static int tv_content2 = 2131231774;
    public static int tv_content3 = 2131231775;
    public static int tv_content4 = 2131231776;
    public static int tv_content5 = 2131231777;
    /**
     * tv_hour1 to tv_sec2 hold different values from tvHour1 to tvSec2 above. For example, tvHour1
     * is 2131231760 and tv_hour1 is 2131231778.
     */
    public static int tv_hour1 = 2131231778;
    public static int tv_hour2 = 2131231779;
    public static int tv_min1 = 2131231780;
    public static int tv_min2 = 2131231781;
    public static int tv_sec1 = 2131231782;
    public static int tv_sec2 = 2131231783;
    public static int tv_subscribe = 2131231784;
    public static int tv_tips = 2131231785;
    public static int tv_title = 2131231786;
    public static int tv_top_speed = 2131231787;
    public static int view_bottom = 2131231793;
    public static int view_circle_dialog_bg = 2131231794;
    public static int view_click = 2131231795;
    public static int view_first_holder = 2131231796;
    public static int view_geofence_circle = 2131231797;
    public static int view_holder = 2131231798;
    public static int view_line = 2131231799;
    public static int view_pager = 2131231801;
    public static int view_pager_animation = 2131231802;
    public static int view_type_dialog_bg = 2131231807;
    public static int viewfinderView = 2131231808;
    /**
     * viewpager, view_pager (2131231801) and tab_viewpager (2131231584) are three different IDs.
     * Each matches only the view declared with that exact name.
     */
    public static int viewpager = 2131231809;
    public static int webView = 2131231812;
    public static int web_view_nps = 2131231813;
    public static int zoom_layout = 2131231820;

    /**
     * Callers never need an instance, since every member is static and the constructor does
     * nothing. Read the fields through the class name.
     */
    public R$id() {
    }
}
