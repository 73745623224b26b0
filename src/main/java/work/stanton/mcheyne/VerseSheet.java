/*
 * Shows one verse in a dialog built from the current translation and style. The dialog holds the
 * verse text, an editable note and, when the xrefs preference is on, links to its cross
 * references. Saving or deleting writes the user database, then changed starts NotesCsv.writeAsync
 * and runs onChanged. Every dismissal, whether by button, link or outside tap, runs onClose
 * through the dismiss listener. show stores the built dialog so the links can close it.
 */
package work.stanton.mcheyne;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** One verse: its text, the user's note (write, edit, delete) and its TSK cross references. */
public class VerseSheet {
    final Activity ctx;
    final Style st;
    final int vid;
    final Runnable onClose, onChanged;
    /**
     * This is set only at the end of show, and the link handlers read it when tapped, by which
     * time it is set.
     */
    AlertDialog dialog;

    public VerseSheet(Activity ctx, Style st, int vid, Runnable onClose, Runnable onChanged) {
        this.ctx = ctx; this.st = st; this.vid = vid; this.onClose = onClose; this.onChanged = onChanged;
    }

    public void show() {
        Bible bible = Bible.get(ctx);
        UserDb db = UserDb.get(ctx);
        Bible.Translation tr = bible.translation(Prefs.trans(ctx));
        LinearLayout v = Ui.col(ctx);
        int p = Ui.dp(ctx, 22);
        v.setPadding(p, Ui.dp(ctx, 8), p, Ui.dp(ctx, 8));

        String xml = bible.verseText(tr.id, vid);
        TextView verse = Ui.text(ctx, "", st.size * 0.9f, st.text, st.reg);
        // A verse missing from the translation shows as empty text instead of failing.
        verse.setText(xml == null ? "" : Renderer.plain(xml, st, Prefs.b(ctx, "italics")));
        verse.setLineSpacing(0, 1.25f);
        v.addView(verse);

        TextView nl = Ui.label(ctx, "Note", st);
        nl.setPadding(0, Ui.dp(ctx, 16), 0, 0);
        v.addView(nl);
        UserDb.Note old = db.note(vid);
        EditText note = new EditText(ctx);
        note.setTextColor(st.text);
        note.setHint("Write a note on this verse");
        note.setHintTextColor(st.muted);
        if (old != null) note.setText(old.note);
        v.addView(note);

        if (Prefs.b(ctx, "xrefs")) {
            int[][] refs = bible.xrefs(vid);
            // The heading is added only when there is at least one reference; with an empty array
            // the loop below adds nothing.
            if (refs.length > 0) {
                TextView xl = Ui.label(ctx, "Cross references", st);
                xl.setPadding(0, Ui.dp(ctx, 16), 0, Ui.dp(ctx, 4));
                v.addView(xl);
            }
            for (int[] r : refs) {
                // A segment whose two ends differ gets the end's verse number after an en dash.
                // For verses 16 to 18 this is the start's reference followed by "–18", while a
                // one-verse segment shows only its reference.
                String ref = bible.ref(r[0]) + (r[1] != r[0] ? "–" + Bible.vnum(r[1]) : "");
                TextView t = Ui.text(ctx, ref, 15, st.accent, null);
                t.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8));
                // Opens the passage as an unscheduled reading, focused on the verse.
                t.setOnClickListener(x -> {
                    dialog.dismiss();
                    ctx.startActivity(new Intent(ctx, ReaderActivity.class)
                            .putExtra("segs", Bible.segsToString(new int[][]{r}))
                            .putExtra("title", ref).putExtra("focus", r[0]));
                });
                v.addView(t);
            }
        }

        ScrollView sv = new ScrollView(ctx);
        sv.addView(v);
        AlertDialog.Builder b = Ui.dialog(ctx, st)
                .setTitle(bible.ref(vid) + "  ·  " + tr.abbr)
                .setView(sv)
                .setPositiveButton("Save", (d, w) -> {
                    String text = note.getText().toString().trim();
                    // An emptied note is removed rather than kept blank.
                    if (text.isEmpty()) db.deleteNote(vid); else db.saveNote(vid, tr.abbr, text);
                    changed();
                })
                .setNegativeButton("Close", null)
                .setOnDismissListener(d -> onClose.run());
        // Delete is offered only when a note existed when the sheet opened.
        if (old != null) b.setNeutralButton("Delete", (d, w) -> { db.deleteNote(vid); changed(); });
        dialog = b.show();
    }

    void changed() {
        // This runs after every save or delete, so the exported CSV follows the database.
        NotesCsv.writeAsync(ctx);
        onChanged.run();
    }
}
