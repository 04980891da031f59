/*
 * Decides which folders the image picker shows and lists the image files in each one, using only
 * the JDK. load collects its inputs from the environment: a properties file under the game
 * directory, a Windows registry query run as a subprocess, and the user.home property. It passes
 * them to the pure chain of resolve, defaultRoots and firstExisting, which turns config tokens
 * into deduplicated tabs with normalized directories. list then scans one tab's directory under a
 * count limit and a time budget, keeps only the newest images and reports missing, failed or
 * truncated scans through Listing. The remaining helpers check upload sizes and format sizes,
 * dates and tab labels for display.
 */
package dev.fugu.companion.fabric.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * 画像一覧に出すフォルダの解決と列挙（純 Java・MC 型なし）。
 *
 * <ul>
 *   <li>config の {@code imageFolders} はタブ順とカスタムパスを保持する。
 *   <li>未設定なら既定の 4 タブ（ピクチャ / ダウンロード / デスクトップ /
 *       スクリーンショット）を出す。config に何か書くと、書かれたものだけを
 *       その順序で解決する（無効なトークンは黙って無視する）。
 *   <li>対応する拡張子は png / jpg / jpeg / gif / webp で、サイズ・更新日時も読む。
 * </ul>
 *
 * <p>既知フォルダ（ピクチャ／ダウンロード／デスクトップ）の実パスは Windows では
 * 「User Shell Folders」のレジストリ値を優先する。{@code reg query} の出力を解析し、
 * {@code %VAR%} を展開して使う。OS 呼び出しなしでもテストできるよう
 * {@link #parseShellOutput} / {@link #expandEnv} / {@link #firstExisting} を分離してある。
 */
public final class ImageFolderList {

    /**
     * Holds only static members and is never instantiated.
     */
    private ImageFolderList() {
    }

    /** 圧縮後のサイズが上限を超えたときの文言。 */
    public static final String TOO_LARGE = "画像が大きすぎます（上限 2MB）";

    /** 圧縮前の入力サイズが上限を超えたときの文言。 */
    public static final String INPUT_TOO_LARGE = "画像が大きすぎます（圧縮上限 25MB）";

    /**
     * 1 フォルダから保持する最大件数。超えた分は更新日時の古いものから落とし、
     * 結果は打ち切り扱いになる。
     */
    public static final int MAX_LISTED = 500;

    /**
     * 一覧走査の所要時間の上限。超えた時点で走査を打ち切り、それまでの部分結果を返す。
     */
    static final long LIST_BUDGET_NANOS = TimeUnit.SECONDS.toNanos(2);

    /**
     * 一覧タブ1つ。{@code id} は安定キー
     * （{@code pictures / downloads / desktop / screenshots / path}）、{@code directory} は
     * 正規化済みの絶対パス。
     */
    public record Folder(String id, String label, Path directory) {
    }

    /** 一覧カードの中身。 {@code size} は元画像のバイト数。 */
    public record Entry(Path path, String name, long size, long modifiedMillis) {
    }

    /**
     * フォルダ一覧の読み取り結果。
     *
     * <p><b>契約:</b> {@code directory == null}/ディレクトリでないなら {@code missing == true}。
     * 列挙失敗（権限・I/O）は {@code missing == false} かつ空。
     * {@code truncated} は列挙が件数上限を超えたか走査時間の上限に達して打ち切った場合に true で、
     * そのときの {@code entries} は部分結果。真に空（完全走査・0 件）なら
     * {@code missing==false && truncated==false && entries.isEmpty()}。
     */
    public record Listing(List<Entry> entries, boolean missing, boolean truncated) {

        public Listing {
            // A null list becomes empty, and the list is copied into an unmodifiable one, so later
            // changes to the caller's list do not reach the listing.
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /** 打ち切りなし（truncated=false）の 2 引数版。 */
        public Listing(List<Entry> entries, boolean missing) {
            this(entries, missing, false);
        }
    }

    /**
     * 既定 4 タブの解決先ディレクトリ。
     * どれも {@code null} 可で、{@link #resolve} では省略される。
     */
    public record Roots(Path pictures, Path downloads, Path desktop, Path screenshots) {
    }

    /** ダウンロードフォルダの既知フォルダ GUID（User Shell Folders の値名）。 */
    private static final String DOWNLOADS = "{374DE290-123F-4565-9164-39C4925E467B}";

    /**
     * プレイヤーの実環境を解決（OS 呼び出し込み）。失敗しても既定パスに落ちるだけなので
     * 例外は出さない。
     */
    public static List<Folder> load(Path gameDirectory) {
        // A null game directory falls back to the working directory, so the config lookup and the
        // screenshots tab both resolve against it.
        Path minecraft = gameDirectory == null ? Path.of(".") : gameDirectory;
        // The registry output is parsed once. Off Windows, or on any failure, the map is empty, so
        // every shell lookup gives null and defaultRoots uses only home-based candidates.
        Map<String, String> shell = parseShellOutput(readShellFolders());
        return resolve(
                readConfigured(minecraft),
                defaultRoots(
                        userHome(),
                        minecraft,
                        pathOrNull(shell.get("My Pictures")),
                        pathOrNull(shell.get(DOWNLOADS)),
                        pathOrNull(shell.get("Desktop"))));
    }

    /** config の {@code imageFolders} を読む。無ければ {@code ""}（＝既定 4 タブ）。 */
    public static String readConfigured(Path gameDirectory) {
        if (gameDirectory == null) {
            return "";
        }
        // Config is read from config/fugu-companion/media.properties under the game directory. A
        // missing file and a directory at that path both mean the default tabs.
        Path cfg = gameDirectory.resolve("config").resolve("fugu-companion").resolve("media.properties");
        if (!Files.isRegularFile(cfg)) {
            return "";
        }
        Properties props = new Properties();
        // The file is UTF-8, as the mod writes it, so Japanese aliases and paths read as written.
        try (InputStream in = Files.newInputStream(cfg)) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable file is treated like an absent one, so load keeps its promise of never
            // throwing.
            return "";
        }
        String value = props.getProperty("imageFolders");
        return value == null ? "" : value;
    }

    /**
     * config 文字列からタブを解決する（純粋）。{@code configured} が空白なら既定 4 タブ、
     * そうでなければ<strong>書いたものだけ</strong>を書いた順に解決する。解決できる実体
     * （該当パスが非 null）が無いタブは省き、同じディレクトリは一度だけ並べる。
     */
    public static List<Folder> resolve(String configured, Roots roots) {
        // A null Roots gives all-null paths, so then only custom path tokens can produce tabs.
        Roots r = roots == null ? new Roots(null, null, null, null) : roots;
        List<String> tokens = tokens(configured);
        if (tokens.isEmpty()) {
            // Covers blank config and also config whose every token was rejected, so "*;?" still
            // yields the four default tabs.
            tokens = List.of("pictures", "downloads", "desktop", "screenshots");
        }

        List<Folder> out = new ArrayList<>();
        List<Path> seenDirs = new ArrayList<>();
        for (String token : tokens) {
            Folder folder = folderFor(token, r);
            // Known tabs whose root is null, and tokens that folderFor rejects, are dropped here
            // without an error.
            if (folder == null || folder.directory() == null) {
                continue;
            }
            Path normalized;
            try {
                // Normalizing before the duplicate check makes "a/../b" and "b" the same
                // directory. Relative custom paths become absolute against the working directory.
                normalized = folder.directory().toAbsolutePath().normalize();
            } catch (InvalidPathException ignored) {
                continue;
            }
            // 同じ場所を二度並べない（既定タブと同じフォルダをカスタムに書く場合など）。
            if (contains(seenDirs, normalized)) {
                continue;
            }
            seenDirs.add(normalized);
            // The tab keeps the id and label of the first token that reached this directory, but
            // stores the normalized path.
            out.add(new Folder(folder.id(), folder.label(), normalized));
        }
        return List.copyOf(out);
    }

    /**
     * 既定パスを構築する（純粋・単体テスト対象）。レジストリ値は注入する。
     * 候補を順に試して最初にディレクトリとして存在したものを採る。
     *
     * <ul>
     *   <li>ピクチャ: シェルの {@code My Pictures} → {@code <home>\Pictures}
     *       → {@code OneDrive\Pictures} → {@code OneDrive\ピクチャ} → {@code <home>\ピクチャ}
     *   <li>ダウンロード: シェルの {@code {374DE290...}} → {@code <home>\Downloads}
     *       → {@code OneDrive\Downloads} → {@code <home>\ダウンロード}
     *   <li>デスクトップ: シェルの {@code Desktop} → {@code <home>\Desktop}
     *       → {@code OneDrive\Desktop} → {@code <home>\デスクトップ}
     *   <li>スクリーンショット: {@code <game>\screenshots}
     * </ul>
     */
    public static Roots defaultRoots(
            Path home, Path minecraftDir, Path picturesReg, Path downloadsReg, Path desktopReg) {
        // Null home or game directories fall back to the working directory, so the resolve calls
        // below never receive null.
        Path h = home == null ? Path.of(".") : home;
        Path mc = minecraftDir == null ? Path.of(".") : minecraftDir;
        // The registry value is tried first. If no candidate exists, firstExisting still returns
        // the registry path, or the first home candidate when that is null, so the tab is shown
        // and list later reports it as missing.
        Path pictures = firstExisting(
                picturesReg,
                h.resolve("Pictures"),
                h.resolve("OneDrive").resolve("Pictures"),
                h.resolve("OneDrive").resolve("\u30d4\u30af\u30c1\u30e3"),
                h.resolve("\u30d4\u30af\u30c1\u30e3"));
        Path downloads = firstExisting(
                downloadsReg,
                h.resolve("Downloads"),
                h.resolve("OneDrive").resolve("Downloads"),
                h.resolve("\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9"));
        Path desktop = firstExisting(
                desktopReg,
                h.resolve("Desktop"),
                h.resolve("OneDrive").resolve("Desktop"),
                h.resolve("\u30c7\u30b9\u30af\u30c8\u30c3\u30d7"));
        // Screenshots gets no existence check. It always resolves to the screenshots folder under
        // the game directory, which list reports as missing until the folder is created.
        return new Roots(pictures, downloads, desktop, mc.resolve("screenshots"));
    }

    /**
     * 候補を順に試し、<strong>最初にディレクトリとして存在するもの</strong>を返す。
     * どれも無ければ最初の非 null 候補を返す。
     *
     * <p>存在確認が {@link SecurityException} になった候補はスキップし、残りの候補を試す。
     */
    static Path firstExisting(Path... candidates) {
        if (candidates == null) {
            return null;
        }
        // Remembers the first non-null candidate, so null is returned only when every candidate is
        // null.
        Path fallback = null;
        for (Path candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (fallback == null) {
                fallback = candidate;
            }
            try {
                if (Files.isDirectory(candidate)) {
                    return candidate;
                }
            } catch (SecurityException ignored) {
                // 確認不能な候補としてスキップ
            }
        }
        return fallback;
    }

    /**
     * セミコロン/改行区切りの config 文字列をトークン化する（純粋）。
     * 空トークンと制御文字・ワイルドカード等を含むものは除き、前後の空白を落とす。
     */
    private static List<String> tokens(String configured) {
        if (configured == null || configured.isBlank()) {
            return List.of();
        }
        // Splits on runs of semicolons, CR and LF, so "pictures;;\r\ndesktop" gives exactly two
        // pieces. A leading separator leaves an empty first piece, which the emptiness check below
        // drops.
        String[] pieces = configured.split("[;\\n\\r]+");
        List<String> out = new ArrayList<>();
        for (String p : pieces) {
            if (invalidToken(p)) {
                continue;
            }
            // Surrounding spaces are removed from paths and aliases, and a piece made only of
            // spaces becomes empty and is skipped.
            String t = p.trim();
            if (t.isEmpty() || invalidToken(t)) {
                continue;
            }
            out.add(t);
        }
        return out;
    }

    /**
     * Maps a token to a known tab by case-insensitive alias, or else to a custom path tab. A known
     * tab may carry a null directory, which resolve then drops.
     */
    private static Folder folderFor(String token, Roots r) {
        String key = token.trim();
        // Locale.ROOT keeps the lower-casing independent of the default locale. The non-Latin
        // aliases are unchanged by it.
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "pictures", "picture", "ピクチャ" -> new Folder("pictures", "ピクチャ", r.pictures());
            case "downloads", "download", "ダウンロード" -> new Folder("downloads", "ダウンロード", r.downloads());
            case "desktop", "デスクトップ" -> new Folder("desktop", "デスクトップ", r.desktop());
            case "screenshots", "screenshot", "スクリーンショット", "スクショ" -> new Folder("screenshots", "スクリーンショット", r.screenshots());
            // Any token that is not an alias is treated as a filesystem path; for example
            // "/data/art" becomes a tab with id "path" and label "art".
            default -> invalidToken(key) ? null : custom(key);
        };
    }

    /**
     * Rejects characters below space and any of * ? " < > |. Colons and slashes are allowed, so
     * drive letters and path separators pass.
     */
    private static boolean invalidToken(String token) {
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c < ' ' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                return true;
            }
        }
        return false;
    }

    private static Folder custom(String token) {
        try {
            Path p = Path.of(token);
            // A root such as "/" has no file name, so the raw token is used as the label before it
            // is shortened.
            String name = p.getFileName() == null ? token : p.getFileName().toString();
            return new Folder("path", shortLabel(name), p);
        } catch (InvalidPathException ignored) {
            // Text that Path.of cannot parse makes resolve skip the token.
            return null;
        }
    }

    /**
     * A linear scan is enough because there are only a few tabs. Equality follows Path.equals, so
     * two different paths that link to the same folder are not merged.
     */
    private static boolean contains(List<Path> seen, Path normalized) {
        for (Path p : seen) {
            if (p.equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * フォルダを一覧する。件数上限 {@link #MAX_LISTED}・走査予算 {@link #LIST_BUDGET_NANOS} を常に掛ける。
     *
     * <ul>
     * <li>未作成/欠落 → {@code missing}
     * <li>列挙失敗（権限等）→ {@code !missing} かつ空
     * <li>走査に成功して 0 件 → 空かつ {@code !missing}
     * <li>上限・予算で打ち切り → {@code truncated} で部分結果
     * </ul>
     */
    public static Listing list(Path directory) {
        // Applies the production limits of 500 entries and a 2 second budget.
        return list(directory, MAX_LISTED, LIST_BUDGET_NANOS);
    }

    /**
     * {@link #list} の検証用包装。件数上限と予算を差し替えられる。
     */
    static Listing list(Path directory, int maxEntries, long budgetNanos) {
        return list(directory, maxEntries, budgetNanos, ImageFolderList::cloudOnlyFile);
    }

    /**
     * {@link #list} の検証用包装。クラウド判定器も差し替える。
     *
     * <p>全件をリストへ溜めず、最新 N 件だけを優先度キューで保持する。
     * 更新日時が同じものは名前（大文字小文字無視）で順序を決める。
     */
    static Listing list(Path directory, int maxEntries, long budgetNanos,
            Predicate<Path> cloudOnly) {
        // A null path, an absent path or a plain file gives missing=true before any scan, so
        // callers can show "folder not found" separately from an empty folder.
        if (directory == null || !Files.isDirectory(directory)) {
            return new Listing(List.of(), true);
        }
        // A null predicate turns off cloud filtering instead of failing.
        Predicate<Path> skipCloud = cloudOnly == null ? p -> false : cloudOnly;
        // A limit of at least 1 keeps the peek and replace step below valid for zero or negative
        // input. A negative budget becomes 0, which stops the scan before the first entry is read.
        int limit = Math.max(1, maxEntries);
        long budget = Math.max(0L, budgetNanos);
        long started = System.nanoTime();
        // ヒープの先頭が保持集合の最古（更新日時昇順、同時刻は名前昇順）。
        Comparator<Entry> oldestFirst = Comparator
                .comparingLong(Entry::modifiedMillis)
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER);
        // A min-heap ordered by oldestFirst: the head is the entry that would be dropped next, so
        // keeping the newest N costs O(log N) per file instead of sorting every file.
        java.util.PriorityQueue<Entry> newest = new java.util.PriorityQueue<>(oldestFirst);
        boolean truncated = false;
        // If the directory cannot be opened (permissions or I/O), the catch below returns an empty
        // Listing with missing=false, which is distinct from a truncated scan.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path p : stream) {
                // The clock is checked before each entry is read. Entries already held are
                // returned as a partial result with truncated=true.
                if (System.nanoTime() - started >= budget) {
                    truncated = true;
                    break;
                }
                Entry entry = readImage(p, skipCloud);
                if (entry == null) {
                    continue;
                }
                // Only entries that readImage accepts reach this point, so non-image files never
                // count toward the limit.
                if (newest.size() < limit) {
                    newest.add(entry);
                    continue;
                }
                // Truncation is set as soon as the heap is full and another image arrives, even if
                // that image is then discarded, because one image is left out either way.
                truncated = true;
                // entry が保持集合の最古より後ろに並ぶなら入れ替える。
                Entry oldest = newest.peek();
                // Example with a limit of 2: after times 10 and 20 are held, an image at 30
                // compares after the head (10), so 10 is evicted and {20, 30} remain. A later
                // image at 5 is ignored.
                if (oldest != null && oldestFirst.compare(oldest, entry) < 0) {
                    newest.poll();
                    newest.add(entry);
                }
            }
        } catch (IOException e) {
            // 列挙失敗（権限・I/O）。上限で切れる正常ケースとは別物。
            return new Listing(List.of(), false);
        }
        // 保持集合を新しい順に並べてから返す。
        List<Entry> found = new ArrayList<>(newest);
        // The final order is newest first. Ties on time are ordered by name ignoring case, so
        // repeated scans of the same folder list in the same order.
        found.sort(Comparator.comparingLong(Entry::modifiedMillis).reversed()
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return new Listing(found, false, truncated);
    }

    /**
     * Windows のクラウド遅延同期ファイル属性（FILE_ATTRIBUTE_OFFLINE /
     * FILE_ATTRIBUTE_RECALL_ON_OPEN / FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS）。
     * いずれかが立っているファイルは開くと実体の取得が始まるので、一覧列挙では外す。
     */
    static final int FILE_ATTRIBUTE_OFFLINE = 0x1000;
    static final int FILE_ATTRIBUTE_RECALL_ON_OPEN = 0x00040000;
    static final int FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS = 0x00400000;

    /** 生の dos:attributes 整数からクラウド遅延同期判定（純粋・テスト対象）。 */
    public static boolean cloudOnlyAttributes(int attributes) {
        // Example: 0x00400100 has the recall-on-data-access bit set and counts as cloud-only,
        // while 0x20 on its own does not.
        return (attributes & (FILE_ATTRIBUTE_OFFLINE | FILE_ATTRIBUTE_RECALL_ON_OPEN
                | FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS)) != 0;
    }

    /**
     * ファイルがクラウド遅延同期（OneDrive 等の「オンラインのみ」プレースホルダー）か。
     * 属性取得失敗は false（非クラウド）に倒す——誤って列挙から外すと
     * ローカルフォルダの画像まで消えてしまうため。
     */
    public static boolean cloudOnlyFile(Path path) {
        if (path == null) {
            return false;
        }
        try {
            // Reads the attributes of the entry itself without following links, as readImage does.
            Object raw = Files.getAttribute(path, "dos:attributes", LinkOption.NOFOLLOW_LINKS);
            // A missing value, or a value that is not an Integer, counts as not cloud-only.
            return raw instanceof Integer bits && cloudOnlyAttributes(bits);
        } catch (Exception expected) {
            // Unix 系では dos: 属性が無くて当然。全て非クラウドに倒す。
            return false;
        }
    }

    /**
     * 1 枚を属性 1 回読みで Entry に落とす。画像名でないもの、クラウド遅延同期ファイル、
     * 通常ファイルでないもの（リンクを辿らない）は {@code null}。
     */
    private static Entry readImage(Path path, Predicate<Path> cloudOnly) {
        // A path without a file name gives an empty name, which isImageName rejects.
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        // The cheap name check runs first, so non-image files never trigger an attribute read.
        if (!isImageName(name) || cloudOnly.test(path)) {
            return null;
        }
        try {
            // One attribute read gives the file type, size and time together. NOFOLLOW_LINKS makes
            // symbolic links fail the regular-file check.
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attrs.isRegularFile()) {
                return null;
            }
            return new Entry(path, name, attrs.size(), attrs.lastModifiedTime().toMillis());
        } catch (IOException e) {
            // A file that vanishes or becomes unreadable during the scan is skipped silently
            // rather than failing the whole listing.
            return null;
        }
    }

    /** 画像拡張子（png/jpg/jpeg/gif/webp）か。 */
    public static boolean isImageName(String name) {
        // The match ignores case through extension, so "Shot.PNG" matches, while "a.png.zip" and a
        // bare "png" do not.
        String ext = extension(name);
        return ext != null && (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg")
                || ext.equals("gif") || ext.equals("webp"));
    }

    /** 圧縮後サイズの検査。0 以下か 2MB 超なら文言、問題なければ {@code null}。 */
    public static String sizeProblem(long size) {
        // Boundary: exactly 2097152 bytes passes and 2097153 returns TOO_LARGE. Zero or negative
        // sizes also return TOO_LARGE.
        if (size > 0 && size <= ImageCompress.MAX_BYTES) {
            return null;
        }
        return TOO_LARGE;
    }

    /** 圧縮前の入力サイズの検査。0 以下か 25MB 超なら文言、問題なければ {@code null}。 */
    public static String inputSizeProblem(long size) {
        // The same check with an inclusive upper bound of 26214400 bytes.
        if (size > 0 && size <= ImageCompress.MAX_INPUT_BYTES) {
            return null;
        }
        return INPUT_TOO_LARGE;
    }

    /** 2MB を超えるなら圧縮が要る。 */
    public static boolean needsCompression(long size) {
        // Exactly 2097152 bytes needs no compression, which matches sizeProblem accepting that
        // size.
        return size > ImageCompress.MAX_BYTES;
    }

    /** バイト数を B / KB / MB の短い表記にする（負数は 0 扱い）。 */
    public static String formatSize(long bytes) {
        // Negative input prints as "0 B".
        if (bytes < 0) {
            bytes = 0;
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Integer division truncates: 1536 bytes gives "1 KB", and 1048575 bytes gives "1023 KB".
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        }
        // Example: 1572864 bytes gives "1.5 MB". Locale.ROOT forces a dot as the decimal
        // separator.
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * 更新日時を既定タイムゾーンの短い表記にする（{@code yyyy/MM/dd HH:mm}）。
     */
    public static String formatDate(long epochMillis) {
        // Uses the zone captured when the class was initialized, so later changes to the JVM
        // default zone are not reflected.
        return DATE_LOCAL.format(Instant.ofEpochMilli(epochMillis));
    }

    private static final DateTimeFormatter DATE_LOCAL = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());

    /**
     * 指定タイムゾーン版。{@code null} は UTC 扱い。
     */
    public static String formatDate(long epochMillis, ZoneId zone) {
        ZoneId z = zone == null ? java.time.ZoneOffset.UTC : zone;
        // Builds a new formatter on each call, so the zone can differ from call to call.
        return DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.ROOT).withZone(z).format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * 長いフォルダ名をタブ用に短くする。12 コードポイント超は先頭 11 + …。
     * コードポイント単位で数え、サロゲートペアの片割れで切らない。null/空白はフォルダ既定名に倒す。
     */
    public static String shortLabel(String name) {
        if (name == null || name.isBlank()) {
            return "フォルダ";
        }
        // Counts code points, so a surrogate pair counts once. A 13-code-point name becomes its
        // first 11 code points plus an ellipsis, 12 in total.
        int codePoints = name.codePointCount(0, name.length());
        if (codePoints <= 12) {
            return name;
        }
        // offsetByCodePoints returns a char index that never falls inside a surrogate pair.
        int cut = name.offsetByCodePoints(0, 11);
        return name.substring(0, cut) + "…";
    }

    /**
     * {@code reg query} の値行 {@code 名前<空白>(REG_SZ|REG_EXPAND_SZ)<空白>パス} を
     * 名前→値へ写す（純粋・テスト対象）。値は {@code %VAR%} 展開まで済ませて返す。
     */
    static Map<String, String> parseShellOutput(String output) {
        Map<String, String> out = new LinkedHashMap<>();
        if (output == null || output.isBlank()) {
            return out;
        }
        // \R matches any line break, so CRLF output splits cleanly. Header and blank lines fail
        // splitRegLine and are skipped.
        for (String raw : output.split("\\R")) {
            String[] parsed = splitRegLine(raw);
            if (parsed == null) {
                continue;
            }
            // A later line with the same name overwrites the earlier value but keeps its original
            // position in the LinkedHashMap.
            out.put(parsed[0], expandEnv(parsed[1]));
        }
        return out;
    }

    /** {@code 名前 REG_SZ パス} 1 行を {@code [名前, パス]} に割る。形式が違えば {@code null}。 */
    private static String[] splitRegLine(String line) {
        if (line == null) {
            return null;
        }
        // The line is split at whichever type marker appears first, so a value that contains the
        // other marker text stays whole.
        int expand = line.indexOf("REG_EXPAND_SZ");
        int sz = line.indexOf("REG_SZ");
        int at;
        String marker;
        if (expand >= 0 && (sz < 0 || expand <= sz)) {
            at = expand;
            marker = "REG_EXPAND_SZ";
        } else if (sz >= 0) {
            at = sz;
            marker = "REG_SZ";
        } else {
            return null;
        }
        // Example: "    Desktop    REG_EXPAND_SZ    %USERPROFILE%\Desktop" gives the name
        // "Desktop" and the value "%USERPROFILE%\Desktop".
        String name = line.substring(0, at).trim();
        String value = line.substring(at + marker.length()).trim();
        if (name.isEmpty() || value.isEmpty()) {
            return null;
        }
        return new String[] {name, value};
    }

    /** {@code %VAR%} を環境変数で展開する。未定義はそのまま残す。 */
    static String expandEnv(String value) {
        // Null and empty input both give "", so pathOrNull treats them as absent.
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < value.length()) {
            int open = value.indexOf('%', i);
            // A lone '%' at the end stops the scan and is copied literally.
            if (open < 0 || open + 1 >= value.length()) {
                out.append(value, i, value.length());
                break;
            }
            int close = value.indexOf('%', open + 1);
            // A '%' with no closing partner is copied along with the rest of the text unchanged.
            if (close < 0) {
                out.append(value, i, value.length());
                break;
            }
            out.append(value, i, open);
            String name = value.substring(open + 1, close);
            String resolved = System.getenv(name);
            if (resolved != null) {
                out.append(resolved);
            } else {
                // An undefined name such as "%NOPE%" is copied with both percent signs. Scanning
                // resumes after the closing '%', so that sign is never reused as an opener.
                out.append(value, open, close + 1);
            }
            i = close + 1;
        }
        return out.toString();
    }

    private static String readShellFolders() {
        // Windows でのみ User Shell Folders を問い合わせる。タイムアウトや失敗時は
        // 空文字を返し、既定パスに落ちるだけなので例外を外へ出さない。
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return "";
        }
        // Declared outside the try so the catch can kill the child process after any failure.
        Process process = null;
        try {
            // stderr is merged into stdout so one reader drains everything. An error message
            // simply fails to parse as a value line.
            process = new ProcessBuilder(
                    "reg",
                    "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders")
                    .redirectErrorStream(true)
                    .start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Process running = process;
            // Output is drained on its own thread so a full pipe cannot block the child while this
            // thread waits. As a daemon, a stuck reader cannot keep the JVM running.
            Thread reader = new Thread(() -> {
                try (InputStream in = running.getInputStream()) {
                    in.transferTo(buf);
                } catch (IOException ignored) {
                    // 読み取り失敗は無視する（プロセス強制終了時など）。
                }
            }, "fugu-shell-folders");
            reader.setDaemon(true);
            reader.start();
            // The process gets 800 ms. On timeout it is killed and "" is returned, so the default
            // paths are used.
            if (!process.waitFor(800, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                reader.join(200);
                return "";
            }
            // A short join lets the reader finish copying output after the process has exited.
            reader.join(200);
            return buf.toString(Charset.defaultCharset());
        } catch (Exception ignored) {
            if (process != null) {
                process.destroyForcibly();
            }
            return "";
        }
    }

    /**
     * Blank or unparsable registry values become null, so firstExisting moves on to the home-based
     * candidates.
     */
    private static Path pathOrNull(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Path.of(raw);
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    /**
     * Falls back to the working directory when user.home is unset, blank or unparsable.
     */
    private static Path userHome() {
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) {
            return Path.of(".");
        }
        try {
            return Path.of(home);
        } catch (InvalidPathException ignored) {
            return Path.of(".");
        }
    }

    private static String extension(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Directory parts are removed using either separator style, so a dot in a parent folder
        // name is never read as the extension. A trailing dot gives no extension.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = slash >= 0 ? name.substring(slash + 1) : name;
        int dot = base.lastIndexOf('.');
        if (dot < 0 || dot == base.length() - 1) {
            return null;
        }
        return base.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
