package androidx.cardview;

public final class R {

    private R() {

    }

    public static final class attr {
        public final static int cardBackgroundColor = 0x7f030083;
        public final static int cardCornerRadius = 0x7f030084;
        public final static int cardElevation = 0x7f030085;
        public final static int cardMaxElevation = 0x7f030087;
        public final static int cardPreventCornerOverlap = 0x7f030088;
        public final static int cardUseCompatPadding = 0x7f030089;
        public final static int cardViewStyle = 0x7f03008a;
        public final static int contentPadding = 0x7f030112;
        public final static int contentPaddingBottom = 0x7f030113;
        public final static int contentPaddingLeft = 0x7f030115;
        public final static int contentPaddingRight = 0x7f030116;
        public final static int contentPaddingTop = 0x7f030118;

        private attr() {

        }
    }

    public static final class color {
        public final static int cardview_dark_background = 0x7f05002b;
        public final static int cardview_light_background = 0x7f05002c;
        public final static int cardview_shadow_end_color = 0x7f05002d;
        public final static int cardview_shadow_start_color = 0x7f05002e;

        private color() {

        }
    }

    public static final class dimen {
        public final static int cardview_compat_inset_shadow = 0x7f060055;
        public final static int cardview_default_elevation = 0x7f060056;
        public final static int cardview_default_radius = 0x7f060057;

        private dimen() {

        }
    }

    public static final class style {
        public final static int Base_CardView = 0x7f11000f;
        public final static int CardView = 0x7f11010f;
        public final static int CardView_Dark = 0x7f110110;
        public final static int CardView_Light = 0x7f110111;

        private style() {

        }
    }

    public static final class styleable {
        public final static int[] CardView;
        public final static int CardView_android_minHeight = 1;
        public final static int CardView_android_minWidth = 0;
        public final static int CardView_cardBackgroundColor = 2;
        public final static int CardView_cardCornerRadius = 3;
        public final static int CardView_cardElevation = 4;
        public final static int CardView_cardMaxElevation = 5;
        public final static int CardView_cardPreventCornerOverlap = 6;
        public final static int CardView_cardUseCompatPadding = 7;
        public final static int CardView_contentPadding = 8;
        public final static int CardView_contentPaddingBottom = 9;
        public final static int CardView_contentPaddingLeft = 10;
        public final static int CardView_contentPaddingRight = 11;
        public final static int CardView_contentPaddingTop = 12;

        private styleable() {

        }

        static {
            CardView = new int[]{
                    0x0101013f, 0x01010140, 0x7f030083, 0x7f030084, 0x7f030085,
                    0x7f030087, 0x7f030088, 0x7f030089, 0x7f030112, 0x7f030113,
                    0x7f030115, 0x7f030116, 0x7f030118
            };
        }
    }
}
