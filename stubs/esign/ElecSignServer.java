/*
 * Stand-in of the remote e-sign service, not the service itself: a small HTTP server on 127.0.0.1
 * that keeps contracts in memory and answers ElecSignHelper's calls under its base path. It knows
 * each signing subject's kdAppId and uuid, checks every call's sign with that uuid (AES as in
 * kd.bos.util.AESUtils) and answers {code, msg, data}, code "0" for success. It seals nothing: the
 * signed file that it serves is the file that was uploaded.
 *
 * Start: java esign.ElecSignServer <port> <base path> <kdAppId>=<uuid> ...
 */
package esign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.util.AESUtils;

public class ElecSignServer {
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, String> uuids;
    private final Map<String, Contract> contracts = new ConcurrentHashMap<>();
    private final List<JSONObject> smsSent = new ArrayList<>();

    private static class Contract {
        private final byte[] file;
        private JSONObject handSign;
        private boolean revoked;

        private Contract(byte[] file) {
            this.file = file;
        }
    }

    private ElecSignServer(int port, String basePath, Map<String, String> uuids) throws IOException {
        this.uuids = uuids;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
        server.createContext(basePath + "/api/contract/", exchange -> {
            JSONObject answer;
            try {
                answer = answer(exchange);
            } catch (RuntimeException e) {
                answer = result("1050", String.valueOf(e.getMessage()), null);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            reply(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(basePath + "/download/", exchange -> {
            Contract contract = contracts.get(decode(exchange.getRequestURI().getRawPath().substring(basePath.length() + 10)));
            boolean found = contract != null && !contract.revoked;
            reply(exchange, found ? 200 : 404, found ? contract.file : new byte[0]);
        });
        server.start();
    }

    /**
     * Starts the service; port 0 takes a free port.
     */
    public static ElecSignServer start(int port, String basePath, Map<String, String> uuids) throws IOException {
        return new ElecSignServer(port, basePath, uuids);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What toHandSign recorded for a contract: its userIds and notifyUrl.
     */
    public JSONObject getHandSign(String kdAppId, String contractNo) {
        return contracts.get(kdAppId + "/" + contractNo).handSign;
    }

    /**
     * The messages sent by sms: userId, url and message.
     */
    public List<JSONObject> getSmsSent() {
        return smsSent;
    }

    private JSONObject answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String uuid = uuids.get(query.get("kdAppId"));
        if (uuid == null) {
            return result("1001", "unknown kdAppId", null);
        }
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, byte[]> parts = new HashMap<>();
        String sign;
        if ("upload".equals(action)) {
            parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            sign = parts.containsKey("sign") ? decode(new String(parts.get("sign"), StandardCharsets.UTF_8)) : null;
        } else if ("refresh".equals(action)) {
            sign = query.get("sign");
        } else {
            sign = decode(JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getString("sign"));
        }
        JSONObject biz = decrypt(sign, uuid);
        if (biz == null || !biz.getString("nonce").equals(query.get("nonce"))) {
            return result("1002", "bad sign", null);
        }
        JSONObject data = biz.getJSONObject("data");
        if ("sms".equals(action)) {
            smsSent.add(data);
            return result("0", "sent", null);
        }
        String key = query.get("kdAppId") + "/" + data.getString("contractNo");
        if ("upload".equals(action)) {
            contracts.put(key, new Contract(parts.get("file")));
            return result("0", "uploaded", null);
        }
        Contract contract = contracts.get(key);
        if (contract == null || contract.revoked) {
            return result("1003", contract == null ? "unknown contract" : "contract revoked", null);
        }
        switch (action) {
            case "toHandSign":
                contract.handSign = data;
                return result("0", "ready to sign", null);
            case "getHandSignURL":
                JSONObject link = new JSONObject();
                link.put("handSignUrl", baseUrl + "/sign/" + encode(key) + "?userIds=" + encode(String.valueOf(data.get("userIds"))));
                return result("0", "ok", link);
            case "refresh":
                JSONObject sealInfo = new JSONObject();
                sealInfo.put("downloadUrl", baseUrl + "/download/" + encode(query.get("kdAppId")) + "/" + encode(data.getString("contractNo")));
                JSONObject seal = new JSONObject();
                seal.put("sealInfo", sealInfo);
                JSONArray seals = new JSONArray();
                seals.add(seal);
                return result("0", "ok", seals);
            case "cancel":
                contract.revoked = true;
                return result("0", "revoked", null);
            default:
                return result("1004", "unknown call " + action, null);
        }
    }

    private static JSONObject decrypt(String sign, String uuid) {
        try {
            return JSON.parseObject(AESUtils.decrypt(sign, Base64.getEncoder().encodeToString(uuid.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject result(String code, String msg, Object data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    /**
     * The parts of a multipart/form-data body by name; bytes pass through ISO-8859-1 unchanged.
     */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=([^;]*).*", "$1");
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headEnd > 0 && name.find() && name.start() < headEnd) {
                parts.put(name.group(1), part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return text == null ? null : URLDecoder.decode(text, "UTF-8");
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> uuids = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            uuids.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println("e-sign stand-in at " + start(Integer.parseInt(args[0]), args[1], uuids).getBaseUrl());
    }
}
