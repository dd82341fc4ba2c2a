// Stand-in for an outside utility library (not served): password rule and highlighted message text.
package common.util.text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Text helpers for account and setup screens.
 */
public class PasswordValidator {

    private static final int MIN_LENGTH = 6;
    private static final int MAX_LENGTH = 20;

    /**
     * A password is accepted when it has 6 to 20 characters: "abc12" fails, "abc123" passes.
     */
    public static boolean isValid(String password) {
        return password.length() >= MIN_LENGTH && password.length() <= MAX_LENGTH;
    }

    /**
     * Replaces every key in text with value and shows each inserted value in the given colour and
     * text size (in dp). For example ("{ToSSID}", "Home", "Join {ToSSID}", ...) reads "Join Home"
     * with "Home" coloured.
     */
    public static CharSequence highlight(String key, String value, String text, int color, int textSizeDp) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = text.indexOf(key);
        int offset = 0;
        while (start >= 0) {
            int at = start + offset;
            builder.replace(at, at + key.length(), value);
            builder.setSpan(new ForegroundColorSpan(color), at, at + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new AbsoluteSizeSpan(textSizeDp, true), at, at + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            offset += value.length() - key.length();
            start = text.indexOf(key, start + key.length());
        }
        return builder;
    }
}
