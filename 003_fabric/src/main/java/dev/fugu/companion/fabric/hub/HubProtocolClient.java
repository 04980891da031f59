/*
 * Encodes the client's outgoing hub requests as compact JSON byte frames and decodes the server's
 * JSON frames into HubMenuModel message records, with every decode failure collapsing to an empty
 * Optional. Outbound, each public encode method builds a JsonObject carrying v and type, validates
 * any ids by throwing IllegalArgumentException, and funnels through encodeC2s for serialization
 * and the byte cap. Inbound, decodeS2c runs the size check, strict UTF-8 decoding, JSON parsing,
 * the version gate and the type switch, then a per-type decoder checks the closed key set and
 * pulls typed fields through small getters that return null on absence or wrong type. Nested
 * objects are parsed bottom-up by helpers that also return null, so one bad row, metric, action,
 * category or entry discards the whole frame. The class holds no mutable state, and the shared
 * Gson instance is used only for writing.
 */
package dev.fugu.companion.fabric.hub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure client-side hub codec built around the {@link HubMenuModel} types.
 *
 * <p>The hub JSON wire uses {@code fugu:hub_c2s} (client→server) and
 * {@code fugu:hub_s2c} (server→client). Every inbound frame is capped at
 * 64 KiB, decoded with a STRICT UTF-8 decoder (malformed sequences are
 * rejected, never silently replaced), then Gson-parsed, schema
 * version-gated, payload-type dispatched, closed-key-set allowlisted (unknown
 * keys drop the frame), and field-type-checked. Any failure at any layer
 * yields {@link Optional#empty()}.
 *
 * <p>Wire contract: {@code "v"} is integer 1; id patterns
 * {@code [a-z0-9_]{1,32}}; c2s cap 4096; s2c cap 65536.
 *
 * <p>PANEL_VIEW carries the inline detail panel for an entry. Two optional
 * entry keys are parsed alongside the required ones: {@code inlineView}
 * (defaults to {@code keepOpen}) and {@code opOnly} (defaults to false).
 * Outbound PANEL_ACTION carries an optional text {@code input}
 * (control-char-stripped, length-capped).
 */
public final class HubProtocolClient {
    /**
     * Channel identifier strings; nothing in this class sends or registers on them, they are only
     * exposed for callers.
     */
    public static final String C2S_CHANNEL_ID = "fugu:hub_c2s";
    public static final String S2C_CHANNEL_ID = "fugu:hub_s2c";
    /**
     * Written into every outbound frame as "v" and required to match in every inbound frame by
     * isVersion1, so changing it changes both directions at once.
     */
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Byte limits on the UTF-8 encoded JSON: encodeC2s throws above 4096, and decodeS2c drops any
     * frame longer than 65536 bytes while accepting exactly 65536.
     */
    public static final int MAX_C2S_BYTES = 4096;
    public static final int MAX_S2C_BYTES = 65536;
    /** Opaque token id shape shared by entry ids and panel-action ids. */
    public static final Pattern ENTRY_ID_PATTERN = Pattern.compile("[a-z0-9_]{1,32}");

    // Max code points of a panel-row-input submission we will send.
    public static final int MAX_PANEL_INPUT_CODE_POINTS = 64;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // Every decoded JSON object is checked against its allowed key set
    // (unknown keys drop the frame).
    private static final Set<String> HELLO_ACK_KEYS = Set.of("v", "type", "serverVersion");
    /**
     * STATE_UPDATE refreshes only the dashboard; any extra root key drops the frame.
     */
    private static final Set<String> STATE_UPDATE_KEYS = Set.of("v", "type", "dashboard");
    /**
     * All four payload keys of OPEN_MENU are required; this set only rules out extra keys, while
     * presence is enforced by the null checks in decodeOpenMenu.
     */
    private static final Set<String> OPEN_MENU_KEYS = Set.of("v", "type", "initialTab", "dashboard", "categories", "entries");
    /**
     * All seven dashboard keys are required by parseDashboard; none has a default.
     */
    private static final Set<String> DASHBOARD_KEYS = Set.of(
            "balanceText", "balanceKnown", "mailboxPending", "serverDay",
            "difficultyPercent", "onlineCount", "worldName");
    /**
     * Every category key except opOnly is required; a category id only has to be non-blank and is
     * not matched against ENTRY_ID_PATTERN.
     */
    private static final Set<String> CATEGORY_KEYS = Set.of("id", "title", "shortTitle", "icon", "background", "description", "opOnly");
    // inlineView / opOnly are OPTIONAL wire keys (inlineView absent == keepOpen,
    // opOnly absent == false); a PRESENT key still must be the right type.
    private static final Set<String> ENTRY_KEYS = Set.of(
            "id", "category", "icon", "iconKind", "title", "summary", "detail", "keywords",
            "commandHint", "keepOpen", "defaultPinned", "inlineView", "opOnly");
    /**
     * The panel view is nested one level down under "view", so the root and the view are
     * allowlisted separately.
     */
    private static final Set<String> PANEL_VIEW_ROOT_KEYS = Set.of("v", "type", "view");
    private static final Set<String> PANEL_VIEW_KEYS = Set.of(
            "entryId", "title", "subtitle", "statusBadge", "statusTone",
            "metrics", "sections", "actions", "notice", "noticeTone", "input");
    /**
     * The metric, section, row, action and input sets below each guard one nested object kind in a
     * PANEL_VIEW; in rows only actionId is optional, and the input object itself is optional in
     * the view.
     */
    private static final Set<String> PANEL_METRIC_KEYS = Set.of("label", "value", "tone");
    private static final Set<String> PANEL_SECTION_KEYS = Set.of("heading", "rows");
    private static final Set<String> PANEL_ROW_KEYS = Set.of("label", "value", "subtext", "tone", "actionId");
    private static final Set<String> PANEL_ACTION_KEYS = Set.of("id", "label", "style", "enabled");
    private static final Set<String> PANEL_INPUT_KEYS = Set.of("placeholder", "value", "mode", "maxLength");

    /**
     * All members are static, so the class is never instantiated.
     */
    private HubProtocolClient() {
    }

    /**
     * Shared by the encoders, which throw on a false result, and by the decoders, which drop the
     * frame on a false result, so entry ids obey the same shape in both directions.
     */
    public static boolean isValidEntryId(String id) {
        return isValidIdentifierToken(id);
    }

    /** Panel-action ids share the entry-id token shape ({@code [a-z0-9_]{1,32}}). */
    public static boolean isValidActionId(String id) {
        return isValidIdentifierToken(id);
    }

    private static boolean isValidIdentifierToken(String id) {
        // Null fails here instead of throwing, so callers can pass a missing JSON field straight
        // in; matches() requires the whole string to fit, e.g. "home_1" passes while "Home" or a
        // 33-character id fails.
        if (id == null || !ENTRY_ID_PATTERN.matcher(id).matches()) {
            return false;
        }
        return id.indexOf('/') < 0 && id.indexOf(' ') < 0 && id.indexOf(':') < 0;
    }

    // ------------------------------------------------------------- c2s encode

    public static byte[] encodeHello() {
        // The no-argument form always advertises client version "1".
        return encodeHello("1");
    }

    public static byte[] encodeHello(String clientVersion) {
        JsonObject object = new JsonObject();
        object.addProperty("v", PROTOCOL_VERSION);
        object.addProperty("type", "HELLO");
        // A null or blank version leaves clientVersion out of the frame entirely rather than
        // sending an empty string.
        if (clientVersion != null && !clientVersion.isBlank()) {
            object.addProperty("clientVersion", clientVersion);
        }
        return encodeC2s(object);
    }

    /**
     * Fixed two-key frame; it can never exceed the c2s cap, but it still goes through encodeC2s so
     * every outbound frame is serialized the same way.
     */
    public static byte[] encodeOpenRequest() {
        JsonObject object = new JsonObject();
        object.addProperty("v", PROTOCOL_VERSION);
        object.addProperty("type", "OPEN_REQUEST");
        return encodeC2s(object);
    }

    public static byte[] encodeRefreshRequest() {
        JsonObject object = new JsonObject();
        object.addProperty("v", PROTOCOL_VERSION);
        object.addProperty("type", "REFRESH_REQUEST");
        return encodeC2s(object);
    }

    public static byte[] encodeExecute(String id) {
        // Validation happens before anything is built, so an invalid id such as "My Entry" throws
        // and never reaches the wire.
        if (!isValidEntryId(id)) {
            throw new IllegalArgumentException("invalid hub entry id: " + id);
        }
        JsonObject object = new JsonObject();
        object.addProperty("v", PROTOCOL_VERSION);
        object.addProperty("type", "EXECUTE");
        object.addProperty("id", id);
        return encodeC2s(object);
    }

    /**
     * INSPECT request: ask the server for one entry's inline panel view.
     * Shape {@code v/type/id} through the shared {@link #encodeC2s} cap; the
     * id is validated exactly like {@link #encodeExecute}.
     */
    public static byte[] encodeInspect(String id) {
        if (!isValidEntryId(id)) {
            throw new IllegalArgumentException("invalid hub entry id: " + id);
        }
        JsonObject object = new JsonObject();
        object.addProperty("v", PROTOCOL_VERSION);
        object.addProperty("type", "INSPECT");
        object.addProperty("id", id);
        return encodeC2s(object);
    }

    /**
     * Control-code filter applied to text-input panel-row submissions BEFORE
     * they go on the wire: strips every ISO control code point (C0: U+0000-
     * U+001F + U+007F; C1: U+0080-U+009F), keeps all other code points, and
     * caps the result at {@link #MAX_PANEL_INPUT_CODE_POINTS} code points.
     * Null-safe ("" for null / empty input).
     *
     * @param raw the raw submitted text (may be {@code null}).
     * @return the sanitized string, never {@code null}.
     */
    public static String sanitizePanelInput(String raw) {
        // Null and empty short-circuit to "", which encodePanelAction treats as no input.
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Capacity is a size hint in chars; a supplementary character still takes two chars but
        // counts as one code point toward the cap.
        StringBuilder sb = new StringBuilder(Math.min(raw.length(), MAX_PANEL_INPUT_CODE_POINTS));
        int cpCount = 0;
        int offset = 0;
        while (offset < raw.length() && cpCount < MAX_PANEL_INPUT_CODE_POINTS) {
            int cp = raw.codePointAt(offset);
            // Advancing by charCount keeps surrogate pairs together, so an emoji is copied whole
            // rather than split into two unpaired halves.
            offset += Character.charCount(cp);
            if (Character.isISOControl(cp)) {
                continue;
            }
            sb.appendCodePoint(cp);
            cpCount++;
        }
        return sb.toString();
    }

    /**
     * PANEL_ACTION encode addressing {@code (id, action)} without input.
     */
    public static byte[] encodePanelAction(String id, String action) {
        // Delegates with "" so the no-input form produces exactly the same frame as passing null
        // or only control characters.
        return encodePanelAction(id, action, "");
    }

    /**
     * PANEL_ACTION encode carrying an optional sanitized text {@code input}.
     * The input rides as field {@code input} iff non-empty AFTER
     * {@link #sanitizePanelInput}; otherwise the field is omitted from the
     * JSON entirely. Id and action are validated.
     */
    public static byte[] encodePanelAction(String id, String action, String input) {
        // The entry id is checked before the action id, so when both are bad the message names the
        // entry id.
        if (!isValidEntryId(id)) {
            throw new IllegalArgumentException("invalid hub entry id: " + id);
        }
        if (!isValidActionId(action)) {
            throw new IllegalArgumentException("invalid hub action id: " + action);
        }
        JsonObject object = new JsonObject();
        object.addProperty("v", PROTOCOL_VERSION);
        object.addProperty("type", "PANEL_ACTION");
        object.addProperty("id", id);
        object.addProperty("action", action);
        // Sanitizing happens after the ids are validated; with ids capped at 32 characters and
        // input at 64 code points, this frame stays well under the 4096-byte cap.
        String sanitized = sanitizePanelInput(input);
        // Only the emptiness after sanitizing matters: an input made solely of control characters,
        // such as "\n\t", omits the field just as null does.
        if (!sanitized.isEmpty()) {
            object.addProperty("input", sanitized);
        }
        return encodeC2s(object);
    }

    // ------------------------------------------------------------- s2c decode

    public static Optional<HubMenuModel.S2cMessage> decodeS2c(byte[] data) {
        // Size is checked on the raw bytes before any decoding, so an oversized frame costs no
        // UTF-8 or JSON work.
        if (data == null || data.length == 0 || data.length > MAX_S2C_BYTES) {
            return Optional.empty();
        }
        // Strict decoding runs before parsing, so invalid byte sequences never turn into
        // replacement characters that could still parse as valid JSON.
        final String text = strictUtf8(data);
        if (text == null) {
            return Optional.empty();
        }
        final JsonObject object;
        try {
            // Parse errors surface as runtime exceptions and are caught below; whitespace-only
            // text parses to a JSON null, which fails the object check.
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed == null || !parsed.isJsonObject()) {
                return Optional.empty();
            }
            object = parsed.getAsJsonObject();
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
        // The version gate runs before the type is read, so a frame with "v":2 is dropped whatever
        // its type; "v":1.0 passes because intField accepts whole-valued numbers, while "v":"1"
        // fails as a string.
        if (!isVersion1(object)) {
            return Optional.empty();
        }
        String type = stringField(object, "type");
        if (type == null) {
            return Optional.empty();
        }
        // Each decoder applies its own root key set, so a frame with a known type but an extra
        // root key passes this point and is dropped inside the decoder; unknown types drop here.
        return switch (type) {
            case "HELLO_ACK" -> decodeHelloAck(object);
            case "OPEN_MENU" -> decodeOpenMenu(object);
            case "STATE_UPDATE" -> decodeStateUpdate(object);
            case "PANEL_VIEW" -> decodePanelView(object);
            default -> Optional.empty();
        };
    }

    private static Optional<HubMenuModel.S2cMessage> decodeHelloAck(JsonObject object) {
        if (!onlyKeys(object, HELLO_ACK_KEYS)) {
            return Optional.empty();
        }
        String serverVersion = stringField(object, "serverVersion");
        // A blank server version is rejected as if the key were missing.
        if (serverVersion == null || serverVersion.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new HubMenuModel.HelloAck(serverVersion));
    }

    private static Optional<HubMenuModel.S2cMessage> decodeStateUpdate(JsonObject object) {
        if (!onlyKeys(object, STATE_UPDATE_KEYS)) {
            return Optional.empty();
        }
        // A dashboard that is present but not a JSON object reads as null here and drops the frame
        // like a missing one.
        JsonObject dashboardObj = objectField(object, "dashboard");
        if (dashboardObj == null) {
            return Optional.empty();
        }
        HubMenuModel.Dashboard dashboard = parseDashboard(dashboardObj);
        if (dashboard == null) {
            return Optional.empty();
        }
        return Optional.of(new HubMenuModel.StateUpdate(dashboard));
    }

    private static Optional<HubMenuModel.S2cMessage> decodeOpenMenu(JsonObject object) {
        if (!onlyKeys(object, OPEN_MENU_KEYS)) {
            return Optional.empty();
        }
        // initialTab only has to be a string; it is not compared with the category ids.
        String initialTab = stringField(object, "initialTab");
        JsonObject dashboardObj = objectField(object, "dashboard");
        JsonArray categoriesArr = arrayField(object, "categories");
        JsonArray entriesArr = arrayField(object, "entries");
        // All four are fetched first and checked together, so any missing or wrong-typed field
        // drops the frame before nested parsing begins.
        if (initialTab == null || dashboardObj == null || categoriesArr == null || entriesArr == null) {
            return Optional.empty();
        }

        HubMenuModel.Dashboard dashboard = parseDashboard(dashboardObj);
        if (dashboard == null) {
            return Optional.empty();
        }

        // Empty categories or entries arrays are accepted and give empty lists; a JSON null or
        // non-object element drops the whole frame.
        List<HubMenuModel.Category> categories = new ArrayList<>(categoriesArr.size());
        for (JsonElement el : categoriesArr) {
            if (el == null || !el.isJsonObject()) {
                return Optional.empty();
            }
            HubMenuModel.Category cat = parseCategory(el.getAsJsonObject());
            if (cat == null) {
                return Optional.empty();
            }
            categories.add(cat);
        }

        List<HubMenuModel.Entry> entries = new ArrayList<>(entriesArr.size());
        for (JsonElement el : entriesArr) {
            if (el == null || !el.isJsonObject()) {
                return Optional.empty();
            }
            // One invalid entry anywhere in the array drops the whole OPEN_MENU, so the client
            // never shows a partially parsed menu.
            HubMenuModel.Entry entry = parseEntry(el.getAsJsonObject());
            if (entry == null) {
                return Optional.empty();
            }
            entries.add(entry);
        }

        return Optional.of(new HubMenuModel.OpenMenu(new HubMenuModel.MenuSnapshot(
                initialTab, dashboard, categories, entries)));
    }

    private static HubMenuModel.Dashboard parseDashboard(JsonObject obj) {
        // Returns null rather than Optional so both decodeOpenMenu and decodeStateUpdate can share
        // it and turn null into an empty frame.
        if (!onlyKeys(obj, DASHBOARD_KEYS)) {
            return null;
        }
        String balanceText = stringField(obj, "balanceText");
        Boolean balanceKnown = booleanField(obj, "balanceKnown");
        Integer mailboxPending = intField(obj, "mailboxPending");
        Integer serverDay = intField(obj, "serverDay");
        Integer difficultyPercent = intField(obj, "difficultyPercent");
        Integer onlineCount = intField(obj, "onlineCount");
        String worldName = stringField(obj, "worldName");
        // Numeric fields must be whole JSON numbers within int range; no range or sign check is
        // applied, so a negative onlineCount is accepted.
        if (balanceText == null || balanceKnown == null || mailboxPending == null
                || serverDay == null || difficultyPercent == null || onlineCount == null
                || worldName == null) {
            return null;
        }
        return new HubMenuModel.Dashboard(balanceText, balanceKnown, mailboxPending,
                serverDay, difficultyPercent, onlineCount, worldName);
    }

    private static HubMenuModel.Category parseCategory(JsonObject obj) {
        if (!onlyKeys(obj, CATEGORY_KEYS)) {
            return null;
        }
        String id = stringField(obj, "id");
        String title = stringField(obj, "title");
        String shortTitle = stringField(obj, "shortTitle");
        String icon = stringField(obj, "icon");
        String background = stringField(obj, "background");
        String description = stringField(obj, "description");
        if (id == null || id.isBlank() || title == null || shortTitle == null || icon == null
                || background == null || description == null) {
            return null;
        }
        // Optional operator-gate flag.
        // Absent => non-op; present => must be boolean.
        boolean opOnly = false;
        // has() is true even for "opOnly": null, which then fails booleanField and rejects the
        // category instead of defaulting to false.
        if (obj.has("opOnly")) {
            Boolean parsedOpOnly = booleanField(obj, "opOnly");
            if (parsedOpOnly == null) {
                return null;
            }
            opOnly = parsedOpOnly;
        }
        return new HubMenuModel.Category(id, title, shortTitle, icon, background, description, opOnly);
    }

    private static HubMenuModel.Entry parseEntry(JsonObject obj) {
        if (!onlyKeys(obj, ENTRY_KEYS)) {
            return null;
        }
        String id = stringField(obj, "id");
        String category = stringField(obj, "category");
        String icon = stringField(obj, "icon");
        String iconKind = stringField(obj, "iconKind");
        String title = stringField(obj, "title");
        String summary = stringField(obj, "summary");
        String detail = stringField(obj, "detail");
        String keywords = stringField(obj, "keywords");
        String commandHint = stringField(obj, "commandHint");
        Boolean keepOpen = booleanField(obj, "keepOpen");
        Boolean defaultPinned = booleanField(obj, "defaultPinned");
        // The entry id is pattern-checked here, while category only needs to be non-blank and is
        // not matched against the category ids.
        if (!isValidEntryId(id) || category == null || category.isBlank() || icon == null
                || iconKind == null || title == null || summary == null || detail == null
                || keywords == null || commandHint == null || keepOpen == null
                || defaultPinned == null) {
            return null;
        }
        // Optional inline-detail flag: absent => equals keepOpen;
        // present => must be boolean.
        boolean inlineView = keepOpen;
        if (obj.has("inlineView")) {
            // A present inlineView of any non-boolean form, such as "true" as a string or JSON
            // null, rejects the entry rather than falling back to keepOpen.
            Boolean parsedInlineView = booleanField(obj, "inlineView");
            if (parsedInlineView == null) {
                return null;
            }
            inlineView = parsedInlineView;
        }
        // Optional operator-gate flag: operator-only ability marker.
        // Absent => non-op; present => must be boolean.
        boolean opOnly = false;
        if (obj.has("opOnly")) {
            Boolean parsedOpOnly = booleanField(obj, "opOnly");
            if (parsedOpOnly == null) {
                return null;
            }
            opOnly = parsedOpOnly;
        }
        return new HubMenuModel.Entry(id, category, icon, iconKind, title, summary, detail,
                keywords, commandHint, keepOpen, defaultPinned, inlineView, opOnly);
    }

    /**
     * PANEL_VIEW decode: the inline detail panel for an entry. Closed key sets
     * at the root, the view, and every nested object; every field strictly
     * typed; the view's {@code entryId} and every action id pattern-validated.
     * The OPTIONAL {@code input} object is parsed into a {@code PanelInput}
     * when present; ABSENT decodes to {@code null}. A PRESENT-but-malformed
     * input drops the whole frame. Any violation drops the whole frame
     * (Optional.empty()).
     */
    private static Optional<HubMenuModel.S2cMessage> decodePanelView(JsonObject object) {
        // The root may hold only v, type and view; the view's own keys are checked against a
        // separate set below.
        if (!onlyKeys(object, PANEL_VIEW_ROOT_KEYS)) {
            return Optional.empty();
        }
        JsonObject viewObj = objectField(object, "view");
        if (viewObj == null || !onlyKeys(viewObj, PANEL_VIEW_KEYS)) {
            return Optional.empty();
        }

        String entryId = stringField(viewObj, "entryId");
        String title = stringField(viewObj, "title");
        String subtitle = stringField(viewObj, "subtitle");
        String statusBadge = stringField(viewObj, "statusBadge");
        String statusTone = stringField(viewObj, "statusTone");
        JsonArray metricsArr = arrayField(viewObj, "metrics");
        JsonArray sectionsArr = arrayField(viewObj, "sections");
        JsonArray actionsArr = arrayField(viewObj, "actions");
        String notice = stringField(viewObj, "notice");
        String noticeTone = stringField(viewObj, "noticeTone");
        // entryId must match the id pattern, while the other strings may be empty; the three
        // arrays may be empty but must be present.
        if (!isValidEntryId(entryId) || title == null || subtitle == null || statusBadge == null
                || statusTone == null || metricsArr == null || sectionsArr == null
                || actionsArr == null || notice == null || noticeTone == null) {
            return Optional.empty();
        }

        // Metrics, sections and actions are parsed in that order, and the first bad element of any
        // list ends the decode with no partial result.
        List<HubMenuModel.PanelMetric> metrics = new ArrayList<>(metricsArr.size());
        for (JsonElement el : metricsArr) {
            if (el == null || !el.isJsonObject()) {
                return Optional.empty();
            }
            HubMenuModel.PanelMetric metric = parsePanelMetric(el.getAsJsonObject());
            if (metric == null) {
                return Optional.empty();
            }
            metrics.add(metric);
        }

        List<HubMenuModel.PanelSection> sections = new ArrayList<>(sectionsArr.size());
        for (JsonElement el : sectionsArr) {
            if (el == null || !el.isJsonObject()) {
                return Optional.empty();
            }
            HubMenuModel.PanelSection section = parsePanelSection(el.getAsJsonObject());
            if (section == null) {
                return Optional.empty();
            }
            sections.add(section);
        }

        List<HubMenuModel.PanelAction> actions = new ArrayList<>(actionsArr.size());
        for (JsonElement el : actionsArr) {
            if (el == null || !el.isJsonObject()) {
                return Optional.empty();
            }
            HubMenuModel.PanelAction action = parsePanelAction(el.getAsJsonObject());
            if (action == null) {
                return Optional.empty();
            }
            actions.add(action);
        }

        // Optional `input`: ABSENT => null. PRESENT-but-not-an-object or
        // malformed => drop the whole frame.
        HubMenuModel.PanelInput input = null;
        // has() is true for "input": null, so an explicit null reaches objectField, reads as null
        // and drops the frame, unlike an omitted key which yields a null input.
        if (viewObj.has("input")) {
            JsonObject inputObj = objectField(viewObj, "input");
            if (inputObj == null) {
                return Optional.empty();
            }
            input = parsePanelInput(inputObj);
            if (input == null) {
                return Optional.empty();
            }
        }

        return Optional.of(new HubMenuModel.PanelViewMessage(new HubMenuModel.PanelView(
                entryId, title, subtitle, statusBadge, statusTone,
                metrics, sections, actions, notice, noticeTone, input)));
    }

    /**
     * Parse of the PANEL_VIEW {@code input} object (closed key set:
     * placeholder/value/mode/maxLength, all required when present). Any
     * missing/wrong-typed field (or extra key) returns {@code null}.
     */
    private static HubMenuModel.PanelInput parsePanelInput(JsonObject obj) {
        if (!onlyKeys(obj, PANEL_INPUT_KEYS)) {
            return null;
        }
        String placeholder = stringField(obj, "placeholder");
        String value = stringField(obj, "value");
        String mode = stringField(obj, "mode");
        // maxLength only has to be a whole number in int range; zero or negative values pass this
        // parser unchanged.
        Integer maxLength = intField(obj, "maxLength");
        if (placeholder == null || value == null || mode == null || maxLength == null) {
            return null;
        }
        return new HubMenuModel.PanelInput(placeholder, value, mode, maxLength);
    }

    private static HubMenuModel.PanelMetric parsePanelMetric(JsonObject obj) {
        if (!onlyKeys(obj, PANEL_METRIC_KEYS)) {
            return null;
        }
        String label = stringField(obj, "label");
        String value = stringField(obj, "value");
        String tone = stringField(obj, "tone");
        if (label == null || value == null || tone == null) {
            return null;
        }
        return new HubMenuModel.PanelMetric(label, value, tone);
    }

    /**
     * An empty rows array is accepted; a single invalid row returns null here, which
     * decodePanelView turns into a dropped frame.
     */
    private static HubMenuModel.PanelSection parsePanelSection(JsonObject obj) {
        if (!onlyKeys(obj, PANEL_SECTION_KEYS)) {
            return null;
        }
        String heading = stringField(obj, "heading");
        JsonArray rowsArr = arrayField(obj, "rows");
        if (heading == null || rowsArr == null) {
            return null;
        }
        List<HubMenuModel.PanelRow> rows = new ArrayList<>(rowsArr.size());
        for (JsonElement el : rowsArr) {
            if (el == null || !el.isJsonObject()) {
                return null;
            }
            HubMenuModel.PanelRow row = parsePanelRow(el.getAsJsonObject());
            if (row == null) {
                return null;
            }
            rows.add(row);
        }
        return new HubMenuModel.PanelSection(heading, rows);
    }

    private static HubMenuModel.PanelRow parsePanelRow(JsonObject obj) {
        if (!onlyKeys(obj, PANEL_ROW_KEYS)) {
            return null;
        }
        String label = stringField(obj, "label");
        String value = stringField(obj, "value");
        String subtext = stringField(obj, "subtext");
        String tone = stringField(obj, "tone");
        if (label == null || value == null || subtext == null || tone == null) {
            return null;
        }
        // Optional per-row action target. Absent → "" (no target); present
        // must be a string that is empty or a pattern-valid action id —
        // anything else drops the row.
        String actionId = "";
        if (obj.has("actionId")) {
            String parsedActionId = stringField(obj, "actionId");
            // An empty string is allowed and means the same as an absent key, while a non-empty
            // value must match the id pattern, so "open_gate" is kept and "Open-Gate" drops the
            // row and with it the frame.
            if (parsedActionId == null || (!parsedActionId.isEmpty() && !isValidActionId(parsedActionId))) {
                return null;
            }
            actionId = parsedActionId;
        }
        return new HubMenuModel.PanelRow(label, value, subtext, tone, actionId);
    }

    private static HubMenuModel.PanelAction parsePanelAction(JsonObject obj) {
        if (!onlyKeys(obj, PANEL_ACTION_KEYS)) {
            return null;
        }
        String id = stringField(obj, "id");
        String label = stringField(obj, "label");
        String style = stringField(obj, "style");
        Boolean enabled = booleanField(obj, "enabled");
        // Action ids use the same token shape that encodePanelAction later requires, so a decoded
        // action id can be sent back without throwing.
        if (!isValidActionId(id) || label == null || style == null || enabled == null) {
            return null;
        }
        return new HubMenuModel.PanelAction(id, label, style, enabled);
    }

    // --------------------------------------------------------------- plumbing

    private static byte[] encodeC2s(JsonObject object) {
        // Serialization uses the shared compact Gson, so the size check measures the exact bytes
        // that are returned.
        byte[] bytes = GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
        // Exceeding the cap throws instead of truncating, because a cut JSON text would not parse
        // on the receiving side.
        if (bytes.length > MAX_C2S_BYTES) {
            throw new IllegalArgumentException("c2s payload exceeds max bytes: " + bytes.length);
        }
        return bytes;
    }

    private static boolean isVersion1(JsonObject object) {
        // Goes through intField, so only a whole JSON number equal to 1 passes; strings, booleans
        // and fractions such as 1.5 fail.
        Integer v = intField(object, "v");
        return v != null && v == PROTOCOL_VERSION;
    }

    private static String stringField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Missing keys, JSON null, objects and arrays all return null, which callers read
        // uniformly as an invalid or absent field.
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive prim = element.getAsJsonPrimitive();
        // Numbers and booleans are not coerced to text, so "title": 5 reads as missing rather than
        // "5".
        if (!prim.isString()) {
            return null;
        }
        try {
            return prim.getAsString();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static Boolean booleanField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive prim = element.getAsJsonPrimitive();
        // Only the literals true and false are accepted; "true" as a string or 1 returns null.
        if (!prim.isBoolean()) {
            return null;
        }
        return prim.getAsBoolean();
    }

    private static Integer intField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive prim = element.getAsJsonPrimitive();
        if (!prim.isNumber()) {
            return null;
        }
        try {
            // Both readings are compared so that fractions and out-of-range values are rejected
            // instead of truncated: 2.5 gives 2.0 versus 2, and 3000000000 narrows to a different
            // int, so both return null, while 7.0 gives 7.
            double d = prim.getAsDouble();
            int i = prim.getAsInt();
            // isFinite catches numbers too large for a double, which read as infinity.
            if (!Double.isFinite(d) || d != i) {
                return null;
            }
            return i;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static JsonObject objectField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Wrong-typed values and JSON null both return null, the same result as a missing key.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray arrayField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /** Allowlist: every key present in {@code object} must belong to {@code allowed}. */
    private static boolean onlyKeys(JsonObject object, Set<String> allowed) {
        // Only extra keys are rejected here; an empty object passes, and required keys are
        // enforced afterwards by the field getters returning null.
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strict UTF-8 decode: malformed or unmappable input is reported as an
     * error (returns null) rather than replaced.
     */
    private static String strictUtf8(byte[] data) {
        // A fresh decoder is built per call because CharsetDecoder keeps decoding state between
        // calls, and the REPORT actions make bad input throw instead of being replaced.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            // Decoding is over the whole array, so a multi-byte sequence cut off at the end of the
            // frame also fails.
            return decoder.decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException ex) {
            return null;
        }
    }
}
