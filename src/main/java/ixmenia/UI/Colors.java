/*
 * Holds shared 0xRRGGBB colour constants for menus, the history list, scrollbars and play text,
 * for drawing code to pass to Graphics.setColor. For example, AudioPane outlines its progress bar
 * with MENU_FRONT_BACK_COLOR.
 */
package ixmenia.UI;

public class Colors {

    public static final int MENU_DISABLED_TEXT_COLOR = 0x7f7f7f;
    public static final int MENU_FRONT_TEXT_COLOR = 0xffffff;
    /**
     * A value of 0 is black, and here it is the progress bar outline colour in AudioPane.
     */
    public static final int MENU_FRONT_BACK_COLOR = 0;
    public static final int MENU_BACK_COLOR = 0xff612d;
    public static final int MENU_SEL_BACK_COLOR = 0xe04511;
    public static final int MENU_TOP_BORDER_COLOR = 0xff865f;
    public static final int MENU_BOTTOM_BORDER_COLOR = 0xcf4e1d;
    public static final int MENU_TEXT_COLOR = 0xfeffff;
    public static final int HISTORY_LIST_DATE_COLOR = 0x646e77;
    public static final int HISTORY_LIST_TEXT_COLOR = 0x2e383a;
    public static final int HISTORY_LIST_ITEM_BACK_COLOR = 0xdadada;
    public static final int HISTORY_LIST_ITEM_SEL_BACK_COLOR = 0xa7f097;
    public static final int HISTORY_LIST_ITEM_BOTTOM_LINE = 0xcccccc;
    public static final int HISTORY_LIST_ITEM_SEL_BOTTOM_LINE = 0x8ddb78;
    public static final int SCROLL_THUMB = 0xa7aaac;
    public static final int SCROLL_BACK = 0xd9dadb;
    public static final int PLAY_TEXT_COLOR = 0x646464;
}
