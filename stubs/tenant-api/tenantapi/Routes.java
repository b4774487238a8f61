// Replacement of the tenant API for running the app here: the router and one handler per request the
// app's code sends. Paths are those under https://<host>/<space>/api/v1/ (and /public/api/v1/);
// the host name does not matter. Replies carry the keys the app's parsers and Gson models read.
package tenantapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import tenantapi.TenantApi.Reply;
import tenantapi.TenantApi.Req;
import tenantapi.TenantApi.Upload;

final class Routes {

    interface Handler {
        Reply handle(Req r, Matcher m) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final Pattern SPACE_API = Pattern.compile("^/([^/]+)/api/(v1|v2)/(.*)$");
    private static final Pattern SELF_CHECK_IN = Pattern.compile("^/([^/]+)/checkin/([^/]+)/?$");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AaPp][Mm])?");

    private final List<Route> routes = new ArrayList<>();
    private Store s;
    private JsonObject user;
    private String space;

    Routes() {
        on("GET", "pub:core/tenant-check", false, this::tenantCheck);
        on("GET", "v1:check-features-guest", false, this::features);
        on("POST", "v1:management/devices", false, this::registerDevice);
        on("GET", "v1:management/devices/check", false, this::checkDevice);
        on("POST", "v1:guestmanagers/signin-token", false, this::signIn);
        on("POST", "v1:accounts/forgot-password", false, this::forgotPassword);
        on("PUT", "v1:guestmanagers/password", true, this::changePassword);
        on("GET", "v1:locations/listing", true, this::locations);
        on("GET", "v1:towers/listing", true, this::towers);
        on("GET", "v1:offices/listing", true, this::offices);
        on("GET", "v1:plans/listing", true, this::planListing);
        on("GET", "v1:plans", true, this::plans);
        on("GET", "v1:plans/([^/]+)", true, this::plan);
        on("GET", "v1:events/listing", true, this::events);
        on("GET", "v1:resources", true, this::resources);
        on("GET", "v1:guests/meetings", true, this::meetings);
        on("GET", "v1:members/listing", true, this::members);
        on("POST", "v1:members/checkin", true, this::memberCheckIn);
        on("GET", "v1:members/checkin", true, this::membersInside);
        on("POST", "v1:members/checkout", true, this::memberCheckOut);
        on("GET", "v1:guests", true, this::guests);
        on("POST", "v1:guests", true, (r, m) -> checkIn(r, false));
        on("PUT", "v1:guests", true, (r, m) -> checkIn(r, true));
        on("POST", "v1:guests/find", true, this::guestCode);
        on("POST", "v1:authps/find", true, this::authCode);
        on("POST", "v1:guests/face", true, this::face);
        on("GET", "v1:guests/checkedin", true, this::checkedIn);
        on("GET", "v1:guests/upcoming", true, this::upcoming);
        on("PUT", "v1:guests/([^/]+)/checkout/(\\d+)", true, this::checkOut);
        on("GET", "v1:guests/evacuate", true, this::evacuate);
        on("POST", "v1:guests/request-mobile-otp", true, this::requestOtp);
        on("POST", "v1:guests/confirm-mobile-otp", true, this::confirmOtp);
        on("POST", "v1:guests/feedback", true, this::feedback);
        on("GET", "v1:locations/([^/]+)/nda/latest", false, this::nda);
        on("GET", "v1:locations/([^/]+)/delivery", true, this::deliveries);
        on("POST", "v1:locations/([^/]+)/delivery", true, this::addDelivery);
        on("PUT", "v1:deliveries/(\\d+)", true, this::pickUp);
        on("POST", "v1:locations/([^/]+)/expenses", true, this::addExpense);
        on("GET", "v1:staff", true, this::staff);
        on("GET", "v1:core/expense-categories", true, this::expenseCategories);
        on("GET", "v1:core/gm-glance", true, this::glance);
        on("GET", "v1:management/qr-checkin", false, this::qrCheckIn);
        on("GET", "v1:management/settings/get-payment-info", true, this::paymentInfo);
        on("POST", "v2:bookings/check", true, this::bookingCheck);
    }

    private void on(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, handler));
    }

    Reply dispatch(Req r) throws Exception {
        s = Store.get();
        user = null;
        String path = r.path;
        if (path.startsWith("/media/")) return Media.serve(s, path.substring(7));
        String key;
        Matcher sm = SPACE_API.matcher(path);
        if (path.startsWith("/public/api/v1/")) {
            key = "pub:" + path.substring(15);
        } else if (sm.matches()) {
            space = sm.group(1);
            if (!space.equalsIgnoreCase(domain())) {
                return Reply.error(404, "No space named '" + space + "' was found.");
            }
            key = sm.group(2) + ":" + sm.group(3);
        } else {
            Matcher pm = SELF_CHECK_IN.matcher(path);
            if (pm.matches() && pm.group(1).equalsIgnoreCase(domain()) && r.method.equals("GET")) {
                return selfCheckInPage(pm.group(2));
            }
            return Reply.error(404, "Not found.");
        }
        while (key.endsWith("/")) key = key.substring(0, key.length() - 1);
        // Tests make an endpoint answer with an HTML page and a chosen status, as a proxy might:
        // put("html_replies", "{\"v1:members/checkin\": 502}").
        JsonElement html = s.at("html_replies") == null ? null : s.at("html_replies").getAsJsonObject().get(key);
        if (html != null) return new Reply(html.getAsInt(), "text/html; charset=utf-8", "<html><body>Bad Gateway</body></html>".getBytes());
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(key);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            if (route.auth) {
                Reply denied = authenticate(r);
                if (denied != null) return denied;
            }
            return route.handler.handle(r, m);
        }
        return pathKnown ? Reply.error(405, "Method \"" + r.method + "\" not allowed.") : Reply.error(404, "Not found.");
    }

    private Reply authenticate(Req r) {
        String header = r.authorization;
        String key = header != null && header.startsWith("Token ") ? header.substring(6).trim() : null;
        if (key == null || key.isEmpty() || key.equals("null")) {
            return Reply.error(401, "Authentication credentials were not provided.");
        }
        user = s.find("guest_managers", "key", key);
        return user == null ? Reply.error(401, "Invalid token.") : null;
    }

    // ---- small helpers ----

    private String domain() {
        return s.tenant().get("domain").getAsString();
    }

    private String tenantName() {
        return s.tenant().get("name").getAsString();
    }

    private static Reply ok(String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("detail", detail);
        return Reply.json(200, o);
    }

    /** A refusal the callers read from a 2xx body: {"error": true, "detail": …}. */
    private static Reply fail(String detail) {
        return Reply.error(200, detail);
    }

    private static Reply results(JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("count", list.size());
        o.add("next", JsonNull.INSTANCE);
        o.add("previous", JsonNull.INSTANCE);
        o.add("results", list);
        return Reply.json(200, o);
    }

    /** A form value that the app sends as "null", "0" or "" when nothing was chosen counts as absent. */
    private static String chosen(String value) {
        return value == null || value.equals("null") || value.equals("0") ? null : value;
    }

    private JsonObject location(String idOrSlug) {
        if (idOrSlug == null) return null;
        JsonObject l = s.byId("locations", idOrSlug);
        return l != null ? l : s.find("locations", "slug", idOrSlug);
    }

    private static String name(JsonObject o) {
        return o.get("name").getAsString();
    }

    private static boolean contains(JsonObject o, String term, String... fields) {
        String t = term.toLowerCase(Locale.ROOT);
        for (String f : fields) {
            if (Store.text(o, f).toLowerCase(Locale.ROOT).contains(t)) return true;
        }
        return false;
    }

    private static String clock(String stamp) {
        return LocalDateTime.parse(stamp, Store.STAMP).format(CLOCK);
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).format(Store.STAMP);
    }

    /** "2024-05-01T10:15:00Z" as the app writes it (UTC); the digits are kept as written, else now. */
    private static String stamp(String value) {
        try {
            return LocalDateTime.parse(value.substring(0, 19), Store.STAMP).format(Store.STAMP);
        } catch (RuntimeException e) {
            return now();
        }
    }

    /** A date (yyyy-MM-dd) and a time in any of the app's forms ("HH:mm", "kk:mm", "HH:mm a", "hh:mm a"). */
    private static String stamp(String date, String time) {
        LocalDate d = LocalDate.now();
        LocalTime t = LocalTime.now().withNano(0);
        try {
            if (date != null) d = LocalDate.parse(date.trim());
        } catch (RuntimeException ignored) {
        }
        Matcher m = time == null ? null : TIME.matcher(time);
        if (m != null && m.find()) {
            int h = Integer.parseInt(m.group(1)) % 24;
            if (m.group(4) != null && h <= 12) {
                boolean pm = m.group(4).equalsIgnoreCase("pm");
                h = h % 12 + (pm ? 12 : 0);
            }
            t = LocalTime.of(h, Integer.parseInt(m.group(2)) % 60, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)) % 60);
        }
        return LocalDateTime.of(d, t).format(Store.STAMP);
    }

    // ---- tenant, device and account ----

    private Reply tenantCheck(Req r, Matcher m) {
        String tenant = r.q("tenant");
        JsonObject o = new JsonObject();
        if (tenant == null || !tenant.equalsIgnoreCase(domain())) {
            o.addProperty("error", true);
            o.addProperty("tenant_name", "");
            o.addProperty("detail", tenant == null ? "Please enter your space name."
                    : "No space named '" + tenant + "' was found. Please check the name.");
            return Reply.json(tenant == null ? 400 : 404, o);
        }
        o.addProperty("error", false);
        o.addProperty("detail", "Space found.");
        o.addProperty("tenant_name", tenantName());
        o.add("is_bhawan", s.tenant().get("is_bhawan"));
        o.addProperty("small_logo", Store.MEDIA + "logo.png");
        return Reply.json(200, o);
    }

    private Reply features(Req r, Matcher m) {
        return Reply.json(200, s.features().deepCopy());
    }

    private Reply registerDevice(Req r, Matcher m) {
        String id = r.f("device_id");
        if (id == null) return Reply.error(400, "device_id is required.");
        JsonObject device = s.find("devices", "device_id", id);
        if (device != null && device.get("blocked").getAsBoolean()) {
            return fail("This device has been blocked by " + tenantName() + ". Please contact the space owner.");
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("device_id", id);
            device.addProperty("blocked", false);
            s.list("devices").add(device);
        }
        device.addProperty("name", r.f("name") == null ? "" : r.f("name"));
        device.addProperty("mac", r.f("mac") == null ? "" : r.f("mac"));
        device.addProperty("os_info", r.f("os_info") == null ? "" : r.f("os_info"));
        return ok("Device registered with " + tenantName() + ".");
    }

    private Reply checkDevice(Req r, Matcher m) {
        String id = r.q("device_id");
        if (id == null) return Reply.error(400, "device_id is required.");
        JsonObject device = s.find("devices", "device_id", id);
        if (device == null) return fail("This device is not registered with " + tenantName() + ".");
        if (device.get("blocked").getAsBoolean()) {
            return fail("This device has been blocked by " + tenantName() + ". Please contact the space owner.");
        }
        return ok("This device is registered.");
    }

    private JsonObject managerByEmail(String email) {
        for (JsonElement e : s.list("guest_managers")) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return e.getAsJsonObject();
        }
        return null;
    }

    private Reply signIn(Req r, Matcher m) {
        String username = r.f("username");
        String password = r.form.get("password");
        if (username == null || password == null || password.isEmpty()) {
            return Reply.error(400, "Please enter your e-mail and password.");
        }
        JsonObject u = managerByEmail(username);
        if (u == null || !u.get("password").getAsString().equals(password)) {
            return Reply.error(400, "Unable to sign in with the provided e-mail and password.");
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("detail", "Welcome, " + name(u) + "!");
        for (String k : new String[]{"slug", "name", "id", "key", "email"}) o.add(k, u.get(k));
        return Reply.json(200, o);
    }

    private Reply forgotPassword(Req r, Matcher m) {
        String username = r.f("username");
        if (username == null) return Reply.error(400, "Please enter your e-mail.");
        if (!"Guest Manager".equals(r.f("user_type"))) return Reply.error(400, "Unknown user type.");
        JsonObject u = managerByEmail(username);
        if (u == null) return Reply.error(404, "No guest manager is registered with " + username + ".");
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 10; i++) pw.append(alphabet.charAt(Store.RANDOM.nextInt(alphabet.length())));
        u.addProperty("password", pw.toString());
        s.mail(u.get("email").getAsString(), "Your new password for " + tenantName() + " is " + pw
                + ". Please change it after signing in.");
        return ok("A new password has been sent to " + u.get("email").getAsString() + ".");
    }

    private Reply changePassword(Req r, Matcher m) {
        String old = r.form.get("old_password");
        String password = r.form.get("password");
        if (old == null || password == null || old.isEmpty() || password.isEmpty()) {
            return Reply.error(400, "Please enter your old and new passwords.");
        }
        if (!user.get("password").getAsString().equals(old)) return Reply.error(400, "Your old password is incorrect.");
        if (password.length() < 6) return Reply.error(400, "The new password must have at least 6 characters.");
        user.addProperty("password", password);
        return ok("Your password has been changed.");
    }

    // ---- places, plans, events, rooms, members ----

    private Reply locations(Req r, Matcher m) {
        String term = r.q("term");
        int page = Math.max(1, intOr(r.q("page"), 1));
        int size = Math.max(1, intOr(r.q("results"), 100));
        JsonArray all = new JsonArray();
        for (JsonElement e : s.list("locations")) {
            JsonObject l = e.getAsJsonObject();
            if (term != null && !contains(l, term, "name", "slug")) continue;
            JsonObject o = s.locationRef(l);
            o.add("has_photos", l.get("has_photos"));
            o.add("schedule", l.get("schedule"));
            all.add(o);
        }
        JsonArray pageList = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) pageList.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        if (page * size < all.size()) {
            // The next link always names a fixed host under the reserved .example top-level
            // domain, whatever host the request reached, so it does not point at a real server;
            // only its space and path carry meaning, and for 250 locations at 100 per page, page 1
            // gets next page=2&results=100.
            o.addProperty("next", "https://api.visitor-host.example/" + space + "/api/v1/locations/listing?page=" + (page + 1)
                    + "&results=" + size + (term == null ? "" : "&term=" + term));
        } else {
            o.add("next", JsonNull.INSTANCE);
        }
        o.add("previous", JsonNull.INSTANCE);
        o.add("results", pageList);
        return Reply.json(200, o);
    }

    private static int intOr(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Reply towers(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        if (l == null) return Reply.error(404, "No location '" + r.q("location") + "' was found.");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("towers")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.get("location").getAsString().equals(l.get("slug").getAsString())) continue;
            JsonObject o = s.locationRef(t);
            o.addProperty("has_photos", false);
            list.add(o);
        }
        return results(list);
    }

    private Reply offices(Req r, Matcher m) {
        JsonObject t = s.find("towers", "slug", r.q("tower"));
        if (t == null) return Reply.error(404, "No tower '" + r.q("tower") + "' was found.");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("offices")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("tower").getAsString().equals(t.get("slug").getAsString())) continue;
            JsonObject row = s.locationRef(o);
            row.addProperty("has_photos", false);
            list.add(row);
        }
        return results(list);
    }

    private List<JsonObject> plansAt(JsonObject l, boolean enabledOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.list("plans")) {
            JsonObject p = e.getAsJsonObject();
            if (!p.get("location").getAsString().equals(l.get("slug").getAsString())) continue;
            if (enabledOnly && !"enabled".equals(p.get("status").getAsString())) continue;
            list.add(p);
        }
        return list;
    }

    private Reply planListing(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        if (l == null) return Reply.error(404, "No location '" + r.q("location") + "' was found.");
        JsonArray list = new JsonArray();
        for (JsonObject p : plansAt(l, true)) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "name", "slug", "access_period", "access_period_unit", "price"}) o.add(k, p.get(k));
            o.add("number_of_enabled_resources", s.resourceType(p.get("resource_type").getAsString()).get("number_of_enabled_resources"));
            list.add(o);
        }
        return results(list);
    }

    private Reply plans(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        if (l == null) return Reply.error(404, "No location '" + r.q("location") + "' was found.");
        JsonArray list = new JsonArray();
        for (JsonObject p : plansAt(l, "enabled".equals(r.q("status")))) list.add(s.planFull(p));
        return results(list);
    }

    private Reply plan(Req r, Matcher m) {
        JsonObject p = s.find("plans", "slug", m.group(1));
        if (p == null) return Reply.error(404, "No plan '" + m.group(1) + "' was found.");
        return Reply.json(200, s.planFull(p));
    }

    private Reply events(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        if (l == null) return Reply.error(404, "No location '" + r.q("location") + "' was found.");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("events")) {
            JsonObject ev = e.getAsJsonObject();
            if (ev.get("location").getAsString().equals(l.get("slug").getAsString()) && ev.get("active").getAsBoolean()) {
                list.add(s.eventRef(ev.get("id")));
            }
        }
        return results(list);
    }

    private Reply resources(Req r, Matcher m) {
        String meetingRoom = r.q("meeting_room");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("resources")) {
            JsonObject res = e.getAsJsonObject();
            JsonObject rt = s.resourceType(res.get("resource_type").getAsString());
            if (meetingRoom != null && rt.get("is_meeting_room").getAsBoolean() != meetingRoom.equals("true")) continue;
            JsonObject o = new JsonObject();
            o.add("id", res.get("id"));
            o.add("name", res.get("name"));
            o.add("slug", res.get("slug"));
            o.add("resource_type", rt.get("name"));
            o.add("location", rt.get("location"));
            list.add(o);
        }
        return results(list);
    }

    private JsonObject person(JsonObject member) {
        JsonObject o = new JsonObject();
        o.add("name", member.get("name"));
        o.add("slug", member.get("slug"));
        o.add("email", member.get("email"));
        return o;
    }

    private Reply meetings(Req r, Matcher m) {
        JsonObject room = s.find("resources", "slug", r.q("resource"));
        if (room == null) return Reply.error(404, "No meeting room '" + r.q("resource") + "' was found.");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("meetings")) {
            JsonObject mt = e.getAsJsonObject();
            if (!mt.get("resource").getAsString().equals(room.get("slug").getAsString())) continue;
            JsonObject o = new JsonObject();
            if (mt.has("member")) {
                o.add("member", person(s.byId("members", mt.get("member").getAsString())));
                o.add("team", JsonNull.INSTANCE);
            } else {
                o.add("member", JsonNull.INSTANCE);
                JsonObject team = new JsonObject();
                team.add("name", mt.get("team"));
                team.add("leader", person(s.byId("members", mt.get("leader").getAsString())));
                o.add("team", team);
            }
            list.add(o);
        }
        return results(list);
    }

    private Reply members(Req r, Matcher m) {
        String term = r.q("term");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("members")) {
            JsonObject mb = e.getAsJsonObject();
            if (term == null || contains(mb, term, "name", "email", "mobile")) list.add(s.member(mb));
        }
        return results(list);
    }

    private JsonObject open(String list, String field, JsonElement id) {
        for (JsonElement e : s.list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get(field).getAsString().equals(id.getAsString()) && o.get("end").isJsonNull()) return o;
        }
        return null;
    }

    private Reply memberCheckIn(Req r, Matcher m) {
        JsonObject member = s.byId("members", r.f("member"));
        if (member == null) return Reply.error(404, "No member with id " + r.f("member") + " was found.");
        JsonObject l = location(chosen(r.f("location")));
        if (l == null) return Reply.error(400, "Please choose a location first.");
        String event = chosen(r.f("event"));
        if (event != null && s.byId("events", event) == null) return Reply.error(400, "No event with id " + event + " was found.");
        JsonObject inside = open("member_checkins", "member", member.get("id"));
        if (inside != null) {
            return Reply.error(400, name(member) + " is already checked in at "
                    + name(location(inside.get("location").getAsString())) + " since " + clock(inside.get("start").getAsString()) + ".");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", s.nextId("member_checkins", 900));
        c.add("member", member.get("id"));
        c.add("location", l.get("slug"));
        c.addProperty("start", r.f("in_timestamp") == null ? now() : stamp(r.f("in_timestamp")));
        c.add("end", JsonNull.INSTANCE);
        if (event != null) c.addProperty("event", Integer.parseInt(event));
        else c.add("event", JsonNull.INSTANCE);
        Upload photo = r.file("photo");
        if (photo != null) c.addProperty("photo", s.keep(photo));
        s.list("member_checkins").add(c);
        return ok("Welcome, " + name(member) + "! You checked in at " + clock(c.get("start").getAsString()) + ".");
    }

    private Reply membersInside(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("member_checkins")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("end").isJsonNull() || l != null && !c.get("location").getAsString().equals(l.get("slug").getAsString())) continue;
            JsonObject o = new JsonObject();
            o.add("id", c.get("id"));
            o.add("start_timestamp", c.get("start"));
            o.add("period_multiples", JsonNull.INSTANCE);
            o.add("units_required", JsonNull.INSTANCE);
            JsonObject g = s.member(s.byId("members", c.get("member").getAsString()));
            g.addProperty("is_auth_person", false);
            o.add("guest", g);
            o.add("event", s.eventRef(c.get("event")));
            o.add("location", s.locationRef(location(c.get("location").getAsString())));
            o.add("plan", JsonNull.INSTANCE);
            list.add(o);
        }
        return results(list);
    }

    private Reply memberCheckOut(Req r, Matcher m) {
        JsonObject member = s.byId("members", r.f("member"));
        if (member == null) return Reply.error(404, "No member with id " + r.f("member") + " was found.");
        JsonObject inside = open("member_checkins", "member", member.get("id"));
        JsonObject l = location(chosen(r.f("location")));
        if (inside == null || l != null && !inside.get("location").getAsString().equals(l.get("slug").getAsString())) {
            return Reply.error(400, name(member) + " is not checked in" + (l == null ? "" : " at " + name(l)) + ".");
        }
        inside.addProperty("end", r.f("out_timestamp") == null ? now() : stamp(r.f("out_timestamp")));
        return ok("Goodbye, " + name(member) + "! You checked out at " + clock(inside.get("end").getAsString()) + ".");
    }

    // ---- guests ----

    private Reply guests(Req r, Matcher m) {
        String term = r.q("term");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("guests")) {
            JsonObject g = e.getAsJsonObject();
            if (term == null || contains(g, term, "name", "email", "mobile")) list.add(s.guest(g));
        }
        return results(list);
    }

    /**
     * A check-in, POST (new guest, or a returning one named by "member"/"guest_id") or PUT (returning
     * guest named by "guest_id"). Text fields update the guest; photo, id_proof and nda_sign files are
     * kept and served back by URL, each id_proof also under "documents" with its description.
     */
    private Reply checkIn(Req r, boolean put) {
        JsonObject l = location(chosen(r.f("location")));
        if (l == null) return fail("Please choose a location before checking in.");
        String guestId = chosen(r.f("guest_id"));
        if (guestId == null) guestId = chosen(r.f("member"));
        if (put && guestId == null) return fail("guest_id is required to check in a returning guest.");
        JsonObject g = null;
        if (guestId != null) {
            g = s.byId("guests", guestId);
            if (g == null) return fail("No guest with id " + guestId + " was found.");
        } else {
            String name = r.f("name");
            if (name == null) return fail("Name cannot be empty.");
            String email = r.f("email");
            String mobile = r.f("mobile");
            if (email == null && mobile == null) return fail("Please give an e-mail or a mobile number.");
            if (email == null && !s.feature("email_optional_guests")) return fail("Email cannot be empty.");
            for (JsonElement e : s.list("guests")) {
                JsonObject o = e.getAsJsonObject();
                if (email != null && Store.text(o, "email").equalsIgnoreCase(email)
                        || email == null && mobile.equals(Store.text(o, "mobile"))) {
                    g = o;
                    break;
                }
            }
        }
        if (g != null) {
            JsonObject inside = open("visits", "guest", g.get("id"));
            if (inside != null) {
                JsonObject o = new JsonObject();
                o.addProperty("error", true);
                o.addProperty("detail", name(g) + " is already checked in at " + name(location(inside.get("location").getAsString()))
                        + " since " + clock(inside.get("start").getAsString()) + ". Check out that visit and check in again?");
                o.add("checkin_id", inside.get("id"));
                return Reply.json(400, o);
            }
        }
        String host = chosen(r.f("invited_by"));
        if (host != null && s.byId("members", host) == null) return fail("The selected host was not found.");
        String event = chosen(r.f("event"));
        if (event != null && s.byId("events", event) == null) return fail("The selected event was not found.");
        String planId = chosen(r.f("plan"));
        JsonObject plan = planId == null ? null : s.byId("plans", planId);
        if (planId != null && (plan == null || !"enabled".equals(plan.get("status").getAsString()))) {
            return fail("The selected plan is not available.");
        }
        int units = intOr(r.f("units_required"), 1);
        if (plan != null) {
            int enabled = s.resourceType(plan.get("resource_type").getAsString()).get("number_of_enabled_resources").getAsInt();
            if (units < 1 || units > enabled) return fail("Only " + enabled + " units of " + name(plan) + " are available.");
        }
        if (g == null) {
            g = new JsonObject();
            int id = s.nextId("guests", 200);
            g.addProperty("id", id);
            g.addProperty("slug", Store.slugify(r.f("name"), id));
            for (String k : new String[]{"name", "email", "mobile", "company_name", "extra_info", "id_proof_desc"}) g.addProperty(k, "");
            g.addProperty("photo", false);
            g.addProperty("id_proof", false);
            g.addProperty("is_auth_person", false);
            s.list("guests").add(g);
        }
        for (String k : new String[]{"name", "email", "mobile", "extra_info", "id_proof_desc", "face_id"}) {
            if (r.f(k) != null) g.addProperty(k, r.f(k));
        }
        String company = r.f("company") != null ? r.f("company") : r.f("company_name");
        if (company != null) g.addProperty("company_name", company);
        Upload photo = r.file("photo");
        if (photo != null) g.addProperty("photo", s.keep(photo));
        // Each id_proof part is one document, described by the id_proof_desc part at its position.
        List<Upload> documents = r.files.getOrDefault("id_proof", List.of());
        List<String> descriptions = r.texts.getOrDefault("id_proof_desc", List.of());
        if (!documents.isEmpty()) {
            JsonArray kept = new JsonArray();
            for (int i = 0; i < documents.size(); i++) {
                JsonObject d = new JsonObject();
                d.addProperty("id_proof", s.keep(documents.get(i)));
                d.addProperty("id_proof_desc", i < descriptions.size() ? descriptions.get(i).trim() : "");
                kept.add(d);
            }
            g.add("documents", kept);
            g.add("id_proof", kept.get(kept.size() - 1).getAsJsonObject().get("id_proof"));
        }

        JsonObject v = new JsonObject();
        v.addProperty("id", s.nextId("visits", 500));
        v.add("guest", g.get("id"));
        v.add("location", l.get("slug"));
        v.addProperty("start", stamp(r.f("date_of_visit"), r.f("time_of_visit")));
        v.add("end", JsonNull.INSTANCE);
        JsonObject invitation = todaysInvitation(g, l);
        if (host == null && invitation != null) host = invitation.get("invited_by").getAsString();
        v.add("invited_by", host == null ? JsonNull.INSTANCE : s.byId("members", host).get("id"));
        v.add("event", event == null ? JsonNull.INSTANCE : s.byId("events", event).get("id"));
        v.add("plan", plan == null ? JsonNull.INSTANCE : plan.get("id"));
        v.addProperty("units_required", plan == null ? null : String.valueOf(units));
        v.addProperty("period_multiples", plan == null ? null : r.f("period_multiples"));
        for (String k : new String[]{"purpose", "covid_free", "nda", "nationality", "designation", "purpose_of_visit",
                "arrived_from", "next_destination", "duration_of_stay_india", "date_of_arrival", "visa_num", "passport_num",
                "visa_issue_place", "passport_issue_place", "visa_issue_date", "passport_issue_date", "visa_expiry_date",
                "passport_expiry_date", "date_of_birth", "employed_in_india", "is_bhawan_guest"}) {
            if (r.f(k) != null) v.addProperty(k, r.f(k));
        }
        if (photo != null) v.add("photo", g.get("photo"));
        Upload sign = r.file("nda_sign");
        if (sign != null) v.addProperty("nda_sign", s.keep(sign));
        if (invitation != null) {
            invitation.addProperty("used", true);
            v.add("invitation", invitation.get("id"));
        }
        s.list("visits").add(v);
        String welcome = "Welcome, " + name(g) + "! You are checked in at " + name(l) + ".";
        if (host != null) welcome += " " + name(s.byId("members", host)) + " has been told you are here.";
        return ok(welcome);
    }

    private JsonObject todaysInvitation(JsonObject g, JsonObject l) {
        for (JsonElement e : s.list("invitations")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("guest").getAsString().equals(g.get("id").getAsString())
                    && i.get("location").getAsString().equals(l.get("slug").getAsString())
                    && !i.get("used").getAsBoolean() && LocalDate.parse(i.get("date_of_visit").getAsString()).equals(LocalDate.now())) {
                return i;
            }
        }
        return null;
    }

    private Reply guestCode(Req r, Matcher m) {
        String code = r.f("guest_code");
        if (code == null) return Reply.error(400, "Guest code cannot be empty.");
        JsonObject inv = null;
        for (JsonElement e : s.list("invitations")) {
            if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) inv = e.getAsJsonObject();
        }
        if (inv == null) return Reply.error(404, "Invalid guest code.");
        JsonObject l = location(chosen(r.f("location_id")));
        JsonObject invLocation = location(inv.get("location").getAsString());
        if (l != null && l != invLocation) return Reply.error(400, "This guest code is for " + name(invLocation) + ".");
        if (inv.get("used").getAsBoolean()) return Reply.error(400, "This guest code has already been used.");
        LocalDate date = LocalDate.parse(inv.get("date_of_visit").getAsString());
        if (date.isBefore(LocalDate.now())) return Reply.error(400, "This guest code expired on " + date + ".");
        if (date.isAfter(LocalDate.now())) return Reply.error(400, "This guest code is valid on " + date + ".");
        return Reply.json(200, invitation(inv));
    }

    private JsonObject invitation(JsonObject inv) {
        JsonObject o = new JsonObject();
        o.add("id", inv.get("id"));
        o.add("code", inv.get("code"));
        o.add("date_of_visit", inv.get("date_of_visit"));
        o.addProperty("time_of_visit", inv.get("time_of_visit").getAsString() + ":00");
        JsonObject host = s.byId("members", inv.get("invited_by").getAsString());
        JsonObject invitedBy = new JsonObject();
        invitedBy.add("id", host.get("id"));
        invitedBy.add("name", host.get("name"));
        invitedBy.add("email", host.get("email"));
        invitedBy.add("photo", Store.photo(host, "photo", "members"));
        o.add("invited_by", invitedBy);
        o.add("guest", s.guest(s.byId("guests", inv.get("guest").getAsString())));
        o.add("location", s.locationRef(location(inv.get("location").getAsString())));
        o.add("plan", s.planRef(inv.get("plan")));
        o.add("event", s.eventRef(inv.get("event")));
        o.add("units_required", inv.has("units_required") ? inv.get("units_required") : JsonNull.INSTANCE);
        o.add("period_multiples", inv.has("period_multiples") ? inv.get("period_multiples") : JsonNull.INSTANCE);
        o.addProperty("start_timestamp", inv.get("date_of_visit").getAsString() + "T" + inv.get("time_of_visit").getAsString() + ":00");
        return o;
    }

    private Reply authCode(Req r, Matcher m) {
        String code = r.f("auth_code");
        if (code == null) return Reply.error(400, "Code for authorised personnel cannot be empty.");
        for (JsonElement e : s.list("guests")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("is_auth_person").getAsBoolean() && Store.text(g, "auth_code").equalsIgnoreCase(code)) {
                return Reply.json(200, s.guest(g));
            }
        }
        return Reply.error(404, "Invalid authorised personnel code.");
    }

    /**
     * Returning guest by face: the app posts the photo it took (Base64 form field "photo") and its
     * location. Face recognition is a service that cannot be had here, so a plain image comparison
     * stands in for it: the photo matches a photo a guest uploaded with an earlier visit when both
     * have the same size and near-equal average colour, newest visit first.
     */
    private Reply face(Req r, Matcher m) throws Exception {
        String photo = r.f("photo");
        if (photo == null) return Reply.error(400, "photo is required.");
        BufferedImage taken = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(photo)));
        if (taken == null) return Reply.error(400, "The photo is not an image.");
        JsonArray visits = s.list("visits");
        for (int i = visits.size() - 1; i >= 0; i--) {
            JsonObject v = visits.get(i).getAsJsonObject();
            Upload earlier = v.has("photo") ? s.uploads.get(v.get("photo").getAsString().replace(Store.MEDIA + "uploads/", "")) : null;
            BufferedImage image = earlier == null ? null : ImageIO.read(new ByteArrayInputStream(earlier.bytes));
            // A face-recognition service matches different shots of the same face, but this test
            // does not. It needs an earlier visit photo of exactly the same width and height whose
            // average red, green and blue each differ by at most 12. Averages (120, 80, 60) and
            // (130, 85, 60) differ by 10 and match, while a new shot of another size never does.
            if (image != null && image.getWidth() == taken.getWidth() && image.getHeight() == taken.getHeight()
                    && colourDistance(averageColour(image), averageColour(taken)) <= 12) {
                return Reply.json(200, s.guest(s.byId("guests", v.get("guest").getAsString())));
            }
        }
        return Reply.error(404, "No guest matches this face.");
    }

    private static int[] averageColour(BufferedImage image) {
        long[] sum = new long[3];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                sum[0] += rgb >> 16 & 0xff;
                sum[1] += rgb >> 8 & 0xff;
                sum[2] += rgb & 0xff;
            }
        }
        long n = (long) image.getWidth() * image.getHeight();
        return new int[]{(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
    }

    private static int colourDistance(int[] a, int[] b) {
        return Math.max(Math.abs(a[0] - b[0]), Math.max(Math.abs(a[1] - b[1]), Math.abs(a[2] - b[2])));
    }

    private JsonObject visitJson(JsonObject v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.get("id").getAsString());
        o.add("start_timestamp", v.get("start"));
        o.add("period_multiples", v.get("period_multiples") == null ? JsonNull.INSTANCE : v.get("period_multiples"));
        o.add("units_required", v.get("units_required") == null ? JsonNull.INSTANCE : v.get("units_required"));
        o.add("guest", s.guest(s.byId("guests", v.get("guest").getAsString())));
        o.add("event", s.eventRef(v.get("event")));
        o.add("location", s.locationRef(location(v.get("location").getAsString())));
        o.add("plan", s.planRef(v.get("plan")));
        return o;
    }

    private Reply checkedIn(Req r, Matcher m) {
        String slug = r.q("location");
        JsonObject l = location(slug);
        if (slug != null && l == null) return Reply.error(404, "No location '" + slug + "' was found.");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("visits")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("end").isJsonNull() && (l == null || v.get("location").getAsString().equals(l.get("slug").getAsString()))) {
                list.add(visitJson(v));
            }
        }
        return results(list);
    }

    private Reply upcoming(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("invitations")) {
            JsonObject inv = e.getAsJsonObject();
            if (inv.get("used").getAsBoolean() || LocalDate.parse(inv.get("date_of_visit").getAsString()).isBefore(LocalDate.now())) continue;
            if (l != null && !inv.get("location").getAsString().equals(l.get("slug").getAsString())) continue;
            list.add(invitation(inv));
        }
        return results(list);
    }

    private Reply checkOut(Req r, Matcher m) {
        JsonObject v = s.byId("visits", m.group(2));
        if (v == null) return Reply.error(404, "No check-in with id " + m.group(2) + " was found.");
        JsonObject g = s.byId("guests", v.get("guest").getAsString());
        if (!g.get("slug").getAsString().equals(m.group(1))) {
            return Reply.error(404, "Check-in " + m.group(2) + " does not belong to guest '" + m.group(1) + "'.");
        }
        if (!v.get("end").isJsonNull()) {
            return Reply.error(400, name(g) + " was already checked out at " + clock(v.get("end").getAsString()) + ".");
        }
        String end = r.f("end_date") == null && r.f("end_time") == null ? now() : stamp(r.f("end_date"), r.f("end_time"));
        if (end.compareTo(v.get("start").getAsString()) < 0) {
            return Reply.error(400, "The check-out time cannot be before the check-in time (" + clock(v.get("start").getAsString()) + ").");
        }
        String rating = r.f("rating");
        if (rating != null) {
            int stars = (int) Math.floor(Double.parseDouble(rating));
            if (stars < 1 || stars > 5) return Reply.error(400, "The rating must be from 1 to 5.");
            v.addProperty("rating", String.valueOf(stars));
        }
        if (r.f("feedback") != null) v.addProperty("feedback", r.f("feedback"));
        v.addProperty("end", end);
        return ok("Goodbye, " + name(g) + "! You checked out at " + clock(end) + ".");
    }

    private Reply evacuate(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        if (l == null) return Reply.error(404, "No location '" + r.q("location") + "' was found.");
        String slug = l.get("slug").getAsString();
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("visits")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("end").isJsonNull() && v.get("location").getAsString().equals(slug)) {
                list.add(evacuee(s.guest(s.byId("guests", v.get("guest").getAsString())), "guest"));
            }
        }
        for (JsonElement e : s.list("member_checkins")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("end").isJsonNull() && c.get("location").getAsString().equals(slug)) {
                list.add(evacuee(s.member(s.byId("members", c.get("member").getAsString())), "member"));
            }
        }
        return results(list);
    }

    private static JsonObject evacuee(JsonObject person, String type) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "email", "mobile", "photo"}) o.add(k, person.get(k));
        o.addProperty("type", type);
        return o;
    }

    private static String mobile(String value) {
        if (value == null) return null;
        String digits = value.replaceAll("[\\s+()-]", "");
        return digits.matches("\\d{7,15}") ? digits : null;
    }

    private Reply requestOtp(Req r, Matcher m) {
        String mobile = mobile(r.f("mobile"));
        if (mobile == null) return fail("Please enter a valid mobile number.");
        for (JsonElement e : s.list("verified_mobiles")) {
            if (e.getAsString().equals(mobile)) return fail("Your mobile has already been verified.");
        }
        s.newOtp(mobile);
        return ok("An OTP has been sent to " + mobile + ".");
    }

    private Reply confirmOtp(Req r, Matcher m) {
        String mobile = mobile(r.f("mobile"));
        String otp = r.f("otp");
        if (mobile == null || otp == null) return Reply.error(400, "Please enter the OTP sent to your mobile.");
        switch (s.checkOtp(mobile, otp)) {
            case "none":
                return Reply.error(400, "No OTP was requested for " + mobile + ". Please request a new one.");
            case "expired":
                return Reply.error(400, "This OTP has expired. Please request a new one.");
            case "wrong":
                return Reply.error(400, "Invalid OTP.");
            default:
                s.list("verified_mobiles").add(mobile);
                return ok("Your mobile has been verified.");
        }
    }

    private Reply feedback(Req r, Matcher m) {
        String rating = r.f("rating");
        int stars;
        try {
            stars = (int) Math.floor(Double.parseDouble(rating));
        } catch (RuntimeException e) {
            stars = 0;
        }
        if (stars < 1 || stars > 5) return fail("The rating must be from 1 to 5.");
        JsonObject f = new JsonObject();
        f.addProperty("id", s.list("feedback").size() + 1);
        f.addProperty("name", r.f("name") == null ? "" : r.f("name"));
        f.addProperty("email", r.f("email") == null ? "" : r.f("email"));
        f.addProperty("rating", stars);
        f.addProperty("review", r.f("review") == null ? "" : r.f("review"));
        f.addProperty("created", now());
        s.list("feedback").add(f);
        return ok("Thank you for your feedback!");
    }

    private Reply nda(Req r, Matcher m) {
        JsonObject l = location(m.group(1));
        if (l == null) return Reply.error(404, "No location '" + m.group(1) + "' was found.");
        JsonElement nda = l.get("nda");
        if (nda == null || nda.isJsonNull()) return Reply.error(404, "There is no NDA for " + name(l) + ".");
        JsonObject o = new JsonObject();
        o.add("id", nda.getAsJsonObject().get("id"));
        o.add("title", nda.getAsJsonObject().get("title"));
        // An NDA given its own "url" in the data (e.g. "", no file) is served with that one.
        o.addProperty("url", nda.getAsJsonObject().has("url") ? nda.getAsJsonObject().get("url").getAsString()
                : Store.MEDIA + "nda/" + l.get("slug").getAsString() + "-" + nda.getAsJsonObject().get("id").getAsString() + ".pdf");
        return Reply.json(200, o);
    }

    // ---- deliveries and expenses ----

    private Reply deliveries(Req r, Matcher m) {
        JsonObject l = location(m.group(1));
        if (l == null) return Reply.error(404, "No location '" + m.group(1) + "' was found.");
        String status = r.q("status");
        JsonArray list = new JsonArray();
        JsonArray all = s.list("deliveries");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject d = all.get(i).getAsJsonObject();
            if (!d.get("location").getAsString().equals(l.get("slug").getAsString())) continue;
            boolean picked = d.get("is_picked_up").getAsBoolean();
            if ("unpicked".equals(status) && picked || "picked".equals(status) && !picked) continue;
            JsonObject o = new JsonObject();
            o.add("id", d.get("id"));
            o.add("label", Store.photo(d, "label", "labels"));
            o.add("is_picked_up", d.get("is_picked_up"));
            JsonObject member = s.member(s.byId("members", d.get("member").getAsString()));
            JsonObject mb = new JsonObject();
            for (String k : new String[]{"id", "name", "email", "mobile", "photo"}) mb.add(k, member.get(k));
            o.add("member", mb);
            o.add("created", d.get("created"));
            o.add("picked_up_at", d.has("picked_up_at") ? d.get("picked_up_at") : JsonNull.INSTANCE);
            list.add(o);
        }
        return results(list);
    }

    private Reply addDelivery(Req r, Matcher m) {
        JsonObject l = location(m.group(1));
        if (l == null) return Reply.error(404, "No location '" + m.group(1) + "' was found.");
        Upload label = r.file("label");
        if (label == null) return fail("Please add a picture of the label.");
        JsonObject member = s.byId("members", r.f("member"));
        if (member == null) return fail("No member with id " + r.f("member") + " was found.");
        String tower = chosen(r.f("tower"));
        if (tower != null && s.byId("towers", tower) == null) return fail("The selected tower was not found.");
        String office = chosen(r.f("office"));
        if (office != null && s.byId("offices", office) == null) return fail("The selected office was not found.");
        JsonObject d = new JsonObject();
        d.addProperty("id", s.nextId("deliveries", 800));
        d.add("member", member.get("id"));
        d.add("location", l.get("slug"));
        d.addProperty("label", s.keep(label));
        d.addProperty("is_picked_up", false);
        d.addProperty("created", now());
        if (tower != null) d.addProperty("tower", Integer.parseInt(tower));
        if (office != null) d.addProperty("office", Integer.parseInt(office));
        s.list("deliveries").add(d);
        TenantApi.log("SMS to " + member.get("mobile").getAsString() + ": A delivery is waiting for you at the "
                + name(l) + " front desk of " + tenantName() + ".");
        return ok("Delivery recorded for " + name(member) + ". They have been told it is here.");
    }

    private Reply pickUp(Req r, Matcher m) {
        JsonObject d = s.byId("deliveries", m.group(1));
        if (d == null) return Reply.error(404, "No delivery with id " + m.group(1) + " was found.");
        String value = r.f("is_picked_up");
        if (value == null) return Reply.error(400, "is_picked_up is required.");
        boolean picked = value.equalsIgnoreCase("true") || value.equals("1");
        if (picked && d.get("is_picked_up").getAsBoolean()) return Reply.error(400, "This delivery was already picked up.");
        d.addProperty("is_picked_up", picked);
        if (picked) d.addProperty("picked_up_at", now());
        else d.remove("picked_up_at");
        return ok(picked ? "Delivery marked as picked up." : "Delivery marked as not picked up.");
    }

    private Reply addExpense(Req r, Matcher m) {
        JsonObject l = location(m.group(1));
        if (l == null) return Reply.error(404, "No location '" + m.group(1) + "' was found.");
        Upload receipt = r.file("receipt");
        if (receipt == null) return fail("Please add a picture of the receipt.");
        String type = r.f("expense_type");
        JsonObject category = null;
        for (JsonElement e : s.list("expense_categories")) {
            JsonObject c = e.getAsJsonObject();
            if (type != null && (name(c).equalsIgnoreCase(type) || c.get("id").getAsString().equals(type))) category = c;
        }
        if (category == null) return fail("Please select an expense type.");
        JsonObject staff = s.byId("staff", r.f("staff"));
        if (staff == null || !"enabled".equals(staff.get("status").getAsString())) return fail("Please select a staff member.");
        BigDecimal amount;
        try {
            amount = new BigDecimal(r.f("amount"));
        } catch (RuntimeException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) return fail("Please enter a valid amount.");
        LocalDate date;
        try {
            date = LocalDate.parse(r.f("date_of_expense"));
        } catch (RuntimeException e) {
            return fail("Please enter a valid date of expense.");
        }
        JsonObject x = new JsonObject();
        x.addProperty("id", s.nextId("expenses", 0));
        x.add("location", l.get("slug"));
        x.add("expense_type", category.get("id"));
        x.add("staff", staff.get("id"));
        x.addProperty("amount", amount.toPlainString());
        x.addProperty("date_of_expense", date.toString());
        x.addProperty("description", r.f("description") == null ? "" : r.f("description"));
        x.addProperty("receipt", s.keep(receipt));
        x.addProperty("added_by", user.get("id").getAsInt());
        s.list("expenses").add(x);
        return ok("Expense of " + amount.toPlainString() + " for " + name(category) + " added.");
    }

    private Reply staff(Req r, Matcher m) {
        String status = r.q("status");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("staff")) {
            JsonObject st = e.getAsJsonObject();
            if (status != null && !status.equals(st.get("status").getAsString())) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "name", "email"}) o.add(k, st.get(k));
            list.add(o);
        }
        return results(list);
    }

    private Reply expenseCategories(Req r, Matcher m) {
        return results(s.list("expense_categories").deepCopy());
    }

    // ---- home screen: glance, self check-in QR, payment ----

    private Reply glance(Req r, Matcher m) {
        JsonObject o = new JsonObject();
        o.add("show_app_popup_from", s.root.getAsJsonObject("access").get("show_app_popup_from"));
        return Reply.json(200, o);
    }

    private Reply qrCheckIn(Req r, Matcher m) {
        JsonObject l = location(r.q("location"));
        if (l == null) return Reply.error(404, "No location '" + r.q("location") + "' was found.");
        String slug = l.get("slug").getAsString();
        LocalDateTime now = LocalDateTime.now().withNano(0);
        String code = null;
        LocalDateTime till = null;
        for (java.util.Map.Entry<String, Object[]> e : s.qrCodes.entrySet()) {
            if (e.getValue()[0].equals(slug) && ((LocalDateTime) e.getValue()[1]).isAfter(now)) {
                code = e.getKey();
                till = (LocalDateTime) e.getValue()[1];
            }
        }
        if (code == null) {
            code = Long.toString(Store.RANDOM.nextLong() & Long.MAX_VALUE, 36);
            till = now.plusMinutes(s.root.getAsJsonObject("qr_checkin").get("valid_minutes").getAsLong());
            s.qrCodes.put(code, new Object[]{slug, till});
        }
        JsonObject o = new JsonObject();
        o.addProperty("valid_till", till.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // Like the next links in locations, this self check-in link names a fixed host under the
        // reserved .example domain rather than the host the request reached. dispatch matches it
        // by the space and code in the path alone, through SELF_CHECK_IN.
        o.addProperty("url", "https://api.visitor-host.example/" + domain() + "/checkin/" + code + "/");
        return Reply.json(200, o);
    }

    private Reply selfCheckInPage(String code) {
        Object[] qr = s.qrCodes.get(code);
        boolean valid = qr != null && ((LocalDateTime) qr[1]).isAfter(LocalDateTime.now());
        String body = valid
                ? "<h1>" + tenantName() + "</h1><p>Self check-in at " + name(location((String) qr[0]))
                + ". Fill in your details at the kiosk or show this page at the front desk.</p>"
                : "<h1>" + tenantName() + "</h1><p>This check-in code has expired. Please scan the code on the kiosk again.</p>";
        return new Reply(valid ? 200 : 410, "text/html; charset=utf-8",
                ("<!doctype html><html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private Reply paymentInfo(Req r, Matcher m) {
        JsonObject payment = s.root.getAsJsonObject("payment");
        JsonArray list = new JsonArray();
        for (int i = 1; i <= payment.getAsJsonArray("qr").size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("url", Store.MEDIA + "payment/qr-" + i + ".png");
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("results", list);
        o.add("bank_details", payment.get("bank_details"));
        return Reply.json(200, o);
    }

    private Reply bookingCheck(Req r, Matcher m) {
        JsonObject plan = s.byId("plans", chosen(r.f("plan")));
        if (plan == null) return Reply.error(404, "No plan with id " + r.f("plan") + " was found.");
        int units = intOr(r.f("units_required"), 1);
        int enabled = s.resourceType(plan.get("resource_type").getAsString()).get("number_of_enabled_resources").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("available", units >= 1 && units <= enabled);
        o.addProperty("detail", units <= enabled ? name(plan) + " is available." : "Only " + enabled + " units of " + name(plan) + " are available.");
        return Reply.json(200, o);
    }

    static Path ndaAsset() {
        return Paths.get(System.getProperty("tenantapi.nda", "src/main/assets/nda.pdf"));
    }

    static byte[] ndaPdf(JsonObject nda) throws java.io.IOException {
        Path asset = ndaAsset();
        if (Files.isRegularFile(asset)) return Files.readAllBytes(asset);
        List<String> lines = new ArrayList<>();
        for (JsonElement e : nda.getAsJsonArray("text")) lines.add(e.getAsString());
        return Media.pdf(nda.get("title").getAsString(), lines);
    }
}
