package id.torvolin.upload;

public final class R {

    public static final class string {
        public static int no_files = 2131296333;
        public static int no_network = 2131296334;
        public static int pick_from_gallery = 2131296336;
        public static int app_name = 2131296257;
        public static int upload = 2131296354;
        public static int uploading = 2131296355;
        public static int status_queued = 2131296347;
        public static int status_uploading = 2131296348;
        public static int status_done = 2131296345;
        public static int status_failed = 2131296346;
        public static int done = 2131296271;
        public static int retry = 2131296339;
        public static int clear = 2131296266;
        public static int cancel = 2131296265;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {}
    }

    public static final class style {
        public static int Theme_TorvolinUpload = 2131361802;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131492864;

        private xml() {}
    }

    private R() {}
}
