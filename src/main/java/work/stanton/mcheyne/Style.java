/*
 * Builds a Style for the current preferences: load() picks a colour palette from the theme, then
 * fetches the regular, italic and semibold typefaces through font() and reads size and spacing.
 * font() keeps every typeface it resolves in a static map shared by all callers, so repeated loads
 * reuse it.
 */
package work.stanton.mcheyne;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Themes, fonts, text colour/size/spacing — the design tokens the views and renderers consume. */
public class Style {

    /**
     * FONT_IDS and FONT_NAMES are index-aligned, as are THEME_IDS and THEME_NAMES, so a change to
     * one array needs the same change at the same index in its partner.
     */
    public static final String[] FONT_IDS =   {"literata", "ebgaramond", "sourceserif", "crimsonpro", "system"};
    public static final String[] FONT_NAMES = {"Literata", "EB Garamond", "Source Serif", "Crimson Pro", "System serif"};
    public static final String[] THEME_IDS =  {"light", "sepia", "dark"};
    public static final String[] THEME_NAMES = {"Light", "Sepia", "Dark"};

    public int bg, card, text, muted, accent, line, red, highlight, onAccent;
    public boolean dark;
    public Typeface reg, ital, semi;
    public float size, spacing;

    public static Style load(Context c) {
        Style s = new Style();
        String theme = Prefs.theme(c);
        // Any theme string other than "dark" or "sepia" takes the light palette, and only the dark
        // branch sets dark to true.
        switch (theme) {
            case "dark" -> { s.dark = true; s.bg = 0xFF141312; s.card = 0xFF1F1D1B; s.text = 0xFFE4DED3;
                // Highlight colours carry an alpha below full, so highlighted text stays visible
                // under them.
                s.muted = 0xFF9A938A; s.accent = 0xFFD9906E; s.line = 0xFF302C29; s.red = 0xFFE58A78; s.highlight = 0x44D9906E; }
            case "sepia" -> { s.bg = 0xFFF4ECD8; s.card = 0xFFFAF4E4; s.text = 0xFF3A2E1F;
                s.muted = 0xFF7C6A52; s.accent = 0xFF8A4B1F; s.line = 0xFFE0D2B4; s.red = 0xFF9B2D20; s.highlight = 0x33B07A3A; }
            default -> { s.bg = 0xFFFBFAF7; s.card = 0xFFFFFFFF; s.text = 0xFF1E1C19;
                s.muted = 0xFF6F6A62; s.accent = 0xFF8B2E2E; s.line = 0xFFE7E2D9; s.red = 0xFFA52A2A; s.highlight = 0x2E8B2E2E; }
        }
        s.onAccent = s.dark ? 0xFF141312 : 0xFFFFFFFF;

        String id = Prefs.font(c);
        s.reg = font(c, id, "regular"); s.ital = font(c, id, "italic"); s.semi = font(c, id, "semibold");
        s.size = Prefs.size(c);
        s.spacing = Prefs.spacing(c);
        return s;
    }

    /** Loads (and caches) a font from assets/fonts/<id>-<name>.ttf, falling back to the system serif. */
    public static synchronized Typeface font(Context c, String id, String name) {
        String key = id + "-" + name;
        Typeface t = cache.get(key); if (t != null) return t;
        if (id.equals("system")) {
            // The system font has no semibold face, so semibold maps to bold.
            int style = name.equals("italic") ? Typeface.ITALIC : name.equals("semibold") ? Typeface.BOLD : Typeface.NORMAL;
            t = Typeface.create(Typeface.SERIF, style);
        } else {
            // A failed asset load falls back to the system serif, and that fallback is cached
            // under the same key, so the load is not retried.
            try { t = Typeface.createFromAsset(c.getAssets(), "fonts/" + key + ".ttf"); }
            catch (Exception e) { t = Typeface.SERIF; }
        }
        cache.put(key, t);
        return t;
    }

    private static final Map<String, Typeface> cache = new HashMap<>();
}
