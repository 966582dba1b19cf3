/*
 * Describes one row of a settings-style list: its cell-type code, an identifier and whether a
 * bottom line is drawn.
 */
package com.view.ppcs.Adapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LuSettingItem {
    /**
     * Marker annotation for parameters and fields that hold one of the type codes below; it has no
     * members and is kept only in class files.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface LuSettingItemType {}

    public static final int LuSettingItemType_general = 0;
    public static final int LuSettingItemType_switch = 1;
    public static final int LuSettingItemType_slider = 2;
    public static final int LuSettingItemType_detail_bottom = 3;
    public static final int LuSettingItemType_split_title = 4;
    public static final int LuSettingItemType_split = 5;
    public static final int LuSettingItemType_cell_button = 6;
    public static final int LuSettingItemType_button = 7;
    public static final int LuSettingItemType_righttext = 8;
    public static final int LuSettingItemType_check = 9;
    public static final int LuSettingItemType_tip = 10;
    public static final int LuSettingItemType_center_text = 11;
    public static final int LuSettingItemType_devfile = 12;
    public static final int LuSettingItemType_message = 13;
    /**
     * One past the highest code, used by LuSettingAdapter as its view-type count.
     */
    public static final int LuSettingItemType_max = 14;

    public @LuSettingItemType
    int celltype = LuSettingItemType_general;
    public String cellid = null;
    public boolean bHasBottomLine = false;

    /**
     * Rows built this way have no bottom line.
     */
    public LuSettingItem(@LuSettingItemType int type,String itemid) {
        cellid = itemid;
        celltype = type;
        bHasBottomLine = false;
    }

    public LuSettingItem(@LuSettingItemType int type, String itemid, boolean bottom) {
        cellid = itemid;
        celltype = type;
        bHasBottomLine = bottom;
    }

}
