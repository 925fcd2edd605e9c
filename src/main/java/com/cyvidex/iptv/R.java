package com.cyvidex.iptv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_dim = 2131099674;
        public static int bg = 2131099683;
        public static int black = 2131099684;
        public static int danger = 2131099695;
        public static int item_focus = 2131099713;
        public static int ok = 2131099729;
        public static int player_bg = 2131099730;
        public static int player_bg_panel = 2131099731;
        public static int player_danger = 2131099732;
        public static int player_item_focus = 2131099733;
        public static int player_ok = 2131099734;
        public static int player_surface_alt = 2131099735;
        public static int player_text = 2131099736;
        public static int player_text_dim = 2131099737;
        public static int surface = 2131099752;
        public static int surface_alt = 2131099753;
        public static int tab_text = 2131099760;
        public static int tab_text_theme = 2131099761;
        public static int text = 2131099762;
        public static int text_dim = 2131099763;

        private color() {
        }
    }

    public static final class dimen {
        public static int chip_height = 2131165265;
        public static int chip_padding_h = 2131165266;
        public static int chip_text = 2131165267;
        public static int row_height = 2131165340;
        public static int row_logo_h = 2131165341;
        public static int row_logo_w = 2131165342;
        public static int row_num_w = 2131165343;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_button = 2131230799;
        public static int bg_card = 2131230800;
        public static int bg_card_player = 2131230801;
        public static int bg_chip = 2131230802;
        public static int bg_dialog = 2131230803;
        public static int bg_item = 2131230804;
        public static int bg_logo = 2131230805;
        public static int bg_side = 2131230806;
        public static int bg_side_theme = 2131230807;
        public static int bg_tab = 2131230808;
        public static int bg_tab_theme = 2131230809;
        public static int bg_tv_bar = 2131230810;
        public static int bg_tv_panel = 2131230811;
        public static int ic_cast = 2131230907;
        public static int ic_launcher = 2131230908;
        public static int ic_notification = 2131230861;
        public static int tv_banner = 2131230925;

        private drawable() {
        }
    }

    public static final class id {
        public static int adminLan = 2131361860;
        public static int adminLoading = 2131361861;
        public static int adminLocal = 2131361862;
        public static int adminWeb = 2131361863;
        public static int appTitle = 2131361873;
        public static int autoRefresh = 2131361880;
        public static int barClock = 2131361881;
        public static int barDate = 2131361882;
        public static int barEngine = 2131361883;
        public static int barEpgTime = 2131361884;
        public static int barEpgTitle = 2131361885;
        public static int barLogo = 2131361886;
        public static int barName = 2131361887;
        public static int barNext = 2131361888;
        public static int barRes = 2131361889;
        public static int barSeekBar = 2131361890;
        public static int barSeekCur = 2131361891;
        public static int barSeekRow = 2131361892;
        public static int barSeekTotal = 2131361893;
        public static int btnAdminBack = 2131361905;
        public static int btnAdminReload = 2131361906;
        public static int btnAspect = 2131361907;
        public static int btnBack = 2131361908;
        public static int btnBackSettings = 2131361909;
        public static int btnCast = 2131361910;
        public static int btnCheckServer = 2131361911;
        public static int btnCheckUpdate = 2131361912;
        public static int btnClearCache = 2131361913;
        public static int btnCloseSearch = 2131361914;
        public static int btnCopyLan = 2131361915;
        public static int btnEmptyAction = 2131361916;
        public static int btnEngine = 2131361917;
        public static int btnFullscreen = 2131361918;
        public static int btnInfo = 2131361919;
        public static int btnNext = 2131361920;
        public static int btnOpenAdmin = 2131361921;
        public static int btnPrev = 2131361922;
        public static int btnQr = 2131361923;
        public static int btnRefresh = 2131361924;
        public static int btnResetServer = 2131361925;
        public static int btnRetry = 2131361926;
        public static int btnSave = 2131361927;
        public static int btnSearch = 2131361928;
        public static int btnServerLog = 2131361929;
        public static int btnServerRestart = 2131361930;
        public static int btnServerStop = 2131361931;
        public static int btnSettings = 2131361932;
        public static int btnUpdate = 2131361933;
        public static int channelGroup = 2131361944;
        public static int channelList = 2131361945;
        public static int channelName = 2131361946;
        public static int decoderBadge = 2131361963;
        public static int embeddedServer = 2131361989;
        public static int embeddedStatus = 2131361990;
        public static int emptyLayout = 2131361991;
        public static int emptyText = 2131361992;
        public static int engineExo = 2131361995;
        public static int engineGroup = 2131361996;
        public static int engineIjk = 2131361997;
        public static int engineMpv = 2131361998;
        public static int errorText = 2131361999;
        public static int exoView = 2131362000;
        public static int groupBar = 2131362064;
        public static int groupText = 2131362065;
        public static int headerText = 2131362069;
        public static int hwDecode = 2131362075;
        public static int ijkSurface = 2131362081;
        public static int loading = 2131362100;
        public static int logoImage = 2131362101;
        public static int mpvSurface = 2131362109;
        public static int nameText = 2131362111;
        public static int numText = 2131362122;
        public static int overlay = 2131362127;
        public static int progressBar = 2131362139;
        public static int relay0 = 2131362145;
        public static int relay1 = 2131362146;
        public static int relay2 = 2131362147;
        public static int relayGroup = 2131362148;
        public static int searchBar = 2131362159;
        public static int searchInput = 2131362160;
        public static int seekBar = 2131362171;
        public static int seekCur = 2131362172;
        public static int seekRow = 2131362173;
        public static int seekTotal = 2131362174;
        public static int serverCommitText = 2131362176;
        public static int sideEmpty = 2131362183;
        public static int sideList = 2131362184;
        public static int sideLive = 2131362185;
        public static int sideRight = 2131362186;
        public static int sideSubtitle = 2131362187;
        public static int sideTitle = 2131362188;
        public static int sourceInput = 2131362191;
        public static int starText = 2131362206;
        public static int statusLine = 2131362212;
        public static int statusText = 2131362213;
        public static int swipe = 2131362220;
        public static int tabBar = 2131362221;
        public static int tabChannels = 2131362222;
        public static int tabEpg = 2131362223;
        public static int tabGroup = 2131362224;
        public static int tabLines = 2131362225;
        public static int themeDark = 2131362245;
        public static int themeGroup = 2131362246;
        public static int themeLight = 2131362247;
        public static int themeSystem = 2131362248;
        public static int touchLayer = 2131362256;
        public static int tvBar = 2131362260;
        public static int tvBtnAspect = 2131362261;
        public static int tvBtnBack = 2131362262;
        public static int tvBtnEngine = 2131362263;
        public static int tvBtnNext = 2131362264;
        public static int tvBtnPrev = 2131362265;
        public static int tvBtnRetry = 2131362266;
        public static int tvCtrlRow = 2131362267;
        public static int tvEpgList = 2131362268;
        public static int tvEpgPanel = 2131362269;
        public static int tvEpgTitle = 2131362270;
        public static int tvGroupList = 2131362271;
        public static int tvGroupPanel = 2131362272;
        public static int tvPanel = 2131362273;
        public static int tvPanelCard = 2131362274;
        public static int tvPanelList = 2131362275;
        public static int updateInput = 2131362279;
        public static int versionText = 2131362281;
        public static int videoBox = 2131362283;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_admin = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_main_tv = 2131558430;
        public static int activity_player = 2131558431;
        public static int activity_player_portrait = 2131558432;
        public static int activity_settings = 2131558433;
        public static int item_channel = 2131558447;
        public static int item_header = 2131558448;
        public static int item_side = 2131558449;
        public static int item_side_theme = 2131558450;
        public static int item_tv_panel_channel = 2131558451;
        public static int item_tv_panel_side = 2131558452;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int btn_back = 2131689501;
        public static int btn_next = 2131689502;
        public static int btn_prev = 2131689503;
        public static int btn_refresh = 2131689504;
        public static int btn_retry = 2131689505;
        public static int btn_search = 2131689506;
        public static int btn_settings = 2131689507;
        public static int btn_settings_short = 2131689508;
        public static int btn_update = 2131689509;
        public static int empty_channels = 2131689517;
        public static int empty_search = 2131689518;
        public static int hint_source = 2131689571;
        public static int loading = 2131689573;
        public static int mode_relay1 = 2131689574;
        public static int mode_relay2 = 2131689575;
        public static int mode_standard = 2131689576;
        public static int search_hint = 2131689577;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int PlayerPortraitTheme = 2131755212;
        public static int PlayerTheme = 2131755213;
        public static int TabPill = 2131755231;
        public static int TextButton = 2131755293;
        public static int TvCtrlButton = 2131755325;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
