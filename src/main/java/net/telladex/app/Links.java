/*
 * Turns an incoming share or view action into a site URL: non-blank shared text (plus an optional
 * subject) becomes a map.html query via map, links already on the site pass through as they are,
 * geo: URIs are reduced by geo and then wrapped by map, and everything else falls back to START.
 */
package net.telladex.app;

import java.net.URLDecoder;
import java.net.URLEncoder;

/** Routes an incoming share/view into a page URL on the site. Pure (no Android APIs). */
final class Links {
    static final String HOME = "https://livemap.example/";
    static final String START = "https://livemap.example/appmap/";

    private Links() {}

    /**
     * A SEND with non-blank text wins; a SEND with blank text does not reach the VIEW branch, so
     * it ends at START.
     */
    static String pageFor(String action, String viewUri, String shareText, String shareSubject) {
        if ("android.intent.action.SEND".equals(action) && shareText != null && !shareText.trim().isEmpty())
            return map(shareText.trim(), shareSubject);
        if ("android.intent.action.VIEW".equals(action) && viewUri != null) {
            if (viewUri.startsWith(HOME) || viewUri.startsWith("https://www.livemap.example/")
                    || viewUri.equals("https://livemap.example"))
                return viewUri; // already one of ours
            // The case-insensitive match also accepts "GEO:"; whatever geo returns is passed to
            // map as the st value.
            if (viewUri.regionMatches(true, 0, "geo:", 0, 4)) return map(geo(viewUri), null);
            // other schemes (market://, …): no handler here
        }
        return START;
    }

    /** geo:lat,lng[?q=name or query] or geo:0,0?q=name or geo:lat,lng(label) → a mappable string. */
    static String geo(String uri) {
        int q = uri.indexOf("?q="); if (q < 0) q = uri.indexOf("&q=");
        // coords is the text between "geo:" and the first '?'; for example,
        // "geo:0,0?q=Central%20Park" gives coords "0,0" and r "Central%20Park", which decodes to
        // "Central Park".
        String coords = uri.substring(4, uri.indexOf('?') < 0 ? uri.length() : uri.indexOf('?'));
        if (q >= 0 && (coords.startsWith("0,0") || coords.isEmpty())) {   // geo:0,0?q=name → just the name
            String r = uri.substring(q + 3);
            int amp = r.indexOf('&'); if (amp >= 0) r = r.substring(0, amp);
            try { return URLDecoder.decode(r, "UTF-8"); } catch (Exception e) { return r; }
        }
        // Real coordinates, or a URI without a q parameter, are returned whole with the "geo:"
        // prefix still on.
        return uri; // passed on unchanged
    }

    static String map(String st, String sn) {
        // The 500-character cut is made before encoding, so the encoded value can be longer than
        // 500.
        String s = "https://livemap.example/map.html?st=" + enc(st.length() > 500 ? st.substring(0, 500) : st);
        return (sn == null || sn.trim().isEmpty()) ? s : s + "&sn=" + enc(sn.trim());
    }

    private static String enc(String v) {
        // If encoding fails, the parameter is still added, but with an empty value.
        try { return URLEncoder.encode(v, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
