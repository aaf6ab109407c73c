/*
 * Picks the display language from saved preferences and returns text in it. Turkish and English
 * strings are returned as given. For other languages, JSON catalogs are read once per language and
 * kept in the static catalogs map.
 */
package com.obnevex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// ---------------------------------------------------------------- i18n ----
// Turkish and English texts are passed in directly; other languages look up the
// English text as key in assets/locales/<lang>.json and fall back to English.
final class I18n {
  static final String[] CODES = {"tr", "en", "es", "fr", "de"};
  static final String[] NAMES = {"T\u00fcrk\u00e7e", "English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch"};
  static final Map<String, JSONObject> catalogs = new HashMap<>();

  static boolean valid(final String code) { return Arrays.asList(CODES).contains(code); }

  static String language(final Context context) {
    final SharedPreferences p = context.getSharedPreferences("fcf-v1", Context.MODE_PRIVATE);
    // Without a "language" key, the older boolean "english" flag decides: true gives "en", and
    // false or absent gives "tr". Any saved code not in CODES becomes "en".
    final String saved = p.getString("language", p.getBoolean("english", false) ? "en" : "tr");
    return valid(saved) ? saved : "en";
  }

  static Locale locale(final String code) {
    return code.equals("en") ? Locale.UK : Locale.forLanguageTag(code);
  }

  /**
   * Synchronized so that concurrent callers do not race on the shared HashMap. If the asset is
   * missing or the JSON is bad, the English text is returned; nothing is cached then, so the load
   * is retried on the next call.
   */
  static synchronized String text(final Context context, final String english, final String turkish) {
    final String lang = language(context);
    if (lang.equals("tr")) return turkish;
    if (lang.equals("en")) return english;
    try {
      if (!catalogs.containsKey(lang))
        try (InputStream in = context.getAssets().open("locales/" + lang + ".json")) {
          catalogs.put(lang, new JSONObject(new String(Repository.read(in, 1024 * 1024), "UTF-8")));
        }
      return catalogs.get(lang).optString(english, english);
    } catch (Exception ignored) { return english; }
  }
}
