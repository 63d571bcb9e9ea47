/*
 * Holds named int constants in the nested class a, and the ghost view code looks a view's ghost up
 * under a.ghost_view. Every value is a compile-time constant, so javac copies it into each class
 * that refers to it, and changing a value means recompiling those classes too.
 */
package android.support.transition;

/**
 * Has no members of its own apart from the nested class, and being final it cannot be subclassed.
 */
public final class y {

    /**
     * The values rise in the same alphabetical order as the names and no two are equal. That
     * matters wherever two of them serve as tag keys on one view, because View.setTag stores one
     * object per key and a shared value would let one tag overwrite the other.
     */
    public static final class a {
        public static final int action0 = 2131296262;
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296275;
        public static final int action_text = 2131296284;
        public static final int actions = 2131296285;
        public static final int async = 2131296307;
        public static final int blocking = 2131296311;
        public static final int cancel_action = 2131296321;
        public static final int chronometer = 2131296328;
        public static final int end_padder = 2131296358;
        public static final int forever = 2131296379;
        /**
         * The key GhostViewApi14 uses with setTag and getTag to link a view to its ghost.
         * Changing it on one side only breaks that lookup.
         */
        public static final int ghost_view = 2131296385;
        public static final int icon = 2131296396;
        public static final int icon_group = 2131296398;
        public static final int info = 2131296404;
        public static final int italic = 2131296406;
        public static final int line1 = 2131296417;
        public static final int line3 = 2131296418;
        public static final int media_actions = 2131296428;
        public static final int normal = 2131296467;
        public static final int notification_background = 2131296468;
        public static final int notification_main_column = 2131296469;
        /**
         * Wrapped onto two lines only for length; it is one constant like the rest.
         */
        public static final int notification_main_column_container =
                2131296470;
        public static final int parent_matrix = 2131296483;
        public static final int right_icon = 2131296496;
        public static final int right_side = 2131296497;
        public static final int save_image_matrix = 2131296501;
        public static final int save_non_transition_alpha = 2131296502;
        public static final int save_scale_type = 2131296503;
        public static final int status_bar_latest_event_content =
                2131296551;
        public static final int text = 2131296577;
        public static final int text2 = 2131296578;
        public static final int time = 2131296584;
        public static final int title = 2131296586;
        public static final int transition_current_scene = 2131296595;
        public static final int transition_layout_save = 2131296596;
        public static final int transition_position = 2131296597;
        public static final int transition_scene_layoutid_cache =
                2131296598;
        public static final int transition_transform = 2131296599;
    }
}
