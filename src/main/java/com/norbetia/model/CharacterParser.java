/*
 * Converts text to pinyin through pinyin4j with one shared format: lowercase, without tone marks,
 * and with ü written as "v". getInstance returns the single instance, which is built when the
 * class loads.
 */
package com.norbetia.model;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/************************************************************
 ******** 汉字转拼音 (小写, 无声调; 非汉字原样保留)
 ************************************************************/

public class CharacterParser {

	private static CharacterParser characterParser = new CharacterParser();
	private HanyuPinyinOutputFormat mFormat;

	private CharacterParser() {
		mFormat = new HanyuPinyinOutputFormat();
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	//一段文字的拼音: 每个汉字取第一个读音, 其他字符照抄
	public String getSpelling(String chs) {
		StringBuilder mBuilder = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String[] pinyin = null;
			// ASCII characters skip the lookup; a character above 127 with no reading, for which
			// pinyin4j gives null or an empty array, is copied unchanged, so "中A" becomes
			// "zhongA".
			if (c > 127) {
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			if (pinyin != null && pinyin.length > 0) {
				// Only the first reading is used, so a character with several readings always gets
				// the same one.
				mBuilder.append(pinyin[0]);
			} else {
				mBuilder.append(c);
			}
		}
		return mBuilder.toString();
	}
}
