// Stand-in for the app's server (not the maker's code): part of the local replacement in stubs/server, see its README (Accounts).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Stream;

/** Accounts, mobile units (devices), sign-up, demo accounts, notices and user variables. */
final class Accounts {
    private final Server s;

    Accounts(Server s) {
        this.s = s;
    }

    void routes(Map<String, Server.Handler> r) {
        r.put("/clientMobileSetup", this::setup);
        r.put("/mdtadmin/mdtadminaccount", this::signup);
        r.put("/customer/customerService", this::websiteName);
        r.put("/checkDeviceDemoServlet", this::deviceDemo);
        r.put("/MobileStateRegionServlet", this::states);
        r.put("/user/resetpassword", this::resetPassword);
        r.put("/LibrarySkinTemplateServlet", this::industries);
        r.put("/getMobileDemoAccount", this::demoAccount);
        r.put("/checkAccount", this::checkAccount);
        r.put("/mobilenoticelist", this::notices);
        r.put("/ClientVariableServlet", this::variables);
        r.put("/mobileunit/mobileUnit", this::mobileUnit);
        r.put("/InitializeShippoMobileServlet", this::shippo);
        r.put("/shipments/", this::shipment);
        r.put("/transactions/", this::transaction);
    }

    // ---- store

    File accountDir(String name) {
        return Server.child(new File(s.store, "accounts"), name);
    }

    File accountFile(String name) {
        return new File(accountDir(name), "account.properties");
    }

    Properties account(String name) throws IOException {
        return Server.load(accountFile(name));
    }

    List<String> accountNames() {
        List<String> l = new ArrayList<>();
        for (File f : Server.list(new File(s.store, "accounts"))) if (f.isDirectory()) l.add(f.getName());
        return l;
    }

    boolean locked(String account) throws IOException {
        return Boolean.parseBoolean(account(account).getProperty("locked"));
    }

    /** The device (mobile unit) with this mobile key, its key in "mobileKey"; null when unknown. */
    Properties device(String key) throws IOException {
        if (key == null || key.isEmpty()) return null;
        File f = Server.child(new File(s.store, "devices"), key + ".properties");
        if (!f.exists()) return null;
        Properties p = Server.load(f);
        p.setProperty("mobileKey", key);
        return p;
    }

    void saveDevice(Properties d) throws IOException {
        Server.save(Server.child(new File(s.store, "devices"), d.getProperty("mobileKey") + ".properties"), d);
    }

    private List<Properties> devices() throws IOException {
        List<Properties> l = new ArrayList<>();
        for (File f : Server.list(new File(s.store, "devices"))) {
            if (f.getName().endsWith(".properties")) l.add(device(f.getName().substring(0, f.getName().length() - 11)));
        }
        return l;
    }

    private Properties newDevice(String account, String number, String pin) throws IOException {
        Properties d = new Properties();
        d.setProperty("mobileKey", Server.newKey("M"));
        d.setProperty("account", account);
        d.setProperty("mobileNumber", number);
        d.setProperty("pin", pin);
        d.setProperty("created", Server.now());
        saveDevice(d);
        return d;
    }

