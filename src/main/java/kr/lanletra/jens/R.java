package kr.lanletra.jens;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f050006;
        public static int ic_launcher_foreground = 0x7f050007;
        public static int splash_jens = 0x7f050015;
        public static int splash_jens_anim = 0x7f050016;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
    }

    public static final class animator {
        private animator() {}

        public static int splash_glow = 0x7f010000;
    }

    public static final class style {
        private style() {}

        public static int Jens = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
    }
}
