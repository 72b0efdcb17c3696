package com.pririria.app.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every name the screens build for getIdentifier from the theme prefix (s00 to s03, as
 * SettingStyle offers them) resolves, and a themed layout of s01 to s03 is s00's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThemedResourcesTest {
    /**
     * Each base name is joined as theme + "_" + name and must exist as a layout under all four
     * prefixes.
     */
    private static final String[] LAYOUTS = {
        "zc_menu", "setting_data", "setting_data_print", "setting_data_scan", "setting_style",
        "ereceipt_add", "ereceipt_content", "illustration", "zc_map_store_photo", "zc_map_my_photo",
        "membership_card_list", "membership_card_listitem", "membership_card_store_name_list",
        "membership_card_store_listitem", "membership_card_store_name_list_category",
        "membership_add_automatic", "membership_add_by_db", "membership_card_content",
        "membership_card_content_griditem", "membership_card_branchs", "membership_card_branchs_listitem",
        "membership_card_branch_info", "membership_card_location", "membership_card_comment",
        "membership_card_comment_listitem", "membership_card_comment_write", "membership_card_coupon",
        "membership_card_coupon_listitem", "membership_card_coupon_detail", "membership_card_discount",
        "membership_card_discount_listitem", "membership_card_store_intro", "membership_card_store_star",
        "membership_card_special_des", "membership_card_add_custom_store_time"};
    /**
     * Drawables must resolve and also load, so an id whose file cannot be read counts as missing.
     */
    private static final String[] DRAWABLES = {
        "tab_l", "tab_l_click", "tab_r", "tab_r_click", "list_chose", "list_nochose", "icon_star_on",
        "icon_star_off", "check", "check_click", "coupon_bg_bottom00", "coupon_bg_bottom01",
        "coupon_bg_bottom02", "button_xl", "button_l02", "button_cbtn_info", "button_cbtn_fbfans",
        "button_cbtn_news", "button_cbtn_coupon", "button_cbtn_guestbook", "button_cbtn_store",
        "button_cbtn_share"};
    /**
     * Colors only need to resolve; the getColor below throws if the resource cannot be read as a
     * color.
     */
    private static final String[] COLORS = {"color_a24", "color_a25"};

    @Test
    public void everyThemedNameResolvesForEachTheme() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Misses are collected instead of asserted one at a time, so a single run reports every
        // missing name.
        List<String> missing = new ArrayList<String>();
        for (String theme : new String[] {"s00", "s01", "s02", "s03"}) {
            for (String name : LAYOUTS) {
                int id = res.getIdentifier(theme + "_" + name, "layout", pkg);
                // A missing name skips the alias check, because looking up a missing s00 field by
                // reflection would throw before the report.
                if (id == 0) {
                    missing.add(theme + "_" + name);
                    continue;
                }
                // The alias leads to s00's file: its first tag is that of s00's layout.
                assertEquals(theme + "_" + name, firstTag(res, R.layout.class.getField("s00_" + name).getInt(null)), firstTag(res, id));
            }
            for (String name : DRAWABLES) {
                int id = res.getIdentifier(theme + "_" + name, "drawable", pkg);
                if (id == 0 || res.getDrawable(id, null) == null) missing.add(theme + "_" + name);
            }
            for (String name : COLORS) {
                int id = res.getIdentifier(theme + "_" + name, "color", pkg);
                if (id == 0) missing.add(theme + "_" + name);
                else res.getColor(id, null);
            }
        }
        // These two are read without a prefix, so they must exist under their bare names.
        for (String name : new String[] {"list_chose", "z_list_item_check"}) {
            if (res.getIdentifier(name, "drawable", pkg) == 0) missing.add(name);
        }
        // Read with getColor although it is a drawable (MembershipCardBranchInfo).
        res.getColor(R.drawable.s00_color_a28, null);
        assertTrue("missing: " + missing, missing.isEmpty());
    }

    /**
     * Returns the root element's name. Two layouts with the same root tag pass the alias check as
     * the same file.
     */
    private static String firstTag(Resources res, int layoutId) throws Exception {
        XmlResourceParser parser = res.getLayout(layoutId);
        // Skips the document start and any other events up to the first start tag.
        while (parser.next() != XmlResourceParser.START_TAG) { }
        return parser.getName();
    }
}
