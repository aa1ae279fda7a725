package com.selnolio.lpmobilead;

public final class R {
  public static final class anim {
    public static final int spinner=0x7f050012;
    public static final int spinner_dark=0x7f050013;
  }
  public static final class attr {
    public static final int adSize=0x7f010031;
    public static final int adSizes=0x7f010032;
    public static final int adUnitId=0x7f010033;
    public static final int allowShortcuts=0x7f01010f;
    public static final int appTheme=0x7f01019b;
    public static final int buyButtonAppearance=0x7f0101a2;
    public static final int buyButtonHeight=0x7f01019f;
    public static final int buyButtonText=0x7f0101a1;
    public static final int buyButtonWidth=0x7f0101a0;
    public static final int cameraBearing=0x7f01011f;
    public static final int cameraTargetLat=0x7f010120;
    public static final int cameraTargetLng=0x7f010121;
    public static final int cameraTilt=0x7f010122;
    public static final int cameraZoom=0x7f010123;
    public static final int contentProviderUri=0x7f0100eb;
    public static final int corpusId=0x7f0100e9;
    public static final int corpusVersion=0x7f0100ea;
    public static final int defaultIntentAction=0x7f01010c;
    public static final int defaultIntentActivity=0x7f01010e;
    public static final int defaultIntentData=0x7f01010d;
    public static final int environment=0x7f01019c;
    public static final int featureType=0x7f010176;
    public static final int fragmentMode=0x7f01019e;
    public static final int fragmentStyle=0x7f01019d;
    public static final int indexPrefixes=0x7f010173;
    public static final int inputEnabled=0x7f010112;
    public static final int mapType=0x7f01011e;
    public static final int maskedWalletDetailsBackground=0x7f0101a5;
    public static final int maskedWalletDetailsButtonBackground=0x7f0101a7;
    public static final int maskedWalletDetailsButtonTextAppearance=0x7f0101a6;
    public static final int maskedWalletDetailsHeaderTextAppearance=0x7f0101a4;
    public static final int maskedWalletDetailsLogoImageType=0x7f0101a9;
    public static final int maskedWalletDetailsLogoTextColor=0x7f0101a8;
    public static final int maskedWalletDetailsTextAppearance=0x7f0101a3;
    public static final int noIndex=0x7f010171;
    public static final int paramName=0x7f0100fe;
    public static final int paramValue=0x7f0100ff;
    public static final int schemaOrgProperty=0x7f010175;
    public static final int schemaOrgType=0x7f0100ed;
    public static final int searchEnabled=0x7f010109;
    public static final int searchLabel=0x7f01010a;
    public static final int sectionContent=0x7f010111;
    public static final int sectionFormat=0x7f010170;
    public static final int sectionId=0x7f01016f;
    public static final int sectionType=0x7f010110;
    public static final int sectionWeight=0x7f010172;
    public static final int settingsDescription=0x7f01010b;
    public static final int sourceClass=0x7f010113;
    public static final int subsectionSeparator=0x7f010174;
    public static final int toAddressesSection=0x7f010117;
    public static final int trimmable=0x7f0100ec;
    public static final int uiCompass=0x7f010125;
    public static final int uiRotateGestures=0x7f010126;
    public static final int uiScrollGestures=0x7f010127;
    public static final int uiTiltGestures=0x7f010128;
    public static final int uiZoomControls=0x7f010129;
    public static final int uiZoomGestures=0x7f01012a;
    public static final int useViewLifecycle=0x7f01012b;
    public static final int userInputSection=0x7f010115;
    public static final int userInputTag=0x7f010114;
    public static final int userInputValue=0x7f010116;
    public static final int zOrderOnTop=0x7f01012c;
  }
  public static final class color {
    public static final int aditem_clicked=0x7f0e000f;
    public static final int aditem_clicked_dark=0x7f0e0010;
    public static final int aditem_normal=0x7f0e0011;
    public static final int button_goto_clicked=0x7f0e001d;
    public static final int wallet_bright_foreground_disabled_holo_light=0x7f0e0097;
    public static final int wallet_bright_foreground_holo_dark=0x7f0e0098;
    public static final int wallet_bright_foreground_holo_light=0x7f0e0099;
    public static final int wallet_dim_foreground_disabled_holo_dark=0x7f0e009a;
    public static final int wallet_dim_foreground_holo_dark=0x7f0e009b;
    public static final int wallet_highlighted_text_holo_dark=0x7f0e009c;
    public static final int wallet_highlighted_text_holo_light=0x7f0e009d;
    public static final int wallet_hint_foreground_holo_dark=0x7f0e009e;
    public static final int wallet_hint_foreground_holo_light=0x7f0e009f;
    public static final int wallet_holo_blue_light=0x7f0e00a0;
    public static final int wallet_link_text_light=0x7f0e00a1;
    public static final int wallet_primary_text_holo_light=0x7f0e00bb;
    public static final int wallet_secondary_text_holo_dark=0x7f0e00bc;
  }
  public static final class dimen {
    public static final int activity_horizontal_margin=0x7f0a0059;
    public static final int activity_vertical_margin=0x7f0a005a;
  }
  public static final class drawable {
    public static final int addetail_border_bottom_rounded=0x7f020054;
    public static final int addetail_border_bottom_rounded_dark=0x7f020055;
    public static final int addetail_border_top_rounded=0x7f020056;
    public static final int addetail_border_top_rounded_dark=0x7f020057;
    public static final int aditem_clicked=0x7f020058;
    public static final int aditem_clicked_dark=0x7f020059;
    public static final int adtype_background=0x7f02005a;
    public static final int adtype_background_dark=0x7f02005b;
    public static final int button_action=0x7f020096;
    public static final int button_action_dark=0x7f020097;
    public static final int button_action_down=0x7f020098;
    public static final int button_action_down_dark=0x7f020099;
    public static final int button_backward=0x7f02009a;
    public static final int button_backward_dark=0x7f02009b;
    public static final int button_border_rounded=0x7f02009c;
    public static final int button_border_rounded_black=0x7f02009d;
    public static final int button_border_rounded_black_down=0x7f02009e;
    public static final int button_border_rounded_dark=0x7f02009f;
    public static final int button_border_rounded_down=0x7f0200a0;
    public static final int button_border_rounded_down_dark=0x7f0200a1;
    public static final int button_close=0x7f0200a2;
    public static final int button_close_dark=0x7f0200a3;
    public static final int button_confirm_group=0x7f0200a4;
    public static final int button_confirm_group_dark=0x7f0200a5;
    public static final int button_goto_group=0x7f0200a6;
    public static final int button_goto_group_dark=0x7f0200a7;
    public static final int button_user_inquiry=0x7f0200a8;
    public static final int button_user_inquiry_dark=0x7f0200a9;
    public static final int common_full_open_on_phone=0x7f020113;
    public static final int ic_launcher=0x7f02018f;
    public static final int ic_plusone_medium_off_client=0x7f0201f5;
    public static final int ic_plusone_small_off_client=0x7f0201f6;
    public static final int ic_plusone_standard_off_client=0x7f0201f7;
    public static final int ic_plusone_tall_off_client=0x7f0201f8;
    public static final int icon_check=0x7f020201;
    public static final int icon_check_red=0x7f020202;
    public static final int icon_money=0x7f020203;
    public static final int icon_user_inquiry=0x7f020204;
    public static final int menu_box=0x7f020264;
    public static final int menu_box_dark=0x7f020265;
    public static final int menu_button_first_group=0x7f02026a;
    public static final int menu_button_first_group_dark=0x7f02026b;
    public static final int menu_button_others_group=0x7f02026c;
    public static final int menu_button_others_group_dark=0x7f02026d;
    public static final int menu_button_text_color=0x7f02026e;
    public static final int menu_button_text_color_dark=0x7f02026f;
    public static final int menu_first=0x7f020271;
    public static final int menu_first_dark=0x7f020272;
    public static final int menu_first_selected=0x7f020273;
    public static final int menu_first_selected_dark=0x7f020274;
    public static final int menu_others=0x7f020286;
    public static final int menu_others_dark=0x7f020287;
    public static final int menu_others_selected=0x7f020288;
    public static final int menu_others_selected_dark=0x7f020289;
    public static final int no_image=0x7f0202ff;
    public static final int popup_border_rounded=0x7f020325;
    public static final int popup_border_rounded_dark=0x7f020326;
    public static final int powered_by_google_dark=0x7f020327;
    public static final int powered_by_google_light=0x7f020328;
    public static final int progress_hud_bg=0x7f020356;
    public static final int scrollbar_thumb_rounded=0x7f0203aa;
    public static final int spinner_00=0x7f0203c4;
    public static final int spinner_01=0x7f0203c5;
    public static final int spinner_02=0x7f0203c6;
    public static final int spinner_03=0x7f0203c7;
    public static final int spinner_04=0x7f0203c8;
    public static final int spinner_05=0x7f0203c9;
    public static final int spinner_06=0x7f0203ca;
    public static final int spinner_07=0x7f0203cb;
    public static final int spinner_08=0x7f0203cc;
    public static final int spinner_09=0x7f0203cd;
    public static final int spinner_10=0x7f0203ce;
    public static final int spinner_11=0x7f0203cf;
    public static final int spinner_dark_00=0x7f0203d0;
    public static final int spinner_dark_01=0x7f0203d1;
    public static final int spinner_dark_02=0x7f0203d2;
    public static final int spinner_dark_03=0x7f0203d3;
    public static final int spinner_dark_04=0x7f0203d4;
    public static final int spinner_dark_05=0x7f0203d5;
    public static final int spinner_dark_06=0x7f0203d6;
    public static final int spinner_dark_07=0x7f0203d7;
    public static final int spinner_dark_08=0x7f0203d8;
    public static final int spinner_dark_09=0x7f0203d9;
    public static final int spinner_dark_10=0x7f0203da;
    public static final int spinner_dark_11=0x7f0203db;
  }
  public static final class id {
    public static final int action_desc=0x7f0f016b;
    public static final int action_desc_text=0x7f0f016c;
    public static final int ad_title=0x7f0f0448;
    public static final int book_now=0x7f0f007d;
    public static final int btn_back=0x7f0f00fc;
    public static final int btn_close=0x7f0f016d;
    public static final int btn_goto=0x7f0f0168;
    public static final int btn_goto_text=0x7f0f016a;
    public static final int btn_inquiry=0x7f0f00fe;
    public static final int btn_order_by_popularity=0x7f0f0445;
    public static final int btn_order_by_recommend=0x7f0f0444;
    public static final int btn_order_by_registration=0x7f0f0446;
    public static final int btn_order_by_reward=0x7f0f0447;
    public static final int btn_send=0x7f0f044d;
    public static final int btn_show_activity=0x7f0f018d;
    public static final int btn_show_popup=0x7f0f018e;
    public static final int buy_now=0x7f0f007e;
    public static final int buy_with_google=0x7f0f0080;
    public static final int buyButton=0x7f0f007a;
    public static final int checkBoxUserConsent=0x7f0f044e;
    public static final int check_black_theme=0x7f0f0190;
    public static final int check_menu_hidden=0x7f0f018f;
    public static final int classic=0x7f0f0087;
    public static final int contact=0x7f0f0044;
    public static final int container=0x7f0f012e;
    public static final int demote_common_words=0x7f0f0068;
    public static final int demote_rfc822_hostnames=0x7f0f0069;
    public static final int desc=0x7f0f00f6;
    public static final int divider_line=0x7f0f00f9;
    public static final int down_drawer=0x7f0f0441;
    public static final int email=0x7f0f0045;
    public static final int etemail=0x7f0f044a;
    public static final int etmessage=0x7f0f044c;
    public static final int etmobile=0x7f0f044b;
    public static final int etname=0x7f0f0449;
    public static final int first_view=0x7f0f0164;
    public static final int grayscale=0x7f0f008b;
    public static final int holo_dark=0x7f0f0074;
    public static final int holo_light=0x7f0f0075;
    public static final int html=0x7f0f0064;
    public static final int hybrid=0x7f0f004c;
    public static final int icon_uri=0x7f0f003b;
    public static final int img_adimg=0x7f0f00f4;
    public static final int img_big_adimg=0x7f0f0165;
    public static final int img_money=0x7f0f0166;
    public static final int instant_message=0x7f0f0046;
    public static final int intent_action=0x7f0f003c;
    public static final int intent_activity=0x7f0f003d;
    public static final int intent_data=0x7f0f003e;
    public static final int intent_data_id=0x7f0f003f;
    public static final int intent_extra_data=0x7f0f0040;
    public static final int iv_btn_back=0x7f0f00fb;
    public static final int iv_icon_check=0x7f0f0169;
    public static final int ivspinnerImageView=0x7f0f00f8;
    public static final int large_icon_uri=0x7f0f0041;
    public static final int main_title=0x7f0f00fd;
    public static final int match_global_nicknames=0x7f0f006b;
    public static final int match_parent=0x7f0f007c;
    public static final int monochrome=0x7f0f008c;
    public static final int none=0x7f0f0027;
    public static final int normal=0x7f0f0023;
    public static final int omnibox_title_section=0x7f0f006c;
    public static final int omnibox_url_section=0x7f0f006d;
    public static final int performance=0x7f0f00f5;
    public static final int plain=0x7f0f0065;
    public static final int points=0x7f0f00f7;
    public static final int popup_box=0x7f0f0162;
    public static final int popup_box_view=0x7f0f0163;
    public static final int production=0x7f0f0076;
    public static final int rfc822=0x7f0f0066;
    public static final int rl_ad_list=0x7f0f00ff;
    public static final int rl_user_inquiry_content=0x7f0f0191;
    public static final int sandbox=0x7f0f0077;
    public static final int satellite=0x7f0f004d;
    public static final int sdk_version=0x7f0f044f;
    public static final int second_view=0x7f0f0167;
    public static final int selectionDetails=0x7f0f007b;
    public static final int spinnerImageView=0x7f0f0442;
    public static final int strict_sandbox=0x7f0f0078;
    public static final int terrain=0x7f0f004e;
    public static final int text1=0x7f0f0042;
    public static final int text2=0x7f0f001e;
    public static final int title=0x7f0f001f;
    public static final int title_bar=0x7f0f00fa;
    public static final int top_menu=0x7f0f0443;
    public static final int url=0x7f0f0067;
    public static final int wrap_content=0x7f0f0033;
  }
  public static final class integer {
    public static final int google_play_services_version=0x7f100005;
  }
  public static final class layout {
    public static final int activity_list_item=0x7f04001f;
    public static final int activity_list_item_2cols=0x7f040020;
    public static final int activity_list_item_noreward=0x7f040021;
    public static final int activity_list_main=0x7f040022;
    public static final int activity_lp_module=0x7f040024;
    public static final int activity_popup_adlist=0x7f04002a;
    public static final int activity_popup_detail=0x7f04002b;
    public static final int activity_test=0x7f040030;
    public static final int activity_user_inquiry=0x7f040031;
    public static final int subview_adlist=0x7f0400a6;
    public static final int subview_progress_hud_row=0x7f0400a7;
    public static final int subview_top_menu=0x7f0400a8;
    public static final int subview_user_inquiry=0x7f0400a9;
  }
  public static final class string {
    public static final int app_name=0x7f090074;
    public static final int app_version=0x7f090076;
    public static final int check_cancel=0x7f09008f;
    public static final int check_ok=0x7f090090;
    public static final int common_google_play_services_enable_button=0x7f09003a;
    public static final int common_google_play_services_enable_text=0x7f09003b;
    public static final int common_google_play_services_enable_title=0x7f09003c;
    public static final int common_google_play_services_install_button=0x7f09003d;
    public static final int common_google_play_services_install_title=0x7f09003f;
    public static final int common_google_play_services_notification_ticker=0x7f090041;
    public static final int common_google_play_services_unknown_issue=0x7f090042;
    public static final int common_google_play_services_unsupported_text=0x7f090043;
    public static final int common_google_play_services_update_button=0x7f090044;
    public static final int common_google_play_services_update_text=0x7f090045;
    public static final int common_google_play_services_update_title=0x7f090046;
    public static final int common_open_on_phone=0x7f090049;
    public static final int common_signin_button_text=0x7f09004a;
    public static final int common_signin_button_text_long=0x7f09004b;
    public static final int sdk_version=0x7f09022a;
    public static final int star_point=0x7f09029d;
    public static final int wallet_buy_button_place_holder=0x7f09006e;
  }
  public static final class style {
    public static final int AppBaseTheme=0x7f0b000b;
    public static final int AppTheme=0x7f0b00af;
    public static final int ProgressHUD=0x7f0b00f2;
    public static final int Theme_IAPTheme=0x7f0b013f;
    public static final int WalletFragmentDefaultButtonTextAppearance=0x7f0b014f;
    public static final int WalletFragmentDefaultDetailsHeaderTextAppearance=0x7f0b0150;
    public static final int WalletFragmentDefaultDetailsTextAppearance=0x7f0b0151;
    public static final int WalletFragmentDefaultStyle=0x7f0b0152;
  }
  public static final class styleable {
    public static final int[] AdsAttrs={
      0x7f010031, 0x7f010032, 0x7f010033
    };
    public static final int AdsAttrs_adSize=0;
    public static final int AdsAttrs_adSizes=1;
    public static final int AdsAttrs_adUnitId=2;
    public static final int[] Corpus={
      0x7f0100e9, 0x7f0100ea, 0x7f0100eb, 0x7f0100ec, 0x7f0100ed, 0x7f0100ee,
      0x7f0100ef, 0x7f0100f0
    };
    public static final int Corpus_contentProviderUri=2;
    public static final int Corpus_corpusId=0;
    public static final int Corpus_corpusVersion=1;
    public static final int Corpus_documentMaxAgeSecs=6;
    public static final int Corpus_perAccountTemplate=7;
    public static final int Corpus_schemaOrgType=4;
    public static final int Corpus_semanticallySearchable=5;
    public static final int Corpus_trimmable=3;
    public static final int[] FeatureParam={
      0x7f0100fe, 0x7f0100ff
    };
    public static final int FeatureParam_paramName=0;
    public static final int FeatureParam_paramValue=1;
    public static final int[] GlobalSearch={
      0x7f010109, 0x7f01010a, 0x7f01010b, 0x7f01010c, 0x7f01010d, 0x7f01010e
    };
    public static final int[] GlobalSearchCorpus={
      0x7f01010f
    };
    public static final int GlobalSearchCorpus_allowShortcuts=0;
    public static final int GlobalSearchSection_sectionContent=1;
    public static final int GlobalSearchSection_sectionType=0;
    public static final int[] GlobalSearchSection={
      0x7f010110, 0x7f010111
    };
    public static final int GlobalSearch_defaultIntentAction=3;
    public static final int GlobalSearch_defaultIntentActivity=5;
    public static final int GlobalSearch_defaultIntentData=4;
    public static final int GlobalSearch_searchEnabled=0;
    public static final int GlobalSearch_searchLabel=1;
    public static final int GlobalSearch_settingsDescription=2;
    public static final int[] IMECorpus={
      0x7f010112, 0x7f010113, 0x7f010114, 0x7f010115, 0x7f010116, 0x7f010117
    };
    public static final int IMECorpus_inputEnabled=0;
    public static final int IMECorpus_sourceClass=1;
    public static final int IMECorpus_toAddressesSection=5;
    public static final int IMECorpus_userInputSection=3;
    public static final int IMECorpus_userInputTag=2;
    public static final int IMECorpus_userInputValue=4;
    public static final int[] MapAttrs={
      0x7f01011e, 0x7f01011f, 0x7f010120, 0x7f010121, 0x7f010122, 0x7f010123,
      0x7f010124, 0x7f010125, 0x7f010126, 0x7f010127, 0x7f010128, 0x7f010129,
      0x7f01012a, 0x7f01012b, 0x7f01012c, 0x7f01012d, 0x7f01012e, 0x7f01012f,
      0x7f010130, 0x7f010131, 0x7f010132, 0x7f010133, 0x7f010134
    };
    public static final int MapAttrs_ambientEnabled=16;
    public static final int MapAttrs_cameraBearing=1;
    public static final int MapAttrs_cameraMaxZoomPreference=18;
    public static final int MapAttrs_cameraMinZoomPreference=17;
    public static final int MapAttrs_cameraTargetLat=2;
    public static final int MapAttrs_cameraTargetLng=3;
    public static final int MapAttrs_cameraTilt=4;
    public static final int MapAttrs_cameraZoom=5;
    public static final int MapAttrs_latLngBoundsNorthEastLatitude=21;
    public static final int MapAttrs_latLngBoundsNorthEastLongitude=22;
    public static final int MapAttrs_latLngBoundsSouthWestLatitude=19;
    public static final int MapAttrs_latLngBoundsSouthWestLongitude=20;
    public static final int MapAttrs_liteMode=6;
    public static final int MapAttrs_mapType=0;
    public static final int MapAttrs_uiCompass=7;
    public static final int MapAttrs_uiMapToolbar=15;
    public static final int MapAttrs_uiRotateGestures=8;
    public static final int MapAttrs_uiScrollGestures=9;
    public static final int MapAttrs_uiTiltGestures=10;
    public static final int MapAttrs_uiZoomControls=11;
    public static final int MapAttrs_uiZoomGestures=12;
    public static final int MapAttrs_useViewLifecycle=13;
    public static final int MapAttrs_zOrderOnTop=14;
    public static final int[] Section={
      0x7f01016f, 0x7f010170, 0x7f010171, 0x7f010172, 0x7f010173, 0x7f010174,
      0x7f010175
    };
    public static final int[] SectionFeature={
      0x7f010176
    };
    public static final int SectionFeature_featureType=0;
    public static final int Section_indexPrefixes=4;
    public static final int Section_noIndex=2;
    public static final int Section_schemaOrgProperty=6;
    public static final int Section_sectionFormat=1;
    public static final int Section_sectionId=0;
    public static final int Section_sectionWeight=3;
    public static final int Section_subsectionSeparator=5;
    public static final int[] WalletFragmentOptions={
      0x7f01019b, 0x7f01019c, 0x7f01019d, 0x7f01019e
    };
    public static final int[] WalletFragmentStyle={
      0x7f01019f, 0x7f0101a0, 0x7f0101a1, 0x7f0101a2, 0x7f0101a3, 0x7f0101a4,
      0x7f0101a5, 0x7f0101a6, 0x7f0101a7, 0x7f0101a8, 0x7f0101a9
    };
    public static final int WalletFragmentOptions_appTheme=0;
    public static final int WalletFragmentOptions_environment=1;
    public static final int WalletFragmentOptions_fragmentMode=3;
    public static final int WalletFragmentOptions_fragmentStyle=2;
    public static final int WalletFragmentStyle_buyButtonAppearance=3;
    public static final int WalletFragmentStyle_buyButtonHeight=0;
    public static final int WalletFragmentStyle_buyButtonText=2;
    public static final int WalletFragmentStyle_buyButtonWidth=1;
    public static final int WalletFragmentStyle_maskedWalletDetailsBackground=6;
    public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground=8;
    public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance=7;
    public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance=5;
    public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType=10;
    public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor=9;
    public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance=4;
  }
}
