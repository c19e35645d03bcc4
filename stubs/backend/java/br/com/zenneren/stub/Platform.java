/*
 * Stand-in for the platform's RPC backend (https://api-project.example/rest/v1/rpc/), which can't
 * be had here. State lives in memory, seeded from stubs/backend/seed/seed.json; every answer is
 * worked out from that state and the clock. Contract: the app's calls, as listed in BACKEND.md.
 */
package br.com.zenneren.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Platform {
  /** A refusal: its text goes back as the body's message, with this HTTP status. */
  static final class Refusal extends Exception {
    final int status;
    Refusal(int status, String message) { super(message); this.status = status; }
  }

  static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
  static final String MEDIA = "https://media.example/campaign-media/";
  final JSONObject seed;
  final Path media;
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, JSONObject> devices = new HashMap<>();
  private final Map<String, JSONObject> receipts = new HashMap<>();
  private final Map<String, JSONObject> events = new HashMap<>();
  private final Map<String, JSONObject> transfers = new HashMap<>();

  Platform(Path seedDir) throws Exception {
    seed = new JSONObject(new String(Files.readAllBytes(seedDir.resolve("seed.json")), "UTF-8"));
    media = seedDir.resolve("media");
  }

  /** The stand-in's clock; stub.clockOffsetMs moves it, so a run can choose the slot it plays in. */
  static Instant now() { return Instant.now().plusMillis(Long.getLong("stub.clockOffsetMs", 0)); }

  static String iso(Instant instant) { return OffsetDateTime.ofInstant(instant, ZONE).toString(); }

  /** São Paulo hour and half-minute position of the instant one minute before, as the app counts. */
  static int hour(Instant instant) { return ZonedDateTime.ofInstant(instant.minusSeconds(60), ZONE).getHour(); }

  static int position(Instant instant) {
    ZonedDateTime shifted = ZonedDateTime.ofInstant(instant.minusSeconds(60), ZONE);
    return shifted.getMinute() * 2 + shifted.getSecond() / 30;
  }

  /** The reply: an object, a top-level array, or null for a function that returns nothing. */
  synchronized Object call(String function, JSONObject in) throws Exception {
    switch (function) {
      case "driver_portal_login": return login(in);
      case "driver_portal_data": return driverData(driver(in));
      case "driver_portal_logout": driver(in); tokens.remove(in.getString("p_token")); return null;
      case "car_bind":
        if (Boolean.getBoolean("stub.noCarBind"))
          throw new Refusal(404, "Could not find the function public.car_bind(p_code, p_secret, p_terms, p_token, p_vehicle) in the schema cache");
        return bind(in);
      case "car_request_transfer": return requestTransfer(in);
      case "car_courtesy": owned(in); return new JSONObject().put("items", courtesy(now()));
      case "car_sync": return sync(owned(in));
      case "driver_campaign_playlist": driver(in); return playlist(now()).put("generated_at", iso(now()));
      case "driver_channel_catalog": return catalog(driver(in));
      case "driver_banner_get": driver(in); return banner();
      case "car_begin_play": return beginPlay(owned(in), in);
      case "car_finish_play": return finishPlay(owned(in), in);
      case "car_test_event": testEvent(owned(in), in); return null;
      case "driver_goal_inbox": return goalInbox(driver(in));
      case "driver_goal_decision": goalDecision(driver(in), in); return null;
      default: throw new Refusal(404, "Could not find the function public." + function);
    }
  }

  private JSONObject login(JSONObject in) throws Exception {
    JSONArray drivers = seed.getJSONArray("drivers");
    for (int i = 0; i < drivers.length(); i++) {
      JSONObject driver = drivers.getJSONObject(i);
      if (driver.getString("cpf").equals(in.optString("p_cpf")) && driver.getString("password").equals(in.optString("p_password"))) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, driver.getString("id"));
        return new JSONObject().put("ok", true).put("token", token);
      }
    }
    return new JSONObject().put("ok", false).put("message", "CPF ou senha não conferem.");
  }

  private JSONObject driver(JSONObject in) throws Exception {
    String id = tokens.get(in.optString("p_token"));
    if (id == null) throw new Refusal(401, "Sua sessão expirou. Entre novamente.");
    JSONArray drivers = seed.getJSONArray("drivers");
    for (int i = 0; i < drivers.length(); i++) if (drivers.getJSONObject(i).getString("id").equals(id)) return drivers.getJSONObject(i);
    throw new Refusal(401, "Sua sessão expirou. Entre novamente.");
  }

  private static JSONObject driverData(JSONObject driver) throws Exception {
    return new JSONObject().put("driver", new JSONObject().put("id", driver.getString("id"))
        .put("status", driver.getString("status")).put("driver_code", driver.getString("driver_code")))
        .put("vehicles", driver.getJSONArray("vehicles"));
  }

  /** The device of this proof, known by its code; a known code with another secret is refused. */
  private JSONObject device(JSONObject in) throws Exception {
    JSONObject device = devices.get(in.optString("p_code"));
    if (device != null && !device.getString("secret").equals(in.optString("p_secret")))
      throw new Refusal(403, "Aparelho indisponível: credencial do aparelho não confere.");
    return device;
  }

  private JSONObject activeVehicle(JSONObject driver, String id) throws Exception {
    JSONArray vehicles = driver.getJSONArray("vehicles");
    for (int i = 0; i < vehicles.length(); i++)
      if (vehicles.getJSONObject(i).getString("id").equals(id) && vehicles.getJSONObject(i).optBoolean("active")) return vehicles.getJSONObject(i);
    throw new Refusal(400, "Veículo não encontrado no seu cadastro.");
  }

  /** The first driver to bind a device owns it; another driver's bind gets owner false. */
  private JSONObject bind(JSONObject in) throws Exception {
    JSONObject driver = driver(in);
    if (!"active".equals(driver.getString("status"))) throw new Refusal(403, "Operação indisponível para cadastro inativo.");
    activeVehicle(driver, in.optString("p_vehicle"));
    JSONObject device = device(in);
    if (device == null) {
      device = new JSONObject().put("secret", in.getString("p_secret")).put("device_id", UUID.randomUUID().toString())
          .put("driver", driver.getString("id")).put("vehicle", in.getString("p_vehicle")).put("terms", in.optString("p_terms"));
      devices.put(in.getString("p_code"), device);
    }
    boolean owner = device.getString("driver").equals(driver.getString("id"));
    if (owner) device.put("vehicle", in.getString("p_vehicle"));
    return new JSONObject().put("operation", seed.getString("operation")).put("device_id", device.getString("device_id")).put("owner", owner);
  }

  /** The driver whose own bound device signs this proof. */
  private JSONObject owned(JSONObject in) throws Exception {
    JSONObject driver = driver(in);
    JSONObject device = device(in);
    if (device == null) throw new Refusal(403, "Aparelho indisponível: vincule o aparelho primeiro.");
    if (!device.getString("driver").equals(driver.getString("id"))) throw new Refusal(403, "Aparelho vinculado a outro motorista.");
    return driver;
  }

  private JSONObject requestTransfer(JSONObject in) throws Exception {
    JSONObject driver = driver(in);
    JSONObject device = device(in);
    if (device == null) throw new Refusal(400, "Aparelho ainda não vinculado.");
    activeVehicle(driver, in.optString("p_vehicle"));
    transfers.put(in.getString("p_code"), new JSONObject().put("driver", driver.getString("id")).put("vehicle", in.getString("p_vehicle")));
    return new JSONObject().put("message", "Pedido enviado. O titular atual precisa autorizar no portal.");
  }

  private JSONObject campaignAt(int position) throws Exception {
    JSONArray campaigns = seed.getJSONArray("campaigns");
    for (int i = 0; i < campaigns.length(); i++) {
      JSONObject campaign = campaigns.getJSONObject(i);
      if (position % campaign.getInt("slot_mod") == campaign.getInt("slot_offset")) return campaign;
    }
    return null;
  }

  private static JSONObject item(JSONObject campaign, int position) throws Exception {
    return new JSONObject().put("campaign_id", campaign.getString("id")).put("url", MEDIA + campaign.getString("file"))
        .put("content_type", campaign.getString("content_type")).put("position", position)
        .put("starts_at", campaign.getString("starts_at")).put("ends_at", campaign.getString("ends_at"));
  }

  /** The current hour's playlist: each of the 120 positions gets the campaign that holds it. */
  private JSONObject playlist(Instant now) throws Exception {
    JSONArray items = new JSONArray();
    for (int position = 0; position < 120; position++) {
      JSONObject campaign = campaignAt(position);
      if (campaign != null) items.put(item(campaign, position));
    }
    return new JSONObject().put("hour", hour(now)).put("items", items);
  }

  /** Courtesy items for the free slots among the current one and the next three. */
  private JSONArray courtesy(Instant now) throws Exception {
    JSONArray seeded = seed.getJSONArray("courtesy"), items = new JSONArray();
    long first = now.toEpochMilli() / 30_000;
    for (long slot = first; slot < first + 4; slot++) {
      Instant start = Instant.ofEpochMilli(slot * 30_000);
      int position = position(start);
      if (campaignAt(position) != null || seeded.length() == 0) continue;
      items.put(item(seeded.getJSONObject((int) (slot % seeded.length())), position).put("courtesy", true).put("slot_at", iso(start)));
    }
    return items;
  }

  private JSONObject catalog(JSONObject driver) throws Exception {
    return new JSONObject().put("channels", new JSONArray(seed.getJSONArray("channels").toString()))
        .put("personal_list", new JSONObject().put("entries", driver.getJSONArray("personal_list")));
  }

  private JSONObject banner() throws Exception {
    return new JSONObject().put("base64", Base64.getEncoder().encodeToString(Files.readAllBytes(media.resolve(seed.getString("banner")))));
  }

  private JSONObject sync(JSONObject driver) throws Exception {
    Instant now = now();
    return new JSONObject().put("server_time", iso(now)).put("earnings_enabled", driver.optBoolean("earnings_enabled"))
        .put("playlist", playlist(now)).put("channels", catalog(driver)).put("banner", banner());
  }

  /** A receipt for a campaign's slot that is current on the server's clock. */
  private JSONObject beginPlay(JSONObject driver, JSONObject in) throws Exception {
    Instant slot = OffsetDateTime.parse(in.getString("p_slot")).toInstant();
    long skew = Math.abs(now().toEpochMilli() - slot.toEpochMilli());
    JSONObject campaign = campaignAt(position(slot));
    boolean eligible = driver.optBoolean("earnings_enabled") && skew < 90_000 && campaign != null
        && campaign.getString("id").equals(in.optString("p_campaign"));
    JSONObject out = new JSONObject().put("eligible", eligible);
    if (!eligible) return out;
    String receipt = UUID.randomUUID().toString();
    receipts.put(receipt, new JSONObject().put("driver", driver.getString("id")).put("campaign", campaign.getString("id")).put("slot", slot.toString()));
    return out.put("receipt", receipt);
  }

  /** A receipt is used once; it counts with a whole visible slot in the foreground on valid GPS. */
  private JSONObject finishPlay(JSONObject driver, JSONObject in) throws Exception {
    JSONObject receipt = receipts.get(in.optString("p_receipt"));
    if (receipt == null || receipt.has("finished") || !receipt.getString("driver").equals(driver.getString("id")))
      throw new Refusal(400, "Comprovante de exibição inválido.");
    boolean recorded = in.optLong("p_visible_ms") >= 29_000 && in.optBoolean("p_foreground") && in.optBoolean("p_gps_valid");
    receipt.put("finished", iso(now())).put("visible_ms", in.optLong("p_visible_ms")).put("recorded", recorded);
    return new JSONObject().put("recorded", recorded);
  }

  /** Events are kept once per id: a resend with the same id changes nothing. */
  private void testEvent(JSONObject driver, JSONObject in) throws Exception {
    String id = in.getString("p_event");
    if (!events.containsKey(id)) events.put(id, new JSONObject().put("driver", driver.getString("id")).put("payload", in.getJSONObject("p_payload")));
  }

  /** The driver's goal participations, as a top-level array. */
  private JSONArray goalInbox(JSONObject driver) throws Exception {
    JSONArray goals = seed.getJSONArray("goals"), items = new JSONArray();
    for (int i = 0; i < goals.length(); i++)
      if (goals.getJSONObject(i).getString("driver").equals(driver.getString("id"))) items.put(goals.getJSONObject(i));
    return items;
  }

  private void goalDecision(JSONObject driver, JSONObject in) throws Exception {
    JSONArray goals = goalInbox(driver);
    for (int i = 0; i < goals.length(); i++) {
      JSONObject participation = goals.getJSONObject(i);
      if (!participation.getString("id").equals(in.optString("p_participation"))) continue;
      switch (in.optString("p_decision")) {
        case "accept": participation.put("status", "accepted"); break;
        case "decline": participation.put("status", "declined"); break;
        case "later": participation.put("viewed_at", iso(now())); break;
        default: throw new Refusal(400, "Decisão inválida.");
      }
      return;
    }
    throw new Refusal(404, "Participação não encontrada.");
  }

  /** The TV settings file; the setting stub.tvSettings replaces the seed's text. */
  String tvSettings() { return System.getProperty("stub.tvSettings", seed.optJSONObject("tv_settings").toString()); }
}
