package com.cylanex.xrayclient;

public final class R {

    private R() {
    }

    public static final class id {
        public static int main = 2131230824;
        public static int statusText = 2131230870;
        public static int serverText = 2131230859;
        public static int profileSpinner = 2131230837;
        public static int connectButton = 2131230792;
        public static int addButton = 2131230779;
        public static int killSwitchButton = 2131230819;
        public static int deleteButton = 2131230799;
        public static int titleText = 2131230894;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
        public static int ic_vpn_notification = 2131165279;

        private drawable() {
        }
    }

    public static final class color {
        public static int launcher_bg = 2131034166;
        public static int black = 2131034145;
        public static int white = 2131034203;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558432;
        public static int channel_name = 2131558443;
        public static int connect = 2131558447;
        public static int disconnect = 2131558449;
        public static int cannot_delete_last = 2131558442;
        public static int status_blocked = 2131558460;
        public static int add_server = 2131558429;
        public static int enter_code = 2131558451;
        public static int code_explain = 2131558444;
        public static int code_hint = 2131558445;
        public static int redeem = 2131558455;
        public static int add_from_link = 2131558428;
        public static int added = 2131558430;
        public static int bad_link = 2131558433;
        public static int redeeming = 2131558456;
        public static int confirm_delete = 2131558446;
        public static int delete = 2131558448;
        public static int kill_switch = 2131558452;
        public static int kill_switch_hint = 2131558453;
        public static int blocked_detail = 2131558434;
        public static int disconnect_first = 2131558450;
        public static int status_permission_denied = 2131558464;
        public static int status_disconnected = 2131558463;
        public static int no_server = 2131558454;
        public static int server_line = 2131558458;
        public static int status_connected = 2131558461;
        public static int status_connecting = 2131558462;
        public static int add = 2131558427;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_XrayClient = 2131624203;
        public static int Base_Theme_XrayClient = 2131624010;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755009;
        public static int backup_rules = 2131755008;

        private xml() {
        }
    }
}
