package com.marcinmoskala.videoplayview;

public final class R {

  private R() {
  }

  public static final class attr {

    private attr() {
    }

    public static final int autoplay = 2130968643;

    public static final int image = 2130969038;

    public static final int loadingButton = 2130969167;

    public static final int loop = 2130969170;

    public static final int playButton = 2130969280;

    public static final int videoUrl = 2130969543;
  }

  public static final class drawable {

    private drawable() {
    }

    public static final int videoplayview_defaultplay = 2131231712;
  }

  public static final class layout {

    private layout() {
    }

    public static final int view_video_play = 2131558624;
  }

  public static final class id {

    private id() {
    }

    public static final int imageView = 2131362372;

    public static final int loadingView = 2131362428;

    public static final int playView = 2131362569;

    public static final int videoView = 2131362832;
  }

  public static final class styleable {

    private styleable() {
    }

    public static final int[] VideoPlayView = {
        2130968643,
        2130969038,
        2130969167,
        2130969170,
        2130969280,
        2130969543
    };

    public static final int VideoPlayView_autoplay = 0;

    public static final int VideoPlayView_image = 1;

    public static final int VideoPlayView_loadingButton = 2;

    public static final int VideoPlayView_loop = 3;

    public static final int VideoPlayView_playButton = 4;

    public static final int VideoPlayView_videoUrl = 5;
  }
}
