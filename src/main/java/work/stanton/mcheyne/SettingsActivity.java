/*
 * Builds the settings screen entirely in code and rebuilds the whole view tree from stored
 * preferences on every resume and after most dialog choices, so each row's summary always shows
 * the saved value. Choices are written through Prefs as soon as they change. Switches and sliders
 * for the reading page redraw only the sample box through renderPreview. A TextToSpeech engine is
 * created on first use and shared by the voice picker, the sample button and the speed and pitch
 * sliders. A CSV file chosen in the system picker comes back through onActivityResult, and the
 * next resume shows it.
 */
package work.stanton.mcheyne;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/**
 * Typography, theme, notifications, CSV location, read-aloud, and about.
 * A preview of the reading page sits among the controls and is redrawn
 * when the page settings change.
 */
public class SettingsActivity extends Activity {

  /**
   * Current style. build and renderPreview reload it, so a theme change recolours everything drawn
   * after it.
   */
  Style st;
  /**
   * The one container set as content view. build clears it and adds a fresh tree each time.
   */
  FrameLayout root;
  /**
   * Kept across rebuilds so build can read how far the old tree was scrolled.
   */
  ScrollView sv;
  /**
   * page receives every row added by section, item and toggle. preview is the sample box that
   * renderPreview fills. Both are replaced on each build.
   */
  LinearLayout page, preview;

