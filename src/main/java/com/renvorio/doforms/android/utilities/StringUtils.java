/*
 * Static string helpers for form input: blank checks, joining, an email shape check, Android input
 * filters that drop characters outside the XML 1.0 character ranges, masking and dash formatting
 * for card, social security and phone numbers, pattern-driven text formatting, and finding where
 * two strings first differ. Each method works only on its arguments and keeps no state; the
 * filters also log and show a toast through the given Context. formatCreditCard relies on
 * addSeparatorToText for grouping, and formatPhoneNumber reduces input with getDigits, cuts it
 * into chunks and formats each through formatPhoneNumber2.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.powereqmobile.android.R;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
    /**
     * Tag for the filters' log lines, taken from the simple class name.
     */
    private static final String logTag = StringUtils.class.getSimpleName();

    /**
     * Is null or empty.
     * 
     * @param stringValue the string value
     * @return true, if successful
     */
    public static boolean isNullOrEmpty(String stringValue)
    {
        // Whitespace-only input counts as empty, so "   " gives true.
        if (stringValue == null || stringValue.trim().length() == 0) { return true; }
        return false;
    }

    /**
     * Joins the string forms of objs with delim between them; a null element is concatenated with
     * "" and so appears as "null", e.g. merge(",", 1, null, "x") gives "1,null,x". A null or empty
     * array gives "".
     */
    public static String merge(String delim, Object... objs)
    {
        if (objs == null || objs.length == 0) { return ""; }
        StringBuilder sb = new StringBuilder();
        // The first element goes in without a delimiter, so the loop below only has to put delim
        // before each later one.
        sb.append("" + objs[0]);

        for (int i = 1; i < objs.length; ++i)
        {
            sb.append(delim);
            sb.append("" + objs[i]);
        }
        return sb.toString();
    }

    public static String merge(String delim, Collection<?> c)
    {
        if (c == null || c.isEmpty()) { return ""; }

        // Delegates to the varargs overload through toArray, so element order follows the
        // collection's iterator.
        return merge(delim, c.toArray());
    }

    /**
     * Valid email.
     * 
     * @param email the email
     * @return true, if successful
     */
    public static boolean validEmail(String email)
    {

        // The whole string must first match the CommonUtils pattern; the domain checks below are
        // applied on top of that.
        if (!CommonUtils.EMAIL_ADDRESS_PATTERN.matcher(email).matches()) { return false; }

        // check domain
        int idx = email.lastIndexOf("@") + 1;
        String domain = email.substring(idx);
        if (!StringUtils.isNullOrEmpty(domain))
        {
            // Splitting on literal dots requires at least two labels and no empty one: "b.com"
            // passes, "localhost" fails with a single label, and "b..com" fails on its empty
            // middle label.
            String[] toks = domain.split("\\.");
            if (toks != null && toks.length > 1)
            {
                // must have at least one char in
                // name
                for (int i = 0; i < toks.length; ++i)
                {
                    if (toks[i] == null || toks[i].length() < 1) { return false; }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The filter rebuilds the inserted range keeping only allowed characters and always returns
     * that new string, so Android replaces the typed text with it even when nothing was removed. A
     * toast is shown once for each rejected character, e.g. typing "a", a 0x01 control character
     * and "b" yields "ab" and one toast.
     */
    public static InputFilter getInputFilterForKXmlSerializer2(final Context ctx)
    {
        return new InputFilter()
        {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                String ret = "";
                for (int i = start; i < end; ++i)
                {
                    char c = source.charAt(i);
                    boolean valid = false;
                    // These are the XML 1.0 Char ranges that fit in one char; surrogate halves
                    // 0xD800 to 0xDFFF fall outside, so both halves of a supplementary character
                    // such as an emoji are dropped.
                    valid = (c >= 0x20 && c <= 0xD7FF) || (c == 0x9) || (c == 0xA) || (c == 0xD) || (c >= 0xE000 && c <= 0xFFFD);

                    if (!valid)
                    {
                        Log.i(logTag, "filter invalid char: " + Integer.toHexString(c));
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.invalid_character), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ret += String.valueOf(c);
                    }
                }

                return ret;
            }
        };
    }

    /**
     * Same acceptance rule as the other filter, but it follows the InputFilter contract of
     * returning null when nothing needs changing, which lets the edit through untouched; only when
     * a character is rejected does it return replacement text, with a single toast for the whole
     * edit.
     */
    public static InputFilter getInputFilterForKXmlSerializer(final Context ctx)
    {
        return new InputFilter()
        {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                Log.i(logTag, "getInputFilterForKXmlSerializer: " + source.getClass().getSimpleName());
                // A SpannableStringBuilder source is edited in place so its spans survive; any
                // other source is copied into a plain string.
                if (source instanceof SpannableStringBuilder)
                {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                    boolean valid = true;
                    // Walking from end back to start means each deletion only shifts characters
                    // already checked, so indices still to visit stay valid; deleting index 3, for
                    // example, leaves indices 0 to 2 where they were.
                    for (int i = end - 1; i >= start; i--)
                    {
                        char currentChar = source.charAt(i);
                        boolean charValid = (currentChar >= 0x20 && currentChar <= 0xD7FF) || (currentChar == 0x9) || (currentChar == 0xA) || (currentChar == 0xD)
                                || (currentChar >= 0xE000 && currentChar <= 0xFFFD);
                        if (!charValid)
                        {
                            Log.i(logTag, "filter invalid char: " + Integer.toHexString(currentChar));
                            sourceAsSpannableBuilder.delete(i, i + 1);
                            valid = false;
                        }
                    }

                    if (!valid)
                    {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.invalid_character), Toast.LENGTH_LONG).show();
                        // The same builder, now shortened, is handed back as the replacement text.
                        return source;
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    boolean valid = true;
                    for (int i = start; i < end; ++i)
                    {
                        char currentChar = source.charAt(i);
                        boolean charValid = (currentChar >= 0x20 && currentChar <= 0xD7FF) || (currentChar == 0x9) || (currentChar == 0xA) || (currentChar == 0xD)
                                || (currentChar >= 0xE000 && currentChar <= 0xFFFD);
                        if (charValid)
                        {
                            filteredStringBuilder.append(currentChar);
                        }
                        else
                        {
                            Log.i(logTag, "filter invalid char: " + Integer.toHexString(currentChar));
                            valid = false;
                        }
                    }

                    if (!valid)
                    {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.invalid_character), Toast.LENGTH_LONG).show();
                        // Replacement for non-spannable sources is a plain String, so any spans on
                        // the source are not carried over.
                        return filteredStringBuilder.toString();
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        };

    }

    /**
     * Regroups the value into dash-separated fours, then masks every digit before the last dash
     * with X: "1234567812345678" becomes "1234-5678-1234-5678", the last dash sits at index 14,
     * giving "XXXX-XXXX-XXXX-5678". Input shorter than 4 comes back trimmed with dashes removed;
     * exactly 4 characters get no dash and stay unmasked. Null or blank gives "".
     */
    public static String formatCreditCard(String value)
    {
        if (value == null || value.trim().equals("")) { return ""; }
        String textValueToBeFormatted = value.trim();
        textValueToBeFormatted = textValueToBeFormatted.replace("-", "");
        if (4 <= textValueToBeFormatted.length())
        {
            String formattedValue = addSeparatorToText(textValueToBeFormatted);
            int endingSeparatorIndex = formattedValue.lastIndexOf("-");
            StringBuilder sb = new StringBuilder(formattedValue);
            // Only positions before the last dash are masked, so the final group stays readable;
            // non-digit characters there are left as they are.
            for (int i = 0; i < endingSeparatorIndex; i++)
            {
                if (Character.isDigit(formattedValue.charAt(i)))
                {
                    sb.replace(i, i + 1, "X");
                }
            }
            textValueToBeFormatted = sb.toString();
        }

        return textValueToBeFormatted;
    }

    /**
     * Re-inserts dashes as 3-2-rest after stripping existing ones: "123456789" becomes
     * "123-45-6789", "1234" becomes "123-4", and three characters or fewer stay as they are.
     * Unlike formatCreditCard, null or blank input is returned as given, and the value is neither
     * trimmed nor reduced to digits.
     */
    public static String formatSocialSecurityNumber(String value)
    {
        if (value == null || value.toString().trim().equals("")) { return value; }
        String textValueToBeFormatted = value.toString();
        textValueToBeFormatted = textValueToBeFormatted.replace("-", "");
        if (5 < textValueToBeFormatted.length())
        {
            textValueToBeFormatted = textValueToBeFormatted.substring(0, 3) + "-" + textValueToBeFormatted.substring(3, 5) + "-"
                    + textValueToBeFormatted.substring(5);
        }
        else if (3 < textValueToBeFormatted.length())
        {
            textValueToBeFormatted = textValueToBeFormatted.substring(0, 3) + "-" + textValueToBeFormatted.substring(3);
        }
        return textValueToBeFormatted;
    }

    /**
     * Cuts the digits of str into chunks, formats each with formatPhoneNumber2 and joins them with
     * ";". Styles 0 and 2 cut 10-digit chunks, styles 1 and 3 cut 11; any other style leaves the
     * regex empty, which only finds empty matches, so the result is "".
     */
    public static String formatPhoneNumber(String str, int FORMAT_STYLE_NUMBER)
    {
        final String ONLY_DIGITS = getDigits(str);
        String regex = "";
        switch (FORMAT_STYLE_NUMBER)
        {
        case 0:
            // (XXX) XXX-XXXX
            regex = ".{10}|.{0,}$";
            break;
        case 1:
            // X-XXX-XXX-XXXX
            regex = ".{11}|.{0,}$";
            break;
        case 2:
            // XXX.XXX.XXXX
            regex = ".{10}|.{0,}$";
            break;
        case 3:
            // +X-XXX-XXX-XXXX
            regex = ".{11}|.{0,}$";
            break;
        }

        String formated = "";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(ONLY_DIGITS);
        int groupCount = 0;

        while (matcher.find())
        {
            String group = matcher.group();
            if (group.length() > 0)
            {
                System.out.println("formatPhoneNumber: " + group);
                // The separator goes only between chunks, never before the first.
                if (groupCount > 0)
                {
                    formated += ";";
                }
                formated += formatPhoneNumber2(group, FORMAT_STYLE_NUMBER);
                groupCount++;
            }
        }

        return formated;
    }

    /**
     * Formats one number by style after dropping non-digits, with partial formatting for short
     * input: style 0 turns "1234567890" into "(123) 456-7890", style 1 turns "12345678901" into
     * "1-234-567-8901", style 2 gives "123.456.7890", and style 3 gives "+1-234-567-8901". Null or
     * empty str and any unknown style return str unchanged.
     */
    public static String formatPhoneNumber2(String str, int FORMAT_STYLE_NUMBER)
    {
        String newStr = str;
        if (str != null && !str.equals(""))
        {
            String tempStr = "";
            switch (FORMAT_STYLE_NUMBER)
            {
            case 0:
                tempStr = getDigits(str);
                if (6 < tempStr.length())
                {
                    newStr = "(" + tempStr.substring(0, 3) + ") " + tempStr.substring(3, 6) + "-" + tempStr.substring(6);
                }
                else if (3 < tempStr.length())
                {
                    newStr = "(" + tempStr.substring(0, 3) + ") " + tempStr.substring(3);
                }
                else
                {
                    newStr = tempStr;
                }
                break;
            case 1:
                tempStr = getDigits(str);
                if (7 < tempStr.length())
                {
                    newStr = tempStr.substring(0, 1) + "-" + tempStr.substring(1, 4) + "-" + tempStr.substring(4, 7) + "-" + tempStr.substring(7);
                }
                else if (4 < tempStr.length())
                {
                    newStr = tempStr.substring(0, 1) + "-" + tempStr.substring(1, 4) + "-" + tempStr.substring(4);
                }
                else if (1 < tempStr.length())
                {
                    newStr = tempStr.substring(0, 1) + "-" + tempStr.substring(1);
                }
                else
                {
                    newStr = tempStr;
                }
                break;
            case 2:
                tempStr = getDigits(str);
                if (6 < tempStr.length())
                {
                    newStr = tempStr.substring(0, 3) + "." + tempStr.substring(3, 6) + "." + tempStr.substring(6);
                }
                else if (3 < tempStr.length())
                {
                    newStr = tempStr.substring(0, 3) + "." + tempStr.substring(3);
                }
                else
                {
                    newStr = tempStr;
                }
                break;
            case 3:
                tempStr = getDigits(str);
                if (7 < tempStr.length())
                {
                    newStr = "+" + tempStr.substring(0, 1) + "-" + tempStr.substring(1, 4) + "-" + tempStr.substring(4, 7) + "-" + tempStr.substring(7);
                }
                else if (4 < tempStr.length())
                {
                    newStr = "+" + tempStr.substring(0, 1) + "-" + tempStr.substring(1, 4) + "-" + tempStr.substring(4);
                }
                else if (1 < tempStr.length())
                {
                    newStr = "+" + tempStr.substring(0, 1) + "-" + tempStr.substring(1);
                }
                else if (tempStr.length() > 0)
                {
                    newStr = "+" + tempStr;
                }
                else
                {
                    newStr = tempStr;
                }
                break;
                default:
                    newStr = str;
                    break;
            }
        }
        return newStr;
    }

    /**
     * Keeps each character for which Character.isDigit is true, which includes digits from other
     * scripts; null or empty input gives "".
     */
    public static String getDigits(String str)
    {
        StringBuilder digitsOnly = new StringBuilder();
        if (str != null && str.length() > 0)
        {
            char c;
            for (int i = 0; i < str.length(); i++)
            {
                c = str.charAt(i);
                if (Character.isDigit(c))
                {
                    digitsOnly.append(c);
                }
            }
        }
        return digitsOnly.toString();
    }

    /**
     * Removes dashes, then inserts one after every fourth character. Each earlier insert pushes
     * later positions right by one, hence 4*(offset+1)+offset, which gives 4, 9 and 14 for
     * "1234567812345678" and yields "1234-5678-1234-5678". When the length is a multiple of 4 the
     * last insert lands at the very end and that trailing dash is cut off. value must not be null.
     */
    public static String addSeparatorToText(String value)
    {
        value = value.replace("-", "");

        String separator = "-";
        StringBuilder textBuilder = new StringBuilder(value);
        char separatorCharacter = separator.charAt(0);
        for (int offset = 0; offset < value.length() / 4; offset++)
        {
            textBuilder.insert(4 * (offset + 1) + offset, separatorCharacter);
        }

        String formattedValue = textBuilder.toString();
        if (formattedValue.endsWith("-"))
        {
            formattedValue = formattedValue.substring(0, formattedValue.length() - 1);
        }

        return formattedValue;
    }

    /**
     * True only for exactly 16 characters, all digits, once dashes are removed; no checksum is
     * computed, so "1234-5678-1234-5678" passes.
     */
    public static boolean isValidCreditCardNumber(String number)
    {
        if (number == null || number.trim().equals("")) { return false; }

        String value = number.replace("-", "");
        if (value.length() == 16)
        {
            for (int i = 0; i < value.length(); i++)
            {
                if (!Character.isDigit(value.charAt(i))) { return false; }
            }

            return true;
        }
        return false;
    }

    /**
     * Every character of definitePattern other than regex1 and regex2 is a literal; all literals
     * are stripped from text and then reinserted at their pattern positions. Only one-character
     * regex1 and regex2 values can ever match, since they are compared with single-character
     * strings. Trace with pattern "(##) ##" and regex1 "#": "(12) 34" strips to "1234", then "("
     * goes in at 0, ")" at 3 and " " at 4, giving "(12) 34".
     */
    public static String formatText(String text, String definitePattern, String regex1, String regex2)
    {
        for (int j = 0; j < definitePattern.length(); j++)
        {
            if (!String.valueOf(definitePattern.charAt(j)).equals(regex1)
                    && !String.valueOf(definitePattern.charAt(j)).equals(regex2))
            {
                text = text.replace(String.valueOf(definitePattern.charAt(j)), "");
            }
        }
        StringBuilder builder = new StringBuilder(text);
        // i serves as both the builder index and the pattern index; each insertion lengthens the
        // builder, so the loop runs until i passes the builder's end, and literals are placed only
        // while i is still inside the pattern, so surplus text is appended unformatted.
        for (int i = 0; i < builder.length();)
        {
            if (i == 0)
            {
                String prefixValue = String.valueOf(definitePattern.charAt(0));
                if (!prefixValue.equals(regex1) && !prefixValue.equals(regex2))
                {
                    builder.insert(0, prefixValue);
                }
            }
            i++;
            if (i < definitePattern.length())
            {
                String suffixValue = String.valueOf(definitePattern.charAt(i));
                if (!suffixValue.equals(regex1) && !suffixValue.equals(regex2))
                {
                    builder.insert(i, suffixValue);
                }
            }
        }
        return builder.toString();

    }

    /**
     * Returns -1 when the two are the same reference or equal in content, 0 when exactly one is
     * null, otherwise the first differing index, or the shorter length when one is a prefix of the
     * other: "abc" and "abd" give 2, and "ab" and "abc" also give 2.
     */
    public static int indexOfDifference(CharSequence cs1, CharSequence cs2)
    {
        if (cs1 == cs2) return -1;
        if (cs1 == null || cs2 == null) return 0;
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        if ((i < cs2.length()) || (i < cs1.length())) {
            return i;
        }
        return -1;
    }
}
