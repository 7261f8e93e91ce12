package androidx.cardview;

import org.jacoco.agent.rt.internal_8ff85ea.Offline;

public final class R {
    private static transient boolean[] $jacocoData;

    private static boolean[] $jacocoInit() {
        boolean[] cached = $jacocoData;
        if (cached != null) {
            return cached;
        }
        boolean[] probes = Offline.getProbes(7371466994773935906L, "androidx/cardview/R", 1);
        $jacocoData = probes;
        return probes;
    }

    private R() {
        $jacocoInit()[0] = true;
    }

    public static final class attr {
        private static transient boolean[] $jacocoData;
        public static final int cardBackgroundColor = 2130903148;
        public static final int cardCornerRadius = 2130903149;
        public static final int cardElevation = 2130903150;
        public static final int cardMaxElevation = 2130903152;
        public static final int cardPreventCornerOverlap = 2130903153;
        public static final int cardUseCompatPadding = 2130903154;
        public static final int cardViewStyle = 2130903155;
        public static final int contentPadding = 2130903226;
        public static final int contentPaddingBottom = 2130903227;
        public static final int contentPaddingLeft = 2130903228;
        public static final int contentPaddingRight = 2130903229;
        public static final int contentPaddingTop = 2130903230;

        private static boolean[] $jacocoInit() {
            boolean[] cached = $jacocoData;
            if (cached != null) {
                return cached;
            }
            boolean[] probes = Offline.getProbes(4095892248017068997L, "androidx/cardview/R$attr", 1);
            $jacocoData = probes;
            return probes;
        }

        private attr() {
            $jacocoInit()[0] = true;
        }
    }

    public static final class color {
        private static transient boolean[] $jacocoData;
        public static final int cardview_dark_background = 2131034150;
        public static final int cardview_light_background = 2131034151;
        public static final int cardview_shadow_end_color = 2131034152;
        public static final int cardview_shadow_start_color = 2131034153;

        private static boolean[] $jacocoInit() {
            boolean[] cached = $jacocoData;
            if (cached != null) {
                return cached;
            }
            boolean[] probes = Offline.getProbes(-8486147634678204556L, "androidx/cardview/R$color", 1);
            $jacocoData = probes;
            return probes;
        }

        private color() {
            $jacocoInit()[0] = true;
        }
    }

    public static final class dimen {
        private static transient boolean[] $jacocoData;
        public static final int cardview_compat_inset_shadow = 2131099729;
        public static final int cardview_default_elevation = 2131099730;
        public static final int cardview_default_radius = 2131099731;

        private static boolean[] $jacocoInit() {
            boolean[] cached = $jacocoData;
            if (cached != null) {
                return cached;
            }
            boolean[] probes = Offline.getProbes(-2793200679960682439L, "androidx/cardview/R$dimen", 1);
            $jacocoData = probes;
            return probes;
        }

        private dimen() {
            $jacocoInit()[0] = true;
        }
    }

    public static final class style {
        private static transient boolean[] $jacocoData;
        public static final int Base_CardView = 2131820561;
        public static final int CardView = 2131820772;
        public static final int CardView_Dark = 2131820773;
        public static final int CardView_Light = 2131820774;

        private static boolean[] $jacocoInit() {
            boolean[] cached = $jacocoData;
            if (cached != null) {
                return cached;
            }
            boolean[] probes = Offline.getProbes(-8299346729050675111L, "androidx/cardview/R$style", 1);
            $jacocoData = probes;
            return probes;
        }

        private style() {
            $jacocoInit()[0] = true;
        }
    }

    public static final class styleable {
        private static transient boolean[] $jacocoData;
        public static final int[] CardView;
        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;

        static {
            boolean[] $jacocoInit = $jacocoInit();
            CardView_android_minHeight = 1;
            CardView_android_minWidth = 0;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
            CardView = new int[]{16843071, 16843072, 2130903148, 2130903149, 2130903150, 2130903152, 2130903153, 2130903154, 2130903226, 2130903227, 2130903228, 2130903229, 2130903230};
            $jacocoInit[1] = true;
        }

        private static boolean[] $jacocoInit() {
            boolean[] cached = $jacocoData;
            if (cached != null) {
                return cached;
            }
            boolean[] probes = Offline.getProbes(335545596768600127L, "androidx/cardview/R$styleable", 2);
            $jacocoData = probes;
            return probes;
        }

        private styleable() {
            $jacocoInit()[0] = true;
        }
    }
}
