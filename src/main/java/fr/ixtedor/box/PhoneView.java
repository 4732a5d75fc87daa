/*
 * Builds the phone tab: a header with a status line, a progress bar and Sync/Add buttons, above a
 * scrolling list with one card per folder pair. reload lists each pair's files on a background
 * thread and classifies every file against its SyncDb ledger row. It then posts the result to the
 * main thread, where render rebuilds all cards and the generation counter drops stale results.
 * onSyncState switches the header between live progress and the idle summary. PairsUi performs
 * every change to a pair and calls reload afterwards.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The "Téléphone" tab: manage sync folders and see, per folder,
 * which files are already transferred, waiting, or ignored.
 *
 * <p>Folder maintenance (add / target / retarget / pause / remove) is done
 * via {@link PairsUi}; here we only render the cards / progress bar.
 */
final class PhoneView extends LinearLayout {
	/**
	 * Cap on file rows built per card; with 1,000 files only 300 rows are built, and a trailing
	 * line counts the other 700.
	 */
	private static final int MAX_ROWS = 300;
	// Bumped on every load; a result only updates the screen if it is still current,
	// which prevents an older, slower listing from overwriting a newer one.
	private int generation;

	private final Activity act;
	private final Prefs prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinearLayout cards;
	private final TextView state;
	private final ProgressBar bar;
	/**
	 * Keyed by pair id and held outside the views, so a card's open or closed state survives
	 * reload rebuilding every card.
	 */
	private final Set<Long> expanded = new HashSet<>(); // pairs whose file list is open

