package com.valmevik.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int amber = 0x7f040000;
    public static int amber_deep = 0x7f040001;
    public static int amber_soft = 0x7f040002;
    public static int blue = 0x7f040005;
    public static int blue_soft = 0x7f040006;
    public static int ground = 0x7f040014;
    public static int hangup = 0x7f040015;
    public static int ink = 0x7f040016;
    public static int ink_muted = 0x7f040017;
    public static int line = 0x7f040018;
    public static int live = 0x7f040019;
    public static int live_soft = 0x7f04001a;
    public static int navy = 0x7f04001b;
    public static int surface = 0x7f04001e;
  }

  public static final class drawable {
    private drawable() {}
    public static int hang_up = 0x7f060015;
    public static int icon_front = 0x7f06001c;
    public static int mic = 0x7f06001d;
    public static int mic_off = 0x7f06001e;
    public static int next = 0x7f06001f;
    public static int phone = 0x7f06002d;
    public static int speaker = 0x7f06002e;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int icon = 0x7f0a0000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0c0001;
    public static int gcm_defaultSenderId = 0x7f0c001f;
    public static int google_api_key = 0x7f0c0020;
    public static int google_app_id = 0x7f0c0021;
    public static int project_id = 0x7f0c0022;
  }

  public static final class style {
    private style() {}
    public static int Theme = 0x7f0d0005;
    public static int Theme_Call = 0x7f0d0006;
  }

  public static final class xml {
    private xml() {}
    public static int network = 0x7f0f0000;
    public static int nothing_leaves = 0x7f0f0001;
  }
}
