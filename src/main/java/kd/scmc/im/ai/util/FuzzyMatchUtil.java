/*
 * Scores how closely a search keyword matches a name on a 0 to 1 scale, for text that may mix
 * Latin and Chinese characters. calculateMatchScore runs several independent checks on the
 * trimmed, lowercased strings and on their Hanyu Pinyin forms. Each check is capped by its own
 * weight, and the highest result is kept. toPinyin and toPinyinInitials convert text character by
 * character with one shared output format, which is configured once when the class loads.
 */
package kd.scmc.im.ai.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.apache.commons.text.similarity.LevenshteinDistance;

public class FuzzyMatchUtil {

    private static final JaroWinklerSimilarity JARO_WINKLER = new JaroWinklerSimilarity();
    private static final LevenshteinDistance LEVENSHTEIN = new LevenshteinDistance();
    /**
     * Lowercase and toneless, so a syllable converts the same whatever its tone.
     */
    private static final HanyuPinyinOutputFormat PINYIN_FORMAT;

    static {
        PINYIN_FORMAT = new HanyuPinyinOutputFormat();
        PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    private FuzzyMatchUtil() {
    }

    /**
     * Null or blank input scores 0.0, and an exact case-insensitive match scores 1.0. Otherwise
     * each check below can only raise maxScore, so the result is the best single signal, not a
     * sum.
     */
    public static double calculateMatchScore(String keyword, String name) {
        if (keyword == null || name == null) {
            return 0.0;
        }

        String kwTrimmed = keyword.trim();
        String nameTrimmed = name.trim();

        if (kwTrimmed.isEmpty() || nameTrimmed.isEmpty()) {
            return 0.0;
        }

        String kw = kwTrimmed.toLowerCase();
        String nameLower = nameTrimmed.toLowerCase();

        double maxScore = 0.0;

        if (nameLower.equals(kw)) {
            return 1.0;
        }

        // A substring match scores 0.90, for example keyword "bolt" in name "hex bolt".
        if (nameLower.contains(kw)) {
            maxScore = Math.max(maxScore, 0.90);
        }

        double jwScore = JARO_WINKLER.apply(kw, nameLower);
        maxScore = Math.max(maxScore, jwScore * 0.90);

        // Edit distance is normalised by the longer length, which is at least 1 because both
        // strings are non-empty here. For "abc" against "abd" the distance is 1, giving 1 - 1/3 =
        // 0.667, weighted to 0.5.
        Integer distance = LEVENSHTEIN.apply(kw, nameLower);
        if (distance != null) {
            int maxLen = Math.max(kw.length(), nameLower.length());
            double levenshteinScore = 1.0 - ((double) distance / maxLen);
            maxScore = Math.max(maxScore, levenshteinScore * 0.75);
        }

        // Pinyin checks catch homophones and keywords typed as pinyin. Keyword "zhongguo" against
        // name 中国 has identical readings and scores 0.92. Keyword "zg" matches the initials of the
        // same name and scores 0.82.
        String kwPinyin = toPinyin(kwTrimmed);
        if (!kwPinyin.isEmpty()) {
            String namePinyin = toPinyin(nameTrimmed);
            if (!namePinyin.isEmpty()) {
                if (kwPinyin.equals(namePinyin)) {
                    maxScore = Math.max(maxScore, 0.92);
                } else if (namePinyin.contains(kwPinyin)) {
                    maxScore = Math.max(maxScore, 0.85);
                } else {
                    double pinyinScore = JARO_WINKLER.apply(kwPinyin, namePinyin);
                    maxScore = Math.max(maxScore, pinyinScore * 0.80);
                }
            }

            String kwInitials = toPinyinInitials(kwTrimmed);
            String nameInitials = toPinyinInitials(nameTrimmed);
            if (kwInitials.equals(nameInitials)) {
                maxScore = Math.max(maxScore, 0.82);
            }
        }

        return maxScore;
    }

    /**
     * Joins, without separators, the first listed reading of each character, so a character with
     * several readings always uses the first one. A character with no reading, or one whose
     * conversion fails, is kept lowercased.
     */
    public static String toPinyin(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            try {
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN_FORMAT);
                if (pinyinArray != null && pinyinArray.length > 0) {
                    sb.append(pinyinArray[0]);
                } else {
                    sb.append(Character.toLowerCase(c));
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Walks the text like toPinyin but keeps only the first letter of each reading, so the output
     * has one character per input char.
     */
    public static String toPinyinInitials(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            try {
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN_FORMAT);
                if (pinyinArray != null && pinyinArray.length > 0) {
                    sb.append(pinyinArray[0].charAt(0));
                } else {
                    sb.append(Character.toLowerCase(c));
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
