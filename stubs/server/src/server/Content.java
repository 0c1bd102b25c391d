// Stand-in for the app's server (not the maker's code): part of the local replacement in stubs/server, see its README (Content).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** GPS, geofence and status rows, support logs, help links, slides, white-label settings, Geotab users, static files. */
final class Content {
    private final Server s;
    private final Accounts a;

    Content(Server s, Accounts a) {
        this.s = s;
        this.a = a;
    }

    void routes(Map<String, Server.Handler> r) {
        r.put("/submissionGPS", rows("gps", "xml_submission_file", true));
        r.put("/submissionGeofences", rows("geofences", "xml_submission_file_for_geofences", false));
        r.put("/submissionStatusToGPS", rows("statuses", "xml_submission_file_for_status_to_gps", false));
        r.put("/submissionlog", this::log);
        r.put("/settinginfo", q -> link("settinginfo-" + q.p("DeviceType") + "-" + q.p("Kind")));
        r.put("/videogetstarted", q -> link("videogetstarted"));
        r.put("/mdtadmin/mdtadminsetting", this::slides);
        r.put("/WhiteLableServlet", this::whiteLabel);
        r.put("/geotab/auth", this::geotab);
    }

    /** Each element under the uploaded xml's root becomes a row of <folder>/<mobileKey>.csv. */
    private Server.Handler rows(String folder, String part, boolean checksum) {
        return r -> {
            Properties dev = a.device(r.p("id"));
            byte[] xml = r.files.get(part);
            Document doc = xml == null ? null : Records.parse(xml);
            if (dev == null || doc == null) return Server.text(922, "not stored");
            if (checksum && !r.p("checksum").isEmpty() && !r.p("checksum").replaceAll("\\.0$", "").equals(String.valueOf(xml.length))) {
                return Server.text(400, "checksum does not match");
            }
            File csv = Server.child(new File(s.store, folder), dev.getProperty("mobileKey") + ".csv");
            List<String> header = csv.exists() ? Arrays.asList(Files.readAllLines(csv.toPath()).get(0).split(",")) : null;
            StringBuilder b = new StringBuilder();
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                if (header == null) {
                    header = new ArrayList<>();
                    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) header.add(c.getNodeName());
                    b.append(String.join(",", header)).append('\n');
                }
                String sep = "";
                for (String col : header) {
                    org.w3c.dom.NodeList v = ((Element) n).getElementsByTagName(col);
                    String val = v.getLength() == 0 ? "" : v.item(0).getTextContent().trim();
                    b.append(sep).append(val.matches(".*[,\"\n].*") ? "\"" + val.replace("\"", "\"\"") + "\"" : val);
                    sep = ",";
                }
                b.append('\n');
            }
            csv.getParentFile().mkdirs();
            Files.writeString(csv.toPath(), b, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return Server.text(201, "Stored");
        };
    }

    private Server.Reply log(Server.Request r) throws IOException {
        byte[] file = r.files.get("log_submission_file");
        if (file == null) return Server.text(400, "no log_submission_file");
        String key = Server.newKey("L");
        File dir = new File(s.store, "logs/" + key);
        Server.write(Server.child(dir, r.fileNames.getOrDefault("log_submission_file", "log")), file);
        Properties info = new Properties();
        info.putAll(r.params);
        info.setProperty("received", Server.now());
        Server.save(new File(dir, "info.properties"), info);
        return Server.json(200, Server.map("clientLogKey", key));
    }

    private Server.Reply link(String name) throws IOException {
        File f = Server.child(new File(s.store, "links"), name + ".txt");
        return f.exists() ? Server.text(200, Server.read(f).trim()) : Server.text(404, "no link " + name);
    }

    /** The version of a slide set, or its images as lines "name,,order,,link" (none: version 0, no lines). */
    private Server.Reply slides(Server.Request r) {
        if (!"MOBILE_LOAD".equals(r.p("fnId"))) return Server.text(400, "unknown fnId");
        String lang = new File(r.p("LANG")).getName(), type = new File(r.p("TYPE")).getName();
        List<File> images = new ArrayList<>();
        for (File f : Server.list(new File(s.store, "static/slides/" + lang + "/" + type))) if (f.isFile()) images.add(f);
        if (r.params.containsKey("GET_VERSION")) {
            long v = 0;
            for (File f : images) v = Math.max(v, f.lastModified() / 1000);
            return Server.text(200, String.valueOf(v));
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            String name = images.get(i).getName();
            b.append(name).append(",,").append(i + 1).append(",,https://slides.example/slides/").append(Records.enc(lang))
                    .append('/').append(Records.enc(type)).append('/').append(Records.enc(name)).append('\n');
        }
        return Server.text(200, b.toString());
    }

    private Server.Reply whiteLabel(Server.Request r) throws IOException {
        File f = Server.child(new File(s.store, "whitelabel"), r.p("appName") + ".json");
        return f.exists() ? Server.json(200, Json.parse(Server.read(f))) : Server.text(404, "no white-label settings");
    }

    private Server.Reply geotab(Server.Request r) throws IOException {
        Map<String, Object> j = r.json();
        String user = Json.text(j, "userName"), db = Json.text(j, "database");
        Properties users = Server.load(new File(s.store, "geotab/users.properties"));
        if (user.isEmpty() || !Json.text(j, "password").equals(users.getProperty(db + "/" + user))) {
            return Server.json(401, Server.map("message", "Incorrect login credentials"));
        }
        return Server.json(200, Server.map("credentials", Server.map("userName", user, "database", db, "sessionId", Server.newKey("S")),
                "path", "ThisServer"));
    }

    /** Any other path: a file under store/static (branding images, slides). */
    Server.Reply file(Server.Request r) throws IOException {
        Path base = new File(s.store, "static").toPath().toAbsolutePath().normalize();
        Path p = base.resolve(r.path.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(base) || !Files.isRegularFile(p)) return Server.text(404, "not found: " + r.path);
        String type = Files.probeContentType(p);
        return new Server.Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(p));
    }
}
