/*
 * Saves, loads and clears the current account in AccountPrefs as JSON encrypted in two layers. The
 * password field is first encrypted with a key from AccountRecords, and then the whole JSON string
 * is encrypted with a fixed string key. loadAccount and updateAccount undo both layers in reverse
 * order. The encrypt helpers each wrap one or two values in a small JSON object and encrypt it
 * with CipherUtils.encryptParams using the key from AccountPrefs. Any failure in them is rethrown
 * unchanged through sneakyThrow.
 */
package com.dalterio.module.login;

import android.content.Context;
import android.text.TextUtils;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.module.login.data.AccountRecords;
import com.dalterio.module.login.model.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountStore {

    /**
     * Returns null when nothing is stored, or when the decrypted JSON cannot be parsed or lacks
     * any of the four fields, because getString and getBoolean throw JSONException.
     */
    public static AccountInfo loadAccount(Context context) {
        final String saved = AccountPrefs.getCurrentAccount(context);
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        String json = CipherUtils.decrypt(saved, ".com.dalterio.sdk");
        try {
            JSONObject dataObject = new JSONObject(json);
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setUserName(dataObject.getString("uName"));
            accountInfo.setAccountName(dataObject.getString("vName"));
            // The password has its own inner encryption layer, so it needs a second decrypt with
            // the per-record key.
            accountInfo.setPassword(CipherUtils.decrypt(dataObject.getString("pwd"), AccountRecords.getPasswordKey(context)));
            accountInfo.setVisitor(dataObject.getBoolean("isVisitor"));
            return accountInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null account is ignored; on a JSONException the stack trace is logged and the stored value
     * stays as it was.
     */
    public static void saveAccount(Context context, AccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("uName", accountInfo.getUserName());
            data.put("vName", accountInfo.getAccountName());
            // The inner password layer is applied before the outer encryption of the full string,
            // the reverse of loadAccount.
            data.put("pwd", CipherUtils.encrypt(accountInfo.getPassword(), AccountRecords.getPasswordKey(context)));
            data.put("isVisitor", accountInfo.isVisitor());
            AccountPrefs.setCurrentAccount(context, CipherUtils.encrypt(data.toString(), ".com.dalterio.sdk"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty string counts as "no account" for loadAccount and updateAccount, which both return
     * early through TextUtils.isEmpty.
     */
    public static void clearAccount(Context context) {
        AccountPrefs.setCurrentAccount(context, "");
    }

    /**
     * Builds {"vname": vName} with a lowercase key, unlike the stored "vName", and returns the
     * encryptParams result.
     */
    public static String encryptAccountName(Context context, String vName) {
        try {
            JSONObject data = new JSONObject();
            data.put("vname", vName);
            return CipherUtils.encryptParams(data.toString(), AccountPrefs.getEncryptKey(context));

        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original exception object unchecked; the throw in front of
            // the call only satisfies the compiler's need for the method to end in a return or a
            // throw.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Same pattern as encryptAccountName but with both the name and the password in the JSON.
     */
    public static String encryptAccountCredentials(Context context, String vName, String pwd) throws JSONException {
        try {
            JSONObject data = new JSONObject();
            data.put("vname", vName);
            data.put("pwd", pwd);
            return CipherUtils.encryptParams(data.toString(), AccountPrefs.getEncryptKey(context));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * A general form of the helpers above that takes any single key and value.
     */
    public static String encryptJsonField(Context context, String key, String value) {
        try {
            JSONObject data = new JSONObject();
            data.put(key, value);
            return CipherUtils.encryptParams(data.toString(), AccountPrefs.getEncryptKey(context));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static String encryptBindData(Context context, String uname, String bind_val) {
        try {
            JSONObject data = new JSONObject();
            data.put("uname", uname);
            data.put("bind_val", bind_val);
            return CipherUtils.encryptParams(data.toString(), AccountPrefs.getEncryptKey(context));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Rewrites the stored account only if one already exists and refers to the same user. For
     * example, stored uName "u1" with given userName "u2" and accountName "u1" matches through the
     * second test, so the given account is saved.
     */
    public static void updateAccount(Context context, AccountInfo accountInfo) {
        final String saved = AccountPrefs.getCurrentAccount(context);
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        String json = CipherUtils.decrypt(saved, ".com.dalterio.sdk");
        try {
            JSONObject dataObject = new JSONObject(json);
            AccountInfo accountInfoUp = new AccountInfo();
            accountInfoUp.setUserName(dataObject.getString("uName"));
            accountInfoUp.setAccountName(dataObject.getString("vName"));
            accountInfoUp.setPassword(CipherUtils.decrypt(dataObject.getString("pwd"), AccountRecords.getPasswordKey(context)));
            accountInfoUp.setVisitor(dataObject.getBoolean("isVisitor"));
            if (accountInfoUp.getUserName().equals(accountInfo.getUserName()) || accountInfoUp.getUserName().equals(accountInfo.getAccountName())) {
                saveAccount(context, accountInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is, checked
        // or not.
        throw (T) thrown;
    }
}
