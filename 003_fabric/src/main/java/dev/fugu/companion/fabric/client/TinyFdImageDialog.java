/*
 * Opens tinyfd's native open-file dialog, filtered to image extensions, and returns the chosen
 * path, or null when the result is null, blank or empty before a bar.
 */
package dev.fugu.companion.fabric.client;

import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** LWJGL tinyfdへの直接参照を隔離した実装。 */
final class TinyFdImageDialog {

	private TinyFdImageDialog() {
	}

	static Path choose(String defaultPath) {
		String start = defaultPath == null ? "" : defaultPath;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// The buffer has one slot per pattern. flip resets the position so tinyfd reads all
			// five. The strings live on the MemoryStack and are released when the try block exits.
			PointerBuffer patterns = stack.mallocPointer(5);
			patterns.put(stack.UTF8("*.png"));
			patterns.put(stack.UTF8("*.jpg"));
			patterns.put(stack.UTF8("*.jpeg"));
			patterns.put(stack.UTF8("*.gif"));
			patterns.put(stack.UTF8("*.webp"));
			patterns.flip();
			String chosen = TinyFileDialogs.tinyfd_openFileDialog(
				"送る画像を選ぶ", start, patterns, "画像", false);
			if (chosen == null || chosen.isBlank()) {
				return null;
			}
			// マルチ選択時は "|" 区切りだが単一選択のみ扱う。
			int bar = chosen.indexOf('|');
			// Only the text before the first bar is kept, trimmed. Example: "a.png|b.png" yields
			// a.png.
			String first = (bar < 0 ? chosen : chosen.substring(0, bar)).trim();
			if (first.isEmpty()) {
				return null;
			}
			return Path.of(first);
		}
	}
}
