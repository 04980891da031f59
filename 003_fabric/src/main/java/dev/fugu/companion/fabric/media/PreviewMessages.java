/*
 * Holds the preview's messages and small policy predicates as constants and pure functions.
 * forCode maps a stable code to a fixed sentence or to a sentence that embeds the code, and ioCode
 * classifies transport errors for MediaPreviewClient. timedOut and shouldUpload let the screen
 * decide when to stop waiting and when to upload pixels.
 */
package dev.fugu.companion.fabric.media;

/**
 * The preview lifecycle policy, kept as plain data: the client time budget and
 * sanitized Japanese messages (a fixed sentence or a short stable code only).
 */
public final class PreviewMessages {
    /** Overall client budget for one preview request. */
    public static final long BUDGET_MS = 30_000;

    public static final String LOADING = "読み込み中…";
    public static final String FAILED = "この画像は表示できません";
    public static final String TIMEOUT = "読み込みがタイムアウトしました";
    public static final String TOO_LARGE = "この画像は大きすぎて表示できません";
    public static final String IO = "画像を表示できません（IO）";

    private PreviewMessages() {
    }

    /** The preview opens as its own screen, never inside the current frame. */
    public static boolean opensInsideCurrentFrame() {
        return false;
    }

    /** The preview draws no background of its own. */
    public static boolean extractsOwnBackground() {
        return false;
    }

    /**
     * When decoded pixels may be uploaded: they are ready, not yet uploaded, the
     * preview has not failed, and it is not drawn inside the current frame.
     */
    public static boolean shouldUpload(boolean pixelsReady, boolean uploaded,
                                       boolean failed, boolean insideFrame) {
        return pixelsReady && !uploaded && !failed && !insideFrame;
    }

    /**
     * Whether an unsettled request that started at {@code startedAtMs} has reached
     * {@link #BUDGET_MS}.
     */
    public static boolean timedOut(long startedAtMs, long nowMs, boolean settled) {
        // A start time of 0 or less counts as not started and never times out. Example: started at
        // 1,000 ms and unsettled, the request is timed out at 31,000 ms but not at 30,999 ms.
        return !settled && startedAtMs > 0 && nowMs - startedAtMs >= BUDGET_MS;
    }

    /** Sanitized Japanese message for a stable failure code. Codes that are not
        short tokens, or are too vague, fall back to a single fixed sentence. */
    public static String forCode(String code) {
        // These three codes have their own sentences and are checked before the token test.
        if ("TIMEOUT".equals(code)) return TIMEOUT;
        if ("TOO_LARGE".equals(code)) return TOO_LARGE;
        if ("IO".equals(code)) return IO;
        // Example: NOT_FOUND gives the generic sentence with NOT_FOUND in the parentheses;
        // BAD_IMAGE, null or a code containing a space gives FAILED.
        if (code != null && !code.isBlank() && token(code) && !bland(code)) {
            return "画像を表示できません（" + code + "）";
        }
        return FAILED;
    }

    /** Classifies a transport failure as TIMEOUT or IO. */
    public static String ioCode(Throwable error) {
        // TIMEOUT and IO are the two codes MediaPreviewClient.retryable treats as transport
        // failures, so this choice decides whether the next gateway is tried.
        return UploadMessages.isTimeout(error) ? "TIMEOUT" : "IO";
    }

    /** Valid but vague codes that show the fixed sentence instead. */
    private static boolean bland(String code) {
        return "BAD_IMAGE".equals(code) || "EMPTY".equals(code)
                || "BAD_TYPE".equals(code) || "OK".equals(code)
                || "FAIL".equals(code);
    }

    private static boolean token(String code) {
        // Same character rule as MediaPreviewClient.safe, so any code that survived safe also
        // passes here.
        if (code.length() > 40) return false;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c)) return false;
        }
        return true;
    }
}
