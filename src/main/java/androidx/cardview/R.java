package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 2130903175;

    public static final int cardCornerRadius = 2130903176;

    public static final int cardElevation = 2130903177;

    public static final int cardMaxElevation = 2130903179;

    public static final int cardPreventCornerOverlap = 2130903180;

    public static final int cardUseCompatPadding = 2130903181;

    public static final int cardViewStyle = 2130903182;

    public static final int contentPadding = 2130903319;

    public static final int contentPaddingBottom = 2130903320;

    public static final int contentPaddingLeft = 2130903322;

    public static final int contentPaddingRight = 2130903323;

    public static final int contentPaddingTop = 2130903325;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 2131034160;

    public static final int cardview_light_background = 2131034161;

    public static final int cardview_shadow_end_color = 2131034162;

    public static final int cardview_shadow_start_color = 2131034163;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 2131099732;

    public static final int cardview_default_elevation = 2131099733;

    public static final int cardview_default_radius = 2131099734;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 2131820560;

    public static final int CardView = 2131820819;

    public static final int CardView_Dark = 2131820820;

    public static final int CardView_Light = 2131820821;

    private style() {}
  }

  public static final class styleable {
    public static final int[] CardView = {
      android.R.attr.minWidth, android.R.attr.minHeight, 2130903175, 2130903176, 2130903177, 2130903179, 2130903180, 2130903181, 2130903319, 2130903320, 2130903322, 2130903323, 2130903325
    };

    public static final int CardView_android_minHeight = 1;

    public static final int CardView_android_minWidth = 0;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#cardBackgroundColor cardBackgroundColor}.
     */
    public static final int CardView_cardBackgroundColor = 2;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#cardCornerRadius cardCornerRadius}.
     */
    public static final int CardView_cardCornerRadius = 3;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#cardElevation cardElevation}.
     */
    public static final int CardView_cardElevation = 4;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#cardMaxElevation cardMaxElevation}.
     */
    public static final int CardView_cardMaxElevation = 5;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#cardPreventCornerOverlap cardPreventCornerOverlap}.
     */
    public static final int CardView_cardPreventCornerOverlap = 6;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#cardUseCompatPadding cardUseCompatPadding}.
     */
    public static final int CardView_cardUseCompatPadding = 7;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#contentPadding contentPadding}.
     */
    public static final int CardView_contentPadding = 8;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#contentPaddingBottom contentPaddingBottom}.
     */
    public static final int CardView_contentPaddingBottom = 9;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#contentPaddingLeft contentPaddingLeft}.
     */
    public static final int CardView_contentPaddingLeft = 10;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#contentPaddingRight contentPaddingRight}.
     */
    public static final int CardView_contentPaddingRight = 11;

    /**
     * <p>This corresponds to the global attribute resource symbol {@link R.attr#contentPaddingTop contentPaddingTop}.
     */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
