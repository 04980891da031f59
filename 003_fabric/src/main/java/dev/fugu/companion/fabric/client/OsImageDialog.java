/*
 * Wraps the native image picker behind a status result. It reports UNAVAILABLE when the tinyfd
 * class is missing and BUSY while another pick is running. The pick itself ends as OK, CANCELLED
 * or FAILED. TinyFdImageDialog is reached only after the class probe succeeds, so a missing
 * library never stops this class from loading.
 */
package dev.fugu.companion.fabric.client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OS ネイティブのファイル選択ダイアログ（チャット画像用）。
 *
 * <p>LWJGL の Tiny File Dialogs を使う。{@code org.lwjgl.util.tinyfd} が無い構成では
 * ダイアログだけ無効化し、MOD全体のロードは妨げない。
 */
public final class OsImageDialog {

	public enum Status { OK, CANCELLED, BUSY, UNAVAILABLE, FAILED }

	/**
	 * path is non-null only when status is OK.
	 */
	public record Choice(Status status, Path path) {
		static Choice of(Status status) {
			return new Choice(status, null);
		}
	}

	/** 同時起動ガード（ダイアログの多重起動を防ぐ）。 */
	private static final AtomicBoolean OPEN = new AtomicBoolean();

	/**
	 * The probe runs once, at class initialisation.
	 */
	private static final boolean PRESENT = probe();

	private OsImageDialog() {
	}

	/** OSネイティブのダイアログがクラスパスに存在するか。 */
	public static boolean available() {
		return PRESENT;
	}

	/** 画像ファイル選択。{@code defaultDir} はダイアログの初期ディレクトリ（nullや存在しない場合は既定）。 */
	public static Choice choose(Path defaultDir) {
		if (!PRESENT) {
			return Choice.of(Status.UNAVAILABLE);
		}
		// compareAndSet lets only one caller proceed. The finally block clears OPEN on every exit
		// path, including failures.
		if (!OPEN.compareAndSet(false, true)) {
			return Choice.of(Status.BUSY);
		}
		try {
			String start = "";
			if (defaultDir != null && Files.isDirectory(defaultDir)) {
				start = defaultDir.toAbsolutePath().toString();
				// A trailing separator is appended unless one is already there, so the start value
				// always ends as a folder path.
				if (!start.endsWith("\\") && !start.endsWith("/")) {
					start = start + File.separator;
				}
			}
			Path selected = TinyFdImageDialog.choose(start);
			if (selected == null) {
				return Choice.of(Status.CANCELLED);
			}
			return new Choice(Status.OK, selected);
		} catch (Throwable t) {
			return Choice.of(Status.FAILED);
		} finally {
			OPEN.set(false);
		}
	}

	private static boolean probe() {
		try {
			Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
