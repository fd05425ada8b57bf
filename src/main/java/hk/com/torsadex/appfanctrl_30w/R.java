package hk.com.torsadex.appfanctrl_30w;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int but_pwr_off=0x7f020000;
        public static final int but_pwr_on=0x7f020001;
        public static final int byebye=0x7f020002;
        public static final int clock=0x7f020003;
        public static final int fan_30w=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int natural_wind=0x7f020006;
        public static final int overheat_alarm=0x7f020007;
        public static final int save_as=0x7f020008;
        public static final int stand_wind=0x7f020009;
        public static final int timer_off=0x7f02000a;
        public static final int timer_on=0x7f02000b;
    }
    public static final class id {
        public static final int Bluetooth_Address=0x7f090013;
        public static final int Bluetooth_Name=0x7f090012;
        public static final int LinearLayout1=0x7f090000;
        public static final int RelativeLayout1=0x7f090005;
        public static final int action_settings=0x7f090016;
        public static final int bluetooth_list=0x7f090015;
        public static final int imgBye=0x7f090010;
        public static final int imgPwr=0x7f090004;
        public static final int imgSave=0x7f09000c;
        public static final int imgTr=0x7f090008;
        public static final int imgWind=0x7f090006;
        public static final int relativeLayout_bye=0x7f09000e;
        public static final int relativeLayout_save=0x7f09000b;
        public static final int seekBar=0x7f090002;
        public static final int txtAge=0x7f090014;
        public static final int txtBye=0x7f09000f;
        public static final int txtConnect=0x7f090001;
        public static final int txtSave=0x7f09000d;
        public static final int txtSeekBarPosCurr=0x7f090003;
        public static final int txtShowaddr=0x7f090011;
        public static final int txtTimerRemain=0x7f09000a;
        public static final int txtTimerTitle=0x7f090009;
        public static final int txtWind=0x7f090007;
    }
    public static final class layout {
        public static final int appfanctrl=0x7f030000;
        public static final int bluetoothitem=0x7f030001;
        public static final int find_bt_address=0x7f030002;
    }
    public static final class menu {
        public static final int setting=0x7f080000;
        public static final int thread__led_in_out=0x7f080001;
    }
    public static final class raw {
        public static final int overheat_sound=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060002;
        public static final int title_activity_setting=0x7f060003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
