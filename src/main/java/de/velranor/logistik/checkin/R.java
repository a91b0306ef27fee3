package de.velranor.logistik.checkin;

/** Automatisch erzeugt - nicht bearbeiten. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int back = 0x7f10001f;
        public static int back_side = 0x7f100020;
        public static int cancel = 0x7f10002e;
        public static int clear = 0x7f100032;
        public static int code_change = 0x7f100034;
        public static int code_changed = 0x7f100035;
        public static int code_checking = 0x7f100036;
        public static int code_hint = 0x7f100037;
        public static int code_required = 0x7f100038;
        public static int code_sub = 0x7f100039;
        public static int code_title = 0x7f10003a;
        public static int code_wrong = 0x7f10003b;
        public static int continue_ = 0x7f10003c;
        public static int driver = 0x7f10003e;
        public static int driver_code = 0x7f10003f;
        public static int err_incomplete = 0x7f100040;
        public static int err_km = 0x7f100041;
        public static int err_photos = 0x7f100042;
        public static int err_plate = 0x7f100043;
        public static int err_signature = 0x7f100044;
        public static int from_gallery = 0x7f10004a;
        public static int front = 0x7f10004b;
        public static int greeting = 0x7f10004c;
        public static int km = 0x7f100050;
        public static int km_hint = 0x7f100051;
        public static int left = 0x7f100052;
        public static int new_checkin = 0x7f1000c0;
        public static int no_camera = 0x7f1000c1;
        public static int offline = 0x7f1000c2;
        public static int ok = 0x7f1000c3;
        public static int photo_failed = 0x7f1000c9;
        public static int photos = 0x7f1000ca;
        public static int photos_hint = 0x7f1000cb;
        public static int preparing = 0x7f1000cc;
        public static int retake = 0x7f1000cd;
        public static int retry = 0x7f1000ce;
        public static int right = 0x7f1000cf;
        public static int save = 0x7f1000d0;
        public static int saved = 0x7f1000d1;
        public static int saved_detail = 0x7f1000d2;
        public static int send_failed = 0x7f1000d7;
        public static int sending = 0x7f1000d8;
        public static int server = 0x7f1000d9;
        public static int server_rejected = 0x7f1000da;
        public static int settings = 0x7f1000db;
        public static int signature = 0x7f1000de;
        public static int submit = 0x7f1000e0;
        public static int testphotos = 0x7f1000e1;
        public static int title = 0x7f1000e2;
        public static int vehicle = 0x7f1000e3;
        public static int vehicle_choose = 0x7f1000e4;
        public static int vehicle_no_match = 0x7f1000e5;
        public static int vehicle_none = 0x7f1000e6;
        public static int vehicle_search = 0x7f1000e7;
        public static int version = 0x7f1000e8;

        private string() {}
    }

    public static final class id {
        public static int scroll = 0x7f080166;
        public static int greeting = 0x7f0800bf;
        public static int notice = 0x7f08012b;
        public static int server = 0x7f080179;
        public static int settings = 0x7f08017a;
        public static int plate = 0x7f08014e;
        public static int plateError = 0x7f08014f;
        public static int km = 0x7f0800d6;
        public static int kmError = 0x7f0800d7;
        public static int photosError = 0x7f08014c;
        public static int signature = 0x7f08017f;
        public static int signatureError = 0x7f080180;
        public static int submit = 0x7f08019c;
        public static int back = 0x7f080052;
        public static int card = 0x7f08005c;
        public static int empty = 0x7f0800a0;
        public static int error = 0x7f0800a5;
        public static int again = 0x7f080044;
        public static int detail = 0x7f080088;
        public static int code = 0x7f08006e;
        public static int search = 0x7f08016b;
        public static int list = 0x7f0800e1;
        public static int next = 0x7f080127;
        public static int clear = 0x7f080069;
        public static int change = 0x7f080064;
        public static int version = 0x7f0801d9;
        public static int tile0 = 0x7f0801bd;
        public static int tile1 = 0x7f0801be;
        public static int tile2 = 0x7f0801bf;
        public static int tile3 = 0x7f0801c0;
        public static int thumb = 0x7f0801bc;
        public static int plus = 0x7f080150;
        public static int label = 0x7f0800d8;
        public static int driver = 0x7f080096;
        public static int title = 0x7f0801c2;

        private id() {}
    }

    public static final class style {
        public static int Theme_JMC = 0x7f11022b;
        public static int Label = 0x7f110124;
        public static int Field = 0x7f110122;
        public static int FieldError = 0x7f110123;
        public static int Primary = 0x7f110147;

        private style() {}
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        public static int card = 0x7f05002d;
        public static int line = 0x7f050063;
        public static int navy = 0x7f0502f3;
        public static int navy_dark = 0x7f0502f4;
        public static int text = 0x7f05030c;
        public static int muted = 0x7f0502f2;
        public static int ok = 0x7f0502f7;
        public static int error = 0x7f05005c;

        private color() {}
    }

    public static final class drawable {
        public static int field = 0x7f070088;
        public static int card = 0x7f070081;
        public static int tile_empty = 0x7f0700e8;
        public static int tile_filled = 0x7f0700e9;
        public static int tile_label_bg = 0x7f0700ea;
        public static int circle_ok = 0x7f070082;
        public static int ic_gear = 0x7f070093;
        public static int ic_dropdown = 0x7f070092;
        public static int ic_launcher_fg = 0x7f070095;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;

        private xml() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001d;
        public static int activity_code = 0x7f0b001c;
        public static int activity_success = 0x7f0b001f;
        public static int activity_settings = 0x7f0b001e;
        public static int dialog_vehicles = 0x7f0b0030;
        public static int photo_tile = 0x7f0b006c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }
}
