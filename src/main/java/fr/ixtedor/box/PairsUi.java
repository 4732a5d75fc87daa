/*
 * Walks the user through adding a synced folder in two steps. First a source is chosen: a preset
 * from LocalFolders.commonFolders or a tree from the system picker. Then FolderPicker chooses the
 * Box destination, and the pair is stored in SyncDb, scheduling is reapplied and a sync starts.
 * Permission grants and the picker answer through the host activity, so the static pending fields
 * carry the source and callback across that round-trip. pairOptions and sourceLabel serve pairs
 * that already exist.
 */
package fr.ixtedor.box;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Phone-side "folder pair" UI : adding, reconfiguring and removing source →
 * destination pairs. Used by {@link PhoneView}. All dialog text uses {@link S}
 * so it follows the configured language.
 *
 * <p>It owns the one piece of activity-coupled state: the folder picked via
 * {@code ACTION_OPEN_DOCUMENT_TREE} (an Android activity result returned to the
 * <em>activity</em>, not the view). The host activity routes its
 * {@code onActivityResult/onResume/onRequestPermissionsResult} here.
 */
final class PairsUi {

	private PairsUi() {}

	static final int REQ_TREE = 51;
	static final int REQ_READ = 52;

	/** Callback fired after a pair configuration change so the host can reload. */
	interface Changed {
		void onChanged();
	}

	// Pending "full access" flow: stored across the settings round-trip.
	private static String pendingPath;
	private static String pendingLabel;
	/**
	 * Shared by both flows: openTree and chooseCommon set it, and whichever result arrives next
	 * hands it to pickTarget; starting a second flow before the first returns overwrites the first
	 * one's values.
	 */
	private static Changed pendingCb;

	/** Step 1 of folder import: choose a common Android folder or "Other…". */
	static void addFolder(Activity a, Changed cb) {
		if (!new Prefs(a).hasToken()) { Ui.toast(a, S.t(R.string.s_connectez_d_abord_l_application)); return; }
		List<String[]> common = LocalFolders.commonFolders();
		List<String> labels = new ArrayList<>();
		for (String[] e : common) labels.add("\uD83D\uDCC1  " + e[0]);
		labels.add(S.t(R.string.s_autre_dossier_selecteur_android));
		new AlertDialog.Builder(a)
				.setTitle(S.t(R.string.s_dossier_du_telephone_a_synchroniser))
				.setItems(labels.toArray(new String[0]), (d, which) -> {
					// Positions below common.size() are presets, passing label (index 0) and path
					// (index 1); with three presets, the appended entry at index 3 opens the tree
					// picker instead.
					if (which < common.size())
						chooseCommon(a, common.get(which)[0], common.get(which)[1], cb);
					else openTree(a, cb);
				})
				.setNegativeButton(S.t(R.string.s_annuler), null)
				.show();
	}

	private static void openTree(Activity a, Changed cb) {
		// Stored before launching because the picker's result comes back through onActivityResult,
		// which has no other way to reach cb.
		pendingCb = cb;
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		i.putExtra("android.provider.extra.INITIAL_URI",
				Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments"));
		// If no app handles the picker intent, startActivityForResult throws; this is reported by
		// toast instead of crashing.
		try { a.startActivityForResult(i, REQ_TREE); }
		catch (RuntimeException e) { Ui.toast(a, S.t(R.string.s_le_selecteur_de_dossiers_d)); }
	}

	// ---- preset (common) folders, with full-access authorisation ------------

	/** A shortcut the app can't fully read only pickTarget()s once storage is granted. */
	private static void chooseCommon(Activity a, String label, String path, Changed cb) {
		if (LocalFolders.hasAllFilesAccess(a)) { pickTarget(a, path, label, cb); return; }
		pendingPath = path; pendingLabel = label; pendingCb = cb;
		// API 30 and later need the all-files-access switch in system settings, and the user's
		// return is caught in onResume; older versions use the runtime READ_EXTERNAL_STORAGE
		// request, whose answer reaches onPermissionResult.
		if (Build.VERSION.SDK_INT >= 30) {
			new AlertDialog.Builder(a)
					.setTitle(S.t(R.string.s_autoriser_l_acces_aux_fichiers))
					.setMessage(S.t(R.string.s_pour_synchroniser_le_dossier) + label
							+ S.t(R.string.s_en_entier_android_demande_l)
							+ S.t(R.string.s_les_fichiers_ne_sont_lus)
							+ S.t(R.string.s_activez_l_option_sur_l))
					.setPositiveButton(S.t(R.string.s_autoriser), (d, w) -> {
						try {
							a.startActivity(new Intent(
									Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
									Uri.parse("package:" + a.getPackageName())));
						} catch (RuntimeException e) {
							a.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
						}
					})
					.setNeutralButton(S.t(R.string.s_choisir_un_sous_dossier), (d, w) -> { pendingPath = null; openTree(a, cb); })
					.setNegativeButton(S.t(R.string.s_annuler), (d, w) -> pendingPath = null)
					.show();
		} else {
			a.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_READ);
		}
	}

