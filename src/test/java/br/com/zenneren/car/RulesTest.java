/*
 * Pins the plain rule helpers that the jobs build on with fixed inputs and exact expected outputs.
 * These cover time and slot math, motion and eligibility, display code and layout, URL and link
 * policy, and the time window that confirms motion. No Android runtime is needed, and each
 * assertion can be checked by hand from the numbers given.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.OffsetDateTime;

import org.junit.Test;

/** The pure rules the jobs rest on. */
public class RulesTest {
  /**
   * Converts an offset timestamp to epoch milliseconds, so each expectation is written in local
   * time.
   */
  private static long at(String iso) { return OffsetDateTime.parse(iso).toInstant().toEpochMilli(); }

  /**
   * Both hour and slot first step back one minute in São Paulo time. For example, 14:00:30-03:00
   * becomes 13:59:30, which is hour 13, and 16:00:30Z is 13:00:30 local, so hour 12. Slots are 30
   * s wide: 10:15:45 becomes 10:14:45, and 885 s / 30 gives slot 29. 11:00:59 gives 3 599 / 30,
   * which is 119, and 11:01:00 wraps to 0.
   */
  @Test public void hourAndSlotCountInSaoPauloOneMinuteEarlier() {
    assertEquals(13, Rules.hour(at("2026-12-15T14:00:30-03:00")));
    assertEquals(14, Rules.hour(at("2026-12-15T14:01:00-03:00")));
    assertEquals(12, Rules.hour(at("2026-12-15T16:00:30Z")));
    assertEquals(29, Rules.slot(at("2026-12-15T10:15:45-03:00")));
    assertEquals(119, Rules.slot(at("2026-12-15T11:00:59-03:00")));
    assertEquals(0, Rules.slot(at("2026-12-15T11:01:00-03:00")));
  }

  /**
   * Only a true first argument with a false second one yields a motion state. From there the third
   * value decides: 179 999 gives moving, 180 000 gives waiting and 300 000 gives stopped. Every
   * other combination is unknown.
   */
  @Test public void motionByTimeStoppedOnlyForAValidFixWithoutSpeed() {
    assertEquals("unknown", Rules.motion(false, false, 0));
    assertEquals("unknown", Rules.motion(true, true, 400_000));
    assertEquals("moving", Rules.motion(true, false, 179_999));
    assertEquals("waiting", Rules.motion(true, false, 180_000));
    assertEquals("stopped", Rules.motion(true, false, 300_000));
  }

  /**
   * Takes the hex digits, drops the dashes, upper-cases them and groups the first twelve as 4-4-4.
   * Input with fewer than twelve digits throws instead of padding.
   */
  @Test public void codeFormatsTheFirstTwelveHexDigits() {
    assertEquals("A1B2-C3D4-E5F6", Rules.code("a1b2c3d4-e5f6-7890-abcd-ef0123456789"));
    try { Rules.code("abc-123"); fail(); } catch (StringIndexOutOfBoundsException expected) { }
  }

  /**
   * Any false condition, or a true third flag, blocks eligibility. The last value must stay below
   * 300 000: 299 999 passes and 300 000 fails.
   */
  @Test public void eligibilityNeedsEveryConditionAndAFreshStop() {
    assertTrue(Rules.eligible(true, true, false, true, true, 299_999));
    assertFalse(Rules.eligible(true, true, false, true, true, 300_000));
    assertFalse(Rules.eligible(true, true, true, true, true, 0));
    assertFalse(Rules.eligible(false, true, false, true, true, 0));
    assertFalse(Rules.eligible(true, true, false, true, false, 0));
  }

  @Test public void accessAndBootNeedBothConditions() {
    assertTrue(AccessRules.ready(true, true));
    assertFalse(AccessRules.ready(true, false));
    assertFalse(AccessRules.ready(false, true));
    assertTrue(BootRules.enabled(true, true));
    assertFalse(BootRules.enabled(false, true));
    assertFalse(BootRules.enabled(true, false));
    // A level of 28 opens without the flag, 29 does not, and 34 opens only with the flag set.
    assertTrue(BootRules.canOpen(28, false));
    assertFalse(BootRules.canOpen(29, false));
    assertTrue(BootRules.canOpen(34, true));
  }

