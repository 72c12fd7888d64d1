/*
 * Stand-in for the SDK backend's service endpoints (not the real server): tracking events and
 * error reports (kept by StubServer.requests for assertions), translation over a tiny word table
 * with script-based language detection, pay orders, which billing always leaves unpaid, and the
 * pages the SDK opens (/page/<name>: a plain HTML page titled with its name, or a small PNG icon).
 */
package com.dalterio.stub.server;

import android.text.TextUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONObject;

/**
 * Each route reads its parameters from the call and answers in StubServer's envelope, except
 * /page/, which returns raw HTML or a 48-pixel PNG drawn fresh on each request. Translation swaps
 * a text only when the trimmed text equals an entry in the source language's column, ignoring
 * case, and otherwise returns it unchanged.
 */
final class ServiceRoutes {

    private static final List<String> LANGS = Arrays.asList("zh", "en", "ja", "ko");
    /** One row per word, columns in LANGS order. */
    private static final String[][] WORDS = {
            {"你好", "hello", "こんにちは", "안녕하세요"},
            {"谢谢", "thank you", "ありがとう", "감사합니다"},
            {"再见", "goodbye", "さようなら", "안녕히 가세요"},
            {"游戏", "game", "ゲーム", "게임"},
    };

    static void install(final StubServer s) {
        s.route("/track/event", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) {
                return TextUtils.isEmpty(c.param("event")) ? StubServer.fail(4001, "no event") : StubServer.ok(null);
            }
        });
        s.route("/track/error", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                return StubServer.ok(new JSONObject().put("id", "E" + s.requests("/track/error").size()));
            }
        });
        s.route("/translate/text", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                String text = c.param("text");
                String from = TextUtils.isEmpty(c.param("from")) ? detect(text) : c.param("from");
                int f = LANGS.indexOf(from), t = LANGS.indexOf(c.param("to"));
                if (f < 0 || t < 0) {
                    return StubServer.fail(4002, "unsupported language");
                }
                for (String[] row : WORDS) {
                    if (row[f].equalsIgnoreCase(text.trim())) {
                        text = row[t];
                        break;
                    }
                }
                return StubServer.ok(new JSONObject().put("text", text).put("from", from));
            }
        });
        s.route("/translate/detect", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                String lang = detect(c.param("text"));
                return lang == null ? StubServer.fail(4003, "unknown language") : StubServer.ok(new JSONObject().put("language", lang));
            }
        });
        s.route("/translate/support", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                boolean support = LANGS.contains(c.param("from")) && LANGS.contains(c.param("to"));
                return StubServer.ok(new JSONObject().put("support", support));
            }
        });
        s.route("/pay/order", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                JSONObject order = new JSONObject(c.param("trade_data"));
                if (order.optDouble("money", 0) <= 0 || TextUtils.isEmpty(order.optString("order_no"))) {
                    return StubServer.fail(4001, "订单参数错误");
                }
                return StubServer.ok(new JSONObject().put("order_no", "R" + System.nanoTime()).put("pay_state", 0));
            }
        });
        s.route("/page/", new StubServer.Route() {
            public MockResponse handle(StubServer.Call c) throws Exception {
                String name = c.request.getRequestUrl().pathSegments().get(1);
                if (name.endsWith(".png")) {
                    BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = icon.createGraphics();
                    g.setColor(new Color(0x31A6D2));
                    g.fillOval(0, 0, 48, 48);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(icon, "png", out);
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
                }
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<!DOCTYPE html><html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>");
            }
        });
    }

    /** The language of the first letter whose script tells it, else null. */
    static String detect(String text) {
        for (char ch : (text == null ? "" : text).toCharArray()) {
            if (ch >= 0xAC00 && ch <= 0xD7AF) return "ko";
            if (ch >= 0x3040 && ch <= 0x30FF) return "ja";
            if (ch >= 0x4E00 && ch <= 0x9FFF) return "zh";
            if (Character.isLetter(ch) && ch < 0x250) return "en";
        }
        return null;
    }
}
