// Stand-in for the app's server (not the maker's code): part of the local replacement in stubs/server, see its README (Records).
package server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Forms, lookups, submitted records with media, get-data, dispatches, retrieve and trends. */
final class Records {
    private static final String FORMS = "https://forms-server.example", RECORDS = "https://records-server.example";
    private static final int PAGE = 100;
    private static final Set<String> META = Set.of("data.xml", "record.properties", "status.log");
    private final Server s;
    private final Accounts a;

    Records(Server s, Accounts a) {
        this.s = s;
        this.a = a;
    }

    void routes(Map<String, Server.Handler> r) {
        r.put("/formList", this::formList);
        r.put("/formXml", this::formXml);
        r.put("/lookup.php", this::lookup);
        r.put("/submission", this::submission);
        r.put("/getDataRecordList", this::recordQuery);
        r.put("/record", this::record);
        r.put("/media", this::media);
        r.put("/recordList", this::dispatchList);
        r.put("/updateDispatchStatus", this::dispatchStatus);
        r.put("/UpdateGetDataStatus", this::getDataStatus);
        r.put("/RetrieveWidgetServlet", this::retrieve);
        r.put("/formview/TrendsServlet", this::trends);
    }

    // ---- forms: accounts/<account>/forms/<project>/<formKey>.xml

    static final class Form {
        String project, key, id, name, version;
        File file;
        final Set<String> tables = new LinkedHashSet<>();
    }

