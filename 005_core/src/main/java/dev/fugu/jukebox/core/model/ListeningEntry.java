/*
 * Immutable snapshot of what one listener is playing. The listener and session ids are required,
 * null text fields become empty strings, and the band-level byte array is normalized to exactly
 * eight entries. Records compare arrays by reference, so equals, hashCode and toString are written
 * out by hand to use the array's contents. The accessor returns a clone, so the stored array is
 * never handed out.
 */
package dev.fugu.jukebox.core.model;

import java.util.Arrays;
import java.util.Objects;

/**
 * 1 プレイヤーの「リスニング状態」スナップショット。
 *
 * バンド帯データ:
 * - 長さは常に MINI_BAND_COUNT (=8)
 *
 * ListeningEntry は immutable record。{@link #miniBands8} のみ byte[] のため
 * 防御コピーを持ち、{@link #equals(Object)} / {@link #hashCode()} はカスタム実装する。
 *
 * @param listenerUuid   リスナー UUID
 * @param listenerName   リスナー名
 * @param sessionId      基底セッションID
 * @param ownerUuid      再生中セッションの所有者 UUID
 * @param ownerName      再生中セッションの所有者名
 * @param trackTitle     現在トラック名 (空可)
 * @param trackArtist    現在アーティスト名 (空可)
 * @param coverHash      現在カバーハッシュ (空可)
 * @param ownSession     基底セッションの所有者が本人ならば true
 * @param miniBands8     8帯バンドデータ (長さ8)
 */
public record ListeningEntry(
        String listenerUuid,
        String listenerName,
        String sessionId,
        String ownerUuid,
        String ownerName,
        String trackTitle,
        String trackArtist,
        String coverHash,
        boolean ownSession,
        byte[] miniBands8) {

    /** miniBands8 の正規長 (8 帯固定)。 */
    public static final int MINI_BAND_COUNT = 8;

    public ListeningEntry {
        Objects.requireNonNull(listenerUuid, "listenerUuid");
        listenerName = listenerName == null ? "" : listenerName;
        Objects.requireNonNull(sessionId, "sessionId");
        ownerUuid = ownerUuid == null ? "" : ownerUuid;
        ownerName = ownerName == null ? "" : ownerName;
        trackTitle = trackTitle == null ? "" : trackTitle;
        trackArtist = trackArtist == null ? "" : trackArtist;
        coverHash = coverHash == null ? "" : coverHash;
        // 8 帯固定長に正規化。null/短い/長い入力をすべて 0 パッド or トランケートで吸収。
        byte[] copy = new byte[MINI_BAND_COUNT];
        // Example: a 5-byte input fills indexes 0 to 4 and leaves 5 to 7 at zero, a 12-byte input
        // keeps only its first eight bytes, and null yields eight zeros. Using a fresh array also
        // detaches the entry from the caller's array.
        if (miniBands8 != null) {
            System.arraycopy(miniBands8, 0, copy, 0, Math.min(miniBands8.length, MINI_BAND_COUNT));
        }
        miniBands8 = copy;
    }

    /** 防御コピーされたバンドデータを返す (副作用防止)。 */
    public byte[] miniBands8() {
        // Each call allocates a new array, so callers may change the result freely without
        // affecting this entry.
        return miniBands8.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ListeningEntry that)) {
            return false;
        }
        // Field access here reads the stored array, not a clone, and Arrays.equals compares
        // contents, so two entries built from equal band bytes are equal.
        return ownSession == that.ownSession
                && Objects.equals(listenerUuid, that.listenerUuid)
                && Objects.equals(listenerName, that.listenerName)
                && Objects.equals(sessionId, that.sessionId)
                && Objects.equals(ownerUuid, that.ownerUuid)
                && Objects.equals(ownerName, that.ownerName)
                && Objects.equals(trackTitle, that.trackTitle)
                && Objects.equals(trackArtist, that.trackArtist)
                && Objects.equals(coverHash, that.coverHash)
                && Arrays.equals(miniBands8, that.miniBands8);
    }

    @Override
    public int hashCode() {
        // byte[] を防御コピーで保持するので、byte[] は Arrays.hashCode で含める
        int result = Objects.hash(
                listenerUuid, listenerName, sessionId, ownerUuid, ownerName,
                trackTitle, trackArtist, coverHash, ownSession);
        // The array's hash is folded in separately because Objects.hash would use its identity
        // hash, which would break consistency with equals.
        result = 31 * result + Arrays.hashCode(miniBands8);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the eight band values rather than the array's identity.
        return "ListeningEntry["
                + "listenerUuid=" + listenerUuid
                + ", listenerName=" + listenerName
                + ", sessionId=" + sessionId
                + ", ownerUuid=" + ownerUuid
                + ", ownerName=" + ownerName
                + ", trackTitle=" + trackTitle
                + ", trackArtist=" + trackArtist
                + ", coverHash=" + coverHash
                + ", ownSession=" + ownSession
                + ", miniBands8=" + Arrays.toString(miniBands8)
                + ']';
    }
}
