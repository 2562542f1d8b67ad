/*
 * Holds fixed command frames and reply codes as public static fields, plus a few per-instance
 * fields. Most frames are seven bytes led by a code byte; the 0x04 group is three bytes. Each
 * notice_ string is the uppercase hex of a frame's leading byte or bytes: notice_cct "A0" matches
 * write_cct, notice_sync "A2" matches write_sync, and notice_lgness "0403" matches write_lightess.
 */
package com.valnera.app.smarttravel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OrderSet {

    /**
     * The two UUIDs differ only in the short field, fff0 versus fff1.
     */
    public static UUID FFF0 =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID FFF1 =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");


    public static String DevNew = "5A4400510102";

    public static byte[] write_sync = {(byte) 0xa2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static byte[] write_cct = {(byte) 0xa0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static byte[] write_lightess = {0x04, 0x03, 0x00};

    // 调节播放颜色
    public static byte[] write_yellow_white = {0x04, 0x06, 0x00};

    /**
     * write_y_w_white holds the same bytes as write_yellow_white; the three y_w frames differ only
     * in their last byte, 0x00, 0x32 and 0x64, which are 0, 50 and 100 in decimal.
     */
    public static byte[] write_y_w_white = {0x04, 0x06, 0x00};
    public static byte[] write_y_w_50 = {0x04, 0x06, 0x32};
    public static byte[] write_y_w_yellow = {0x04, 0x06, 0x64};

    /**
     * These frames share write_cct's lead byte 0xA0 and 0x64 in the fourth byte; the second and
     * third bytes move in opposite directions: 0xff/0x00, then 0x80/0x80, then 0x00/0xff.
     */
    public static byte[] write_cct_white = {(byte) 0xa0, (byte) 0xff, 0x00, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_cct_half = {(byte) 0xA0, (byte) 0x80, (byte) 0x80, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_cct_yellow = {(byte) 0xA0, 0x00, (byte) 0xFF, 0x64, 0x00, 0x00, 0x00};
    /**
     * The & 0xFF masks leave each literal unchanged; only the (byte) cast matters, and it turns
     * values above 0x7f into negative bytes, so 0xa9 (169) is stored as -87.
     */
    public static byte[] write_cct_day_light = {(byte) (0xa9 & 0xFF), (byte) (0x33 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};
    // 闪烁效果
    public static byte[] write_scene_explode_flash = {(byte) (0xa3 & 0xFF), (byte) (0x01 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};
    public static byte[] write_scene_gradients = {(byte) (0xa3 & 0xFF), (byte) (0x02 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};
    public static byte[] write_scene_slow_flash = {(byte) (0xa3 & 0xFF), (byte) (0x03 & 0xFF), (byte) (0x02 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};
    // 天气效果
    public static byte[] write_scene_sunny = {(byte) 0xa0, (byte) 0xd0, 0x00, 0x14, 0x00, 0x00, 0x00};
    /**
     * write_scene_night holds the same bytes as write_cct_white.
     */
    public static byte[] write_scene_night = {(byte) 0xa0, (byte) 0xff, 0x00, 0x64, 0x00, 0x00, 0x00};
    /**
     * From cloudy to dense fog the second byte falls and the third rises, and each pair sums to
     * 0xff except light snow (0x7f, 0x7f). Sunny alone has 0x14 in the fourth byte instead of
     * 0x64.
     */
    public static byte[] write_scene_cloudy = {(byte) 0xa0, (byte) 0xe5, (byte) 0x1a, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_light_rain = {(byte) 0xa0, (byte) 0xcc, (byte) 0x33, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_moderate_rain = {(byte) 0xA0, (byte) 0xb2, (byte) 0x4d, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_heavy_rain = {(byte) 0xa0, (byte) 0x99, (byte) 0x66, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_light_snow = {(byte) 0xa0, (byte) 0x7f, (byte) 0x7f, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_moderate_snow = {(byte) 0xa0, (byte) 0x66, (byte) 0x99, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_heavy_snow = {(byte) 0xa0, (byte) 0x4d, (byte) 0xb2, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_thunderstorm = {(byte) 0xa0, (byte) 0x33, (byte) 0xcc, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_mist = {(byte) 0xa0, (byte) 0x1a, (byte) 0xe5, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_scene_dense_fog = {(byte) 0xa0, (byte) 0x00, (byte) 0xff, 0x64, 0x00, 0x00, 0x00};

    // 闪烁效果
    public static byte[] write_cancel_flash = {(byte) (0xa4 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};
    // 密码检查和更改
    public static byte[] write_check_password = {(byte) (0xc4 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};
    public static byte[] write_modify_password = {(byte) (0xc0 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};

    // answer
    public static byte[] write_answer = {(byte) (0x5A & 0xFF), (byte) (0x01 & 0xFF), (byte) (0x06 & 0xFF), (byte) (0x08 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};

    // 查询温度
    public static byte[] write_get_temperature = {(byte) (0xf0 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF),
            (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x00 & 0xFF)};

    // 事件

    public static String notice_cct = "A0";
    public static String notice_sync = "A2";
    public static String notice_lgness = "0403";
    public static String notice_yellow_white = "0406";

    public static String notice_cct_day_light = "A9";
    public static String notice_ask = "F2010203";
    public static String notice_order_error = "00000000";


    /**
     * C4 and C0 repeat the lead bytes of write_check_password and write_modify_password; C5
     * matches no frame in this class.
     */
    public static String notice_password_correct = "C4";
    public static String notice_password_error = "C5";
    public static String notice_modify_password_success = "C0";
    public static String notice_get_temperature = "F0";

    /**
     * Unlike the constants, these belong to each OrderSet instance and start empty or false.
     */
    public List<String> mCheckAddress = new ArrayList<>();
    public boolean mLight1Flash = false;
    public boolean mLight2Flash = false;
    public String mDrive = "";

}
