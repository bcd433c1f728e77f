package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calmera.study.ai.net.TokenInterceptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the API server behind the base URL, which no registry serves; written from the
 * plug-in's callers. It listens on 127.0.0.1 at the port it is given (0: any free one). Users are
 * found by the token header; a user starts unpaid, and only a caller's own setSubjectCount or
 * setSubjectEndTime gives recognitions. An uploaded screenshot is read by Tesseract (Debian's
 * tesseract-ocr and tesseract-ocr-chi-sim) and matched against questions.json.
 */
public class ApiServer implements AutoCloseable {

    public static final class User {
        final long id;
        final String username;
        private int subjectCount;
        private Long subjectEndTime;

        User(long id, String username) {
            this.id = id;
            this.username = username;
        }

        public synchronized void setSubjectCount(int subjectCount) {
            this.subjectCount = subjectCount;
        }

        public synchronized void setSubjectEndTime(long epochMillis) {
            this.subjectEndTime = epochMillis;
        }
    }

    private interface Route {
        Object answer(User user, HttpExchange exchange) throws Exception;
    }

    /** The feedback posted to /client/subject/issue/add, in order. */
    public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final List<JSONObject> questions;
    private final Path uploads;
    private final HttpServer server;

    public ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/questions.json")) {
            questions = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), JSONObject.class);
        }
        uploads = Files.createTempDirectory("uploads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/client/user/info", exchange -> reply(exchange, this::userInfo));
        server.createContext("/client/ocr/1", exchange -> reply(exchange, this::ocr));
        server.createContext("/client/subject/issue/add", exchange -> reply(exchange, this::addIssue));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public User addUser(String token, String username) {
        User user = new User(users.size() + 1, username);
        users.put(token, user);
        return user;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void reply(HttpExchange exchange, Route route) throws IOException {
        JSONObject body = new JSONObject();
        User user = users.get(String.valueOf(exchange.getRequestHeaders().getFirst(TokenInterceptor.HEADER)));
        if (user == null) {
            body.put("code", 401);
            body.put("msg", "未登录");
        } else {
            try {
                body.put("data", route.answer(user, exchange));
                body.put("code", 20000);
            } catch (IllegalArgumentException e) {
                body.put("code", 400);
                body.put("msg", e.getMessage());
            } catch (Exception e) {
                body.put("code", 500);
                body.put("msg", String.valueOf(e));
            }
        }
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object userInfo(User user, HttpExchange exchange) {
        JSONObject data = new JSONObject();
        synchronized (user) {
            data.put("id", user.id);
            data.put("username", user.username);
            data.put("subjectCount", user.subjectCount);
            data.put("subjectEndTime", user.subjectEndTime);
        }
        return data;
    }

    private Object ocr(User user, HttpExchange exchange) throws Exception {
        byte[] image = filePart(exchange);
        JSONObject data = new JSONObject();
        synchronized (user) {
            boolean timed = user.subjectEndTime != null && user.subjectEndTime > System.currentTimeMillis();
            if (!timed && user.subjectCount <= 0) {
                data.put("code", 2);
                data.put("subjectCount", 0);
                data.put("items", new JSONArray());
                return data;
            }
            Path file = Files.write(uploads.resolve(UUID.randomUUID() + ".jpg"), image);
            List<JSONObject> items = match(tesseract(file));
            if (!timed) {
                user.subjectCount--;
            }
            data.put("code", 1);
            data.put("items", items);
            data.put("imageUrl", file.toUri().toString());
            data.put("subjectCount", timed ? 999 : user.subjectCount);
            if (!items.isEmpty()) {
                JSONObject best = new JSONObject();
                best.put("title", items.get(0).getString("title"));
                best.put("answer", items.get(0).getString("answer"));
                data.put("ocrResult", best);
            }
        }
        return data;
    }

    private Object addIssue(User user, HttpExchange exchange) throws IOException {
        JSONObject issue = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (issue == null || issue.getString("imageUrl") == null) {
            throw new IllegalArgumentException("imageUrl不能为空");
        }
        feedback.add(issue);
        return null;
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("缺少文件");
        }
        // ISO-8859-1 maps each byte to one char and back, so the image bytes survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
                return part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IllegalArgumentException("缺少文件");
    }

    private static String tesseract(Path image) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", image.toString(), "stdout", "-l", "chi_sim")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return text;
    }

    /** The questions whose titles the text holds, best first: at least 60% of a title's pairs of characters. */
    private List<JSONObject> match(String text) {
        Set<String> seen = pairs(text);
        Map<JSONObject, Double> scores = new IdentityHashMap<>();
        for (JSONObject question : questions) {
            Set<String> wanted = pairs(question.getString("title").replaceFirst("^\\d+、", ""));
            double score = (double) wanted.stream().filter(seen::contains).count() / wanted.size();
            if (score >= 0.6) {
                scores.put(question, score);
            }
        }
        List<JSONObject> items = new ArrayList<>(scores.keySet());
        items.sort(Comparator.<JSONObject, Double>comparing(scores::get).reversed());
        return items;
    }

    private static Set<String> pairs(String text) {
        String letters = text.replaceAll("[^\\p{L}\\p{N}]", "");
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i + 1 < letters.length(); i++) {
            pairs.add(letters.substring(i, i + 2));
        }
        return pairs;
    }
}
