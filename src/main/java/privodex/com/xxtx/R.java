package privodex.com.xxtx;

public final class R {
    private R() {}

    public static final class color {

        public static int black = 0x7f050021;


        public static int purple_200 = 0x7f05004c;

        public static int purple_500 = 0x7f05004d;

        public static int purple_700 = 0x7f05004e;

        public static int teal_200 = 0x7f05005b;

        public static int teal_700 = 0x7f05005c;

        public static int white = 0x7f050061;

        private color() {}
    }

    public static final class drawable {
        public static int ad_default = 0x7f070050;
        public static int help01 = 0x7f070059;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int kp_default = 0x7f070062;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f0d001b;
        public static int accessibility_service_label = 0x7f0d001c;
        public static int app_name = 0x7f0d0020;

        private string() {}
    }

    public static final class style {
        public static int Theme_Xxtx = 0x7f0e010e;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f100000;
        public static int backup_rules = 0x7f100001;
        public static int data_extraction_rules = 0x7f100002;

        private xml() {}
    }
}
