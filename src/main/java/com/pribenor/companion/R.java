package com.pribenor.companion;

public final class R {
 private R() {}
 public static final class drawable { public static int app_icon = 0x7f040000; public static int link_symbol = 0x7f040001; private drawable() {} }
 public static final class mipmap { public static int ic_link = 0x7f080000; private mipmap() {} }
 public static final class style { public static int AppTheme = 0x7f0b0000; private style() {} }
}
