package ted.android.fartrustapplication;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int ocr_array = 2130903045;
        public static final int take_area_key = 2130903046;
        public static final int take_area_value = 2130903047;
        public static final int take_key = 2130903048;
        public static final int take_value = 2130903049;

        private array() {
        }
    }

    public static final class color {
        public static final int back = 2131099677;
        public static final int black = 2131099683;
        public static final int gradient = 2131099764;
        public static final int gray = 2131099765;
        public static final int gray_back = 2131099766;
        public static final int green = 2131099767;
        public static final int login_bg = 2131099771;
        public static final int login_solid = 2131099772;
        public static final int login_stroke = 2131099773;
        public static final int main = 2131100209;
        public static final int other_pink = 2131100431;
        public static final int pink = 2131100432;
        public static final int status = 2131100447;
        public static final int sub = 2131100448;
        public static final int white = 2131100459;

        private color() {
        }
    }

    public static final class drawable {
        public static final int badge = 2131230841;
        public static final int bg_box = 2131230842;
        public static final int bg_circle = 2131230843;
        public static final int bg_news = 2131230844;
        public static final int bg_news_top = 2131230845;
        public static final int choose_dot = 2131230856;
        public static final int disable_back = 2131230882;
        public static final int gray_solid_round = 2131230888;
        public static final int gray_solid_round4 = 2131230889;
        public static final int green_solid_round_left = 2131230890;
        public static final int green_stroke_round_right = 2131230891;
        public static final int item_gradient = 2131230920;
        public static final int login_button = 2131230921;
        public static final int login_button_large = 2131230922;
        public static final int main_solid_round = 2131230934;
        public static final int main_solid_round_bottom = 2131230935;
        public static final int main_solid_round_left = 2131230936;
        public static final int main_solid_round_right = 2131230937;
        public static final int main_solid_round_top = 2131230938;
        public static final int no_choose_dot = 2131230987;
        public static final int pin = 2131231003;
        public static final int quarter_circle = 2131231004;
        public static final int red_solid_round = 2131231005;
        public static final int spinner_background = 2131231008;
        public static final int sub_solid_round = 2131231009;
        public static final int sub_solid_round_left = 2131231010;
        public static final int sub_stroke_round = 2131231011;
        public static final int sub_stroke_round_right = 2131231012;

        private drawable() {
        }
    }

    public static final class id {
        public static final int already = 2131296335;
        public static final int atm = 2131296347;
        public static final int back = 2131296354;
        public static final int badge = 2131296355;
        public static final int barcode1 = 2131296356;
        public static final int barcode2 = 2131296357;
        public static final int barcode3 = 2131296358;
        public static final int barcode_text1 = 2131296359;
        public static final int barcode_text2 = 2131296360;
        public static final int barcode_text3 = 2131296361;
        public static final int barrier = 2131296362;
        public static final int billRecyclerView = 2131296368;
        public static final int bottom = 2131296370;
        public static final int box = 2131296375;
        public static final int button = 2131296381;
        public static final int camera = 2131296386;
        public static final int cancel = 2131296388;
        public static final int case_number = 2131296393;
        public static final int checkbox = 2131296402;
        public static final int clear = 2131296406;
        public static final int close = 2131296411;
        public static final int confirm = 2131296415;
        public static final int content = 2131296419;
        public static final int date = 2131296432;
        public static final int divider = 2131296459;
        public static final int dot = 2131296460;
        public static final int dotView = 2131296461;
        public static final int drawerLayout = 2131296470;
        public static final int drawerView = 2131296471;
        public static final int end = 2131296483;
        public static final int end1 = 2131296484;
        public static final int expand = 2131296490;
        public static final int fast = 2131296494;
        public static final int file = 2131296495;
        public static final int forget = 2131296516;
        public static final int fuck = 2131296520;
        public static final int fuck_money = 2131296521;
        public static final int group = 2131296529;
        public static final int groupButton = 2131296530;
        public static final int groupMulti = 2131296531;
        public static final int groupTop = 2131296532;
        public static final int hint = 2131296540;
        public static final int image = 2131296554;
        public static final int image1 = 2131296555;
        public static final int image1_1 = 2131296556;
        public static final int image1_2 = 2131296557;
        public static final int image2_1 = 2131296558;
        public static final int image2_2 = 2131296559;
        public static final int imageView = 2131296560;
        public static final int info = 2131296564;
        public static final int input = 2131296565;
        public static final int last = 2131296574;
        public static final int layout = 2131296575;
        public static final int left1 = 2131296577;
        public static final int left2 = 2131296578;
        public static final int lineEnd = 2131296584;
        public static final int lineStart = 2131296585;
        public static final int login = 2131296591;
        public static final int logo = 2131296592;
        public static final int marquee = 2131296595;
        public static final int menu = 2131296620;
        public static final int mid = 2131296623;
        public static final int money = 2131296627;
        public static final int multi = 2131296658;
        public static final int my_tag = 2131296660;
        public static final int next = 2131296671;
        public static final int notice1 = 2131296677;
        public static final int notice2 = 2131296678;
        public static final int ok = 2131296683;
        public static final int out = 2131296704;
        public static final int page_number = 2131296709;
        public static final int password = 2131296715;
        public static final int pay_date = 2131296721;
        public static final int pay_go = 2131296722;
        public static final int pay_money = 2131296723;
        public static final int phone = 2131296726;
        public static final int qrView = 2131296736;
        public static final int recyclerView = 2131296740;
        public static final int register = 2131296741;
        public static final int remember = 2131296743;
        public static final int result = 2131296747;
        public static final int resultRecyclerView = 2131296748;
        public static final int resultTitle = 2131296749;
        public static final int resultTitleView = 2131296750;
        public static final int return_ = 2131296917;
        public static final int right1 = 2131296754;
        public static final int right2 = 2131296755;
        public static final int rootView = 2131296759;
        public static final int scanView = 2131296766;
        public static final int scrollView = 2131296771;
        public static final int send = 2131296786;
        public static final int setting = 2131296787;
        public static final int shopRecyclerView = 2131296790;
        public static final int signBoard = 2131296795;
        public static final int single = 2131296797;
        public static final int space1 = 2131296807;
        public static final int space2 = 2131296808;
        public static final int space3 = 2131296809;
        public static final int start = 2131296822;
        public static final int start1 = 2131296823;
        public static final int status = 2131296829;
        public static final int tag = 2131296836;
        public static final int term = 2131296851;
        public static final int text = 2131296852;
        public static final int text1 = 2131296853;
        public static final int text2 = 2131296854;
        public static final int textView = 2131296860;
        public static final int time = 2131296870;
        public static final int time_already = 2131296871;
        public static final int time_number = 2131296872;
        public static final int time_out = 2131296873;
        public static final int time_total = 2131296874;
        public static final int title = 2131296876;
        public static final int titleScrollView = 2131296878;
        public static final int titleView = 2131296879;
        public static final int top = 2131296882;
        public static final int total = 2131296884;
        public static final int upload1 = 2131296902;
        public static final int upload2 = 2131296903;
        public static final int viewPager = 2131296907;
        public static final int webView = 2131296916;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_annex = 2131492892;
        public static final int activity_announce = 2131492893;
        public static final int activity_app_search = 2131492894;
        public static final int activity_application = 2131492895;
        public static final int activity_bill = 2131492896;
        public static final int activity_bill_detail = 2131492897;
        public static final int activity_blank = 2131492898;
        public static final int activity_broadcast = 2131492899;
        public static final int activity_deal = 2131492900;
        public static final int activity_deep_link = 2131492901;
        public static final int activity_detail = 2131492902;
        public static final int activity_forget = 2131492906;
        public static final int activity_index = 2131492907;
        public static final int activity_info = 2131492908;
        public static final int activity_login = 2131492909;
        public static final int activity_news = 2131492910;
        public static final int activity_otp = 2131492911;
        public static final int activity_password = 2131492912;
        public static final int activity_pay = 2131492913;
        public static final int activity_qrcode = 2131492914;
        public static final int activity_register = 2131492915;
        public static final int activity_result = 2131492916;
        public static final int activity_result2 = 2131492917;
        public static final int activity_scan = 2131492918;
        public static final int activity_scan_deal = 2131492919;
        public static final int activity_search = 2131492920;
        public static final int activity_service = 2131492922;
        public static final int activity_setting = 2131492923;
        public static final int activity_sign = 2131492924;
        public static final int activity_success = 2131492925;
        public static final int activity_verify = 2131492926;
        public static final int empty = 2131492947;
        public static final int item_bill = 2131492953;
        public static final int item_bill_detail = 2131492954;
        public static final int item_button = 2131492955;
        public static final int item_dot = 2131492956;
        public static final int item_drawer = 2131492957;
        public static final int item_edit_list = 2131492958;
        public static final int item_image = 2131492959;
        public static final int item_list = 2131492960;
        public static final int item_news = 2131492961;
        public static final int item_pay = 2131492962;
        public static final int item_recycler = 2131492963;
        public static final int item_setting = 2131492964;
        public static final int item_shop = 2131492965;
        public static final int item_table = 2131492966;
        public static final int layout_image_horizontal = 2131492967;
        public static final int layout_image_vertical = 2131492968;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int add = 2131623936;
        public static final int baseline_visibility_black_48 = 2131623937;
        public static final int baseline_visibility_off_black_48 = 2131623938;
        public static final int camera = 2131623939;
        public static final int create_new_folder_24px = 2131623940;
        public static final int file = 2131623941;
        public static final int flip = 2131623942;
        public static final int ic_launcher = 2131623943;
        public static final int ic_launcher_foreground = 2131623944;
        public static final int ic_launcher_round = 2131623945;
        public static final int less = 2131623946;
        public static final int line = 2131623947;
        public static final int logo = 2131623948;
        public static final int logo2 = 2131623949;
        public static final int logo_main = 2131623950;
        public static final int logo_red = 2131623951;
        public static final int logo_useless = 2131623952;
        public static final int password = 2131623953;
        public static final int person = 2131623954;
        public static final int phone = 2131623955;
        public static final int round_arrow_back_ios_white_48 = 2131623956;
        public static final int round_menu_white_48 = 2131623957;
        public static final int round_settings_white_48 = 2131623958;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int address = 2131820571;
        public static final int agree = 2131820572;
        public static final int agree_term = 2131820573;
        public static final int alarm_channel_id = 2131820574;
        public static final int all_image = 2131820575;
        public static final int allow_permission = 2131820576;
        public static final int annex = 2131820578;
        public static final int app_name = 2131820579;
        public static final int apply_address = 2131820582;
        public static final int apply_name = 2131820583;
        public static final int apply_take_area = 2131820584;
        public static final int apply_take_day = 2131820585;
        public static final int apply_take_type = 2131820586;
        public static final int array_check = 2131820587;
        public static final int back = 2131820588;
        public static final int basic_info = 2131820589;
        public static final int basic_setting = 2131820590;
        public static final int birthday = 2131820591;
        public static final int birthday_day = 2131820592;
        public static final int birthday_month = 2131820593;
        public static final int birthday_year = 2131820594;
        public static final int bracket = 2131820601;
        public static final int buy_confirm = 2131820602;
        public static final int cancel = 2131820610;
        public static final int cancel_deal = 2131820611;
        public static final int case_detail = 2131820612;
        public static final int case_number = 2131820613;
        public static final int channel_id = 2131820752;
        public static final int choose_one = 2131820756;
        public static final int choose_resource = 2131820757;
        public static final int clear = 2131820758;
        public static final int close = 2131820760;
        public static final int color_string = 2131820761;
        public static final int deal_is_cancel = 2131820782;
        public static final int deal_success = 2131820783;
        public static final int default_web_client_id = 2131820785;
        public static final int delete_this = 2131820787;
        public static final int device_register = 2131820788;
        public static final int dynamic_key = 2131820789;
        public static final int edit_info = 2131820790;
        public static final int end = 2131820791;
        public static final int enter = 2131820792;
        public static final int error_file = 2131820794;
        public static final int error_memory = 2131820796;
        public static final int error_path = 2131820797;
        public static final int fast_login = 2131820804;
        public static final int fido = 2131820806;
        public static final int fido_cancel = 2131820807;
        public static final int fido_cancel_result = 2131820808;
        public static final int fido_deal_verify = 2131820809;
        public static final int fido_error = 2131820810;
        public static final int fido_login = 2131820811;
        public static final int fido_login_result = 2131820812;
        public static final int fido_register_login = 2131820813;
        public static final int fido_result = 2131820814;
        public static final int fido_search = 2131820815;
        public static final int fido_setting = 2131820816;
        public static final int fido_verify = 2131820817;
        public static final int finish = 2131820825;
        public static final int firebase_database_url = 2131820826;
        public static final int forget_password = 2131820827;
        public static final int fuck_money = 2131820828;
        public static final int gcm_defaultSenderId = 2131820829;
        public static final int get_notice = 2131820833;
        public static final int google_api_key = 2131820834;
        public static final int google_app_id = 2131820835;
        public static final int google_crash_reporting_api_key = 2131820836;
        public static final int google_storage_bucket = 2131820837;
        public static final int hidden = 2131820838;
        public static final int id_card_back = 2131820841;
        public static final int id_card_front = 2131820842;
        public static final int id_number = 2131820843;
        public static final int index = 2131820844;
        public static final int index_first = 2131820845;
        public static final int index_page = 2131820846;
        public static final int input_password = 2131820847;
        public static final int is_read = 2131820848;
        public static final int last = 2131820850;
        public static final int login = 2131820860;
        public static final int logo = 2131820861;
        public static final int logout = 2131820862;
        public static final int logout_confirm = 2131820863;
        public static final int main_page = 2131820880;
        public static final int multi_choose = 2131820965;
        public static final int multi_upload = 2131820966;
        public static final int name = 2131820967;
        public static final int need_agree = 2131820968;
        public static final int need_agree_term = 2131820969;
        public static final int net_error = 2131820970;
        public static final int new_register = 2131820971;
        public static final int next = 2131820972;
        public static final int not_empty = 2131820973;
        public static final int not_pic = 2131820974;
        public static final int not_zero = 2131820975;
        public static final int notice = 2131820976;
        public static final int number = 2131820977;
        public static final int ok = 2131820978;
        public static final int ok_send = 2131820979;
        public static final int page_number = 2131820980;
        public static final int password_error = 2131820981;
        public static final int pay_date = 2131820987;
        public static final int pay_go = 2131820988;
        public static final int pay_money = 2131820989;
        public static final int pic = 2131820990;
        public static final int please_wait = 2131820991;
        public static final int project_id = 2131820992;
        public static final int qr_error = 2131820993;
        public static final int quota_info = 2131820994;
        public static final int remember_account = 2131820995;
        public static final int scan_plz = 2131820996;
        public static final int search_result = 2131820998;
        public static final int search_term = 2131820999;
        public static final int self_input = 2131821003;
        public static final int service_phone = 2131821004;
        public static final int set_id_card_back = 2131821005;
        public static final int set_id_card_front = 2131821006;
        public static final int setting = 2131821007;
        public static final int setting_permission = 2131821008;
        public static final int shop_pay = 2131821009;
        public static final int single_upload = 2131821012;
        public static final int start = 2131821013;
        public static final int take_area = 2131821015;
        public static final int take_day = 2131821016;
        public static final int take_type = 2131821017;
        public static final int time = 2131821018;
        public static final int time_already = 2131821019;
        public static final int time_already_ = 2131821020;
        public static final int time_format = 2131821021;
        public static final int time_out = 2131821022;
        public static final int time_out_ = 2131821023;
        public static final int time_total = 2131821024;
        public static final int time_total_ = 2131821025;
        public static final int total_case = 2131821026;
        public static final int under_line = 2131821027;
        public static final int unknown_error = 2131821028;
        public static final int update = 2131821029;
        public static final int uploading = 2131821030;
        public static final int user_register = 2131821031;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131886091;

        private style() {
        }
    }

    public static final class xml {
        public static final int my_provider = 2132017153;
        public static final int network_security_config = 2132017154;

        private xml() {
        }
    }
}
