package com.quaritor.smartantenna;

public final class R {
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010003;
        public static final int buttonBarStyle=0x7f010002;
        public static final int direction=0x7f010001;
        public static final int src=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
        public static final int signal_high=0x7f050004;
        public static final int signal_low=0x7f050002;
        public static final int signal_medium=0x7f050003;
        public static final int signal_none=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int absolut=0x7f020000;
        public static final int ado=0x7f020001;
        public static final int africa1=0x7f020002;
        public static final int amazing=0x7f020003;
        public static final int arelax=0x7f020004;
        public static final int arrowwhite=0x7f020005;
        public static final int b1mainf=0x7f020006;
        public static final int b1mob=0x7f020007;
        public static final int b1mobb=0x7f020008;
        public static final int b1mofr=0x7f020009;
        public static final int b1schw=0x7f02000a;
        public static final int b2plus=0x7f02000b;
        public static final int b2sued=0x7f02000c;
        public static final int b5akt=0x7f02000d;
        public static final int back=0x7f02000e;
        public static final int back_background=0x7f02000f;
        public static final int back_selected=0x7f020010;
        public static final int bayern3=0x7f020011;
        public static final int bbc1=0x7f020012;
        public static final int bbc2=0x7f020013;
        public static final int bbc3=0x7f020014;
        public static final int bbc4=0x7f020015;
        public static final int bbc5=0x7f020016;
        public static final int bbcradioldn=0x7f020017;
        public static final int bbcws=0x7f020018;
        public static final int beurfm=0x7f020019;
        public static final int bigfmwb=0x7f02001a;
        public static final int blank=0x7f02001b;
        public static final int border=0x7f02001c;
        public static final int capitaluk=0x7f02001d;
        public static final int chill=0x7f02001e;
        public static final int choice=0x7f02001f;
        public static final int classiq=0x7f020020;
        public static final int colourful=0x7f020021;
        public static final int connection_indicator_ko=0x7f020022;
        public static final int connection_indicator_ok=0x7f020023;
        public static final int connection_indicator_selected=0x7f020024;
        public static final int courtois=0x7f020025;
        public static final int dab_quaritor=0x7f020026;
        public static final int desiradio=0x7f020027;
        public static final int device_item_background=0x7f020028;
        public static final int devices_list_background=0x7f020029;
        public static final int devices_list_device_item_background=0x7f02002a;
        public static final int devices_list_device_item_selected_background=0x7f02002b;
        public static final int devices_list_devices_background=0x7f02002c;
        public static final int devices_list_title_background=0x7f02002d;
        public static final int dkultur=0x7f02002e;
        public static final int dwissen=0x7f02002f;
        public static final int europe1=0x7f020030;
        public static final int favoris=0x7f020031;
        public static final int favoris_background=0x7f020032;
        public static final int favoris_disabled=0x7f020033;
        public static final int favoris_selected=0x7f020034;
        public static final int fg=0x7f020035;
        public static final int francem=0x7f020036;
        public static final int french=0x7f020037;
        public static final int frinfo=0x7f020038;
        public static final int fun=0x7f020039;
        public static final int gaydar=0x7f02003a;
        public static final int gear=0x7f02003b;
        public static final int gold=0x7f02003c;
        public static final int gray_dot=0x7f02003d;
        public static final int grpr=0x7f02003e;
        public static final int heartgen=0x7f02003f;
        public static final int home_button=0x7f020040;
        public static final int home_button_background=0x7f020041;
        public static final int home_button_selected=0x7f020042;
        public static final int hr1=0x7f020043;
        public static final int hr2=0x7f020044;
        public static final int hr3=0x7f020045;
        public static final int hr4=0x7f020046;
        public static final int hrinfo=0x7f020047;
        public static final int inter=0x7f020048;
        public static final int isoradio=0x7f020049;
        public static final int loading=0x7f02004a;
        public static final int logo=0x7f02004b;
        public static final int logo_top=0x7f02004c;
        public static final int m2o=0x7f02004d;
        public static final int mfm=0x7f02004e;
        public static final int nostation=0x7f02004f;
        public static final int nova=0x7f020050;
        public static final int nrj=0x7f020051;
        public static final int orient=0x7f020052;
        public static final int ouifm=0x7f020053;
        public static final int pasdestation=0x7f020054;
        public static final int progress_bar=0x7f020055;
        public static final int progress_bar_background=0x7f020056;
        public static final int progress_bar_progress=0x7f020057;
        public static final int radio1=0x7f020058;
        public static final int radio2=0x7f020059;
        public static final int radio3=0x7f02005a;
        public static final int radiofd4=0x7f02005b;
        public static final int radiofd5=0x7f02005c;
        public static final int red_dot=0x7f02005d;
        public static final int refresh=0x7f02005e;
        public static final int refresh_disabled=0x7f02005f;
        public static final int refresh_selected=0x7f020060;
        public static final int reloadrefresh=0x7f020061;
        public static final int rfi=0x7f020062;
        public static final int ritalia=0x7f020063;
        public static final int rmc=0x7f020064;
        public static final int rtl=0x7f020065;
        public static final int rtl1025=0x7f020066;
        public static final int rtl2=0x7f020067;
        public static final int scan_devices_button=0x7f020068;
        public static final int scan_stations_button=0x7f020069;
        public static final int sky=0x7f02006a;
        public static final int splash=0x7f02006b;
        /** The background of a single station button
         */
        public static final int station_background=0x7f02006c;
        public static final int station_bottom_left=0x7f02006d;
        public static final int station_bottom_left_background=0x7f02006e;
        public static final int station_bottom_left_selected=0x7f02006f;
        public static final int station_bottom_right=0x7f020070;
        public static final int station_bottom_right_background=0x7f020071;
        public static final int station_bottom_right_selected=0x7f020072;
        public static final int station_next=0x7f020073;
        public static final int station_next_background=0x7f020074;
        public static final int station_next_selected=0x7f020075;
        public static final int station_previous=0x7f020076;
        public static final int station_previous_background=0x7f020077;
        public static final int station_previous_selected=0x7f020078;
        public static final int station_top_left=0x7f020079;
        public static final int station_top_left_background=0x7f02007a;
        public static final int station_top_left_selected=0x7f02007b;
        public static final int station_top_right=0x7f02007c;
        public static final int station_top_right_background=0x7f02007d;
        public static final int station_top_right_selected=0x7f02007e;
        public static final int stop=0x7f02007f;
        public static final int stop_background=0x7f020080;
        public static final int stop_disabled=0x7f020081;
        public static final int stop_selected=0x7f020082;
        public static final int vaticana=0x7f020083;
        public static final int virgin=0x7f020084;
        public static final int voltage=0x7f020085;
        public static final int white_star=0x7f020086;
        public static final int white_star_background=0x7f020087;
        public static final int youfm=0x7f020088;
    }
    public static final class id {
        public static final int antenna_unavailable_panel=0x7f04000d;
        public static final int back_to_detail_button=0x7f040021;
        public static final int back_to_list_button=0x7f040013;
        public static final int back_to_whole_list_button=0x7f040022;
        public static final int both=0x7f040002;
        public static final int bottom_left_station_background=0x7f04001d;
        public static final int bottom_left_station_name=0x7f04001e;
        public static final int bottom_right_station_background=0x7f04001f;
        public static final int bottom_right_station_name=0x7f040020;
        public static final int connection_state_icon=0x7f04002e;
        public static final int content_panel=0x7f04000c;
        public static final int debug_infos_label=0x7f040014;
        public static final int device_name=0x7f04002b;
        public static final int devices_list=0x7f040008;
        public static final int favorite_button=0x7f040029;
        public static final int header=0x7f040003;
        public static final int header_bar=0x7f04002f;
        public static final int header_content=0x7f04002c;
        public static final int horizontal=0x7f040000;
        public static final int item_background=0x7f04002a;
        public static final int left_panel=0x7f040004;
        public static final int next_button=0x7f040033;
        public static final int next_button_panel=0x7f040032;
        public static final int no_stations_panel=0x7f040015;
        public static final int pages_dots=0x7f040017;
        public static final int previous_button=0x7f040031;
        public static final int previous_button_panel=0x7f040030;
        public static final int radio_list_panel=0x7f04000b;
        public static final int radio_logo_image=0x7f040011;
        public static final int radio_name_label=0x7f040010;
        public static final int radio_panel=0x7f04000e;
        public static final int right_panel=0x7f040009;
        public static final int scanFrequency=0x7f040026;
        public static final int scanProgressBar=0x7f040024;
        public static final int scanProgressOverlay=0x7f040023;
        public static final int scanningStatusText=0x7f040025;
        public static final int scan_stations_button=0x7f04002d;
        public static final int side_wait=0x7f04000a;
        public static final int signal_indicator_high=0x7f040036;
        public static final int signal_indicator_low=0x7f040034;
        public static final int signal_indicator_medium=0x7f040035;
        public static final int splash=0x7f040027;
        public static final int station_background=0x7f04000f;
        public static final int station_buttons=0x7f040018;
        public static final int station_label=0x7f040012;
        public static final int stations_control_panel=0x7f040016;
        public static final int title_background=0x7f040007;
        public static final int top_left_station_background=0x7f040019;
        public static final int top_left_station_name=0x7f04001a;
        public static final int top_panel=0x7f040005;
        public static final int top_right_station_background=0x7f04001b;
        public static final int top_right_station_name=0x7f04001c;
        public static final int top_wait=0x7f040006;
        public static final int versionLabel=0x7f040028;
        public static final int vertical=0x7f040001;
    }
    public static final class layout {
        public static final int activity_devices_list=0x7f030000;
        public static final int activity_radio_details=0x7f030001;
        public static final int activity_radio_list=0x7f030002;
        public static final int activity_splash=0x7f030003;
        public static final int bottom_controls=0x7f030004;
        public static final int device_item=0x7f030005;
        public static final int header=0x7f030006;
        public static final int header_no_actions=0x7f030007;
        public static final int navigation_controls=0x7f030008;
        public static final int signal_strength_panel=0x7f030009;
    }
    public static final class string {
        /** Text representing an empty text value
         */
        public static final int _empty=0x7f070000;
        /** Application name
         */
        public static final int app_name=0x7f070002;
        public static final int back_to_play=0x7f070004;
        public static final int company_name=0x7f070001;
        public static final int connection_state=0x7f070005;
        public static final int favorites=0x7f070008;
        public static final int msg_bluetooth_unavailable=0x7f07001c;
        public static final int next=0x7f070007;
        public static final int no_device_found=0x7f070009;
        public static final int not_discoverable_warning=0x7f07001d;
        public static final int scan=0x7f070003;
        public static final int action_settings=0x7f07000a;
        public static final int adding_station=0x7f07000f;
        /** Text that is displayed when the bluetooth link is established with the antenna
         */
        public static final int bluetooth_connected=0x7f070017;
        /** Text that is displayed while the system is trying to connect via bluetooth to the antenna
         */
        public static final int bluetooth_connecting=0x7f070018;
        public static final int bluetooth_connection_failed=0x7f07001b;
        public static final int bluetooth_disconnected=0x7f07001a;
        /** Text that is displayed when the bluetooth link is not established with the antenna
         */
        public static final int bluetooth_not_connected=0x7f070019;
        public static final int connection_timeout=0x7f070010;
        public static final int favorite_added=0x7f07000d;
        public static final int favorite_removed=0x7f07000e;
        public static final int music_style_label=0x7f070014;
        public static final int no_stations_message=0x7f070013;
        public static final int pending_antenna_availability=0x7f070012;
        public static final int previous=0x7f070006;
        public static final int scan_timeout=0x7f070011;
        public static final int scanning_frequency=0x7f070015;
        public static final int scanning_stations=0x7f070016;
        public static final int stop_radio=0x7f07000b;
        public static final int title_choose_device=0x7f07000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        /** Application theme.
         */
        public static final int AppTheme=0x7f080001;
        public static final int ButtonBar=0x7f080003;
        public static final int ButtonBarButton=0x7f080004;
        public static final int FullscreenTheme=0x7f080002;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {
            0x7f010002, 0x7f010003
        };
        public static final int[] GifView = {
            0x7f010000
        };
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
        public static final int GifView_src = 0;
        /** Attributes that can be used with a SwipableLayout.
         */
        public static final int[] SwipableLayout = {
            0x7f010001
        };
        public static final int SwipableLayout_direction = 0;
    }
}
