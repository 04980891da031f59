/*
 * Builds the fixed player-facing strings for the attachment picker, compression and upload states.
 * Every member is static and stateless. Callers pass in a flag, a throwable, a reason code or byte
 * counts and get back one display string. ioFailure relies on isTimeout walking the cause chain,
 * and compressed hands byte formatting to ImageFolderList.formatSize.
 */
package dev.fugu.companion.fabric.media;

import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * User-facing text for the picker / upload / compression states.
 */
public final class UploadMessages {

    /**
     * The private constructor keeps this holder of constants and static helpers from being
     * instantiated.
     */
    private UploadMessages() {}

    /** Cap on how long one open native picker may block. */
    public static final long PICK_TIMEOUT_MS = 120_000L;

    /** Prompt while no attachment has been chosen. */
    public static final String CHOOSE = "画像を選んでください";

    /** Shown because the OS picker is still open. */
    public static final String STILL_PICKING = "ファイル選択が開いたままです";

    /** Prompt while upload is in flight. */
    public static final String UPLOADING = "upload 中…";

    /** The OS dialog did not return in time. */
    public static final String PICK_TIMEOUT = "ファイル選択がタイムアウトしました";

    /** The upload timed out. */
    public static final String UPLOAD_TIMEOUT = "アップロードがタイムアウトしました";

    /** Shown while the image is compressed before upload. */
    public static final String COMPRESSING = "画像を圧縮しています…";

    /** The repeat wording differs only in whether the OS picker is still open. */
    public static String repeat(boolean pickerStillOpen) {
        // True selects STILL_PICKING and false selects UPLOADING, so callers only need to track
        // whether the native dialog has returned.
        return pickerStillOpen ? STILL_PICKING : UPLOADING;
    }

    /** Maps an IO failure to player text. A timeout anywhere in the cause chain gets the timeout wording;
     *  every other failure keeps the generic `（SimpleName）` shape. */
    public static String ioFailure(Throwable t) {
        // The timeout check runs first, so a SocketTimeoutException wrapped in another exception
        // yields UPLOAD_TIMEOUT instead of the wrapper's class name.
        if (isTimeout(t)) return UPLOAD_TIMEOUT;
        // This fallback is used when t is null or its simple name is blank, as with an anonymous
        // class, whose getSimpleName is empty.
        String simple = "error";
        if (t != null) {
            String s = t.getClass().getSimpleName();
            if (s != null && !s.isBlank()) simple = s;
        }
        return "アップロードに失敗しました（" + simple + "）";
    }

    /** A failed response names only the {@code (CODE)} reason, falling back to FAIL. */
    public static String rejected(String code) {
        // A null or blank code becomes "FAIL", so the parentheses are never empty.
        String safe = (code == null || code.isBlank()) ? "FAIL" : code;
        return "アップロードに失敗しました（" + safe + "）";
    }

    /** Reports the size change; adds a white-background note when the compression note contains {@code ALPHA_LOST}. */
    public static String compressed(int originalBytes, int outputBytes, String compressionNote) {
        // This is a substring match, so a note carrying other flags alongside ALPHA_LOST still
        // adds the suffix.
        boolean alphaLost = compressionNote != null && compressionNote.contains("ALPHA_LOST");
        String alphaNote = alphaLost ? "（透過は白背景）" : "";
        return "圧縮しました " + ImageFolderList.formatSize(originalBytes)
                + " → " + ImageFolderList.formatSize(outputBytes) + alphaNote;
    }

    /** Why compression could not produce an upload body. */
    public static String compressionFailure(String code) {
        String safe = (code == null || code.isBlank()) ? "FAIL" : code;
        // Normalizing first sends a null or blank code to the default branch as "FAIL". Unknown
        // codes appear verbatim inside the default text.
        return switch (safe) {
            case "EMPTY" -> "画像が空です";
            // Three distinct rejection codes share one allowed-formats message.
            case "BAD_MAGIC", "BAD_IMAGE", "BAD_TYPE" -> "png / jpg / gif / webp だけ送れます";
            case "WEBP_OVERSIZED" -> "WebPは2MBまでです";
            case "GIF_OVERSIZED" -> "GIFは2MBまでです";
            case "INPUT_TOO_LARGE" -> ImageFolderList.INPUT_TOO_LARGE;
            case "TOO_MANY_PIXELS" -> "画像の解像度が大きすぎます";
            case "STILL_TOO_LARGE" -> "圧縮しても2MB未満にできませんでした";
            default -> "画像を圧縮できませんでした（" + safe + "）";
        };
    }

    /** True if any throwable in the cause chain is a socket timeout or has a message containing "timed out". */
    static boolean isTimeout(Throwable t) {
        // The loop follows getCause until null, and a null t returns false at once.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof SocketTimeoutException) return true;
            String m = c.getMessage();
            // Lowercasing with Locale.ROOT lets "Read Timed Out" match whatever the default locale
            // is.
            if (m != null && m.toLowerCase(Locale.ROOT).contains("timed out")) return true;
        }
        return false;
    }
}
