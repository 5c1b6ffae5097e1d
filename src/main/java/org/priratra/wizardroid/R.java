package org.priratra.wizardroid;

public final class R {

    public static final class id {
        public static final int horizontal_line = 2131624235;
        public static final int step_container = 2131623944;
        public static final int wizard_button_bar = 2131624236;
        public static final int wizard_next_button = 2131623946;
        public static final int wizard_previous_button = 2131623947;
    }

    public static final class layout {
        public static final int wizardroid_basic_wizard = 2130968651;
    }

    public static final class string {
        public static final int action_finish = 2131165208;
        public static final int action_next = 2131165209;
        public static final int action_previous = 2131165210;
    }

}
