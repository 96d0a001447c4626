package me.calrevex.opensmash;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }
    public static final class style {
        public static final int Theme_OpenSmash = 0x7f030000;
        public static final int Theme_OpenSmash_Dialog = 0x7f030001;
    }
}
