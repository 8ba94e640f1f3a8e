package org.valranor.gram;

public final class R {
    public static final class color {
        public static final int akcent = 0x7f010000;
        public static final int fon = 0x7f010001;
        public static final int ikonka_fon = 0x7f010002;
        public static final int panel = 0x7f010003;
    }

    public static final class drawable {
        public static final int ic_dom = 0x7f020000;
        public static final int ic_globus = 0x7f020001;
        public static final int ic_krest = 0x7f020002;
        public static final int ic_menyu = 0x7f020003;
        public static final int ic_plyus = 0x7f020004;
        public static final int ic_poisk = 0x7f020005;
        public static final int ic_preduprezhdenie = 0x7f020006;
        public static final int ic_strelka = 0x7f020007;
        public static final int ic_ton = 0x7f020008;
        public static final int ic_zamok = 0x7f020009;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_fg = 0x7f030001;
        public static final int ic_launcher_mono = 0x7f030002;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        public static final int Tema = 0x7f050000;
    }

    public static final class xml {
        public static final int faily = 0x7f060000;
    }
}
