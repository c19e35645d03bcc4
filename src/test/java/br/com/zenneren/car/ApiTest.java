/*
 * Checks Api.obj, Api.call's handling of errors, arrays and empty replies, and TvSettings'
 * all-or-nothing acceptance of served settings. The stub.tvSettings system property sets what the
 * settings call returns.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Api's body and replies, and TvSettings' validation, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  /**
   * Clears the served settings after each test, so later tests get the backend's usual values.
   */
  @After public void seedSettings() { System.clearProperty("stub.tvSettings"); }

  /**
   * obj takes key, value pairs: a null value is kept as JSON null, an odd argument count overruns
   * the array and a non-string key fails its cast.
   */
  @Test public void objKeepsNullsAndRefusesBadArguments() {
    assertTrue(Api.obj("a", null).isNull("a"));
    assertEquals(1, Api.obj("a", 1).length());
    try { Api.obj("a"); fail(); } catch (ArrayIndexOutOfBoundsException expected) { }
    try { Api.obj(1, "a"); fail(); } catch (ClassCastException expected) { }
  }

  /**
   * Passes only when the call fails with an IOException whose message is exactly message; fail's
   * AssertionError is not an Exception, so a successful reply still fails the test.
   */
  private static void refused(String message, String function, JSONObject body) {
    try { Api.call(function, body); fail(); }
    catch (Exception e) { assertTrue(e instanceof IOException); assertEquals(message, e.getMessage()); }
  }

  /**
   * One session end to end: an unknown token reads as the expired-session message, an unknown
   * function keeps the server's own text, the inbox is read under items, empty replies come back
   * as empty objects, and the token is refused after logout.
   */
  @Test public void callTurnsErrorsArraysAndEmptyRepliesIntoWhatCallersRead() throws Exception {
    refused("Sua sessão expirou. Entre novamente.", "driver_portal_data", Api.obj("p_token", "unknown"));
    refused("Could not find the function public.no_such_function", "no_such_function", new JSONObject());
    String token = Api.call("driver_portal_login", Api.obj("p_cpf", "22233344405", "p_password", "senha-dois")).getString("token");
    assertEquals("p2", Api.call("driver_goal_inbox", Api.obj("p_token", token)).getJSONArray("items").getJSONObject(0).getString("id"));
    assertEquals(0, Api.call("driver_goal_decision", Api.obj("p_token", token, "p_participation", "p2", "p_decision", "later")).length());
    assertEquals(0, Api.call("driver_portal_logout", Api.obj("p_token", token)).length());
    refused("Sua sessão expirou. Entre novamente.", "driver_goal_inbox", Api.obj("p_token", token));
  }

  /**
   * networkChanged comes before refresh so that refresh fetches anew; see the last step of the
   * test below.
   */
  private static void served(String settings) {
    System.setProperty("stub.tvSettings", settings);
    TvSettings.networkChanged();
    TvSettings.refresh();
  }

  @Test public void tvSettingsKeepTheLastGoodValuesUnlessAllAreValid() {
    served("{\"schema\":1,\"min_buffer_ms\":20000,\"max_buffer_ms\":40000,\"start_buffer_ms\":2000,\"resume_buffer_ms\":3000,\"follow_catalog_redirects\":true}");
    assertEquals(20_000, TvSettings.minMs);
    assertTrue(TvSettings.followCatalogRedirects);
    // Each case differs from a valid reply in one way: schema 2, a minimum of 14999, a maximum of
    // 180001, a start above the resume, a resume of 30001, missing fields, or a body padded with
    // 9000 characters.
    for (String bad : new String[]{
        "{\"schema\":2,\"min_buffer_ms\":30000,\"max_buffer_ms\":40000,\"start_buffer_ms\":2000,\"resume_buffer_ms\":3000,\"follow_catalog_redirects\":false}",
        "{\"schema\":1,\"min_buffer_ms\":14999,\"max_buffer_ms\":40000,\"start_buffer_ms\":2000,\"resume_buffer_ms\":3000,\"follow_catalog_redirects\":false}",
        "{\"schema\":1,\"min_buffer_ms\":30000,\"max_buffer_ms\":180001,\"start_buffer_ms\":2000,\"resume_buffer_ms\":3000,\"follow_catalog_redirects\":false}",
        "{\"schema\":1,\"min_buffer_ms\":30000,\"max_buffer_ms\":40000,\"start_buffer_ms\":3000,\"resume_buffer_ms\":2000,\"follow_catalog_redirects\":false}",
        "{\"schema\":1,\"min_buffer_ms\":30000,\"max_buffer_ms\":40000,\"start_buffer_ms\":2000,\"resume_buffer_ms\":30001,\"follow_catalog_redirects\":false}",
        "{\"schema\":1,\"min_buffer_ms\":30000}",
        "{\"schema\":1,\"pad\":\"" + "x".repeat(9000) + "\"}"}) {
      served(bad);
      // The assertion message is the case's first 60 characters, so a failure names the case.
      assertEquals(bad.substring(0, Math.min(60, bad.length())), 20_000, TvSettings.minMs);
      assertEquals(2_000, TvSettings.startMs);
      assertTrue(TvSettings.followCatalogRedirects);
    }
    // The limits themselves pass: a 15000 minimum, a 180000 maximum, a 1000 start and a 15000
    // resume are accepted together.
    served("{\"schema\":1,\"min_buffer_ms\":15000,\"max_buffer_ms\":180000,\"start_buffer_ms\":1000,\"resume_buffer_ms\":15000,\"follow_catalog_redirects\":false}");
    assertEquals(15_000, TvSettings.minMs);
    // Without networkChanged, refresh does not take the new reply, so the minimum stays at 15000
    // instead of 50000.
    System.setProperty("stub.tvSettings", "{\"schema\":1,\"min_buffer_ms\":50000,\"max_buffer_ms\":60000,\"start_buffer_ms\":2000,\"resume_buffer_ms\":3000,\"follow_catalog_redirects\":false}");
    TvSettings.refresh();
    assertEquals(15_000, TvSettings.minMs);
  }
}
