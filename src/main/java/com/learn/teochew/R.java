package com.learn.teochew;

@SuppressWarnings("all")
public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int purple_200 = 2130837512;

    public static int purple_500 = 2130837513;

    public static int purple_700 = 2130837514;

    public static int teal_200 = 2130837515;

    public static int teal_700 = 2130837516;

    public static int black = 2130837506;

    public static int white = 2130837519;

    public static int ic_launcher_background = 2130837509;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int share_card_qr = 2130968601;

    public static int splash_empty = 2130968602;

    public static int ic_douyin = 2130968585;

    public static int ic_xiaohongshu = 2130968586;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230722;

    public static int ic_launcher_foreground = 2131230721;
  }

  public static final class raw {
    private raw() {
    }

    public static int ph_initial_09 = 2131296325;

    public static int ph_final_41 = 2131296296;

    public static int ph_initial_07 = 2131296323;

    public static int ph_final_14 = 2131296269;

    public static int ph_final_52 = 2131296307;

    public static int ph_tone_3 = 2131296337;

    public static int ph_initial_13 = 2131296329;

    public static int ph_final_06 = 2131296261;

    public static int ph_final_20 = 2131296275;

    public static int ph_final_12 = 2131296267;

    public static int ph_final_48 = 2131296303;

    public static int ph_final_35 = 2131296290;

    public static int ph_final_47 = 2131296302;

    public static int ph_final_23 = 2131296278;

    public static int ph_initial_10 = 2131296326;

    public static int ph_tone_5 = 2131296339;

    public static int ph_final_09 = 2131296264;

    public static int ph_final_03 = 2131296258;

    public static int ph_final_56 = 2131296311;

    public static int ph_final_43 = 2131296298;

    public static int ph_initial_18 = 2131296334;

    public static int ph_final_26 = 2131296281;

    public static int ph_initial_08 = 2131296324;

    public static int ph_initial_14 = 2131296330;

    public static int ph_initial_04 = 2131296320;

    public static int ph_final_36 = 2131296291;

    public static int ph_final_29 = 2131296284;

    public static int ph_final_46 = 2131296301;

    public static int ph_final_49 = 2131296304;

    public static int ph_final_02 = 2131296257;

    public static int ph_final_33 = 2131296288;

    public static int ph_final_16 = 2131296271;

    public static int ph_final_42 = 2131296297;

    public static int ph_final_13 = 2131296268;

    public static int ph_final_31 = 2131296286;

    public static int ph_initial_16 = 2131296332;

    public static int ph_final_54 = 2131296309;

    public static int ph_final_37 = 2131296292;

    public static int ph_final_40 = 2131296295;

    public static int ph_final_39 = 2131296294;

    public static int ph_final_50 = 2131296305;

    public static int ph_tone_2 = 2131296336;

    public static int ph_final_34 = 2131296289;

    public static int ph_final_15 = 2131296270;

    public static int ph_initial_05 = 2131296321;

    public static int ph_final_11 = 2131296266;

    public static int ph_final_24 = 2131296279;

    public static int ph_final_27 = 2131296282;

    public static int ph_final_18 = 2131296273;

    public static int ph_final_59 = 2131296314;

    public static int ph_initial_15 = 2131296331;

    public static int ph_final_07 = 2131296262;

    public static int ph_final_58 = 2131296313;

    public static int ph_final_55 = 2131296310;

    public static int ph_final_45 = 2131296300;

    public static int ph_final_08 = 2131296263;

    public static int ph_tone_8 = 2131296342;

    public static int ph_final_28 = 2131296283;

    public static int ph_initial_02 = 2131296318;

    public static int ph_final_57 = 2131296312;

    public static int ph_final_19 = 2131296274;

    public static int ph_tone_4 = 2131296338;

    public static int ph_initial_03 = 2131296319;

    public static int ph_initial_11 = 2131296327;

    public static int ph_final_17 = 2131296272;

    public static int ph_final_25 = 2131296280;

    public static int ph_final_01 = 2131296256;

    public static int ph_final_32 = 2131296287;

    public static int ph_final_38 = 2131296293;

    public static int ph_final_22 = 2131296277;

    public static int ph_final_21 = 2131296276;

    public static int ph_initial_17 = 2131296333;

    public static int ph_final_10 = 2131296265;

    public static int ph_tone_7 = 2131296341;

    public static int ph_tone_1 = 2131296335;

    public static int ph_tone_6 = 2131296340;

    public static int ph_initial_06 = 2131296322;

    public static int ph_final_30 = 2131296285;

    public static int ph_final_04 = 2131296259;

    public static int ph_final_60 = 2131296315;

    public static int ph_initial_12 = 2131296328;

    public static int ph_final_51 = 2131296306;

    public static int ph_final_53 = 2131296308;

    public static int ph_final_61 = 2131296316;

    public static int ph_initial_01 = 2131296317;

    public static int ph_final_44 = 2131296299;

    public static int ph_final_05 = 2131296260;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131361798;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_TeochewKotlin = 2131427347;

    public static int Theme_TeochewKotlin_Splash = 2131427348;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131558400;

    public static int file_paths = 2131558402;

    public static int data_extraction_rules = 2131558401;
  }
}
