/*
 * handle merges query-string and form-body parameters, with the body winning on a clash, and
 * dispatches on the path after /service/. Other actions get 404, while an unknown circle or
 * refused input gets 400 with the exception text. Topic pages list the newest createDate first,
 * with 1-based page numbers. Handlers and circle() synchronize on the server object. The proxy
 * properties are JVM-wide, so the last server created receives all requests.
 */
package com.garnevio.shouqilianmeng.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the forum's web service: a loopback HTTP server holding circles, members and
 * topics in memory, seeded from a JSON data file (see the README). It sets
 * http.proxyHost/http.proxyPort, so the app's URLs (http://app.example/service/...) reach it.
 */
public class ForumServer {
    private static final String ROW_DEFAULTS = "{authstrCount:0, topicUserHead:'', topicReplyCount:0,"
            + " praise:false, topicImg:'', praisecount:0, custIdentity:'', topicClassifyStr:''}";

    private final JSONArray circles;
    private final HttpServer server;

    public ForumServer(String dataFile) throws IOException, JSONException {
        circles = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8)).getJSONArray("circles");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/service/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject circle(String sessionID) throws JSONException {
        for (int i = 0; i < circles.length(); i++) {
            if (circles.getJSONObject(i).getString("sessionID").equals(sessionID)) {
                return circles.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("unknown circle " + sessionID);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
        params.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String body = "";
        try {
            switch (exchange.getRequestURI().getPath().substring("/service/".length())) {
                case "bBSSessionAction!datagridUI.action":
                    body = circlesOf(params.get("categoryID"));
                    break;
                case "bBSTopicAction!bbsTopicGridUI.action":
                    body = topicPage(params);
                    break;
                case "bBSTopicAction!addMobile.action":
                    addTopic(params);
                    break;
                case "bBSSessionAction!deleteCircleRelation.action":
                    leave(params);
                    break;
                default:
                    status = 404;
            }
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private String circlesOf(String categoryID) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < circles.length(); i++) {
            JSONObject circle = circles.getJSONObject(i);
            if (circle.getString("categoryID").equals(categoryID)) {
                rows.put(new JSONObject().put("sessionName", circle.getString("sessionName"))
                        .put("statement", circle.getString("statement"))
                        .put("sessionID", circle.getString("sessionID")));
            }
        }
        return new JSONObject().put("rows", rows).toString();
    }

    // topicID is the circle's id and the topic's place in it; ties in createDate go to the later one
    private String topicPage(Map<String, String> params) throws JSONException {
        JSONArray topics = circle(params.get("sessionID")).getJSONArray("topics");
        int page = Integer.parseInt(params.get("page"));
        int size = Integer.parseInt(params.get("rows"));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = topics.length() - 1; i >= 0; i--) {
            JSONObject topic = topics.getJSONObject(i);
            JSONObject row = new JSONObject(ROW_DEFAULTS);
            for (Iterator<String> keys = topic.keys(); keys.hasNext();) {
                String key = keys.next();
                row.put(key, topic.get(key));
            }
            rows.add(row.put("topicID", params.get("sessionID") + "-" + (i + 1))
                    .put("createDateStr", topic.getString("createDate").substring(5, 16)));
        }
        rows.sort(Comparator.comparing((JSONObject row) -> row.optString("createDate")).reversed());
        return new JSONObject().put("total", rows.size()).put("rows", new JSONArray(rows.subList(
                Math.min((page - 1) * size, rows.size()), Math.min(page * size, rows.size())))).toString();
    }

    private void addTopic(Map<String, String> params) throws JSONException {
        JSONObject circle = circle(params.get("sessionID"));
        if (params.getOrDefault("title", "").isEmpty() || params.getOrDefault("content", "").isEmpty()) {
            throw new IllegalArgumentException("title and content are needed");
        }
        circle.getJSONArray("topics").put(new JSONObject()
                .put("title", params.get("title"))
                .put("content", params.get("content"))
                .put("author", params.get("author"))
                .put("topicUserID", params.get("topicUserID"))
                .put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    private void leave(Map<String, String> params) throws JSONException {
        JSONArray members = circle(params.get("sessionID")).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getString(i).equals(params.get("userID"))) {
                members.remove(i);
                return;
            }
        }
        throw new IllegalArgumentException(params.get("userID") + " is not a member");
    }
}
