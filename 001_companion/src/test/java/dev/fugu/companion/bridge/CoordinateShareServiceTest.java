/* Tests of coordinate sharing: visibility modes on tab coordinates, the share action and the chat line. */
package dev.fugu.companion.bridge;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.companion.bridge.CoordinateShareService.ServerCoordinates;
import dev.fugu.companion.bridge.CoordinateShareService.ShareResult;
import dev.fugu.companion.bridge.CoordinateShareService.Visibility;
import dev.fugu.companion.protocol.ActionC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The lookup records every id it is asked for and knows every player but "ghost".
 */
class CoordinateShareServiceTest {
  private static final ServerCoordinates AT = new ServerCoordinates("world", 12.0, 64.5, -3.3);

  private final List<String> asked = new ArrayList<>();
  private final CoordinateShareService service = new CoordinateShareService(id -> {
    asked.add(id);
    return id.equals("ghost") ? Optional.empty() : Optional.of(AT);
  });

  @Test
  void visibilityDecidesTabCoordinates() {
    // A player with no setting defaults to PUBLIC and gets the exact position.
    assertEquals(Visibility.PUBLIC, service.visibilityOf("p"));
    assertEquals(Optional.of(AT), service.tabCoordinates("p"));
    service.setVisibility("p", Visibility.APPROXIMATE);
    // APPROXIMATE coarsens the position: x 12.0 and y 64.5 become 0.0 and z -3.3 becomes -100.0,
    // with the world kept.
    assertEquals(Optional.of(new ServerCoordinates("world", 0.0, 0.0, -100.0)), service.tabCoordinates("p"));
    assertEquals(Optional.empty(), service.tabCoordinates("ghost"));
    // HIDDEN and PARTY return empty without calling the lookup, which the cleared list then
    // proves.
    asked.clear();
    service.setVisibility("p", Visibility.HIDDEN);
    assertEquals(Optional.empty(), service.tabCoordinates("p"));
    service.setVisibility("p", Visibility.PARTY);
    assertEquals(Optional.empty(), service.tabCoordinates("p"));
    assertTrue(asked.isEmpty());

    // Parsing trims and ignores case and accepts the shown short forms; "party" and a blank string
    // give no mode.
    assertEquals(Optional.of(Visibility.APPROXIMATE), CoordinateShareService.parseVisibility(" Approx "));
    assertEquals(Optional.of(Visibility.HIDDEN), CoordinateShareService.parseVisibility("private"));
    assertEquals(Optional.of(Visibility.PUBLIC), CoordinateShareService.parseVisibility("PUB"));
    assertEquals(Optional.empty(), CoordinateShareService.parseVisibility("party"));
    assertEquals(Optional.empty(), CoordinateShareService.parseVisibility(" "));
  }

  @Test
  void shareActionAnswersFromTheServerPositionOnly() {
    service.setVisibility("p", Visibility.HIDDEN);
    ActionC2S declared = ActionC2S.decode(ActionC2S.shareCoordinatesWithClientCoords(1L, 42L, 999.0, 1.0, 999.0).encode());
    // Even a HIDDEN player's share succeeds, and the answer is the server's position, not the
    // client's claimed 999/1/999.
    assertEquals(new ShareResult(true, Optional.of(AT), Visibility.HIDDEN, true), service.handleAction("p", declared));
    // An unknown player fails with no position and the default PUBLIC mode; an action other than
    // share fails too.
    assertEquals(new ShareResult(false, Optional.empty(), Visibility.PUBLIC, false),
        service.handleAction("ghost", ActionC2S.shareCoordinates(2L, 42L)));
    assertEquals(new ShareResult(false, Optional.empty(), Visibility.HIDDEN, false),
        service.handleAction("p", new ActionC2S(3L, "wave", 42L, false, 0, 0, 0)));
    // The chat line is the world followed by x, y and z, separated by spaces.
    assertEquals("world 12.0 64.5 -3.3", CoordinateShareService.formatChatLine(AT));
  }
}
