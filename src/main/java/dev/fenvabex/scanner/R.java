package dev.fenvabex.scanner;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenvabexScanner = 0x7f0d010e;
    }
}
