package com.github.lanvenor.jni;

public final class R {
  private R() {}

  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 2130771992;

    private anim() {}
  }

  public static final class animator {
    public static int fragment_close_enter = 2130837504;

    public static int fragment_close_exit = 2130837505;

    public static int fragment_fade_enter = 2130837506;

    public static int fragment_fade_exit = 2130837507;

    public static int fragment_open_enter = 2130837508;

    public static int fragment_open_exit = 2130837509;

    private animator() {}
  }

  public static final class attr {
    public static int activityAction = 2130903077;

    public static int activityName = 2130903079;

    public static int alpha = 2130903089;

    public static int alwaysExpand = 2130903092;

    public static int animationBackgroundColor = 2130903095;

    public static int clearTop = 2130903163;

    public static int finishPrimaryWithPlaceholder = 2130903270;

    public static int finishPrimaryWithSecondary = 2130903271;

    public static int finishSecondaryWithPrimary = 2130903272;

    public static int font = 2130903294;

    public static int fontProviderAuthority = 2130903296;

    public static int fontProviderCerts = 2130903297;

    public static int fontProviderFetchStrategy = 2130903299;

    public static int fontProviderFetchTimeout = 2130903300;

    public static int fontProviderPackage = 2130903301;

    public static int fontProviderQuery = 2130903302;

    public static int fontProviderSystemFontFamily = 2130903303;

    public static int fontStyle = 2130903304;

    public static int fontVariationSettings = 2130903305;

    public static int fontWeight = 2130903306;

    public static int lStar = 2130903339;

    public static int nestedScrollViewStyle = 2130903469;

    public static int placeholderActivityName = 2130903500;

    public static int primaryActivityName = 2130903518;

    public static int queryPatterns = 2130903529;

    public static int secondaryActivityAction = 2130903555;

    public static int secondaryActivityName = 2130903556;

    public static int shortcutMatchRequired = 2130903564;

    public static int splitLayoutDirection = 2130903579;

    public static int splitMaxAspectRatioInLandscape = 2130903580;

    public static int splitMaxAspectRatioInPortrait = 2130903581;

    public static int splitMinHeightDp = 2130903582;

    public static int splitMinSmallestWidthDp = 2130903583;

    public static int splitMinWidthDp = 2130903584;

    public static int splitRatio = 2130903585;

    public static int stickyPlaceholder = 2130903598;

    public static int tag = 2130903619;

    public static int ttcIndex = 2130903690;

    private attr() {}
  }

  public static final class color {
    public static int androidx_core_ripple_material_light = 2131034140;

    public static int androidx_core_secondary_text_default_material_light = 2131034141;

    public static int call_notification_answer_color = 2131034160;

    public static int call_notification_decline_color = 2131034161;

    public static int notification_action_color_filter = 2131034201;

    public static int notification_icon_bg_color = 2131034202;

    public static int ripple_material_light = 2131034259;

    public static int secondary_text_default_material_light = 2131034261;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131099731;

    public static int compat_button_inset_vertical_material = 2131099732;

    public static int compat_button_padding_horizontal_material = 2131099733;

    public static int compat_button_padding_vertical_material = 2131099734;

    public static int compat_control_corner_material = 2131099735;

    public static int compat_notification_large_icon_max_height = 2131099736;

    public static int compat_notification_large_icon_max_width = 2131099737;

    public static int notification_action_icon_size = 2131099753;

    public static int notification_action_text_size = 2131099754;

    public static int notification_big_circle_margin = 2131099755;

    public static int notification_content_margin_start = 2131099756;

    public static int notification_large_icon_height = 2131099757;

    public static int notification_large_icon_width = 2131099758;

    public static int notification_main_column_padding_top = 2131099759;

    public static int notification_media_narrow_margin = 2131099760;

    public static int notification_right_icon_size = 2131099761;

    public static int notification_right_side_padding_top = 2131099762;

    public static int notification_small_icon_background_padding = 2131099763;

    public static int notification_small_icon_size_as_large = 2131099764;

    public static int notification_subtext_size = 2131099765;

    public static int notification_top_pad = 2131099766;

    public static int notification_top_pad_large_text = 2131099767;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_call_answer = 2131165309;

    public static int ic_call_answer_low = 2131165310;

    public static int ic_call_answer_video = 2131165311;

    public static int ic_call_answer_video_low = 2131165312;

    public static int ic_call_decline = 2131165313;

    public static int ic_call_decline_low = 2131165314;

    public static int notification_action_background = 2131165318;

    public static int notification_bg = 2131165319;

    public static int notification_bg_low = 2131165320;

    public static int notification_bg_low_normal = 2131165321;

    public static int notification_bg_low_pressed = 2131165322;

    public static int notification_bg_normal = 2131165323;

    public static int notification_bg_normal_pressed = 2131165324;

    public static int notification_icon_background = 2131165325;

    public static int notification_oversize_large_icon_bg = 2131165326;

    public static int notification_template_icon_bg = 2131165327;

    public static int notification_template_icon_low_bg = 2131165328;

    public static int notification_tile_bg = 2131165329;

    public static int notify_panel_notification_icon_bg = 2131165330;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 2131230731;

    public static int accessibility_custom_action_0 = 2131230732;

    public static int accessibility_custom_action_1 = 2131230733;

    public static int accessibility_custom_action_10 = 2131230734;

    public static int accessibility_custom_action_11 = 2131230735;

    public static int accessibility_custom_action_12 = 2131230736;

    public static int accessibility_custom_action_13 = 2131230737;

    public static int accessibility_custom_action_14 = 2131230738;

    public static int accessibility_custom_action_15 = 2131230739;

    public static int accessibility_custom_action_16 = 2131230740;

    public static int accessibility_custom_action_17 = 2131230741;

    public static int accessibility_custom_action_18 = 2131230742;

    public static int accessibility_custom_action_19 = 2131230743;

    public static int accessibility_custom_action_2 = 2131230744;

    public static int accessibility_custom_action_20 = 2131230745;

    public static int accessibility_custom_action_21 = 2131230746;

    public static int accessibility_custom_action_22 = 2131230747;

    public static int accessibility_custom_action_23 = 2131230748;

    public static int accessibility_custom_action_24 = 2131230749;

    public static int accessibility_custom_action_25 = 2131230750;

    public static int accessibility_custom_action_26 = 2131230751;

    public static int accessibility_custom_action_27 = 2131230752;

    public static int accessibility_custom_action_28 = 2131230753;

    public static int accessibility_custom_action_29 = 2131230754;

    public static int accessibility_custom_action_3 = 2131230755;

    public static int accessibility_custom_action_30 = 2131230756;

    public static int accessibility_custom_action_31 = 2131230757;

    public static int accessibility_custom_action_4 = 2131230758;

    public static int accessibility_custom_action_5 = 2131230759;

    public static int accessibility_custom_action_6 = 2131230760;

    public static int accessibility_custom_action_7 = 2131230761;

    public static int accessibility_custom_action_8 = 2131230762;

    public static int accessibility_custom_action_9 = 2131230763;

    public static int action_container = 2131230776;

    public static int action_divider = 2131230778;

    public static int action_image = 2131230781;

    public static int action_text = 2131230789;

    public static int actions = 2131230790;

    public static int adjacent = 2131230793;

    public static int always = 2131230800;

    public static int alwaysAllow = 2131230801;

    public static int alwaysDisallow = 2131230802;

    public static int androidx_window_activity_scope = 2131230803;

    public static int async = 2131230809;

    public static int blocking = 2131230820;

    public static int bottomToTop = 2131230822;

    public static int chronometer = 2131230852;

    public static int dialog_button = 2131230876;

    public static int edit_text_id = 2131230896;

    public static int forever = 2131230920;

    public static int fragment_container_view_tag = 2131230922;

    public static int hide_ime_id = 2131230934;

    public static int icon = 2131230939;

    public static int icon_group = 2131230941;

    public static int info = 2131230954;

    public static int italic = 2131230957;

    public static int line1 = 2131230982;

    public static int line3 = 2131230983;

    public static int locale = 2131231004;

    public static int ltr = 2131231005;

    public static int never = 2131231020;

    public static int normal = 2131231025;

    public static int notification_background = 2131231027;

    public static int notification_main_column = 2131231028;

    public static int notification_main_column_container = 2131231029;

    public static int report_drawn = 2131231077;

    public static int right_icon = 2131231080;

    public static int right_side = 2131231081;

    public static int rtl = 2131231087;

    public static int special_effects_controller_view_tag = 2131231120;

    public static int tag_accessibility_actions = 2131231148;

    public static int tag_accessibility_clickable_spans = 2131231149;

    public static int tag_accessibility_heading = 2131231150;

    public static int tag_accessibility_pane_title = 2131231151;

    public static int tag_on_apply_window_listener = 2131231153;

    public static int tag_on_receive_content_listener = 2131231154;

    public static int tag_on_receive_content_mime_types = 2131231155;

    public static int tag_screen_reader_focusable = 2131231156;

    public static int tag_state_description = 2131231157;

    public static int tag_transition_group = 2131231159;

    public static int tag_unhandled_key_event_manager = 2131231160;

    public static int tag_unhandled_key_listeners = 2131231161;

    public static int tag_window_insets_animation_callback = 2131231162;

    public static int text = 2131231163;

    public static int text2 = 2131231164;

    public static int time = 2131231170;

    public static int title = 2131231171;

    public static int topToBottom = 2131231181;

    public static int view_tree_lifecycle_owner = 2131231224;

    public static int view_tree_on_back_pressed_dispatcher_owner = 2131231226;

    public static int view_tree_saved_state_registry_owner = 2131231227;

    public static int view_tree_view_model_store_owner = 2131231228;

    public static int visible_removing_fragment_view_tag = 2131231230;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131296263;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 2131427365;

    public static int ime_base_split_test_activity = 2131427371;

    public static int ime_secondary_split_test_activity = 2131427372;

    public static int notification_action = 2131427376;

    public static int notification_action_tombstone = 2131427377;

    public static int notification_template_custom_big = 2131427384;

    public static int notification_template_icon_group = 2131427385;

    public static int notification_template_part_chronometer = 2131427389;

    public static int notification_template_part_time = 2131427390;

    private layout() {}
  }

  public static final class string {
    public static int androidx_startup = 2131689505;

    public static int call_notification_answer_action = 2131689507;

    public static int call_notification_answer_video_action = 2131689508;

    public static int call_notification_decline_action = 2131689509;

    public static int call_notification_hang_up_action = 2131689510;

    public static int call_notification_incoming_text = 2131689511;

    public static int call_notification_ongoing_text = 2131689512;

    public static int call_notification_screening_text = 2131689513;

    public static int status_bar_notification_info_overflow = 2131689629;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131755288;

    public static int TextAppearance_Compat_Notification_Info = 2131755289;

    public static int TextAppearance_Compat_Notification_Line2 = 2131755291;

    public static int TextAppearance_Compat_Notification_Time = 2131755294;

    public static int TextAppearance_Compat_Notification_Title = 2131755296;

    public static int Widget_Compat_NotificationActionContainer = 2131755410;

    public static int Widget_Compat_NotificationActionText = 2131755411;

    private style() {}
  }

  public static final class styleable {
    public static int[] ActivityFilter = new int[] { 2130903077, 2130903079 };

    public static int ActivityFilter_activityAction = 0;

    public static int ActivityFilter_activityName = 1;

    public static int[] ActivityRule = new int[] { 2130903092, 2130903619 };

    public static int ActivityRule_alwaysExpand = 0;

    public static int ActivityRule_tag = 1;

    public static int[] Capability = new int[] { 2130903529, 2130903564 };

    public static int Capability_queryPatterns = 0;

    public static int Capability_shortcutMatchRequired = 1;

    public static int[] ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130903089, 2130903339 };

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = new int[] { 2130903296, 2130903297, 2130903298, 2130903299, 2130903300, 2130903301, 2130903302, 2130903303 };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903294, 2130903304, 2130903305, 2130903306, 2130903690 };

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] Fragment = new int[] { 16842755, 16842960, 16842961 };

    public static int FragmentContainerView_android_name = 0;

    public static int[] FragmentContainerView = new int[] { 16842755, 16842961 };

    public static int FragmentContainerView_android_tag = 1;

    public static int Fragment_android_id = 1;

    public static int Fragment_android_name = 0;

    public static int Fragment_android_tag = 2;

    public static int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static int[] GradientColorItem = new int[] { 16843173, 16844052 };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] SplitPairFilter = new int[] { 2130903518, 2130903555, 2130903556 };

    public static int SplitPairFilter_primaryActivityName = 0;

    public static int SplitPairFilter_secondaryActivityAction = 1;

    public static int SplitPairFilter_secondaryActivityName = 2;

    public static int[] SplitPairRule = new int[] { 2130903095, 2130903163, 2130903271, 2130903272, 2130903579, 2130903580, 2130903581, 2130903582, 2130903583, 2130903584, 2130903585, 2130903619 };

    public static int SplitPairRule_animationBackgroundColor = 0;

    public static int SplitPairRule_clearTop = 1;

    public static int SplitPairRule_finishPrimaryWithSecondary = 2;

    public static int SplitPairRule_finishSecondaryWithPrimary = 3;

    public static int SplitPairRule_splitLayoutDirection = 4;

    public static int SplitPairRule_splitMaxAspectRatioInLandscape = 5;

    public static int SplitPairRule_splitMaxAspectRatioInPortrait = 6;

    public static int SplitPairRule_splitMinHeightDp = 7;

    public static int SplitPairRule_splitMinSmallestWidthDp = 8;

    public static int SplitPairRule_splitMinWidthDp = 9;

    public static int SplitPairRule_splitRatio = 10;

    public static int SplitPairRule_tag = 11;

    public static int[] SplitPlaceholderRule = new int[] { 2130903095, 2130903270, 2130903500, 2130903579, 2130903580, 2130903581, 2130903582, 2130903583, 2130903584, 2130903585, 2130903598, 2130903619 };

    public static int SplitPlaceholderRule_animationBackgroundColor = 0;

    public static int SplitPlaceholderRule_finishPrimaryWithPlaceholder = 1;

    public static int SplitPlaceholderRule_placeholderActivityName = 2;

    public static int SplitPlaceholderRule_splitLayoutDirection = 3;

    public static int SplitPlaceholderRule_splitMaxAspectRatioInLandscape = 4;

    public static int SplitPlaceholderRule_splitMaxAspectRatioInPortrait = 5;

    public static int SplitPlaceholderRule_splitMinHeightDp = 6;

    public static int SplitPlaceholderRule_splitMinSmallestWidthDp = 7;

    public static int SplitPlaceholderRule_splitMinWidthDp = 8;

    public static int SplitPlaceholderRule_splitRatio = 9;

    public static int SplitPlaceholderRule_stickyPlaceholder = 10;

    public static int SplitPlaceholderRule_tag = 11;

    private styleable() {}
  }
}