	/** Call from the host activity's onResume to continue a pending grant. */
	static void onResume(Activity a) {
		// Runs on every resume but acts only while a preset is pending and access is now reported;
		// if the user came back without granting, the path stays pending for the next resume.
		if (pendingPath != null && LocalFolders.hasAllFilesAccess(a)) {
			// pendingPath is cleared before pickTarget so later resumes don't open the destination
			// step a second time.
			String p = pendingPath, l = pendingLabel; pendingPath = null;
			pickTarget(a, p, l, pendingCb);
		}
	}

	/** Call from the host activity's onRequestPermissionsResult (REQ_READ). */
	static void onPermissionResult(Activity a, int requestCode) {
		if (requestCode == REQ_READ) onResume(a);
	}

	/** Call from the host activity's onActivityResult; returns true when handled. */
	static boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQ_TREE) return false;
		// A cancelled picker or a missing URI still counts as handled but adds nothing.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri tree = data.getData();
			try {
				// The persisted read grant lets later syncs reopen the tree; if Android refuses
				// it, no pair is created.
				a.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException e) { Ui.toast(a, S.t(R.string.s_android_n_a_pas_accorde)); return true; }
			String label = LocalFolders.treeLabel(a, tree);
			pickTarget(a, tree.toString(), label, pendingCb);
		}
		return true;
	}

	/** Step 2: choose the Box destination, then store the pair. */
	private static void pickTarget(Activity a, String sourcePath, String sourceLabel, Changed cb) {
		// A source already in SyncDb is rejected before the destination picker opens, so this path
		// never adds a second pair for the same source.
		if (SyncDb.get(a).hasSource(sourcePath)) {
			Ui.toast(a, S.t(R.string.s_ce_dossier_est_deja_synchronise)); return;
		}
		// The suggestion is the label's last segment, with every character except letters, digits,
		// space, underscore, parentheses, dot and hyphen turned into an underscore, e.g.
		// "DCIM/Camera" → "Téléphone/Camera" and "Notes!" → "Téléphone/Notes_".
		String suggest = "Téléphone/"
				+ (sourceLabel.contains("/") ? sourceLabel.substring(sourceLabel.lastIndexOf('/') + 1) : sourceLabel)
					.replaceAll("[^\\p{L}\\p{N} _().-]", "_");
		FolderPicker.pick(a, S.t(R.string.s_dossier_de_destination_dans_la) + sourceLabel + " »",
				null, suggest, boxTarget -> {
			SyncDb.get(a).addPair(sourcePath, sourceLabel, boxTarget);
			Scheduler.apply(a);
			Ui.toast(a, "« " + sourceLabel + S.t(R.string.s_sera_synchronise_vers) + Ui.boxPath(boxTarget) + ".");
			if (cb != null) cb.onChanged();
			SyncService.start(a);
		});
	}

	/** Per-pair options: retarget, pause/resume, or remove. */
	static void pairOptions(Activity a, SyncDb.Pair p, Changed cb) {
		String[] opts = {
				S.t(R.string.s_changer_le_dossier_de_destination),
				S.t(p.enabled ? R.string.s_mettre_en_pause_la_synchronisation : R.string.s_reprendre_la_synchronisation),
				S.t(R.string.s_ne_plus_synchroniser_ce_dossier)
		};
		new AlertDialog.Builder(a)
				.setTitle(p.label + " → " + Ui.boxPath(p.target))
				.setItems(opts, (d, which) -> {
					if (which == 0) {
						FolderPicker.pick(a, S.t(R.string.s_nouvelle_destination_pour) + p.label + " »",
								null, p.target, nt -> {
									SyncDb.get(a).setPairTarget(p.id, nt);
									cb.onChanged(); SyncService.start(a);
								});
					} else if (which == 1) {
						SyncDb.get(a).setPairEnabled(p.id, !p.enabled);
						cb.onChanged();
						// p is the snapshot from before the toggle, so !p.enabled means the pair
						// has just been resumed and needs a sync run.
						if (!p.enabled) SyncService.start(a);
					} else {
						new AlertDialog.Builder(a)
								.setTitle(S.t(R.string.s_ne_plus_synchroniser) + p.label + " » ?")
								.setMessage(S.t(R.string.s_les_fichiers_deja_envoyes_restent))
								.setPositiveButton(S.t(R.string.s_retirer), (dd, ww) -> {
									// Only tree sources hold a persisted URI grant; it is released
									// before deletion, and a failed release doesn't block removal.
									if (LocalFolders.isTree(p.source)) {
										try {
											a.getContentResolver().releasePersistableUriPermission(
													Uri.parse(p.source), Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} catch (RuntimeException ignored) {}
									}
									SyncDb.get(a).deletePair(p.id);
									cb.onChanged();
								})
								.setNegativeButton(S.t(R.string.s_annuler), null).show();
					}
				})
				.show();
	}

	/** Human-readable source name (a tree label, or a folder base name). */
	static String sourceLabel(SyncDb.Pair p) {
		// Tree sources always show their stored label; path sources fall back to the folder's base
		// name when the label is null or empty, e.g. "/storage/emulated/0/DCIM" → "DCIM".
		if (LocalFolders.isTree(p.source)) return p.label;
		File f = new File(p.source);
		return (p.label != null && !p.label.isEmpty()) ? p.label : f.getName();
	}
}
