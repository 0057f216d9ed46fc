package com.jalbefen.game;

public final class R {    
    public static final class drawable {
        public static final int icon = 0x7f020045;
    }
    
    public static final class string {
        public static final int app_name = 0x7f07001a;
        public static final int msg_buying = 0x7f07001b;
        // 确认退出游戏窗口
        public static final int alert = 0x7f07001c;
        public static final int msg_quit_game = 0x7f07001d;
        public static final int quit_yes = 0x7f07001e;
        public static final int quit_no = 0x7f07001f;
        // 更新提示窗口
        public static final int find_new_version = 0x7f070020;
        public static final int update_now = 0x7f070021;
        public static final int update_later = 0x7f070022;
        public static final int update_title = 0x7f070023;
        public static final int download_failed = 0x7f070024;
        public static final int download_redo = 0x7f070025;
        public static final int version_check_failed = 0x7f070026;
        public static final int update_again = 0x7f070027;
    }
}
