/*
 * Keeps an ordered list of registered languages, each with its own text table. Every language must
 * go through addAvailableLocale before setDefaultLocale, setLocale or registerText, which
 * otherwise throw UnregisteredLocaleException. Lookups go through getText (current language, then
 * the default), and getLocalizedText turns a missing result into an exception. Serialization
 * writes each language with its table, then the nullable default and current language, and
 * readExternal rebuilds state through the same registration methods.
 */
package org.elrovex.core.services.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * The form's translations (itext): per language, text id -> text. Other forms of a text are kept
 * under "id;form" (e.g. "q1;long", "q1;image"). A text missing in the current language falls back
 * to the default language.
 */
public class Localizer implements Externalizable {
    /**
     * Registration order matters: setToDefault takes the first entry when no default is set, and
     * writeExternal writes languages in this order.
     */
    private Vector<String> locales = new Vector<String>();
    /**
     * addAvailableLocale creates a table here for each registered language, so texts.get returns
     * non-null for any name in locales.
     */
    private Hashtable<String, Hashtable<String, String>> texts = new Hashtable<String, Hashtable<String, String>>();
    private String defaultLocale;
    private String currentLocale;

    public void addAvailableLocale(String locale) {
        // A repeated language is ignored, so its existing texts survive.
        if (!locales.contains(locale)) {
            locales.addElement(locale);
            texts.put(locale, new Hashtable<String, String>());
        }
    }

    public String[] getAvailableLocales() {
        // The caller gets a fresh array, so changing it leaves the registered list untouched.
        String[] names = new String[locales.size()];
        locales.copyInto(names);
        return names;
    }

    public void setDefaultLocale(String locale) {
        checkLocale(locale);
        defaultLocale = locale;
    }

    public void setLocale(String locale) {
        checkLocale(locale);
        currentLocale = locale;
    }

    public String getLocale() {
        return currentLocale;
    }

    /** Switches to the default language (the first one when none is marked default). */
    public void setToDefault() {
        // With no default and no languages, the current language stays as it was.
        if (defaultLocale != null) currentLocale = defaultLocale;
        else if (locales.size() > 0) currentLocale = locales.elementAt(0);
    }

    public void registerText(String locale, String id, String text) {
        checkLocale(locale);
        // Registering the same id again replaces the earlier text.
        texts.get(locale).put(id, text);
    }

    /** The text for id, or null when the form has none. */
    public String getText(String id) {
        return getText(id, true);
    }

    /** The text for id in the current language, falling back to the default language if asked. */
    public String getText(String id, boolean fallback) {
        // Null when no language is chosen; getLocalizedText checks that case itself and throws
        // instead.
        if (currentLocale == null || id == null) return null;
        String text = texts.get(currentLocale).get(id);
        // E.g. current "fr", default "en", "q1" only registered in "en": the "en" text is
        // returned.
        if (text == null && fallback && defaultLocale != null) text = texts.get(defaultLocale).get(id);
        return text;
    }

    public String getLocalizedText(String id) {
        // These checks run first, so an empty language list reports a missing text, not an
        // unchosen language.
        if (id == null || locales.isEmpty()) throw new NoLocalizedTextException("no text for " + id);
        if (currentLocale == null) throw new UnregisteredLocaleException("no language chosen");
        String text = getText(id);
        if (text == null) throw new NoLocalizedTextException("no text for " + id + " in " + currentLocale);
        return text;
    }

    private void checkLocale(String locale) {
        if (!locales.contains(locale)) throw new UnregisteredLocaleException("unknown language " + locale);
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        locales = new Vector<String>();
        texts = new Hashtable<String, Hashtable<String, String>>();
        // Fields are reset before reading, and languages are re-added so registerText's check
        // passes for each text that follows.
        for (int n = ExtUtil.readInt(in); n > 0; n--) {
            String locale = ExtUtil.readString(in);
            addAvailableLocale(locale);
            for (int m = ExtUtil.readInt(in); m > 0; m--) {
                String id = ExtUtil.readString(in);
                registerText(locale, id, ExtUtil.readString(in));
            }
        }
        // Default and current language are restored as written, with no check that they are among
        // the read languages.
        defaultLocale = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        currentLocale = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, locales.size());
        for (int i = 0; i < locales.size(); i++) {
            String locale = locales.elementAt(i);
            Hashtable<String, String> table = texts.get(locale);
            ExtUtil.writeString(out, locale);
            ExtUtil.writeNumeric(out, table.size());
            // Ids follow Hashtable iteration order; readExternal does not depend on that order.
            for (String id : table.keySet()) {
                ExtUtil.writeString(out, id);
                ExtUtil.writeString(out, table.get(id));
            }
        }
        ExtUtil.write(out, new ExtWrapNullable(defaultLocale));
        ExtUtil.write(out, new ExtWrapNullable(currentLocale));
    }
}