	/**
	 * @param act host activity; it still drives the Android onActivityResult
	 *            callbacks, forwarded to {@link PairsUi#onActivityResult}.
	 */
	PhoneView(Activity act) {
		super(act);
		this.act = act;
		prefs = new Prefs(act);
		setOrientation(VERTICAL);

		LinearLayout head = new LinearLayout(act);
		head.setOrientation(VERTICAL);
		head.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), Ui.dp(act, 8));
		state = Ui.text(act, "", 13, 0xff5f6368, false);
		head.addView(state);
		bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(100);
		bar.setVisibility(GONE);
		head.addView(bar, new LayoutParams(-1, Ui.dp(act, 6)));
		LinearLayout row = new LinearLayout(act);
		row.setPadding(0, Ui.dp(act, 8), 0, 0);
		Button sync = Ui.button(act, S.t(R.string.s_synchroniser), true);
		sync.setOnClickListener(v -> syncNow());
		Button add = Ui.button(act, S.t(R.string.s_ajouter_un_dossier), false);
		add.setOnClickListener(v -> PairsUi.addFolder(this.act, this::reload));
		LayoutParams lp = new LayoutParams(0, -2, 1);
		lp.rightMargin = Ui.dp(act, 8);
		row.addView(sync, lp);
		row.addView(add, new LayoutParams(0, -2, 1));
		head.addView(row);
		addView(head);

		ScrollView scroll = new ScrollView(act);
		cards = new LinearLayout(act);
		cards.setOrientation(VERTICAL);
		cards.setPadding(Ui.dp(act, 12), 0, Ui.dp(act, 12), Ui.dp(act, 24));
		scroll.addView(cards);
		// Height 0 with weight 1 makes the scroll area fill all space left below the header.
		addView(scroll, new LayoutParams(-1, 0, 1));
	}

	void syncNow() {
		if (!prefs.hasToken()) { Ui.toast(act, S.t(R.string.s_connectez_d_abord_l_application)); return; }
		// With no pairs yet, Sync opens the add-folder flow instead of running an empty sync.
		if (SyncDb.get(act).pairs().isEmpty()) { PairsUi.addFolder(act, this::reload); return; }
		// When SyncService.start reports false, the engine runs directly on a new thread with the
		// application context.
		if (!SyncService.start(act)) {
			new Thread(() -> SyncEngine.run(act.getApplicationContext(), null)).start();
		}
		state.setText(S.t(R.string.s_synchronisation_lancee));
	}

	void onSyncState(SyncState s) {
		if (s.running) {
			bar.setVisibility(VISIBLE);
			bar.setProgress(s.overallPct());
			state.setTextColor(0xffc2410c);
			// Shows the file in progress counting from one, capped at the total: done 4 of 10
			// shows 5 / 10, and done 10 of 10 shows 10 / 10 rather than 11; with no total yet, the
			// engine's message is shown instead.
			state.setText(s.total > 0
					? S.t(R.string.s_synchronisation) + Math.min(s.done + 1, s.total) + " / " + s.total
					+ (s.currentName.isEmpty() ? "" : " · " + s.currentName)
					: s.message);
		} else {
			bar.setVisibility(GONE);
			showIdleState(s);
		}
	}

	/** Show the last-sync line, or the failure message if the run aborted. */
	private void showIdleState(SyncState s) {
		// A failed run's message takes priority; a null state or an empty message falls through to
		// the usual idle line.
		if (s != null && s.problem && !s.message.isEmpty()) {
			state.setTextColor(0xffe37400);
			state.setText("⚠ " + s.message);
			return;
		}
		long last = prefs.lastSyncMs();
		state.setTextColor(0xff5f6368);
		// Three cases in order: auto-sync off, a recorded last full sync (with a Wi-Fi-only note
		// when set), or no sync yet.
		state.setText(!prefs.autoSync() ? S.t(R.string.s_synchronisation_automatique_desactiv)
				: last > 0 ? S.t(R.string.s_derniere_synchronisation_complete) + Ui.dateTime(last)
					+ (prefs.wifiOnly() ? S.t(R.string.s_wi_fi_uniquement) : "")
				: S.t(R.string.s_la_synchronisation_demarre_des_qu) + (prefs.wifiOnly() ? S.t(R.string.s_en_wi_fi) : "."));
	}

	// ----------------------------------------------------------------------
	// Loading / state display
	// ----------------------------------------------------------------------

	void reload() {
		// Each call takes a new generation number; if reloads 1 and 2 overlap, result 1 is dropped
		// whichever finishes last, because generation is already 2.
		final int gen = ++generation;
		new Thread(() -> {
			List<Card> result = new ArrayList<>();
			SyncDb db = SyncDb.get(act);
			Set<String> exts = prefs.extensions();
			for (SyncDb.Pair p : db.pairs()) {
				Card c = new Card();
				c.pair = p;
				c.readable = LocalFolders.canRead(act, p);
				if (c.readable) {
					List<LocalFolders.Item> items = LocalFolders.list(act, p);
					Map<String, SyncDb.Row> ledger = db.rows(p.id);
					// pairCounts returns {synced, waiting, ignored} over all items, so the summary
					// counts cover files beyond the MAX_ROWS rows built below.
					int[] counts = SyncEngine.pairCounts(act, p, items);
					c.ok = counts[0]; c.wait = counts[1]; c.ign = counts[2];
					c.total = items.size();
					// Walks the list from its end backwards and stops at MAX_ROWS, so the rows
					// kept are the last entries LocalFolders.list returned.
					for (int i = items.size() - 1; i >= 0 && c.files.size() < MAX_ROWS; i--) {
						LocalFolders.Item it = items.get(i);
						SyncDb.Row r = ledger.get(it.rel);
						String status = Ui.size(it.size); String mark;
						// A format outside the extension set always shows ⚠; otherwise a ledger
						// row counts only when r.same(it) holds, so a file changed since its row
						// was written shows ⏳ even if that row was done.
						if (!LocalFolders.allowed(exts, it)) {
							mark = "⚠"; status += S.t(R.string.s_format_non_accepte);
						} else if (r != null && r.same(it) && r.status == SyncDb.IGNORED) {
							mark = "⚠"; status += " · " + (r.error == null ? S.t(R.string.s_ignore) : r.error);
						} else {
							mark = (r != null && r.same(it) && r.done()) ? "✅" : "⏳";
						}
						c.files.add(new String[]{mark, it.rel, status});
					}
				}
				result.add(c);
			}
			// Posted to the main thread because views may only be touched there; the generation
			// check runs there too.
			handler.post(() -> { if (gen == generation) render(result); });
		}).start();
	}

	private void render(List<Card> cardsData) {
		cards.removeAllViews();
		// The idle line is refreshed on each rebuild, but not during a run, so onSyncState's
		// progress text isn't overwritten.
		if (!SyncState.I.running) showIdleState(SyncState.I);
		if (cardsData.isEmpty()) {
			TextView e = Ui.text(act, S.t(R.string.s_aucun_dossier_du_telephone_n), 15, 0xff5f6368, false);
			e.setPadding(Ui.dp(act, 8), Ui.dp(act, 24), Ui.dp(act, 8), 0);
			e.setGravity(Gravity.CENTER);
			cards.addView(e);
			return;
		}
		for (Card c : cardsData) cards.addView(card(c));
	}

	private View card(Card c) {
		LinearLayout box = new LinearLayout(act);
		box.setOrientation(VERTICAL);
		box.setBackground(Ui.round(c.pair.enabled ? 0xffffffff : 0xfff1f4f8, 0xffe0e3e7, 16, act));
		box.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
		box.addView(Ui.text(act, "📁 " + PairsUi.sourceLabel(c.pair) + "  →  " + Ui.boxPath(c.pair.target), 15, 0xff202124, true));
		// Unreadable folders show an access warning instead of counts; otherwise each label gets
		// an "s" when its count exceeds 1, and the ignored part appears only when non-zero.
		String sum = !c.readable ? S.t(R.string.s_dossier_inaccessible_autorisation_re)
				: "✅ " + c.ok + S.t(R.string.s_synchronise) + (c.ok > 1 ? "s" : "")
					+ "   ⏳ " + c.wait + S.t(R.string.s_en_attente)
					+ (c.ign > 0 ? "   ⚠ " + c.ign + S.t(R.string.s_ignore_2) + (c.ign > 1 ? "s" : "") : "")
					+ (c.pair.enabled ? "" : S.t(R.string.s_en_pause));
		TextView s = Ui.text(act, sum, 13, c.readable ? 0xff5f6368 : 0xffe37400, false);
		s.setPadding(0, Ui.dp(act, 4), 0, 0);
		box.addView(s);

		LinearLayout list = new LinearLayout(act);
		list.setOrientation(VERTICAL);
		list.setPadding(0, Ui.dp(act, 8), 0, 0);
		for (String[] f : c.files) {
			LinearLayout line = new LinearLayout(act);
			line.setGravity(Gravity.CENTER_VERTICAL);
			line.setPadding(0, Ui.dp(act, 3), 0, Ui.dp(act, 3));
			line.addView(Ui.text(act, f[0], 15, 0xff202124, false), new LayoutParams(Ui.dp(act, 30), -2));
			LinearLayout txt = new LinearLayout(act);
			txt.setOrientation(VERTICAL);
			TextView name = Ui.text(act, f[1], 13, 0xff202124, false);
			name.setSingleLine(true);
			name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			txt.addView(name);
			txt.addView(Ui.text(act, f[2], 11, 0xff5f6368, false));
			line.addView(txt, new LayoutParams(0, -2, 1));
			list.addView(line);
		}
		// Counts the files not built as rows, e.g. total 450 with 300 rows gives 150.
		if (c.total > c.files.size())
			list.addView(Ui.text(act, S.t(R.string.s_et) + (c.total - c.files.size()) + S.t(R.string.s_fichier_s_plus_ancien_s), 12, 0xff5f6368, false));
		list.setVisibility(expanded.contains(c.pair.id) ? VISIBLE : GONE);
		box.addView(list);

		// The toggle stays blank when there are no rows, though tapping the card still flips its
		// state.
		TextView toggle = Ui.text(act, c.files.isEmpty() ? "" : expanded.contains(c.pair.id) ? S.t(R.string.s_masquer_les_fichiers) : S.t(R.string.s_voir_les_fichiers), 13, 0xffc2410c, true);
		toggle.setPadding(0, Ui.dp(act, 8), 0, 0);
		box.addView(toggle);
		// Tapping flips membership in expanded and updates this card in place, without a reload.
		box.setOnClickListener(x -> {
			if (expanded.contains(c.pair.id)) expanded.remove(c.pair.id);
			else expanded.add(c.pair.id);
			boolean now = expanded.contains(c.pair.id);
			list.setVisibility(now ? VISIBLE : GONE);
			if (!c.files.isEmpty()) toggle.setText(now ? S.t(R.string.s_masquer_les_fichiers) : S.t(R.string.s_voir_les_fichiers));
		});
		// Long press opens the pair options, which call reload after any change.
		box.setOnLongClickListener(x -> { PairsUi.pairOptions(act, c.pair, this::reload); return true; });

		LayoutParams lp = new LayoutParams(-1, -2);
		lp.bottomMargin = Ui.dp(act, 10);
		box.setLayoutParams(lp);
		TextView hint = Ui.text(act, S.t(R.string.s_appui_long_destination_pause_retirer), 11, Color.argb(150, 95, 99, 104), false);
		hint.setPadding(0, Ui.dp(act, 2), 0, 0);
		box.addView(hint);
		return box;
	}

	/**
	 * One pair's snapshot, built off the main thread and read only by render; files holds at most
	 * MAX_ROWS rows of {mark, relative path, status text}, while total counts every listed file.
	 */
	private static final class Card {
		SyncDb.Pair pair;
		boolean readable;
		int ok, wait, ign, total;
		List<String[]> files = new ArrayList<>(); // [mark, rel, status]
	}
}
