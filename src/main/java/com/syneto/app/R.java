package com.syneto.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_download = 0x7f040006;
    }

    public static final class raw {
        private raw() {}
        public static int adhan = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Rafiq = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
