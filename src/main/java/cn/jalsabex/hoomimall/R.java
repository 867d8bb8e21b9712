package cn.jalsabex.hoomimall;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int number_auth_no_anim = 2130771994;

        private anim() {
        }
    }

    public static final class drawable {
        public static int checkbox_checked = 2131165283;
        public static int checkbox_unchecked = 2131165284;
        public static int launch_background = 2131165315;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int launch_image = 2131558401;

        private mipmap() {
        }
    }

    public static final class style {
        public static int CcbH5PayTheme = 2131755171;
        public static int LaunchTheme = 2131755174;
        public static int NormalTheme = 2131755175;
        public static int NumberAuthTheme = 2131755176;
        public static int NumberAuthWindowAnimation = 2131755177;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886083;
        public static int upgrade_file_paths = 2131886085;

        private xml() {
        }
    }
}
