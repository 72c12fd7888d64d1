/*
 * Tests how RequestParams signs parameter maps and builds signed URLs, running under Robolectric.
 * setUp stores a role id, role name and server id in AccountPrefs, and buildRoleInfoUrl later
 * reads them back. The md5 helper recomputes digests on its own, so each expected sign is built
 * apart from RequestParams. The query helper splits a built URL back into decoded parameters.
 */
package com.dalterio.framework.request;

import android.content.Context;
import android.net.Uri;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.config.UrlConfig;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.msdk.model.MAppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MAppConfig.initConfig(context);
        AccountPrefs.setRoleId(context, "r1");
        // The role name holds non-ASCII text and a space, so the round trip through encryption and
        // the URL checks that both survive intact.
        AccountPrefs.setRoleName(context, "勇者 一号");
        AccountPrefs.setServerId(context, "s9");
    }

    /**
     * Returns the digest as 32 lowercase hex digits. BigInteger(1, d) reads the bytes as a
     * positive number, and %032x puts back the leading zeros that BigInteger drops: a digest
     * starting with byte 0x0f would otherwise print only 31 characters.
     */
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * Uri.getQueryParameter gives the decoded value, so the tests compare plain text and never
     * percent escapes.
     */
    private static HashMap<String, String> query(String url) {
        Uri uri = Uri.parse(url);
        HashMap<String, String> map = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }

    @Test
    public void computeSign_sortsKeys_skipsEmpty_trims_appendsKey() throws Exception {
        HashMap<String, String> p = new HashMap<>();
        p.put("b", " 2 ");
        p.put("a", "1");
        p.put("c", "");
        p.put("z", null);
        // Traced: c (empty) and z (null) are skipped, b's " 2 " is trimmed to "2", the keys are
        // joined in sorted order a then b, and the key follows the last '&' with no name before
        // it.
        assertEquals(md5("a=1&b=2&KEY"), RequestParams.computeSign(p, "KEY"));
    }

    @Test
    public void signParams_addsAppFields_andSignsThem() throws Exception {
        HashMap<String, String> p = new HashMap<>();
        p.put("uname", " bob ");
        p.put("empty", "");
        // The input holds one padded value and one empty value; the result must carry the trimmed
        // value plus the added app fields, tm and sign.
        HashMap<String, String> signed = RequestParams.signParams(context, p);

        assertEquals("bob", signed.get("uname"));
        assertEquals(AccountPrefs.getAppId(context), signed.get("app_id"));
        assertEquals(AccountPrefs.getChannelId(context), signed.get("cch_id"));
        assertEquals(AccountPrefs.getMdId(context), signed.get("md_id"));
        // The keys are listed in sorted order (app_id, cch_id, md_id, tm, uname). "empty" is left
        // out because empty values are skipped, as the first test shows.
        String expected = md5("app_id=" + signed.get("app_id") + "&cch_id=" + signed.get("cch_id")
                + "&md_id=" + signed.get("md_id") + "&tm=" + signed.get("tm") + "&uname=bob&"
                + AccountPrefs.getAppKey(context));
        assertEquals(expected, signed.get("sign"));
    }

    @Test
    public void roleInfoUrl_carriesEncryptedRole() throws Exception {
        HashMap<String, String> q = query(RequestParams.buildRoleInfoUrl(context, UrlConfig.HELP_URL));
        // The app key is used to decrypt role_info, which must be JSON carrying the three role
        // values stored in setUp.
        JSONObject role = new JSONObject(CipherUtils.decrypt(q.get("role_info"), AccountPrefs.getAppKey(context)));
        assertEquals("r1", role.getString("role_id"));
        assertEquals("勇者 一号", role.getString("role_name"));
        assertEquals("s9", role.getString("server_id"));
        // role_info is added after signing
        q.remove("role_info");
        // With role_info and sign taken out, the parameters that remain must reproduce the sign
        // exactly.
        String sign = q.remove("sign");
        assertEquals(RequestParams.computeSign(q, AccountPrefs.getAppKey(context)), sign);
        assertFalse(q.get("sversion").startsWith("android_"));
    }

    @Test
    public void idUrl_encodesValues() {
        // The id holds a space and an '&'. Without encoding, the '&' would split it into id "a b"
        // and a stray parameter "c".
        HashMap<String, String> q = query(RequestParams.buildIdUrl(context, UrlConfig.HELP_URL, "a b&c"));
        assertEquals("a b&c", q.get("id"));
        assertEquals(AccountPrefs.getAppId(context), q.get("app_id"));
        // device_id must have exactly 32 characters.
        assertEquals(32, q.get("device_id").length());
    }
}
