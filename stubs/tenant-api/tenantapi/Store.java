// Replacement of the tenant API for running the app here: the data it serves, kept in memory as the
// JSON tree of stubs/tenant-api/data.json (changed by the requests), plus uploads, OTPs and mails.
package tenantapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Store {

    static final Object LOCK = new Object();
    static final String MEDIA = "https://api.visitor-host.example/media/";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    private static Store instance;

    final JsonObject root;
    final Map<String, TenantApi.Upload> uploads = new HashMap<>();
    private final Map<String, String[]> otps = new HashMap<>(); // mobile -> {otp, expiry instant}
    private final Map<String, String> lastOtps = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();
    final Map<String, Object[]> qrCodes = new LinkedHashMap<>(); // code -> {location slug, expiry LocalDateTime}

    private Store(JsonObject root) {
        this.root = root;
    }

    static Path dataFile() {
        return Paths.get(System.getProperty("tenantapi.data", "stubs/tenant-api/data.json"));
    }

    static Store get() {
        synchronized (LOCK) {
            if (instance == null) reload();
            return instance;
        }
    }

    static void reload() {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(dataFile(), StandardCharsets.UTF_8)).getAsJsonObject();
            resolveTimes(root);
            instance = new Store(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Turns the seed's relative times (minutes ago, days from today) into dates and timestamps. */
    private static void resolveTimes(JsonObject root) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (String name : new String[]{"visits", "member_checkins"}) {
            for (JsonElement e : root.getAsJsonArray(name)) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("start", now.minusMinutes(o.remove("started_minutes_ago").getAsLong()).format(STAMP));
                JsonElement ended = o.remove("ended_minutes_ago");
                if (ended != null) o.addProperty("end", now.minusMinutes(ended.getAsLong()).format(STAMP));
                else o.add("end", JsonNull.INSTANCE);
            }
        }
        for (JsonElement e : root.getAsJsonArray("deliveries")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("created", now.minusMinutes(o.remove("created_minutes_ago").getAsLong()).format(STAMP));
        }
        for (JsonElement e : root.getAsJsonArray("invitations")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("date_of_visit", LocalDate.now().plusDays(o.remove("visit_in_days").getAsLong()).toString());
            if (!o.has("used")) o.addProperty("used", false);
        }
        JsonObject access = root.getAsJsonObject("access");
        access.addProperty("show_app_popup_from",
                LocalDate.now().plusDays(access.remove("show_app_popup_in_days").getAsLong()).toString());
    }

    JsonObject tenant() {
        return root.getAsJsonObject("tenant");
    }

    JsonObject features() {
        return root.getAsJsonObject("features");
    }

    boolean feature(String key) {
        JsonElement e = features().get(key);
        return e != null && !e.isJsonNull() && "true".equals(e.getAsString());
    }

    JsonArray list(String name) {
        return root.getAsJsonArray(name);
    }

    /** The first object of the list whose field has this value (compared as text), or null. */
    JsonObject find(String list, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            JsonElement v = o.get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value.trim())) return o;
        }
        return null;
    }

    JsonObject byId(String list, String id) {
        return find(list, "id", id);
    }

    int nextId(String list, int floor) {
        int max = floor;
        for (JsonElement e : list(list)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    /** The value at a dotted path, as for put. */
    JsonElement at(String path) {
        JsonElement target = root;
        for (String k : path.split("\\.")) {
            target = target.isJsonArray() ? target.getAsJsonArray().get(Integer.parseInt(k)) : target.getAsJsonObject().get(k);
        }
        return target;
    }

    /** Sets a value by dotted path ("features.tower_mgmt_enabled"); list items are addressed by index. */
    void put(String path, String json) {
        String[] keys = path.split("\\.");
        JsonElement target = root;
        for (int i = 0; i < keys.length - 1; i++) {
            target = target.isJsonArray() ? target.getAsJsonArray().get(Integer.parseInt(keys[i]))
                    : target.getAsJsonObject().get(keys[i]);
        }
        JsonElement value = JsonParser.parseString(json);
        String last = keys[keys.length - 1];
        if (target.isJsonArray()) target.getAsJsonArray().set(Integer.parseInt(last), value);
        else target.getAsJsonObject().add(last, value);
    }

    // ---- uploads, OTPs and mails ----

    /** Keeps an uploaded file and gives the URL it is served at. */
    String keep(TenantApi.Upload upload) {
        String name = uploads.size() + 1 + "-" + upload.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(name, upload);
        return MEDIA + "uploads/" + name;
    }

    String newOtp(String mobile) {
        int digits = root.getAsJsonObject("otp").get("digits").getAsInt();
        int bound = (int) Math.pow(10, digits);
        String otp = String.format(Locale.ROOT, "%0" + digits + "d", RANDOM.nextInt(bound));
        long minutes = root.getAsJsonObject("otp").get("valid_minutes").getAsLong();
        otps.put(mobile, new String[]{otp, Instant.now().plusSeconds(minutes * 60).toString()});
        lastOtps.put(mobile, otp);
        TenantApi.log("SMS to " + mobile + ": " + otp + " is your OTP to verify your mobile number with "
                + tenant().get("name").getAsString() + ". It expires in " + minutes + " minutes.");
        return otp;
    }

    /** "ok", "none" (never requested), "wrong" or "expired"; a used or expired OTP is dropped. */
    String checkOtp(String mobile, String otp) {
        String[] sent = otps.get(mobile);
        if (sent == null) return "none";
        if (Instant.now().isAfter(Instant.parse(sent[1]))) {
            otps.remove(mobile);
            return "expired";
        }
        if (!sent[0].equals(otp)) return "wrong";
        otps.remove(mobile);
        return "ok";
    }

    String lastOtp(String mobile) {
        return lastOtps.get(mobile);
    }

    void mail(String to, String text) {
        mails.put(to.toLowerCase(Locale.ROOT), text);
        TenantApi.log("Mail to " + to + ": " + text);
    }

    String lastMail(String email) {
        return mails.get(email.toLowerCase(Locale.ROOT));
    }

    // ---- the JSON shapes the app reads ----

    /** URL of a photo field: true = a drawn picture under media/<kind>/<id>.png, text = that URL, else null. */
    static JsonElement photo(JsonObject o, String field, String kind) {
        JsonElement p = o.get(field);
        if (p == null || p.isJsonNull()) return JsonNull.INSTANCE;
        if (p.getAsJsonPrimitive().isBoolean()) {
            return p.getAsBoolean() ? new com.google.gson.JsonPrimitive(MEDIA + kind + "/" + o.get("id").getAsString() + ".png")
                    : JsonNull.INSTANCE;
        }
        return p;
    }

    static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    JsonObject member(JsonObject m) {
        JsonObject o = new JsonObject();
        o.add("id", m.get("id"));
        o.add("slug", m.get("slug"));
        o.add("name", m.get("name"));
        o.add("email", m.get("email"));
        o.add("mobile", m.get("mobile"));
        o.add("photo", photo(m, "photo", "members"));
        o.add("company_name", m.get("company_name"));
        o.addProperty("extra_info", "");
        o.add("id_proof", JsonNull.INSTANCE);
        o.addProperty("id_proof_desc", "");
        return o;
    }

    JsonObject guest(JsonObject g) {
        JsonObject o = new JsonObject();
        o.add("id", g.get("id"));
        o.add("slug", g.get("slug"));
        o.add("name", g.get("name"));
        o.add("email", g.get("email"));
        o.add("mobile", g.get("mobile"));
        o.add("company_name", g.get("company_name"));
        o.add("extra_info", g.get("extra_info"));
        o.add("photo", photo(g, "photo", "guests"));
        o.add("id_proof", photo(g, "id_proof", "id-proofs"));
        o.add("id_proof_desc", g.get("id_proof_desc"));
        o.add("is_auth_person", g.get("is_auth_person"));
        return o;
    }

    JsonObject locationRef(JsonObject l) {
        JsonObject o = new JsonObject();
        o.add("id", l.get("id"));
        o.add("name", l.get("name"));
        o.add("slug", l.get("slug"));
        return o;
    }

    JsonElement eventRef(JsonElement id) {
        JsonObject e = id == null || id.isJsonNull() ? null : byId("events", id.getAsString());
        if (e == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.add("id", e.get("id"));
        o.add("name", e.get("name"));
        o.add("slug", e.get("slug"));
        o.add("schedule", e.get("schedule"));
        return o;
    }

    JsonElement planRef(JsonElement id) {
        JsonObject p = id == null || id.isJsonNull() ? null : byId("plans", id.getAsString());
        if (p == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.add("id", p.get("id"));
        o.add("name", p.get("name"));
        o.add("slug", p.get("slug"));
        o.add("access_period", p.get("access_period"));
        o.add("access_period_unit", p.get("access_period_unit"));
        return o;
    }

    JsonObject resourceType(String slug) {
        return find("resource_types", "slug", slug);
    }

    static JsonArray photoList(String kind, String slug, int count) {
        JsonArray a = new JsonArray();
        for (int i = 1; i <= count; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", i);
            p.addProperty("slug", slug + "-" + i);
            p.addProperty("url", MEDIA + kind + "/" + slug + "-" + i + ".png");
            a.add(p);
        }
        return a;
    }

    /** A plan with everything the plan list and plan detail screens read. */
    JsonObject planFull(JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "slug", "name", "description", "price", "taxable_price", "access_period",
                "access_period_unit", "is_partial_access", "is_overnight", "is_request_only"}) {
            o.add(k, p.get(k));
        }
        o.addProperty("id", p.get("id").getAsString());
        String unit = p.get("access_period_unit").getAsString();
        if (p.get("access_period").getAsInt() == 1 && unit.endsWith("s")) unit = unit.substring(0, unit.length() - 1);
        o.addProperty("access_duration", p.get("access_period").getAsString() + " " + unit);
        o.addProperty("partial_access_period", text(p, "partial_access_period"));
        o.addProperty("partial_access_period_unit", text(p, "partial_access_period_unit"));
        JsonObject rt = resourceType(p.get("resource_type").getAsString());
        o.add("resource_type", resourceTypeJson(rt));
        JsonObject l = find("locations", "slug", p.get("location").getAsString());
        JsonObject loc = locationRef(l);
        loc.add("photos", photoList("locations", l.get("slug").getAsString(), l.get("photos").getAsInt()));
        JsonObject address = new JsonObject();
        address.add("full_address", l.get("address"));
        loc.add("address", address);
        o.add("location", loc);
        o.add("timings", timings(l));
        JsonArray coupons = new JsonArray();
        int n = 1;
        for (JsonElement e : p.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject coupon = new JsonObject();
            coupon.add("name", c.get("name"));
            coupon.add("slug", c.get("slug"));
            coupon.add("access_period", c.get("access_period"));
            coupon.add("access_period_unit", c.get("access_period_unit"));
            JsonObject crt = resourceType(c.get("resource_type").getAsString());
            JsonObject crtJson = new JsonObject();
            crtJson.add("name", crt.get("name"));
            crtJson.add("photos", photoList("resource-types", crt.get("slug").getAsString(), crt.get("photos").getAsInt()));
            coupon.add("resource_type", crtJson);
            JsonObject set = new JsonObject();
            set.add("coupon", coupon);
            set.addProperty("id", n++);
            set.add("quantity", c.get("quantity"));
            coupons.add(set);
        }
        o.add("plancoupon_set", coupons);
        JsonArray packs = new JsonArray();
        n = 1;
        for (JsonElement e : p.getAsJsonArray("credit_packs")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject pack = new JsonObject();
            for (String k : new String[]{"name", "slug", "num_credits", "validity_in_days", "price"}) pack.add(k, c.get(k));
            JsonObject service = new JsonObject();
            service.add("name", c.get("service"));
            service.add("icon", JsonNull.INSTANCE);
            pack.add("service", service);
            JsonObject set = new JsonObject();
            set.add("credit_pack", pack);
            set.addProperty("id", n++);
            set.add("quantity", c.get("quantity"));
            packs.add(set);
        }
        o.add("plancreditpack_set", packs);
        return o;
    }

    JsonObject resourceTypeJson(JsonObject rt) {
        JsonObject o = new JsonObject();
        o.add("name", rt.get("name"));
        o.add("slug", rt.get("slug"));
        o.add("number_of_enabled_resources", rt.get("number_of_enabled_resources"));
        o.addProperty("capacity", rt.get("capacity").getAsString());
        o.add("is_meeting_room", rt.get("is_meeting_room"));
        o.add("photos", photoList("resource-types", rt.get("slug").getAsString(), rt.get("photos").getAsInt()));
        return o;
    }

    static JsonArray timings(JsonObject location) {
        JsonArray a = new JsonArray();
        int day = 0;
        for (Map.Entry<String, JsonElement> e : location.getAsJsonObject("timings").entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("day", e.getKey());
            t.addProperty("day_of_week", String.valueOf(day++));
            boolean open = !e.getValue().isJsonNull();
            t.addProperty("is_open_on_day", open);
            t.addProperty("open_time", open ? e.getValue().getAsJsonArray().get(0).getAsString() + ":00" : "00:00:00");
            t.addProperty("close_time", open ? e.getValue().getAsJsonArray().get(1).getAsString() + ":00" : "00:00:00");
            a.add(t);
        }
        return a;
    }

    static String slugify(String name, int id) {
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return (s.isEmpty() ? "guest" : s) + "-" + id;
    }
}
