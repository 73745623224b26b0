/*
 * Builds the views that every screen is assembled from, all in code, using the colours, sizes and
 * typefaces of a Style. applyWindow colours the system bars and pads the root by their insets. The
 * other helpers return new views or drawables for the caller to add. dp converts
 * density-independent sizes to pixels for all of them, and centered wraps a view so it never grows
 * wider than a set width.
 */
package work.stanton.mcheyne;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view helpers shared by the screens; every view is built in code. */
public class Ui {

    /** Window and system bar colours from the style; the content is kept clear of the bars. */
    public static void applyWindow(Activity a, View root, Style st) {
        Window w = a.getWindow();
        w.setStatusBarColor(st.bg);
        w.setNavigationBarColor(st.bg);
        // Dark icons on the light and sepia themes, light ones on dark.
        int flags = st.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(flags);
        // The listener pads the root by the system bar insets, so the page never sits under the
        // bars. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            Insets i = in.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return in;
        });
        // This asks for a fresh inset pass so the newly set listener runs, which matters because
        // screens call applyWindow on every rebuild.
        root.requestApplyInsets();
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static int dp(Context c, float v) {
        // On a screen of density 2.0, dp(c, 0.7f) is 1.4, which rounds to 1 pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /** A tappable 44dp icon, tinted. */
    public static ImageView icon(Context c, int res, Style st, int tint) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setImageTintList(ColorStateList.valueOf(tint));
        v.setScaleType(ImageView.ScaleType.CENTER);
        int p = dp(c, 10);
        v.setPadding(p, p, p, p);
        v.setClickable(true);
        // A 44dp square with 10dp padding on each side leaves 24dp for the image, which CENTER
        // shows unscaled.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)));
        return v;
    }

    public static TextView text(Context c, String s, float sp, int colour, Typeface tf) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(colour);
        // A null typeface keeps the TextView's default.
        if (tf != null) t.setTypeface(tf);
        return t;
    }

    /** A hairline in the style's line colour. */
    public static View divider(Context c, Style st) {
        View v = new View(c);
        v.setBackgroundColor(st.line);
        // Math.max keeps the line at least one pixel tall, since 0.7dp rounds to 0 on low-density
        // screens.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 0.7f))));
        return v;
    }

    public static Drawable rounded(int fill, int radius, int stroke, int strokeWidth) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // A stroke width of 0 or less draws no border.
        if (strokeWidth > 0) g.setStroke(strokeWidth, stroke);
        return g;
    }

    /** The view centred, no wider than maxWidthDp, so long lines stay readable on tablets. */
    public static View centered(Context c, View v, int maxWidthDp) {
        int max = dp(c, maxWidthDp);
        FrameLayout f = new FrameLayout(c) {
            // The child's width is reset on every measure pass, before the frame measures it, to
            // the smaller of the given width and the cap. Example: with a 640dp cap and 900dp
            // given, the page is 640dp wide and centred; with 360dp given it fills the width.
            @Override protected void onMeasure(int w, int h) {
                int width = MeasureSpec.getSize(w);
                v.getLayoutParams().width = Math.min(width, max);
                super.onMeasure(w, h);
            }
        };
        f.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        return f;
    }

    /** A small muted section label. */
    public static TextView label(Context c, String s, Style st) {
        TextView t = text(c, s.toUpperCase(), 12, st.muted, Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setLetterSpacing(0.08f);
        return t;
    }

    /** A dialog builder themed light or dark after the style. */
    public static AlertDialog.Builder dialog(Context c, Style st) {
        return new AlertDialog.Builder(c, st.dark
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }
}