  /**
   * Only the empty container is made here. The content is built in onResume, so returning from the
   * system settings screens opened below shows the changed state.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    root = new FrameLayout(this);
    setContentView(root);
  }
  @Override protected void onResume() { super.onResume(); build(); }

  /**
   * Discards and recreates every view, reading all values fresh from Prefs, Style and Bible.
   */
  void build() {
    int scroll = sv != null ? sv.getScrollY() : 0;   // keep place across rebuilds
    // Loaded before any view is made, because every helper below reads colours and fonts from st.
    st = Style.load(this);
    Ui.applyWindow(this, root, st);
    // Without clearing, each rebuild would stack another full tree on top of the last.
    root.removeAllViews(); root.setBackgroundColor(st.bg);

    LinearLayout wrap = Ui.col(this);
    LinearLayout top = Ui.row(this);
    top.setPadding(Ui.dp(this,6), Ui.dp(this,4), Ui.dp(this,6), Ui.dp(this,4));
    ImageView back = Ui.icon(this, R.drawable.ic_back, st, st.muted);
    back.setOnClickListener(v -> finish());
    top.addView(back);
    top.addView(Ui.text(this, "Settings", 19, st.text, st.semi));
    wrap.addView(top);

    // Must be assigned before section, item or toggle run, since they all append to this field.
    page = Ui.col(this);
    page.setPadding(Ui.dp(this,20), 0, Ui.dp(this,20), Ui.dp(this,40));

    Bible bible = Bible.get(this);

    // ---- Daily reminder ----
    section("Daily reminder");
    // Each change of the switch, on or off, reschedules the reminder on a background thread using
    // the application context.
    toggle("Remind me every day",
        "A notification that stays until all four readings are marked read",
        "remindOn", () -> new Thread(
            () -> Reminder.schedule(getApplicationContext())).start());
    // Stored hour and minute, shown in the locale's short time style; for example 7 and 5 read as
    // "7:05 AM" in a US locale.
    LocalTime t = LocalTime.of(Prefs.remindHour(this), Prefs.remindMin(this));
    item("Reminder time", t.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)), v -> {
      TimePickerDialog d = new TimePickerDialog(this, st.dark
          ? android.R.style.Theme_DeviceDefault_Dialog_Alert
          : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
          (tp, h, m) -> {
            // Saves both fields together, reschedules off the UI thread, then rebuilds so the row
            // shows the new time.
            Prefs.p(this).edit().putInt("remindHour", h)
                .putInt("remindMin", m).apply();
            new Thread(() -> Reminder.schedule(getApplicationContext())).start();
            build();
          }, t.getHour(), t.getMinute(), DateFormat.is24HourFormat(this));
      d.show();
    });
    // The notification permission is a runtime permission only from API 33.
    if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      item("Allow notifications",
          "Notifications are off for this app. Tap to allow.", v -> {
            // Trace: on the first tap askedNotif is false, so the permission is requested. On a
            // later tap with no rationale the app's notification settings open instead.
            boolean rationale = shouldShowRequestPermissionRationale(
                android.Manifest.permission.POST_NOTIFICATIONS);
            // No rationale + we've asked before = the system will no longer show
            // the dialog; send the user to the app's notification settings instead.
            if (!rationale && Prefs.sys(this).getBoolean("askedNotif", false))
              startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            else requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
            // Set after either branch, so only the very first tap is sure to show the system
            // request.
            Prefs.sys(this).edit().putBoolean("askedNotif", true).apply();
          });
    }
    // Shown only while Reminder.canExact reports false. The package URI points the system screen
    // at this app.
    if (!Reminder.canExact(this))
      item("Allow exact alarms",
          "Without this the reminder may arrive a few minutes late. Tap to allow.",
          v -> startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
              Uri.parse("package:" + getPackageName()))));
    item("Send a test reminder", "Shows today's reminder now", v -> {
      Reminder.testNow(this);
      Toast.makeText(this, "Reminder posted", Toast.LENGTH_SHORT).show();
    });

    // ---- Translation ----
    section("Translation");
    java.util.List<Bible.Translation> trs = bible.translations;
    Bible.Translation cur = bible.translation(Prefs.trans(this));
    // Labels read "abbr — name". The current translation is preselected by matching id, and index
    // 0 is used if none matches.
    item("Bible translation", cur.name, v -> {
      String[] names = new String[trs.size()]; int sel = 0;
      for (int i = 0; i < trs.size(); i++) {
        names[i] = trs.get(i).abbr + " — " + trs.get(i).name;
        if (trs.get(i).id == cur.id) sel = i;
      }
      Ui.dialog(this, st).setTitle("Translation")
          .setSingleChoiceItems(names, sel, (d, which) -> {
            // Stores the id and rebuilds, which reloads cur, the row summary and the note below.
            Prefs.p(this).edit().putInt("trans", trs.get(which).id).apply();
            d.dismiss(); build();
          }).show();
    });
    // Note text of the current translation, placed directly under its row.
    TextView note = Ui.text(this, cur.note, 13, st.muted, null);
    note.setPadding(0, 0, 0, Ui.dp(this,6));
    note.setLineSpacing(0, 1.25f);
    page.addView(note);

    // ---- Reading page ----
    section("Reading page");
    // Made before renderPreview is called; renderPreview returns early while this is null.
    preview = Ui.col(this);
    preview.setPadding(Ui.dp(this,18), Ui.dp(this,14), Ui.dp(this,18), Ui.dp(this,14));
    preview.setBackground(Ui.rounded(st.bg, Ui.dp(this,14), st.line, Ui.dp(this,1)));
    page.addView(preview);
    renderPreview();

    // idx falls back to 0 for a stored id not in FONT_IDS, so the first font name is shown and
    // preselected.
    item("Font", Style.FONT_NAMES[idx(Style.FONT_IDS, Prefs.font(this))], v ->
        Ui.dialog(this, st).setTitle("Font")
          .setSingleChoiceItems(Style.FONT_NAMES, idx(Style.FONT_IDS, Prefs.font(this)), (d, which) -> {
            Prefs.p(this).edit().putString("font", Style.FONT_IDS[which]).apply();
            d.dismiss(); build();
          }).show());

    TextView sizeLbl = Ui.text(this, "Text size  ·  " + Prefs.size(this), 16, st.text, null);
    sizeLbl.setPadding(0, Ui.dp(this,12), 0, 0);
    page.addView(sizeLbl);
    SeekBar size = new SeekBar(this);
    // Progress is size minus 14 on a 0 to 16 range, so sizes run from 14 to 30; for example size
    // 18 sets progress 4.
    size.setMax(16); size.setProgress(Prefs.size(this) - 14);
    size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
        // Skips calls not caused by the user, such as the setProgress above.
        if (!fromUser) return;
        // Saves and relabels at every step, but the preview is redrawn only once, when the thumb
        // is released.
        Prefs.p(SettingsActivity.this).edit().putInt("size", 14 + p).apply();
        sizeLbl.setText("Text size  ·  " + (14 + p));
      }
      public void onStartTrackingTouch(SeekBar s) {}
      public void onStopTrackingTouch(SeekBar s) { st = Style.load(SettingsActivity.this); renderPreview(); }
    });
    page.addView(size);

    // Parallel arrays: the name at each index goes with the spacing value at the same index.
    String[] spNames = {"Compact", "Comfortable", "Airy"};
    final float[] spValues = {1.28f, 1.42f, 1.65f};
    // Buckets the stored value by thresholds 1.35 and 1.55; for example 1.42 gives 1 (Comfortable)
    // and 1.6 gives 2 (Airy), so values between the presets still select one.
    int curSp = Prefs.spacing(this) < 1.35f ? 0 : Prefs.spacing(this) < 1.55f ? 1 : 2;
    item("Line spacing", spNames[curSp], v ->
        Ui.dialog(this, st).setTitle("Line spacing")
          .setSingleChoiceItems(spNames, curSp, (d, which) -> {
            Prefs.p(this).edit().putFloat("spacing", spValues[which]).apply();
            d.dismiss(); build();
          }).show());

    // The choice rebuilds the screen, and build reloads Style, so the settings screen itself takes
    // the new theme.
    item("Theme", Style.THEME_NAMES[idx(Style.THEME_IDS, Prefs.theme(this))], v ->
        Ui.dialog(this, st).setTitle("Theme")
          .setSingleChoiceItems(Style.THEME_NAMES, idx(Style.THEME_IDS, Prefs.theme(this)), (d, which) -> {
            Prefs.p(this).edit().putString("theme", Style.THEME_IDS[which]).apply();
            d.dismiss(); build();
          }).show());

    // Page-layout switches pass renderPreview so the sample box reflects them at once.
    toggle("Justified text", "Even right margin, like a printed book", "justify", this::renderPreview);
    toggle("Indented paragraphs", "Off: a blank line between paragraphs instead", "indent",
        this::renderPreview);

    section("On the page");
    toggle("Verse numbers", "Small superscript numbers", "verseNums", this::renderPreview);
    toggle("Chapter numbers", "A large numeral and book name at each chapter", "chapterHeads", this::renderPreview);
    toggle("Section headings", "Headings supplied by the translation (BSB)", "sectionHeads", this::renderPreview);
    toggle("Words of Christ in red", "WEB, KJV and BSB mark them", "redLetter", this::renderPreview);
    toggle("Italic supplied words", "KJV, ASV and KJV-CPB italics", "italics", this::renderPreview);
    toggle("Note markers", "A small dot on verses with a note", "noteMarkers", this::renderPreview);
    toggle("Cross-reference markers", "A small † on verses with TSK cross references", "xrefMarkers", this::renderPreview);
    // No follow-up action, because the preview has no tap behaviour to show.
    toggle("Single tap opens a verse", "Off: long-press a verse (or tap a visible marker) for notes and cross references", "tapOpens", null);

    section("Cross references");
    toggle("Treasury of Scripture Knowledge",
        "Show TSK cross references when you open a verse", "xrefs", this::renderPreview);

    // ---- Notes file ----
    section("Notes file");
    // A status string from system prefs. Only one starting with "Error" is shown, on a second line
    // under the default path.
    String where = Prefs.sys(this).getString("csvWhere", null);
    String uri = Prefs.p(this).getString("csvUri", null);
    // The subtitle is the chosen file's display name when a custom URI is stored, otherwise the
    // default directory and name.
    item("Notes CSV", uri != null ? Prefs.p(this).getString("csvName", "Chosen file")
        : (NotesCsv.DIR + NotesCsv.NAME
            + (where != null && where.startsWith("Error") ? "\n" + where : ""))
        , v -> new Thread(() -> {
          String res = NotesCsv.write(getApplicationContext());
          runOnUiThread(() -> Toast.makeText(this, "Saved: " + res, Toast.LENGTH_LONG).show());
        }).start());
    // Opens the system create-document picker with the default name suggested; the result arrives
    // in onActivityResult under REQ_CSV.
    item("Choose another file…", "Pick any folder or cloud drive for the CSV", v ->
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
            .putExtra(Intent.EXTRA_TITLE, NotesCsv.NAME), REQ_CSV));
    // Offered only while a custom URI is stored. Clearing both keys, writing to the default place
    // and rebuilding also removes this row.
    if (uri != null) item("Use the default location", NotesCsv.DIR + NotesCsv.NAME, v -> {
      Prefs.p(this).edit().remove("csvUri").remove("csvName").apply();
      NotesCsv.writeAsync(this); build();
    });
    item("Share notes CSV", "Send to GridCraft, Drive, email…", v ->
        startActivity(NotesCsv.shareIntent(this)));

    // ---- Read aloud ----
    section("Read aloud");
    TextView ttsNote = Ui.text(this,
        "Uses the voices already on the phone. Nothing is downloaded by this app.",
        13, st.muted, null);
    ttsNote.setPadding(0, 0, 0, Ui.dp(this,6));
    page.addView(ttsNote);

    // Before the engine has listed voices, voices is null and the summary falls back to the raw
    // stored id.
    item("Voice", voiceSummary(), v -> pickVoice());
    item("Install or manage voices…", "Opens the system text-to-speech settings",
        v -> openTtsSettings());

    TextView rateLbl = Ui.text(this, "Speed  ·  " + fmtRate(Prefs.ttsRate(this)), 16, st.text, null);
    rateLbl.setPadding(0, Ui.dp(this,12), 0, 0);
    page.addView(rateLbl);
    SeekBar rate = new SeekBar(this);
    // Progress 0 to 150 maps to 0.5 to 2.0; for example rate 1.0 gives round(0.5 × 100) = 50.
    rate.setMax(150); rate.setProgress(Math.round((Prefs.ttsRate(this) - 0.5f) * 100f));
    rate.setOnSeekBarChangeListener(slider("ttsRate", 0.5f, rateLbl, "Speed", true));
    page.addView(rate);

    TextView pitchLbl = Ui.text(this, "Pitch  ·  " + fmtRate(Prefs.ttsPitch(this)), 16, st.text, null);
    pitchLbl.setPadding(0, Ui.dp(this,8), 0, 0);
    page.addView(pitchLbl);
    SeekBar pitch = new SeekBar(this);
    pitch.setMax(150); pitch.setProgress(Math.round((Prefs.ttsPitch(this) - 0.5f) * 100f));
    // Same mapping as speed: base 0.5 plus progress / 100.
    pitch.setOnSeekBarChangeListener(slider("ttsPitch", 0.5f, pitchLbl, "Pitch", false));
    page.addView(pitch);

    item("Play a sample", "“The Lord is my shepherd; I shall not want.”",
        v -> previewSample());

    toggle("Read verse numbers aloud", "Off: only the words of the verse are spoken", "ttsVerseNums", null);
    toggle("Read chapter headings", "Book, chapter, and any section or psalm title", "ttsChapterHeads", null);
    toggle("Continue to the next reading",
        "After one of the day's four readings finishes, start the next",
        "ttsAutoContinue", null);
    // Parallel to doneVals. idx maps the stored value to an index, so an unknown value shows and
    // preselects "Don't mark it done".
    String[] doneNames = {"Don't mark it done", "Ask me", "Always mark it done"};
    String[] doneVals = {"off", "ask", "always"};
    String curDone = Prefs.ttsDone(this);
    item("When a reading finishes", doneNames[idx(doneVals, curDone)], v ->
        Ui.dialog(this, st).setTitle("When a reading finishes")
          .setSingleChoiceItems(doneNames, idx(doneVals, curDone), (d, which) -> {
            Prefs.p(this).edit().putString("ttsDone", doneVals[which]).apply();
            d.dismiss(); build();
          }).show());

    // ---- Plan ----
    section("Plan");
    toggle("Count catch-up days from January 1", "Off: from the day you started using the app", "catchFromJan1", null);

    // ---- About ----
    section("About");
    TextView about = Ui.text(this,
        "Reading plan: Robert Murray M’Cheyne, Calendar for Daily Readings (1842), public domain.\n\n"
        + "Bible texts: public-domain editions from eBible.org (KJV, KJV Cambridge Paragraph Bible, BSB, WEB, ASV, YLT, Darby, Douay-Rheims).\n\n"
        + "Cross references: R. A. Torrey’s Treasury of Scripture Knowledge (c. 1880), public domain, from the JustVerses.com tskxref data.\n\n"
        + "Fonts: Literata, EB Garamond, Source Serif 4, Crimson Pro — SIL Open Font License.\n\n"
        + "Everything is on the phone; the app never uses the network.",
        13.5f, st.muted, null);
    about.setLineSpacing(0, 1.3f);
    page.addView(about);

    // Created last so it wraps the finished page. Zero height with weight 1 lets it fill the space
    // under the top bar.
    sv = new ScrollView(this);
    sv.addView(Ui.centered(this, page, 640));
    wrap.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    root.addView(wrap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Posted so the scroll runs after layout; scrolling a tree with no measured height yet would
    // stay at the top.
    sv.post(() -> sv.scrollTo(0, scroll));
  }

  /**
   * Request code that ties the picker started above to the check in onActivityResult.
   */
  static final int REQ_CSV = 11;

  /**
   * Takes persistable read and write access so the URI still works in later sessions, then looks
   * up the display name. It falls back to NotesCsv.NAME if the query fails or returns nothing.
   * Both values are saved before the first write. No rebuild is done here; the onResume that
   * follows shows the new file.
   */
  @Override protected void onActivityResult(int req, int result, Intent data) {
    super.onActivityResult(req, result, data);
    if (req == REQ_CSV && result == RESULT_OK && data != null && data.getData() != null) {
      Uri u = data.getData();
      try {
        getContentResolver().takePersistableUriPermission(u,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } catch (Exception ignored) {}
      String name = NotesCsv.NAME;
      try (android.database.Cursor c = getContentResolver().query(u,
          new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (c != null && c.moveToFirst()) name = c.getString(0);
      } catch (Exception ignored) {}
      Prefs.p(this).edit().putString("csvUri", u.toString())
          .putString("csvName", name).apply();
      NotesCsv.writeAsync(this);
    }
  }

  /**
   * Draws a fixed sample, ids 19023001 to 19023004, matching the book index 19 and chapter 23
   * passed to chapterHeader, with the current style and translation.
   */
  void renderPreview() {
    if (preview == null) return;    // nothing to draw into until build() has made the preview
    st = Style.load(this);
    preview.removeAllViews();
    Renderer r = new Renderer(this, st, (v, a) -> {});   // preview is read-only
    Bible b = Bible.get(this);
    int trid = Prefs.trans(this);
    // Cross-reference markers appear only when the xrefs switch is on.
    java.util.Set<Integer> xr = Prefs.b(this, "xrefs")
        ? b.xrefVerses(19023001, 19023004) : new java.util.HashSet<>();
    // A note is always marked on the second verse, so the note-marker switch has something visible
    // to show.
    java.util.Set<Integer> nt = new java.util.HashSet<>();
    nt.add(19023002);
    r.setMarkers(nt, xr);
    r.begin(preview);
    r.chapterHeader(b.bookNames[19], 23, true);
    r.verses(b.range(trid, 19023001, 19023004));
  }

  /**
   * Linear search that returns 0 when nothing matches, including a null v, so unknown stored
   * values select the first option.
   */
  static int idx(String[] a, String v) { for (int i = 0; i < a.length; i++) if (a[i].equals(v)) return i; return 0; }

  /**
   * Accent-coloured heading, with extra space above to separate groups.
   */
  void section(String t) {
    TextView h = Ui.label(this, t, st);
    h.setTextColor(st.accent);
    h.setPadding(0, Ui.dp(this,26), 0, Ui.dp(this,6));
    page.addView(h);
  }

  /**
   * Clickable row with a title and an optional smaller subtitle, omitted when sub is null. The
   * ripple uses the style's highlight colour.
   */
  void item(String title, String sub, View.OnClickListener c) {
    LinearLayout r = Ui.col(this);
    r.setPadding(0, Ui.dp(this,11), 0, Ui.dp(this,11));
    r.addView(Ui.text(this, title, 16, st.text, null));
    if (sub != null) {
      TextView s = Ui.text(this, sub, 13.5f, st.muted, null);
      s.setPadding(0, Ui.dp(this,2), 0, 0);
      r.addView(s);
    }
    r.setOnClickListener(c);
    r.setBackground(new android.graphics.drawable.RippleDrawable(
        android.content.res.ColorStateList.valueOf(st.highlight), null, null));
    page.addView(r);
  }

  /**
   * Row with text on the left and a switch on the right. The switch starts from the boolean stored
   * under key.
   */
  void toggle(String title, String sub, String key, Runnable after) {
    LinearLayout r = Ui.row(this);
    r.setPadding(0, Ui.dp(this,9), 0, Ui.dp(this,9));
    LinearLayout txt = Ui.col(this);
    txt.addView(Ui.text(this, title, 16, st.text, null));
    if (sub != null) {
      TextView s = Ui.text(this, sub, 13.5f, st.muted, null);
      s.setPadding(0, Ui.dp(this,2), Ui.dp(this,10), 0);
      txt.addView(s);
    }
    r.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    android.widget.Switch sw = new android.widget.Switch(this);
    sw.setChecked(Prefs.b(this, key));
    // Each change saves immediately, then runs after if one was given.
    sw.setOnCheckedChangeListener((b, on) -> {
      Prefs.set(this, key, on);
      if (after != null) after.run();
    });
    r.addView(sw);
    // A tap anywhere on the row flips the switch, which fires the listener above, so saving and
    // after still happen.
    r.setOnClickListener(v -> sw.toggle());
    page.addView(r);
  }

  // ---- Read aloud ----

  java.util.List<android.speech.tts.Voice> voices;
  /**
   * Owned by this activity, created by ensurePreview and shut down in onDestroy. previewReady is
   * set only in its init callback.
   */
  android.speech.tts.TextToSpeech previewTts;
  boolean previewReady;

  /**
   * Locale.US keeps a decimal point in every locale; for example 1.25 gives "1.25×".
   */
  String fmtRate(float v) { return String.format(Locale.US, "%.2f×", v); }

  /**
   * Maps progress p to base + p / 100 and saves it under key at each user step.
   */
  SeekBar.OnSeekBarChangeListener slider(String key, float base, TextView lbl, String name, boolean hear) {
    return new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
        if (!fromUser) return;
        float v = base + p / 100f;
        Prefs.p(SettingsActivity.this).edit().putFloat(key, v).apply();
        lbl.setText(name + "  ·  " + fmtRate(v));
      }
      public void onStartTrackingTouch(SeekBar s) {}
      public void onStopTrackingTouch(SeekBar s) {
        // On release the stored rate and pitch are pushed to a ready engine, so the next sample
        // uses them. Nothing is spoken here.
        if (previewReady) applyPreviewVoice();
      }
    };
  }

  /**
   * Empty id means the default voice. Otherwise a loaded voice with the same name gives its label,
   * and failing that the raw id is shown.
   */
  String voiceSummary() {
    String id = Prefs.ttsVoice(this);
    if (id.isEmpty()) return "Default English voice";
    if (voices != null) for (android.speech.tts.Voice v : voices)
      if (v.getName().equals(id)) return TtsService.voiceLabel(v);
    return id;
  }

  /**
   * Runs then at once when an engine is ready. Otherwise a new engine is created and then runs
   * from its init callback after voices are listed and applied. If init fails, then never runs and
   * only a toast appears.
   */
  void ensurePreview(Runnable then) {
    if (previewReady && previewTts != null) { then.run(); return; }
    // Detaches the listener from the previous engine and shuts it down before it is replaced.
    if (previewTts != null) { previewTts.setOnUtteranceProgressListener(null); previewTts.shutdown(); }
    previewTts = new android.speech.tts.TextToSpeech(this, status -> {
      previewReady = status == android.speech.tts.TextToSpeech.SUCCESS;
      if (!previewReady) {
        Toast.makeText(this, "Text-to-speech isn't available on this phone",
            Toast.LENGTH_LONG).show();
        return;
      }
      // If listing throws, voices keeps its earlier value, possibly null, and pickVoice then
      // reports no voices.
      try { voices = TtsService.listVoices(previewTts); }
      catch (Exception ignored) {}
      applyPreviewVoice();
      then.run();
    });
  }

  /**
   * Applies the stored rate and pitch, then the stored voice if one of that name is loaded. It
   * falls back to US English when no id is stored or none matches.
   */
  void applyPreviewVoice() {
    if (previewTts == null || !previewReady) return;
    previewTts.setSpeechRate(Prefs.ttsRate(this));
    previewTts.setPitch(Prefs.ttsPitch(this));
    String id = Prefs.ttsVoice(this);
    boolean set = false;
    if (!id.isEmpty() && voices != null)
      for (android.speech.tts.Voice v : voices)
        if (v.getName().equals(id)) {
          previewTts.setVoice(v);
          set = true;
          break;
        }
    if (!set) previewTts.setLanguage(Locale.US);
  }

  /**
   * Entry 0 is the default and loaded voices are shifted by one; for example which = 3 selects
   * voices.get(2). Choosing entry 0 removes the stored voice key.
   */
  void pickVoice() {
    ensurePreview(() -> {
      if (voices == null || voices.isEmpty()) {
        Toast.makeText(this, "No voices found. Try Install or manage voices.",
            Toast.LENGTH_LONG).show();
        return;
      }
      String cur = Prefs.ttsVoice(this);
      String[] names = new String[voices.size() + 1];
      names[0] = "Default English voice";
      int csel = 0;
      for (int i = 0; i < voices.size(); i++) {
        names[i + 1] = TtsService.voiceLabel(voices.get(i));
        if (voices.get(i).getName().equals(cur)) csel = i + 1;
      }
      Ui.dialog(this, st).setTitle("Voice")
          .setSingleChoiceItems(names, csel, (d, which) -> {
            if (which == 0) Prefs.p(this).edit().remove("ttsVoice").apply();
            else Prefs.p(this).edit().putString("ttsVoice",
                voices.get(which - 1).getName()).apply();
            d.dismiss();
            applyPreviewVoice();
            // Rebuild so the Voice row shows the new label, which voiceSummary can now look up.
            build();
          }).show();
    });
  }

  /**
   * QUEUE_FLUSH cuts off any sample still playing before this one starts.
   */
  void previewSample() {
    ensurePreview(() -> {
      applyPreviewVoice();
      previewTts.speak("The Lord is my shepherd; I shall not want.",
          android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "sample");
    });
  }

  /**
   * Opens the system text-to-speech settings screen, falling back to accessibility settings, and
   * shows a toast if neither can be opened.
   */
  void openTtsSettings() {
    try {
      startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
    } catch (Exception e) {
      try {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
      } catch (Exception e2) {
        Toast.makeText(this, "Couldn't open system TTS settings",
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Stops speech and releases the engine. Errors during shutdown are ignored so the activity still
   * finishes.
   */
  @Override protected void onDestroy() {
    if (previewTts != null) {
      try { previewTts.stop(); previewTts.shutdown(); } catch (Exception ignored) {}
      previewTts = null;
    }
    super.onDestroy();
  }
}
