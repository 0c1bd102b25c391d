// Stand-in for the me.regexp RE class: a regular expression over java.util.regex; match() looks anywhere in the text.
package me.regexp;

import java.util.regex.Pattern;

public class RE {
    private final Pattern mPattern;

    public RE(String pattern) {
        mPattern = Pattern.compile(pattern);
    }

    public boolean match(String text) {
        return mPattern.matcher(text).find();
    }
}
