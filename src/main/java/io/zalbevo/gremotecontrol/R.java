package io.zalbevo.gremotecontrol;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034207;

        private color() {}
    }

    public static final class drawable {
        public static int field_border = 2131165318;
        public static int hud_background = 2131165319;
        public static int ic_launcher_foreground = 2131165330;
        public static int pad_background = 2131165412;

        private drawable() {}
    }

    public static final class id {
        public static int bodyAdmin = 2131230806;
        public static int bodyConfig = 2131230807;
        public static int bodyControl = 2131230808;
        public static int bodyTandem = 2131230809;
        public static int bottomNav = 2131230811;
        public static int btnCalibrate = 2131230813;
        public static int btnClearLog = 2131230814;
        public static int btnDisconnect = 2131230815;
        public static int btnForward = 2131230816;
        public static int btnReverse = 2131230817;
        public static int btnScan = 2131230818;
        public static int btnStop = 2131230819;
        public static int camFlip = 2131230821;
        public static int camNormal = 2131230822;
        public static int cameraView = 2131230823;
        public static int checkLock = 2131230832;
        public static int checkTrim = 2131230833;
        public static int connectStatus = 2131230845;
        public static int controlsStatus = 2131230850;
        public static int controlsStatusDesc = 2131230851;
        public static int ctrlCan = 2131230856;
        public static int ctrlHBridge = 2131230857;
        public static int ctrlPpm = 2131230858;
        public static int ctrlUart = 2131230859;
        public static int dashBox = 2131230863;
        public static int deviceList = 2131230875;
        public static int dirNatural = 2131230878;
        public static int dirReverse = 2131230879;
        public static int fieldGearRatio = 2131230909;
        public static int fieldHingeFront = 2131230910;
        public static int fieldHingeRear = 2131230911;
        public static int fieldMaxSpeed = 2131230912;
        public static int fieldName = 2131230913;
        public static int fieldTrackWidth = 2131230914;
        public static int fieldTurnRadius = 2131230915;
        public static int fieldWheelBase = 2131230916;
        public static int fieldWheelDiam = 2131230917;
        public static int followLink = 2131230930;
        public static int fragmentContainer = 2131230932;
        public static int headerAdmin = 2131230942;
        public static int headerConfig = 2131230943;
        public static int headerControl = 2131230944;
        public static int headerTandem = 2131230945;
        public static int logPane = 2131230976;
        public static int logScroll = 2131230977;
        public static int logText = 2131230978;
        public static int masterLeft = 2131230982;
        public static int masterRight = 2131230983;
        public static int nav_auto = 2131231040;
        public static int nav_connect = 2131231041;
        public static int nav_controls = 2131231042;
        public static int nav_vehicle = 2131231043;
        public static int noMotorNote = 2131231052;
        public static int onOffLabel = 2131231061;
        public static int onOffSwitch = 2131231062;
        public static int otaFooter = 2131231077;
        public static int paneLog = 2131231081;
        public static int paneSettings = 2131231082;
        public static int paneToggle = 2131231083;
        public static int pathCompass = 2131231091;
        public static int pathSlider = 2131231093;
        public static int pathStartStop = 2131231094;
        public static int pathSurveyLeft = 2131231095;
        public static int pathSurveyRight = 2131231096;
        public static int pathUturnLeft = 2131231097;
        public static int pathUturnRight = 2131231098;
        public static int pathValue = 2131231099;
        public static int pathZamboni = 2131231100;
        public static int rangeHigh = 2131231110;
        public static int rangeLow = 2131231111;
        public static int roleFollow = 2131231120;
        public static int roleLead = 2131231121;
        public static int rotateFlip = 2131231122;
        public static int rotateSame = 2131231123;
        public static int rowAbout = 2131231125;
        public static int rowFactoryReset = 2131231126;
        public static int rowNetwork = 2131231127;
        public static int rowRestart = 2131231128;
        public static int rowUpdates = 2131231129;
        public static int segCamera = 2131231151;
        public static int segControl = 2131231152;
        public static int segDirection = 2131231153;
        public static int segMaster = 2131231154;
        public static int segRole = 2131231155;
        public static int segRotate = 2131231156;
        public static int segTool = 2131231157;
        public static int settingsPane = 2131231161;
        public static int speedLabel = 2131231175;
        public static int speedPad = 2131231176;
        public static int speedRange = 2131231177;
        public static int steerLabel = 2131231193;
        public static int steerPad = 2131231194;
        public static int toolBoard = 2131231234;
        public static int toolButton = 2131231235;
        public static int toolHud = 2131231236;
        public static int toolHudBar = 2131231237;
        public static int toolHudPercent = 2131231238;
        public static int toolNone = 2131231239;
        public static int toolVesc = 2131231240;
        public static int valueFirmware = 2131231260;
        public static int valueLastChecked = 2131231261;
        public static int valueMeasured = 2131231262;
        public static int valueNetwork = 2131231263;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_auto = 2131427373;
        public static int fragment_connect = 2131427374;
        public static int fragment_controls = 2131427375;
        public static int fragment_vehicle = 2131427376;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int auto_no_motor = 2131755038;
        public static int btn_center = 2131755045;
        public static int btn_disconnect = 2131755046;
        public static int btn_emergency = 2131755047;
        public static int btn_forward = 2131755048;
        public static int btn_forward_arrow = 2131755049;
        public static int btn_reverse = 2131755050;
        public static int btn_reverse_arrow = 2131755051;
        public static int btn_scan = 2131755052;
        public static int btn_stop = 2131755053;
        public static int btn_stop_scan = 2131755054;
        public static int controls_go_to_connect = 2131755066;
        public static int controls_not_connected = 2131755067;
        public static int controls_ready = 2131755068;
        public static int lock_steering = 2131755077;
        public static int permission_denied = 2131755183;
        public static int range_high = 2131755184;
        public static int range_low = 2131755185;
        public static int speed_label = 2131755192;
        public static int speed_zero = 2131755193;
        public static int status_not_connected = 2131755195;
        public static int status_scanning = 2131755196;
        public static int steer_calibrating = 2131755197;
        public static int steer_idle = 2131755198;
        public static int steer_label = 2131755199;
        public static int tab_auto = 2131755200;
        public static int tab_connect = 2131755201;
        public static int tab_controls = 2131755202;
        public static int tab_vehicle = 2131755203;
        public static int tool_hud_title = 2131755204;
        public static int trim_zero = 2131755205;
        public static int vehicle_off = 2131755206;
        public static int vehicle_on = 2131755207;
        public static int vehicle_title = 2131755208;

        private string() {}
    }

    public static final class style {
        public static int SectionHeader = 2131820885;
        public static int SettingsField = 2131820886;
        public static int SettingsHeader = 2131820887;
        public static int SettingsLabel = 2131820888;
        public static int SettingsRow = 2131820889;
        public static int Theme_GRemoteControl = 2131821100;

        private style() {}
    }
}
