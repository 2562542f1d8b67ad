/*
 * Gives the current locale's language code and turns Chinese text into toneless lowercase pinyin
 * with a capital first letter. Each character is converted on its own, and the readings are joined
 * with no separator.
 */
package com.valnera.weather;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class LanguageUtil {

    /**
     * Language code of the app's current locale, such as "zh" or "en".
     */
    public static String getSystemLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Chinese characters become toneless pinyin, the first letter upper case ("北京" gives
     * "Beijing"); other characters stay.
     */
    public static String toPingyin(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // Lowercase with no tone marks, and ü written as the Unicode letter rather than "v".
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                // Returns null for non-Chinese characters and several readings for characters with
                // more than one reading.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // Only the first reading is used, and characters without one are copied through
            // unchanged.
            builder.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
        }
        // Guarded so that empty text returns "" instead of failing on charAt(0).
        if (builder.length() > 0) {
            builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
        }
        return builder.toString();
    }
}
