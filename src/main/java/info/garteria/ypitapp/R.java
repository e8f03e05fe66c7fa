package info.garteria.ypitapp;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f060021;
        public static final int white = 0x7f0603ba;
        public static final int ypit_blue = 0x7f0603bb;
        public static final int ypit_orange = 0x7f0603bc;
        public static final int ypit_orange_light = 0x7f0603bd;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070051;
        public static final int activity_vertical_margin = 0x7f070052;
        public static final int fab_margin = 0x7f0700b7;
        public static final int fragment_horizontal_margin = 0x7f0700bb;
        public static final int fragment_vertical_margin = 0x7f0700bc;
        public static final int nav_header_height = 0x7f070418;
        public static final int nav_header_vertical_spacing = 0x7f070419;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f0800e5;
        public static final int ic_launcher_foreground = 0x7f0800e6;
        public static final int ic_menu_camera = 0x7f0800ea;
        public static final int ic_menu_map = 0x7f0800ec;
        public static final int ic_menu_media = 0x7f0800ee;
        public static final int ic_more_vert = 0x7f0800f1;
        public static final int side_nav_bar = 0x7f080159;

        private drawable() {}
    }

    public static final class id {
        public static final int action_settings = 0x7f0a0045;
        public static final int app_bar_main = 0x7f0a0055;
        public static final int bottom_container = 0x7f0a0069;
        public static final int confirmPassword = 0x7f0a008c;
        public static final int destination_location = 0x7f0a00a9;
        public static final int downloadUrlEditText = 0x7f0a00b2;
        public static final int downloadUrlLayout = 0x7f0a00b3;
        public static final int drawer_layout = 0x7f0a00bc;
        public static final int idBtnLogin = 0x7f0a0129;
        public static final int idBtnLogout = 0x7f0a012a;
        public static final int idBtnRegister = 0x7f0a012b;
        public static final int idBtnSignUp = 0x7f0a012c;
        public static final int idEdtEmail = 0x7f0a012d;
        public static final int idEdtPassword = 0x7f0a012e;
        public static final int idEdtUserName = 0x7f0a012f;
        public static final int idLoggedInHeader = 0x7f0a0130;
        public static final int idLoggedInUser = 0x7f0a0131;
        public static final int idLogin = 0x7f0a0132;
        public static final int idTVHeader = 0x7f0a0133;
        public static final int imageView = 0x7f0a0138;
        public static final int map = 0x7f0a0151;
        public static final int media_title = 0x7f0a016d;
        public static final int mobile_navigation = 0x7f0a0171;
        public static final int my_location_button = 0x7f0a0190;
        public static final int nav_home = 0x7f0a0192;
        public static final int nav_host_fragment_content_main = 0x7f0a0194;
        public static final int nav_map = 0x7f0a0195;
        public static final int nav_media = 0x7f0a0196;
        public static final int nav_view = 0x7f0a0197;
        public static final int navigate_button = 0x7f0a0198;
        public static final int player_view = 0x7f0a01d4;
        public static final int progressBar = 0x7f0a01d9;
        public static final int recyclerViewMedia = 0x7f0a01df;
        public static final int searchEditText = 0x7f0a01f4;
        public static final int searchLayout = 0x7f0a01f5;
        public static final int search_address = 0x7f0a01f6;
        public static final int search_button = 0x7f0a01f9;
        public static final int shuffleButton = 0x7f0a020a;
        public static final int source_location = 0x7f0a0215;
        public static final int spinnerFolders = 0x7f0a021a;
        public static final int submitDownloadButton = 0x7f0a0230;
        public static final int textGallery = 0x7f0a0245;
        public static final int textView = 0x7f0a024a;
        public static final int text_home = 0x7f0a024c;
        public static final int toolbar = 0x7f0a025c;

        private id() {}
    }

    public static final class layout {
        public static final int activity_home = 0x7f0d001c;
        public static final int activity_login = 0x7f0d001d;
        public static final int activity_main = 0x7f0d001e;
        public static final int activity_register = 0x7f0d001f;
        public static final int app_bar_main = 0x7f0d0020;
        public static final int content_main = 0x7f0d0022;
        public static final int fragment_home = 0x7f0d003d;
        public static final int fragment_map = 0x7f0d003e;
        public static final int fragment_media = 0x7f0d003f;
        public static final int media_list_item = 0x7f0d0057;
        public static final int nav_header_main = 0x7f0d0078;

        private layout() {}
    }

    public static final class menu {
        public static final int activity_main_drawer = 0x7f0f0000;
        public static final int main = 0x7f0f0001;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f100000;
        public static final int ic_launcher_round = 0x7f100001;
        public static final int ypit_logo = 0x7f100002;

        private mipmap() {}
    }

    public static final class navigation {
        public static final int mobile_navigation = 0x7f110000;

        private navigation() {}
    }

    public static final class string {
        public static final int action_settings = 0x7f13001d;
        public static final int action_sign_in = 0x7f13001e;
        public static final int action_sign_in_short = 0x7f13001f;
        public static final int app_name = 0x7f130021;
        public static final int invalid_password = 0x7f130090;
        public static final int invalid_username = 0x7f130091;
        public static final int login_failed = 0x7f130093;
        public static final int menu_home = 0x7f1300c6;
        public static final int menu_map = 0x7f1300c7;
        public static final int menu_media = 0x7f1300c8;
        public static final int nav_header_desc = 0x7f13010e;
        public static final int nav_header_subtitle = 0x7f13010f;
        public static final int nav_header_title = 0x7f130110;
        public static final int navigation_drawer_close = 0x7f130113;
        public static final int navigation_drawer_open = 0x7f130114;
        public static final int prompt_email = 0x7f13011b;
        public static final int prompt_password = 0x7f13011c;
        public static final int select_folder = 0x7f130124;
        public static final int title_activity_main = 0x7f13012e;
        public static final int welcome = 0x7f130131;

        private string() {}
    }

    public static final class style {
        public static final int Base_Theme_YpitApp = 0x7f140077;
        public static final int MapEditText = 0x7f140146;
        public static final int Theme_YpitApp = 0x7f1402df;
        public static final int Theme_YpitApp_AppBarOverlay = 0x7f1402e0;
        public static final int Theme_YpitApp_NoActionBar = 0x7f1402e1;
        public static final int Theme_YpitApp_PopupOverlay = 0x7f1402e2;
        public static final int YpitLogoutButton = 0x7f1404f8;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f160000;
        public static final int data_extraction_rules = 0x7f160001;
        public static final int network_security_config = 0x7f160006;

        private xml() {}
    }
}