    private String newAccount(String base, Properties p, String industry) throws IOException {
        base = base.replaceAll("[^A-Za-z0-9]", "");
        if (base.isEmpty()) base = "Account";
        String name = base;
        for (int n = 2; accountDir(name).exists(); n++) name = base + n;
        p.setProperty("industry", industry);
        p.setProperty("paid", "false");
        p.setProperty("created", Server.now());
        Server.save(accountFile(name), p);
        // a new account starts with the template forms of its industry (or the default ones)
        File tpl = Server.child(new File(s.store, "templates"), industry);
        if (industry.isEmpty() || !tpl.isDirectory()) tpl = new File(s.store, "templates/default");
        if (tpl.isDirectory()) {
            Path from = tpl.toPath(), to = new File(accountDir(name), "forms").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path t = to.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(t);
                    else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return name;
    }

    // ---- connect a device: phone number and PIN, or e-mail and password

    private Server.Reply setup(Server.Request r) throws IOException {
        Map<String, Object> j = r.json();
        String number = Json.text(j, "mobileNumber"), pin = Json.text(j, "mobilePin"), wanted = Json.text(j, "mdtaccount");
        String email = Json.text(j, "emailAddress"), password = Json.text(j, "password");
        Properties dev = null;
        TreeSet<String> found = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (!email.isEmpty()) {
            for (String a : accountNames()) {
                Properties p = account(a);
                if (p.getProperty("email", "").equalsIgnoreCase(email) && p.getProperty("password", "").equals(password)
                        && (wanted.isEmpty() || a.equalsIgnoreCase(wanted))) found.add(a);
            }
            if (found.isEmpty()) return Server.text(405, "e-mail address and password do not match");
            if (found.size() > 1) return accountList(found);
            // without a number: the account's unit of this device, else a free one (no device yet)
            String deviceId = Json.text(j, "deviceId");
            for (Properties d : devices()) {
                if (d.getProperty("account", "").equalsIgnoreCase(found.first()) && (number.isEmpty()
                        ? deviceId.equals(d.getProperty("deviceId")) || dev == null && !d.containsKey("deviceId")
                        : number.equals(d.getProperty("mobileNumber")))) dev = d;
            }
            if (dev == null && number.isEmpty()) return Server.text(960, "no free mobile unit");
            if (dev == null) dev = newDevice(found.first(), number, pin.isEmpty() ? Server.digits(4) : pin);
        } else {
            for (Properties d : devices()) {
                if (number.equals(d.getProperty("mobileNumber")) && pin.equals(d.getProperty("pin"))
                        && (wanted.isEmpty() || d.getProperty("account", "").equalsIgnoreCase(wanted))) {
                    if (dev == null) dev = d;
                    found.add(d.getProperty("account", ""));
                }
            }
            if (dev == null) return Server.text(918, "mobile number and PIN do not match");
            if (found.size() > 1) return accountList(found);
        }
        String name = dev.getProperty("account");
        Properties acc = account(name);
        if (Boolean.parseBoolean(acc.getProperty("locked"))) return Server.text(900, "account locked");
        // a partner account's mobile first gives its partner details (the e-mail is required there, the store number not)
        if (Boolean.parseBoolean(acc.getProperty("partner")) && Json.text(j, "mobileEmail").isEmpty() && dev.getProperty("email", "").isEmpty()) {
            return Server.json(200, Server.map("partnerMobile", dev.getProperty("mobileNumber"), "partnerStateList", stateList(acc)));
        }
        String[][] fields = {{"mobileNickname", "nickname"}, {"deviceId", "deviceId"}, {"PN_DEVICE_ID", "pnDeviceId"},
                {"mobileOs", "os"}, {"mobileApp", "app"}, {"deviceModel", "model"}, {"real_timezone", "timezone"},
                {"mobileEmail", "email"}, {"firstName", "firstName"}, {"lastName", "lastName"}, {"phoneNumber", "phoneNumber"},
                {"workGroup", "workGroup"}, {"businessUnitStoreNumber", "storeNumber"}, {"industry", "industry"}};
        for (String[] f : fields) if (!Json.text(j, f[0]).isEmpty()) dev.setProperty(f[1], Json.text(j, f[0]));
        dev.setProperty("connected", Server.now());
        saveDevice(dev);
        boolean paid = Boolean.parseBoolean(acc.getProperty("paid"));
        Map<String, Object> m = Server.map("MobileKey", dev.getProperty("mobileKey"), "isPaidAccount", String.valueOf(paid),
                "DemoPaidStatus", paid ? "2" : "0", "MobileNumber", dev.getProperty("mobileNumber"),
                "Pin", dev.getProperty("pin"), "Nickname", dev.getProperty("nickname", ""), "Account", name);
        if (acc.containsKey("flavor")) m.put("accountFlavors", acc.getProperty("flavor"));
        if (acc.containsKey("contactEmail")) m.put("mb_mmb_email", acc.getProperty("contactEmail"));
        if (acc.containsKey("retrieveReadOnly")) m.put("mobileRetrieveIsReadOnly", acc.getProperty("retrieveReadOnly"));
        for (String k : new TreeSet<>(acc.stringPropertyNames())) if (k.startsWith("setup.")) m.put(k.substring(6), typed(acc.getProperty(k)));
        List<Object> vars = variableList(dev);
        if (!vars.isEmpty()) m.put("userVariables", vars);
        return Server.json(200, m);
    }

    /** A setup value as the JSON type the app reads: true/false, a number, an array or object as JSON; anything else as text. */
    private static Object typed(String v) {
        String t = v.trim();
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.matches("-?(0|[1-9][0-9]{0,17})")) return Long.valueOf(t);
        if (t.matches("-?(0|[1-9][0-9]*)\\.[0-9]+")) return Double.valueOf(t);
        if (t.startsWith("[") || t.startsWith("{")) {
            try {
                return Json.parse(t);
            } catch (RuntimeException e) {
                return v;
            }
        }
        return v;
    }