    private List<Form> forms(String account) {
        List<Form> l = new ArrayList<>();
        for (File p : Server.list(new File(a.accountDir(account), "forms"))) {
            for (File f : Server.list(p)) {
                if (!f.getName().endsWith(".xml")) continue;
                Document d = parse(f);
                if (d == null) continue;
                Form form = new Form();
                form.project = p.getName();
                form.file = f;
                form.key = f.getName().substring(0, f.getName().length() - 4);
                Element title = first(d, "title"), inst = first(d, "instance");
                form.name = title != null ? title.getTextContent().trim() : form.key;
                Element root = inst == null ? null : firstChild(inst);
                form.id = root != null && !root.getAttribute("id").isEmpty() ? root.getAttribute("id") : form.key;
                form.version = root != null && !root.getAttribute("version").isEmpty() ? root.getAttribute("version")
                        : String.valueOf(f.lastModified() / 1000);
                NodeList all = d.getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    String t = ((Element) all.item(i)).getAttribute("lookupTable");
                    if (!t.isEmpty()) form.tables.add(t);
                }
                l.add(form);
            }
        }
        return l;
    }

    private Server.Reply formList(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("id"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        String account = dev.getProperty("account"), key = dev.getProperty("mobileKey");
        if (a.locked(account)) return Server.text(900, "account locked");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<forms>\n");
        Map<String, Integer> seq = new LinkedHashMap<>();
        for (Form f : forms(account)) {
            seq.merge(f.project, 1, Integer::sum);
            List<String> lookups = new ArrayList<>();
            for (String t : f.tables) {
                File csv = Server.child(new File(a.accountDir(account), "lookups"), t + ".csv");
                if (csv.exists()) lookups.add(FORMS + "/lookup.php?TABLE=" + enc(t) + "&KEY=" + csv.lastModified() / 1000 + "&id=" + enc(key));
            }
            b.append("  <form").append(attr("projectId", f.project)).append(attr("projectName", f.project))
                    .append(attr("formId", f.id)).append(attr("formName", f.name)).append(attr("formKey", f.key))
                    .append(attr("version", f.version)).append(attr("recordName", f.name)).append(attr("seqNo", "" + seq.get(f.project)))
                    .append(attr("url", FORMS + "/formXml?formKey=" + enc(f.key) + "&id=" + enc(key)));
            if (!lookups.isEmpty()) b.append(attr("lookups", String.join(",", lookups)));
            b.append("/>\n");
        }
        return Server.xml(b.append("</forms>\n").toString());
    }

    private Server.Reply formXml(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("id"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        for (Form f : forms(dev.getProperty("account"))) {
            if (f.key.equals(r.p("formKey"))) return Server.xml(fill(Server.read(f.file), dev.getProperty("mobileKey"), f.project));
        }
        return Server.text(404, "unknown form");
    }

    /** Gives the empty mobilekey and projectkey elements of the instance their values. */
    private static String fill(String xml, String mobileKey, String project) {
        xml = xml.replaceFirst("<mobilekey\\s*/>|<mobilekey>\\s*</mobilekey>", "<mobilekey>" + esc(mobileKey) + "</mobilekey>");
        return project == null ? xml : xml.replaceFirst("<projectkey\\s*/>|<projectkey>\\s*</projectkey>", "<projectkey>" + esc(project) + "</projectkey>");
    }

    private Server.Reply lookup(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("id"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        String table = r.p("TABLE") + r.p("podNum") + r.p("stopNo");
        File csv = Server.child(new File(a.accountDir(dev.getProperty("account")), "lookups"), table + ".csv");
        if (!csv.exists()) return Server.text(404, "unknown table");
        if (r.params.containsKey("podVersion")) return Server.text(200, String.valueOf(csv.lastModified() / 1000));
        return new Server.Reply(200, "text/csv; charset=UTF-8", Files.readAllBytes(csv.toPath()));
    }

    // ---- records: accounts/<account>/records/<smskey>/ data.xml, record.properties, media files

    static final class Rec {
        final File dir;
        final Properties p;
        Document doc;

        Rec(File dir) throws IOException {
            this.dir = dir;
            p = Server.load(new File(dir, "record.properties"));
            doc = parse(new File(dir, "data.xml"));
        }

        String id() {
            return dir.getName();
        }

        String get(String k) {
            return p.getProperty(k, "");
        }

        String value(String name) {
            if (doc == null || name.isEmpty()) return "";
            NodeList l = doc.getElementsByTagName(name);
            return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
        }

        /** The record's date: the given question, else end, start, or when it was received. */
        String date(String question) {
            String d = value(question);
            if (d.isEmpty()) d = value("end");
            if (d.isEmpty()) d = value("start");
            return norm(d.isEmpty() ? get("received") : d);
        }

        void save() throws IOException {
            Server.save(new File(dir, "record.properties"), p);
        }

        void log(Server.Request r) throws IOException {
            StringBuilder b = new StringBuilder(Server.now());
            r.params.forEach((k, v) -> b.append(' ').append(k).append('=').append(v));
            Files.writeString(new File(dir, "status.log").toPath(), b.append('\n'), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** The form of an instance: its root's id attribute, in the project of its projectkey. */
    private Form formOf(String account, Document doc) {
        if (doc == null) return null;
        String id = doc.getDocumentElement().getAttribute("id");
        NodeList pk = doc.getElementsByTagName("projectkey");
        String project = pk.getLength() > 0 ? pk.item(0).getTextContent().trim() : "";
        Form found = null;
        for (Form f : forms(account)) {
            if (f.id.equals(id) && (found == null || f.project.equals(project))) found = f;
        }
        return found;
    }

    private void setForm(Rec rec, Form f) {
        rec.p.setProperty("formKey", f.key);
        rec.p.setProperty("formId", f.id);
        rec.p.setProperty("formName", f.name);
        rec.p.setProperty("projectId", f.project);
        rec.p.setProperty("projectName", f.project);
    }

    private List<Rec> recs(String account) throws IOException {
        List<Rec> l = new ArrayList<>();
        for (File d : Server.list(new File(a.accountDir(account), "records"))) {
            if (!d.isDirectory()) continue;
            Rec rec = new Rec(d);
            if (rec.get("formKey").isEmpty()) {
                Form f = formOf(account, rec.doc);
                if (f != null) setForm(rec, f);
            }
            l.add(rec);
        }
        return l;
    }

    /** A record of the device's account, or of any account when the device is not known. */
    private Rec find(Properties dev, String id) throws IOException {
        if (id.isEmpty()) return null;
        for (String account : dev != null ? List.of(dev.getProperty("account")) : a.accountNames()) {
            for (Rec rec : recs(account)) if (rec.id().equals(id)) return rec;
        }
        return null;
    }

    private static boolean complete(Rec rec) {
        return rec.get("status").isEmpty() || rec.get("status").equals("complete");
    }

    private Server.Reply submission(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("id"));
        if (dev == null) return Server.text(401, "mobile unit unavailable");
        String account = dev.getProperty("account");
        byte[] xml = r.files.get("xml_submission_file");
        if (xml == null) return Server.text(400, "no xml_submission_file");
        long size = 0;
        for (byte[] f : r.files.values()) size += f.length;
        try {
            if (!r.p("checksum").isEmpty() && Math.abs(Double.parseDouble(r.p("checksum")) - size) > 0.5) {
                return Server.text(400, "checksum " + r.p("checksum") + " but " + size + " bytes arrived");
            }
        } catch (NumberFormatException e) {
            return Server.text(400, "bad checksum");
        }
        if (!r.p("encrypt").isEmpty()) xml = plain(xml);
        Document doc = parse(xml);
        Form form = formOf(account, doc);
        if (form == null && r.p("encrypt").isEmpty()) return Server.text(400, "not an instance of a form of this account");
        String key = r.p("smskey");
        boolean completed = "true".equals(r.p("completed"));
        File dir;
        if (key.isEmpty()) {
            if (completed) return Server.text(400, "completed without smskey");
            key = Server.newKey("R");
            dir = Server.child(new File(a.accountDir(account), "records"), key);
        } else {
            dir = Server.child(new File(a.accountDir(account), "records"), key);
            if (!dir.isDirectory()) return Server.text(901, "record has been deleted");
        }
        Server.write(new File(dir, "data.xml"), xml);
        Rec rec = new Rec(dir);
        if (form != null) setForm(rec, form);
        if (rec.get("created").isEmpty()) rec.p.setProperty("created", Server.now());
        rec.p.setProperty("mobileKey", dev.getProperty("mobileKey"));
        if (rec.get("timezone").isEmpty()) rec.p.setProperty("timezone", dev.getProperty("timezone", ""));
        rec.p.setProperty("received", Server.now());
        rec.p.setProperty("status", completed ? "complete" : "receiving");
        if (!r.p("encrypt").isEmpty()) rec.p.setProperty("encrypt", r.p("encrypt"));
        if (completed && dev.getProperty("mobileKey").equals(rec.get("lockedBy"))) rec.p.remove("lockedBy");
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            if (f.getKey().equals("xml_submission_file")) continue;
            File media = Server.child(dir, r.fileNames.getOrDefault(f.getKey(), f.getKey()));
            if (!META.contains(media.getName())) Server.write(media, f.getValue());
        }
        rec.save();
        return Server.json(201, Server.map("smskey", key));
    }

    // ---- get data: list records by form and answers, then each record and its media

    private Server.Reply recordQuery(Server.Request r) throws IOException {
        Map<String, Object> j = r.json();
        Properties dev = a.device(Json.text(j, "mobilekey"));
        if (dev == null) return Server.text(901, "unknown mobile key");
        String account = dev.getProperty("account"), key = dev.getProperty("mobileKey");
        if (a.locked(account)) return Server.text(800, "account inactive");
        String formKey = Json.text(j, "formkey"), project = Json.text(j, "projectkey"), dateQ = Json.text(j, "retrieveDateQuestion");
        List<Rec> found = new ArrayList<>();
        for (Rec rec : recs(account)) {
            if (!complete(rec) || !formKey.equals(rec.get("formKey"))) continue;
            if (!project.isEmpty() && !project.equals(rec.get("projectId"))) continue;
            if (!rec.get("dispatchTo").isEmpty() && !rec.get("dispatchStatus").equals("Completed")) continue;
            if (!rec.get("lockedBy").isEmpty() && !rec.get("lockedBy").equals(key)) continue;
            if (Json.text(j, "restrictMobileDevice").equals("true") && !key.equals(rec.get("mobileKey"))) continue;
            if (!matches(rec, Json.text(j, "question"), Json.text(j, "answer"))) continue;
            if (!matches(rec, Json.text(j, "question1"), Json.text(j, "answer1"))) continue;
            if (!inRange(rec.date(dateQ), Json.text(j, "daterangetype"), Json.text(j, "daterange"))) continue;
            found.add(rec);
        }
        if (found.isEmpty()) return Server.text(404, "no records");
        found.sort(Comparator.comparing((Rec rec) -> rec.date(dateQ)).reversed());
        int from = formKey.equals(Json.text(j, "continueform")) ? Integer.parseInt("0" + Json.text(j, "continueposition")) : 0;
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records>\n");
        if (from + PAGE < found.size()) b.append("  <Form>").append(esc(formKey)).append("</Form><Position>").append(from + PAGE).append("</Position>\n");
        for (Rec rec : found.subList(Math.min(from, found.size()), Math.min(from + PAGE, found.size()))) {
            b.append("  <record").append(recordAttrs(rec, key));
            for (String f : Json.text(j, "displayFields").split(",")) {
                if (!f.trim().isEmpty()) b.append(attr("displayField_" + f.trim(), rec.value(f.trim())));
            }
            b.append("/>\n");
        }
        return Server.xml(b.append("</records>\n").toString());
    }

    private String recordAttrs(Rec rec, String mobileKey) {
        String name = rec.get("recordName").isEmpty() ? rec.get("formName") : rec.get("recordName");
        return attr("id", rec.id()) + attr("url", RECORDS + "/record?id=" + enc(rec.id()) + "&mobileKey=" + enc(mobileKey))
                + attr("projectId", rec.get("projectId")) + attr("projectName", rec.get("projectName"))
                + attr("formId", rec.get("formId")) + attr("formName", rec.get("formName")) + attr("formKey", rec.get("formKey"))
                + attr("recordName", name) + attr("timezone", rec.get("timezone"));
    }

    private boolean matches(Rec rec, String question, String answer) throws IOException {
        if (question.isEmpty() || answer.isEmpty() || answer.equals("(All)") || answer.equals("$")) return true;
        String v;
        if (question.equals("@mobilenumber")) {
            Properties d = a.device(rec.get("mobileKey"));
            v = d == null ? "" : d.getProperty("mobileNumber", "");
        } else {
            v = rec.value(question);
        }
        if (answer.equals("(Blank)") || answer.equals("no media")) return v.isEmpty();
        if (Set.of("Image", "Audio", "Video", "Signature", "Drawing").contains(answer)) return !v.isEmpty();
        int d = answer.indexOf('$');
        if (d >= 0) {
            String lo = answer.substring(0, d), hi = answer.substring(d + 1);
            return !v.isEmpty() && (lo.isEmpty() || compare(v, lo) >= 0) && (hi.isEmpty() || compare(v, hi) <= 0);
        }
        return v.toLowerCase().contains(answer.toLowerCase());
    }

    /** Numbers by value; other text (ISO dates) on the bound's length, so a day bound takes the whole day. */
    private static int compare(String v, String bound) {
        try {
            return Double.compare(Double.parseDouble(v), Double.parseDouble(bound));
        } catch (NumberFormatException e) {
            return v.substring(0, Math.min(v.length(), bound.length())).compareTo(bound);
        }
    }

    private static boolean inRange(String date, String type, String range) {
        if (type.isEmpty() || type.equals("all")) return true;
        if (date.length() < 10) return false;
        String day = date.substring(0, 10);
        LocalDate today = LocalDate.now();
        switch (type) {
            case "today": return day.equals(today.toString());
            case "yesterday": return day.equals(today.minusDays(1).toString());
            case "this_week": return day.compareTo(today.with(DayOfWeek.MONDAY).toString()) >= 0 && day.compareTo(today.toString()) <= 0;
            case "this_month": return day.compareTo(today.withDayOfMonth(1).toString()) >= 0 && day.compareTo(today.toString()) <= 0;
            case "custom":
                int d = range.indexOf('$');
                if (d < 0) return true;
                String lo = range.substring(0, d), hi = range.substring(d + 1);
                return (lo.isEmpty() || compare(day, lo) >= 0) && (hi.isEmpty() || compare(day, hi) <= 0);
            default: return true;
        }
    }

    /** The record's xml; answers naming one of its media files become links to the file. */
    private Server.Reply record(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("mobileKey"));
        Rec rec = find(dev, r.p("id"));
        if (rec == null) return Server.text(404, "unknown record");
        String xml = fill(Server.read(new File(rec.dir, "data.xml")), r.p("mobileKey"), null);
        for (File f : Server.list(rec.dir)) {
            if (META.contains(f.getName())) continue;
            String link = RECORDS + "/media?id=" + enc(rec.id()) + "&amp;mobileKey=" + enc(r.p("mobileKey")) + "&amp;fileName=" + enc(f.getName());
            xml = xml.replace(">" + esc(f.getName()) + "<", ">" + link + "<");
        }
        return Server.xml(xml);
    }

    private Server.Reply media(Server.Request r) throws IOException {
        Rec rec = find(a.device(r.p("mobileKey")), r.p("id"));
        File f = rec == null ? null : Server.child(rec.dir, r.p("fileName"));
        if (f == null || !f.isFile() || META.contains(f.getName())) return Server.text(404, "unknown media");
        String type = Files.probeContentType(f.toPath());
        return new Server.Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    private Server.Reply getDataStatus(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("mobileKey"));
        Rec rec = find(dev, r.p("id"));
        if (rec == null) return Server.text(901, "record has been deleted");
        String key = dev == null ? "" : dev.getProperty("mobileKey");
        if (r.p("status").equals("Locked")) {
            if (!rec.get("lockedBy").isEmpty() && !rec.get("lockedBy").equals(key)) return Server.text(200, "Locked by another mobile");
            rec.p.setProperty("lockedBy", key);
        } else {
            rec.p.remove("lockedBy");
        }
        rec.save();
        rec.log(r);
        return Server.text(200, "Successful");
    }

    // ---- dispatches: records whose record.properties name the mobile in dispatchTo

    private static boolean dispatchedTo(Rec rec, Properties dev) {
        String to = rec.get("dispatchTo");
        return !to.isEmpty() && (to.equals(dev.getProperty("mobileKey")) || to.equals(dev.getProperty("mobileNumber")));
    }

    private Server.Reply dispatchList(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("id"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        boolean recall = r.p("recall").equals("true");
        StringBuilder b = new StringBuilder();
        for (Rec rec : recs(dev.getProperty("account"))) {
            if (!dispatchedTo(rec, dev)) continue;
            if (recall && !rec.get("recalledBy").isEmpty() && !rec.get("recallAcknowledged").equals("true")) {
                b.append("  <record").append(attr("id", rec.id())).append(attr("recalledBy", rec.get("recalledBy"))).append("/>\n");
            } else if (!recall && rec.get("recalledBy").isEmpty() && (rec.get("dispatchStatus").isEmpty() || rec.get("dispatchStatus").equals("Sent"))) {
                b.append("  <record").append(recordAttrs(rec, dev.getProperty("mobileKey"))).append(attr("startTime", rec.get("startTime")))
                        .append(attr("endTime", rec.get("endTime"))).append("/>\n");
            }
        }
        if (b.length() == 0) return Server.text(404, "no dispatches");
        return Server.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records>\n" + b + "</records>\n");
    }

    private Server.Reply dispatchStatus(Server.Request r) throws IOException {
        String id = r.p("id").isEmpty() ? r.p("reqID") : r.p("id");
        Rec rec = find(a.device(r.p("mobileKey")), id);
        if (rec == null) return Server.text(901, "record has been deleted");
        rec.log(r);
        String status = r.p("status").isEmpty() && !r.p("reqID").isEmpty() ? "Received" : r.p("status");
        if (!rec.get("recalledBy").isEmpty()) {
            if (!status.equals("Acknowledged")) {
                return Server.json(200, Server.map("errorcode", "988", "id", id, "recalledby", rec.get("recalledBy")));
            }
            rec.p.setProperty("recallAcknowledged", "true");
        } else if (!r.p("action").isEmpty()) {
            rec.p.setProperty("action." + r.p("field"), r.p("action") + (r.p("customStatus").isEmpty() ? "" : ":" + r.p("customStatus")));
        } else if (!status.isEmpty()) {
            rec.p.setProperty("dispatchStatus", status);
            rec.p.setProperty("dispatchStatusDate", Server.now());
        } else {
            return Server.text(400, "no status");
        }
        rec.save();
        return Server.text(200, "Successful");
    }

    // ---- retrieve (values of another form's record) and trends (earlier values of a field)

    private Server.Reply retrieve(Server.Request r) throws IOException {
        Properties dev = a.device(r.p("mobileKey"));
        if (dev == null) return Server.text(404, "unknown mobile key");
        boolean caseSensitive = r.p("isCaseSensitiveCmp").equals("true");
        Rec best = null;
        for (Rec rec : recs(dev.getProperty("account"))) {
            if (!complete(rec) || !rec.get("formKey").equals(r.p("lookupKey"))) continue;
            String v = rec.value(r.p("fieldName"));
            if (!(caseSensitive ? v.equals(r.p("fieldValue")) : v.equalsIgnoreCase(r.p("fieldValue")))) continue;
            int c = best == null ? 0 : rec.date("").compareTo(best.date(""));
            if (best == null || (r.p("isRetrieveOldestRecord").equals("true") ? c < 0 : c > 0)) best = rec;
        }
        if (best == null) return r.p("isAcceptNull").equals("true") ? Server.json(200, Server.map()) : Server.text(404, "no record");
        Map<String, Object> m = new LinkedHashMap<>();
        for (String f : r.p("detinationFields").split(",")) if (!f.trim().isEmpty()) m.put(f.trim(), best.value(f.trim()));
        return Server.json(200, m);
    }

    private Server.Reply trends(Server.Request r) throws IOException {
        String account = null;
        for (String acc : a.accountNames()) {
            for (Form f : forms(acc)) if (f.key.equals(r.p("id"))) account = acc;
        }
        if (account == null) return Server.text(404, "unknown form");
        double current;
        try {
            current = Double.parseDouble(r.p("trendsFieldVal"));
        } catch (NumberFormatException e) {
            return Server.text(400, "trendsFieldVal is not a number");
        }
        String dateField = r.p("trendingDateField"), before = norm(decode(r.p("trendingDateFieldVal")));
        List<Rec> prior = new ArrayList<>();
        for (Rec rec : recs(account)) {
            if (!complete(rec) || !rec.get("formKey").equals(r.p("id"))) continue;
            if (!r.p("projectKey").isEmpty() && !r.p("projectKey").equals(rec.get("projectId"))) continue;
            if (!r.p("keyField").isEmpty() && !rec.value(r.p("keyField")).equals(decode(r.p("keyFieldVal")))) continue;
            if (!before.isEmpty() && rec.date(dateField).compareTo(before) >= 0) continue;
            if (rec.value(r.p("trendsField")).matches("-?\\d+(\\.\\d+)?")) prior.add(rec);
        }
        prior.sort(Comparator.comparing((Rec rec) -> rec.date(dateField)).reversed());
        Map<String, Object> m = new LinkedHashMap<>();
        DateTimeFormatter out = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
        for (Rec rec : prior.subList(0, Math.min(prior.size(), Integer.parseInt("0" + r.p("recCount"))))) {
            double p = Double.parseDouble(rec.value(r.p("trendsField")));
            String date = rec.date(dateField);
            m.put(String.valueOf(m.size()), Server.map("date", date.length() == 19 ? LocalDateTime.parse(date).format(out) : date,
                    "prior", p, "diff", current - p, "diffPercen", p == 0 ? 0.0 : (current - p) / p * 100));
        }
        return Server.json(200, m);
    }

    // ---- helpers

    static Document parse(File f) {
        try {
            return f.exists() ? parse(Files.readAllBytes(f.toPath())) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static Document parse(byte[] xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return null;
        }
    }

    /** An instance the app keeps encrypted (hex of AES with its key file, -Dserver.cipherKey) as plain XML; as it came if not. */
    private static byte[] plain(byte[] hex) {
        try {
            byte[] key = Files.readAllBytes(Path.of(System.getProperty("server.cipherKey", "src/main/assets/cipher.cp")));
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c.doFinal(HexFormat.of().parseHex(new String(hex, StandardCharsets.US_ASCII).trim()));
        } catch (Exception e) {
            return hex;
        }
    }

    /** The first element named name, with or without a prefix. */
    private static Element first(Document d, String name) {
        NodeList all = d.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            String n = all.item(i).getNodeName();
            if (n.equals(name) || n.endsWith(":" + name)) return (Element) all.item(i);
        }
        return null;
    }

    private static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    /** An ISO date or date-time as yyyy-MM-ddTHH:mm:ss. */
    private static String norm(String d) {
        return d.length() == 10 ? d + "T00:00:00" : d.length() > 19 ? d.substring(0, 19) : d;
    }

    private static String decode(String s) {
        return s.contains("%") ? URLDecoder.decode(s, StandardCharsets.UTF_8) : s;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + esc(value == null ? "" : value) + "\"";
    }
}
