package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the KNTerm business server (not the real server): the JDK's HTTP server over an
 * in-memory H2 database made from schema.sql and data.sql in this folder.
 *
 * POST /common/direct.jsp runs the SQL files named by its query fields (query/...sql in this
 * folder), in order and in one transaction, binding each :name to the request's field of that
 * name; a field sent n times runs a statement n times. A file's "--// a:b | c:d" line is the
 * header row of its answers ("--list// ..." of those with other than one row) and "--empty: text"
 * the error given when a select finds no row. method=param answers a program's .params and .columns files, method=get a layout file,
 * query=title the server's name. GET serves main.png, img/ and, from the files folder, the
 * app file (resuming from Old-Content-Length); POST /Upload keeps a multipart file in upload/.
 */
public class BusinessServer {
    static final char RS = '\u001e', FS = '\u001c';
    static final String NAME = "KNTerm 서버";
    private static final AtomicInteger instances = new AtomicInteger();
    private final HttpServer http;
    private final Connection db;
    private final Path root, files;

    public BusinessServer(int port, Path root, Path files) throws Exception {
        this.root = root;
        this.files = files;
        db = DriverManager.getConnection("jdbc:h2:mem:knterm" + instances.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        for (String file : new String[]{"schema.sql", "data.sql"}) {
            for (String sql : statements(read(root.resolve(file)))) {
                try (Statement st = db.createStatement()) {
                    st.execute(sql);
                }
            }
        }
        db.setAutoCommit(false);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/common/direct.jsp", this::direct);
        http.createContext("/Upload", this::upload);
        http.createContext("/", this::file);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Connection db() {
        return db;
    }

    public void stop() throws SQLException {
        http.stop(0);
        db.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        Path root = Paths.get("stubs/server");
        new BusinessServer(port, root, root);
        System.out.println(NAME + " on 127.0.0.1:" + port);
    }

    static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /** The file's statements, without their comment lines. */
    static List<String> statements(String text) {
        List<String> list = new ArrayList<>();
        for (String s : text.split(";\\s*(\\r?\\n|$)")) {
            String sql = s.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (sql.length() > 0) list.add(sql);
        }
        return list;
    }

    private void direct(HttpExchange ex) throws IOException {
        LinkedHashMap<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int e = pair.indexOf('=');
            if (e <= 0) continue;
            String key = URLDecoder.decode(pair.substring(0, e), StandardCharsets.UTF_8);
            form.computeIfAbsent(key, k -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
        }
        List<String> queries = form.getOrDefault("query", new ArrayList<>());
        String method = form.containsKey("method") ? form.get("method").get(0) : "";
        String answer;
        try {
            if (queries.size() == 1 && queries.get(0).equals("title")) {
                answer = "@" + NAME;
            } else if (method.equals("get")) {
                answer = read(root.resolve(queries.get(0)));
            } else if (method.equals("param")) {
                String program = queries.get(0).replaceAll("\\.sql$", "");
                Path params = root.resolve(program + ".params"), columns = root.resolve(program + ".columns");
                answer = Files.exists(params) ? read(params).trim() + RS : "";
                if (Files.exists(columns)) answer += String.join(String.valueOf(FS), read(columns).trim().split("\\r?\\n"));
            } else {
                answer = run(queries, form);
            }
        } catch (IOException e) {
            answer = RS + "파일이 없습니다: " + e.getMessage();
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the files in one transaction; the last statement's result is the answer. */
    private synchronized String run(List<String> queries, LinkedHashMap<String, List<String>> form) throws IOException {
        String answer = "[{code:1}]";
        boolean select = true;
        try {
            for (String query : queries) {
                String text = read(root.resolve(query.startsWith("query/") ? query : "query/" + query));
                Matcher h = Pattern.compile("(?m)^--(list)?//(.*)$").matcher(text), e = Pattern.compile("(?m)^--empty:(.*)$").matcher(text);
                String header = h.find() ? h.group(2) : null, empty = e.find() ? e.group(1).trim() : null;
                boolean listOnly = header != null && h.group(1) != null;
                int changed = 0;
                for (String sql : statements(text)) {
                    List<String> names = new ArrayList<>();
                    String bound = bind(sql, names);
                    int times = 1;
                    for (String name : names) times = Math.max(times, form.getOrDefault(name, List.of("")).size());
                    select = bound.toLowerCase(Locale.ROOT).startsWith("select");
                    for (int i = 0; i < times; i++) {
                        try (PreparedStatement st = db.prepareStatement(bound)) {
                            for (int k = 0; k < names.size(); k++) {
                                List<String> values = form.getOrDefault(names.get(k), List.of(""));
                                st.setString(k + 1, values.get(Math.min(i, values.size() - 1)));
                            }
                            if (st.execute()) {
                                List<String> rows = table(st.getResultSet());
                                if (rows.size() == 3 && empty != null) {
                                    db.rollback();
                                    return RS + empty;
                                }
                                if (header != null && !(listOnly && rows.size() == 4)) rows.add(0, "//" + String.join(String.valueOf(FS), header.trim().split("\\s*\\|\\s*")));
                                answer = String.join(String.valueOf(RS), rows);
                            } else {
                                changed += st.getUpdateCount();
                                answer = "[{code:1,cnt:" + changed + "}]";
                            }
                        }
                    }
                }
            }
            db.commit();
            return answer;
        } catch (SQLException e) {
            try {
                db.rollback();
            } catch (SQLException ignored) {
            }
            String message = e.getMessage().split("[;\\n]")[0].replace("\"", "'");
            return select ? RS + message : "[{code:0,msg:\"" + message + "\"}]";
        }
    }

    /** Puts ? for each :name outside quotes and lists the names in order. */
    static String bind(String sql, List<String> names) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (!quoted && c == ':' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int j = i + 1;
                while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) j++;
                names.add(sql.substring(i + 1, j));
                out.append('?');
                i = j - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The names, the types, the sizes, then the data rows, cells joined by FS. */
    static List<String> table(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> rows = new ArrayList<>();
        String[] names = new String[md.getColumnCount()], types = new String[names.length], sizes = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            types[i] = md.getColumnTypeName(i + 1);
            sizes[i] = String.valueOf(md.getColumnDisplaySize(i + 1));
        }
        rows.add(String.join(String.valueOf(FS), names));
        rows.add(String.join(String.valueOf(FS), types));
        rows.add(String.join(String.valueOf(FS), sizes));
        while (rs.next()) {
            String[] cells = new String[names.length];
            for (int i = 0; i < names.length; i++) cells[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
            rows.add(String.join(String.valueOf(FS), cells));
        }
        return rows;
    }

    /** Keeps the multipart's file whole in upload/ under the name it was sent with. */
    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String head = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("filename=\"([^\"/\\\\]+)\"").matcher(head);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, boundary, start);
        if (!name.find() || start < 4 || end < 0) {
            send(ex, 400, "bad upload".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path dir = files.resolve("upload");
        Files.createDirectories(dir);
        Files.write(dir.resolve(name.group(1)), java.util.Arrays.copyOfRange(body, start, end));
        send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * main.png and img/ from this folder; anything else from download/ in the files folder, the
     * rest of it from Old-Content-Length when that is inside the file.
     */
    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Path path = name.equals("main.png") || name.startsWith("img/") ? root.resolve(name) : files.resolve("download").resolve(name);
        if (name.contains("..") || !Files.isRegularFile(path)) {
            send(ex, 404, new byte[0]);
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(Files.getLastModifiedTime(path).toMillis())));
        long size = Files.size(path), from = 0;
        String old = ex.getRequestHeaders().getFirst("Old-Content-Length");
        if (old != null && Long.parseLong(old.trim()) < size) from = Long.parseLong(old.trim());
        byte[] data = new byte[(int) (size - from)];
        try (RandomAccessFile f = new RandomAccessFile(path.toFile(), "r")) {
            f.seek(from);
            f.readFully(data);
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else {
            send(ex, 200, data);
        }
    }

    static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