  @Test public void screenRegionsByOrientation() {
    // Each result is three rectangles as x, y, width, height. In landscape the main region takes
    // 1152 of 1920 px, which is 60%. Without the flag, the side column splits 723 over 357 px.
    // With the flag, the third region collapses to zero height. In portrait with the flag, the
    // stack is 576 px on top, 960 px for main and 384 px at the bottom, which together make 1920.
    assertArrayEquals(new int[]{0, 0, 1152, 1080, 1152, 0, 768, 723, 1152, 723, 768, 357}, ScreenLayout.regions(1920, 1080, false));
    assertArrayEquals(new int[]{0, 0, 1152, 1080, 1152, 0, 768, 1080, 1152, 1080, 768, 0}, ScreenLayout.regions(1920, 1080, true));
    assertArrayEquals(new int[]{0, 576, 1080, 960, 0, 0, 1080, 576, 0, 1536, 1080, 384}, ScreenLayout.regions(1080, 1920, true));
    // With an odd 7x11 screen, the three heights still add up to exactly 11, so rounding never
    // loses or adds a pixel row.
    int[] odd = ScreenLayout.regions(7, 11, false);
    assertEquals(11, odd[7] + odd[3] + odd[11]);
  }

  @Test public void channelNavigationWrapsBothWays() {
    assertEquals(4, ChannelNavigation.step(0, -1, 5));
    assertEquals(0, ChannelNavigation.step(4, 1, 5));
    // A zero count returns -1, which means there is no channel to select.
    assertEquals(-1, ChannelNavigation.step(0, 1, 0));
  }

  /**
   * The trace shows how the window behaves. Samples at 0, 5 000 and 10 000 confirm motion, and a
   * repeated timestamp adds nothing. The 16 s gap before 26 000 starts over, and so does the false
   * sample at 27 000. After that, 28 000 to 30 000 span only 2 s, and confirmation comes back at
   * 38 000, 10 s after 28 000.
   */
  @Test public void motionNeedsThreeSamplesOverTenSecondsWithoutGaps() {
    MotionConfirmation confirm = new MotionConfirmation();
    assertFalse(confirm.update(0, true));
    assertFalse(confirm.update(5_000, true));
    assertFalse(confirm.update(5_000, true));
    assertTrue(confirm.update(10_000, true));
    assertFalse(confirm.update(26_000, true));
    assertFalse(confirm.update(27_000, false));
    assertFalse(confirm.update(28_000, true));
    assertFalse(confirm.update(29_000, true));
    assertFalse(confirm.update(30_000, true));
    assertTrue(confirm.update(38_000, true));
  }

  @Test public void serverTimeNeedsAnOffset() {
    // 10:00 at -03:00 is 13:00 UTC. A timestamp without an offset is rejected rather than read as
    // local time.
    assertEquals(at("2026-12-15T13:00:00Z"), ServerTime.millis("2026-12-15T10:00:00-03:00"));
    try { ServerTime.millis("2026-12-15T10:00:00"); fail(); } catch (java.time.format.DateTimeParseException expected) { }
  }

  @Test public void referralLinkNeedsAValidCodeAndDropsABadCarCode() {
    // A car code that is not in the grouped upper-case form is dropped from the link, while the
    // referral code stays. A referral code with lower-case hex, or a missing one, gives no link at
    // all.
    assertEquals("https://cadastro.example/?ref=ED-0123456789ABCDEF&car=A1B2-C3D4-E5F6", ReferralLink.create("ED-0123456789ABCDEF", "A1B2-C3D4-E5F6"));
    assertEquals("https://cadastro.example/?ref=ED-0123456789ABCDEF", ReferralLink.create("ED-0123456789ABCDEF", "a1b2"));
    assertNull(ReferralLink.create("ED-0123456789abcdef", "A1B2-C3D4-E5F6"));
    assertNull(ReferralLink.create(null, null));
  }

  @Test public void streamPolicyAllowsHttpsAndOnlyTheKnownHttpHosts() {
    // https is allowed for any host without user info. For http, tv.example is accepted only as
    // the exact host, a subdomain of tv-b.example passes, and a host that merely ends in
    // tv-a.example does not.
    assertTrue(StreamPolicy.allowed("https://any.example/live.m3u8"));
    assertTrue(StreamPolicy.allowed("http://tv.example/a"));
    assertFalse(StreamPolicy.allowed("http://sub.tv.example/a"));
    assertTrue(StreamPolicy.allowed("http://canal.tv-b.example/a"));
    assertFalse(StreamPolicy.allowed("http://xtv-a.example/a"));
    assertFalse(StreamPolicy.allowed("https://user:pw@tv.example/a"));
    assertFalse(StreamPolicy.allowed("ftp://tv.example/a"));
    // The MIME type comes from the path extension, case-insensitively: M3U8 gives the HLS type and
    // .ts gives MPEG-TS. Anything else gives null.
    assertEquals("application/x-mpegURL", StreamPolicy.mime("http://tv.example/LIVE.M3U8"));
    assertEquals("video/mp2t", StreamPolicy.mime("http://tv.example/seg.ts"));
    assertNull(StreamPolicy.mime("mailto:tv@example.com"));
  }
}
