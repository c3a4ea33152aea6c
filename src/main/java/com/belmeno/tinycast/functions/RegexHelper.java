/*
 * Pulls single values out of embed page HTML: extractPoster and extractVideoJson first undo entity
 * and script escaping with unescape, then call find, whose text answers double as status codes.
 */
package com.belmeno.tinycast.functions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern lookups that answer with text: the first group of the first match, "notfound" when
 * nothing matches, "error" when the input or the pattern is unusable.
 */
public class RegexHelper {
    // flags: java.util.regex.Pattern flags as a number, or null for none.
    public String find(String text, String regex, String flags) {
        try {
            // flags is parsed as a decimal number, e.g. "2" is Pattern.CASE_INSENSITIVE. Null
            // text, a bad pattern, non-numeric flags, or a pattern without group 1 all throw and
            // end as "error".
            Matcher matcher = Pattern.compile(regex, flags == null ? 0 : Integer.parseInt(flags)).matcher(text);
            return matcher.find() ? matcher.group(1) : "notfound";
        } catch (Exception e) {
            return "error";
        }
    }

    // The poster image of an embed page, or "" when it names none.
    public String extractPoster(String html) {
        // After unescaping, this matches forms such as poster="a.jpg", poster: "a.jpg" and
        // "poster":"a.jpg", and captures a.jpg.
        String poster = find(unescape(html), "poster\"?\\s*[:=]\\s*\"([^\"]+)\"", null);
        return poster.equals("notfound") || poster.equals("error") ? "" : poster;
    }

    // The JSON array of videos that an embed page's player options hold.
    public String extractVideoJson(String html) {
        // Answers the bracketed array text itself, or find's "notfound" or "error".
        return find(unescape(html), "\"videos\"\\s*:\\s*(\\[.*?\\])", null);
    }

    private static String unescape(String html) {
        if (html == null) return null;
        return html.replace("&quot;", "\"").replace("&amp;", "&").replace("\\\"", "\"").replace("\\/", "/");
    }
}
