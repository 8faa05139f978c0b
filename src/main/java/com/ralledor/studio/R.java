package com.ralledor.studio;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_nova = 2131230888; public static int nova_logo = 2131230901; }
    public static final class raw { private raw() {} public static int ytdlp = 2131689472; }
    public static final class style { private style() {} public static int AppTheme = 2131820549; }
}