    private static Server.Reply accountList(TreeSet<String> names) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String n : names) m.put("acc_" + m.size(), n);
        return Server.json(200, m);
    }

    private static List<Object> stateList(Properties acc) {
        List<Object> l = new ArrayList<>();
        for (String e : acc.getProperty("partnerStates", "").split(";")) {
            int eq = e.indexOf('=');
            if (eq > 0) l.add(Server.map("key", e.substring(0, eq).trim(), "value", e.substring(eq + 1).trim()));
        }
        return l;
    }

    // ---- sign-up, website names, demo accounts

    private Server.Reply signup(Server.Request r) throws IOException {
        Map<String, Object> j = r.json();
        if (!"MOBILEADD".equals(Json.text(j, "action"))) return Server.json(400, Server.map("message", "unknown action"));
        String email = Json.text(j, "emailAddress"), number = Json.text(j, "mobileNumber"), pin = Json.text(j, "pin");
        if (email.isEmpty() || Json.text(j, "password").isEmpty() || number.isEmpty() || pin.isEmpty()) {
            return Server.json(400, Server.map("message", "E-mail address, password, mobile number and PIN are required."));
        }
        for (String a : accountNames()) {
            if (account(a).getProperty("email", "").equalsIgnoreCase(email)) {
                return Server.json(958, Server.map("message", "An account already exists for this e-mail address."));
            }
        }
        Properties p = new Properties();
        for (String k : new String[] {"firstName", "lastName", "password", "companyName", "phoneNumber"}) p.setProperty(k, Json.text(j, k));
        p.setProperty("email", email);
        p.setProperty("createdByDevice", Json.text(j, "mobileID"));
        String company = Json.text(j, "companyName");
        String name = newAccount(company.isEmpty() ? email.substring(0, Math.max(0, email.indexOf('@'))) : company, p, Json.text(j, "industry"));
        Properties dev = newDevice(name, number, pin);
        dev.setProperty("deviceId", Json.text(j, "mobileID"));
        saveDevice(dev);
        return Server.json(200, Server.map("mobileKey", dev.getProperty("mobileKey"), "WebsiteName", name));
    }

    private Server.Reply websiteName(Server.Request r) {
        if (!"CHK".equals(r.p("FID"))) return Server.text(400, "unknown FID");
        String name = r.p("WebsiteName").trim();
        for (String a : accountNames()) {
            if (a.equalsIgnoreCase(name)) return Server.json(200, Server.map("error", "The website name is taken."));
        }
        return Server.json(200, Server.map("WebsiteName", name));
    }

    private Server.Reply deviceDemo(Server.Request r) throws IOException {
        boolean has = false;
        for (String a : accountNames()) has |= !r.p("mobileID").isEmpty() && r.p("mobileID").equals(account(a).getProperty("createdByDevice"));
        return Server.json(200, Server.map("HasDemo", has));
    }

    private Server.Reply industries(Server.Request r) {
        if (!"list_industry_4mb".equals(r.p("action"))) return Server.text(400, "unknown action");
        List<Object> l = new ArrayList<>();
        for (File f : Server.list(new File(s.store, "templates"))) {
            if (f.isDirectory() && !f.getName().equals("default")) l.add(Server.map("name", f.getName(), "value", f.getName()));
        }
        return Server.json(200, Server.map("listIndustry", l));
    }

    private Server.Reply demoAccount(Server.Request r) throws IOException {
        String industry = r.p("Industry");
        if (industry.isEmpty() || !Server.child(new File(s.store, "templates"), industry).isDirectory()) {
            return Server.text(404, "no demo for this industry");
        }
        String name = null;
        for (String a : accountNames()) {
            Properties p = account(a);
            if (Boolean.parseBoolean(p.getProperty("demo")) && industry.equalsIgnoreCase(p.getProperty("industry"))) name = a;
        }
        if (name == null) {
            Properties p = new Properties();
            p.setProperty("demo", "true");
            name = newAccount("Demo" + industry, p, industry);
        }
        Properties dev = newDevice(name, "9" + Server.digits(9), Server.digits(4));
        return Server.json(200, Server.map("Account", name, "MobileNumber", dev.getProperty("mobileNumber"), "Pin", dev.getProperty("pin")));
    }

    private Server.Reply states(Server.Request r) throws IOException {
        Properties dev = device(r.p("mobileKey"));
        List<Object> l = dev == null ? List.of() : stateList(account(dev.getProperty("account")));
        return l.isEmpty() ? Server.text(404, "no state list") : Server.json(200, Server.map("partnerStateList", l));
    }

    private Server.Reply resetPassword(Server.Request r) throws IOException {
        for (String a : accountNames()) {
            Properties p = account(a);
            if (!r.p("forgot_password_email").isEmpty() && p.getProperty("email", "").equalsIgnoreCase(r.p("forgot_password_email"))) {
                p.setProperty("resetRequested", Server.now());
                Server.save(accountFile(a), p);
                return Server.text(200, "");
            }
        }
        return Server.text(906, "e-mail address not found");
    }

    // ---- what a connected device asks about its account

    private Server.Reply checkAccount(Server.Request r) throws IOException {
        Properties dev = device(r.p("id"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        return locked(dev.getProperty("account")) ? Server.text(900, "account locked") : Server.text(200, "OK");
    }

    private Server.Reply notices(Server.Request r) throws IOException {
        Properties dev = device(r.p("id"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        Map<String, Object> m = new LinkedHashMap<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (File n : Server.list(new File(accountDir(dev.getProperty("account")), "notices"))) {
            if (!n.getName().endsWith(".properties")) continue;
            Properties p = Server.load(n);
            // an expired notice (Expired before today, yyyy-MM-dd[ HH:mm:ss]) is left out
            if (!p.getProperty("Expired", "").isEmpty() && p.getProperty("Expired").compareTo(f.format(new Date()).substring(0, 10)) < 0) continue;
            m.put(String.valueOf(m.size()), Server.map("Key", n.getName().replace(".properties", ""),
                    "Title", p.getProperty("Title", ""), "Body", p.getProperty("Body", ""), "Url", p.getProperty("Url", ""),
                    "Expired", p.getProperty("Expired", ""), "updateDate", p.getProperty("updateDate", f.format(new Date(n.lastModified())))));
        }
        return Server.json(200, m);
    }

    /** The account's user variables with the unit's values; a seeded value has version 1, above a new device's 0, so the app takes it. */
    @SuppressWarnings("unchecked")
    private List<Object> variableList(Properties dev) throws IOException {
        File vf = new File(accountDir(dev.getProperty("account")), "variables.json");
        List<Object> defs = vf.exists() ? (List<Object>) Json.parse(Server.read(vf)) : List.of();
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < defs.size(); i++) {
            Map<String, Object> v = new LinkedHashMap<>((Map<String, Object>) defs.get(i));
            String id = Json.text(v, "ID");
            v.put("Index", i);
            v.put("Value", dev.getProperty("var." + id, Json.text(v, "Value")));
            v.put("ValueVersion", Integer.parseInt(dev.getProperty("varVersion." + id, "1")));
            l.add(v);
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private Server.Reply variables(Server.Request r) throws IOException {
        Properties dev = device(r.p("id"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        List<Object> l = variableList(dev);
        if ("GET_VARIABLE".equals(r.p("fnId"))) return Server.json(200, Server.map("Variables", l));
        if (!"SET_VARIABLE_DATA".equals(r.p("fnId"))) return Server.text(400, "unknown fnId");
        for (int i = 0; i < l.size(); i++) {
            String value = r.params.get("Variable" + (i + 1));
            if (value == null) continue;
            String id = Json.text((Map<String, Object>) l.get(i), "ID");
            dev.setProperty("var." + id, value);
            dev.setProperty("varVersion." + id, String.valueOf(Integer.parseInt(dev.getProperty("varVersion." + id, "1")) + 1));
        }
        saveDevice(dev);
        return Server.text(200, "Successful");
    }

    private Server.Reply mobileUnit(Server.Request r) throws IOException {
        Properties dev = device(r.p("mobileUnitKey"));
        if (dev == null) return Server.text(404, "unknown mobile unit");
        if (!"EDIT_PN_DEVICE_ID".equals(r.p("fnId"))) return Server.text(400, "unknown fnId");
        dev.setProperty("pnDeviceId", r.p("PN_DEVICE_ID"));
        saveDevice(dev);
        return Server.text(200, "Successful");
    }

    private Server.Reply shippo(Server.Request r) throws IOException {
        if (!"get-access-token".equals(r.p("fId"))) return Server.text(404, "not served here");
        for (String a : accountNames()) {
            Properties p = account(a);
            if (!r.p("mobileKey").isEmpty() && r.p("mobileKey").equals(p.getProperty("setup.CustomerKey"))) {
                String token = p.getProperty("shippoAccessToken", "");
                return Server.json(200, token.isEmpty() ? Server.map() : Server.map("shippoAccessToken", token));
            }
        }
        return Server.text(404, "unknown customer key");
    }

    /** The account whose Shippo token the request carries ("ShippoToken <token>"), or null. */
    private String shippoAccount(Server.Request r) throws IOException {
        String token = r.auth.replaceFirst("^ShippoToken ", "");
        for (String a : accountNames()) if (token.equals(account(a).getProperty("shippoAccessToken"))) return a;
        return null;
    }

    /** A shipment's rates: one per line "provider,token,name,currency,days,base,perWeight" of shippo/carriers.csv. */
    @SuppressWarnings("unchecked")
    private Server.Reply shipment(Server.Request r) throws IOException {
        String a = shippoAccount(r);
        if (a == null) return Server.json(401, Server.map("detail", "Invalid token."));
        Object parcel = r.json().get("parcels");
        String w = parcel instanceof Map ? Json.text((Map<String, Object>) parcel, "weight") : "";
        double weight = w.isEmpty() ? 0 : Double.parseDouble(w);
        File carriers = new File(s.store, "shippo/carriers.csv");
        List<Object> rates = new ArrayList<>();
        for (String line : carriers.exists() ? Files.readAllLines(carriers.toPath()) : new ArrayList<String>()) {
            String[] c = line.split(",");
            if (c.length < 7) continue;
            Properties rate = new Properties();
            rate.setProperty("account", a);
            rate.setProperty("provider", c[0]);
            rate.setProperty("token", c[1]);
            rate.setProperty("name", c[2]);
            rate.setProperty("currency", c[3]);
            rate.setProperty("days", c[4]);
            rate.setProperty("amount", String.format(java.util.Locale.US, "%.2f", Double.parseDouble(c[5]) + Double.parseDouble(c[6]) * weight));
            String id = Server.newKey("R");
            Server.save(new File(s.store, "shippo/rates/" + id + ".properties"), rate);
            rates.add(Server.map("object_id", id, "provider", c[0], "servicelevel", Server.map("name", c[2], "token", c[1]),
                    "amount", rate.getProperty("amount"), "currency", c[3], "estimated_days", c[4]));
        }
        return Server.json(201, Server.map("object_id", Server.newKey("S"), "status", "SUCCESS", "rates", rates, "messages", new ArrayList<>()));
    }

    /** Buys the label of a rate of this account: the label goes to static/labels/, the rate keeps its tracking number. */
    private Server.Reply transaction(Server.Request r) throws IOException {
        String a = shippoAccount(r);
        if (a == null) return Server.json(401, Server.map("detail", "Invalid token."));
        String rateId = Json.text(r.json(), "rate");
        File f = Server.child(new File(s.store, "shippo/rates"), rateId + ".properties");
        Properties rate = Server.load(f);
        String id = Server.newKey("T");
        if (!a.equals(rate.getProperty("account"))) {
            return Server.json(201, Server.map("object_id", id, "status", "ERROR", "messages", List.of(Server.map("text", "Rate " + rateId + " not found."))));
        }
        String tracking = Server.digits(12), label = "labels/" + id + ".pdf";
        Server.write(new File(s.store, "static/" + label), ("%PDF-1.4\n% " + rate.getProperty("provider") + " " + tracking + "\n").getBytes("UTF-8"));
        rate.setProperty("transaction", id);
        rate.setProperty("trackingNumber", tracking);
        Server.save(f, rate);
        return Server.json(201, Server.map("object_id", id, "status", "SUCCESS", "label_url", "https://shippo.example/" + label,
                "tracking_number", tracking, "rate", Server.map("amount", rate.getProperty("amount"), "currency", rate.getProperty("currency")),
                "messages", new ArrayList<>()));
    }
}
