/*
 * Holds integer resource identifiers, grouped by resource type in nested classes: drawables,
 * launcher icons, strings, the theme and XML resources. Each group has a private constructor, so
 * it is used only through its static fields. The fields are static but not final, so they are not
 * compile-time constants and can be reassigned at run time. Code should refer to these values by
 * field name rather than copying the numbers.
 */
package ru.ralrolia.app;

/** Resource identifiers. */
public final class AppResources {
    private AppResources() {
    }

    public static final class drawable {
        public static int app_logo = 0x7f040000;
        public static int ic_launcher_background = 0x7f040016;
        public static int ic_launcher_foreground = 0x7f040017;
        public static int ic_notification_box = 0x7f040018;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int google_app_id = 0x7f0a0016;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int project_id = 0x7f0a0019;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;

        private xml() {
        }
    }
}
