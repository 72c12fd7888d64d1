/*
 * Stand-in for the SDK's backend (not the real server): a MockWebServer on 127.0.0.1 that the
 * tests and the example start in-process. Each area installs its own routes; every answer uses
 * the server's envelope {"code":..,"msg":..,"data":..}.
 */
package com.dalterio.stub.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.dalterio.framework.request.RequestParams;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * start installs each area's routes into one shared route table and state map, then sets the
 * dispatcher and opens the port. Every request is recorded under its encoded path before any
 * lookup, so requests() also lists calls that got a 404. An exact path wins over its parent "/"
 * route, and an exception thrown by a handler comes back as a 500 envelope.
 */
public class StubServer {

    /** The port that base_url in assets/rsdk_config.properties names. */
    public static final int PORT = 18080;

    public interface Route {
        MockResponse handle(Call call) throws Exception;
    }

    /** One request, with its form body and query read into params. */
    public static class Call {
        public final RecordedRequest request;
        public final Map<String, String> params = new HashMap<>();

        Call(RecordedRequest request) {
            this.request = request;
            HttpUrl url = request.getRequestUrl();
            for (String name : url.queryParameterNames()) {
                params.put(name, url.queryParameter(name));
            }
            String body = request.getBody().clone().readUtf8();
            String type = request.getHeader("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        params.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                    }
                }
            }
        }

        public String param(String key) {
            return params.get(key);
        }
    }

    public final Map<String, Object> state = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, List<Call>> calls = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();

    public static StubServer start() {
        StubServer s = new StubServer();
        LoginRoutes.install(s);
        RealNameRoutes.install(s);
        OnlineRoutes.install(s);
        MsdkRoutes.install(s);
        ServiceRoutes.install(s);
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.dispatchCall(request);
            }
        });
        try {
            s.server.start(InetAddress.getByName("127.0.0.1"), PORT);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start on port " + PORT, e);
        }
        return s;
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    /** The app key the game ships (assets/rsdk_config.properties): signs and encrypts as the SDK does. */
    public static String appKey() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/rsdk_config.properties")) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("app settings asset not readable", e);
        }
        return p.getProperty("app_key", "");
    }

    /** A path ending in "/" also serves the paths directly below it that have no route of their own. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A route that refuses calls whose sign is not the one RequestParams.signParams makes with the app key. */
    public void signedRoute(String path, final Route route) {
        final String appKey = appKey();
        route(path, new Route() {
            @Override
            public MockResponse handle(Call call) throws Exception {
                HashMap<String, String> params = new HashMap<>(call.params);
                String sign = params.remove("sign");
                if (sign == null || !sign.equals(RequestParams.computeSign(params, appKey))) {
                    return fail(4000, "sign error");
                }
                return route.handle(call);
            }
        });
    }

    /** The calls recorded for a path, oldest first. */
    public List<Call> requests(String path) {
        List<Call> list = calls.get(path);
        return list == null ? new ArrayList<Call>() : new ArrayList<>(list);
    }

    private MockResponse dispatchCall(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Call call = new Call(request);
        List<Call> list = calls.get(path);
        if (list == null) {
            list = new java.util.concurrent.CopyOnWriteArrayList<>();
            calls.put(path, list);
        }
        list.add(call);
        Route route = routes.get(path);
        if (route == null) {
            route = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
        }
        if (route == null) {
            return fail(404, "no route " + path);
        }
        try {
            return route.handle(call);
        } catch (Exception e) {
            return fail(500, String.valueOf(e));
        }
    }

    public static MockResponse ok(Object data) {
        return envelope(200, "ok", data);
    }

    public static MockResponse fail(int code, String msg) {
        return envelope(code, msg, null);
    }

    public static MockResponse raw(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse envelope(int code, String msg, Object data) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("code", code);
            jo.put("msg", msg);
            jo.put("data", data == null ? JSONObject.NULL : data);
            return raw(jo.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
