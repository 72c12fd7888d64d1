/*
 * Keeps the device's saved account list in private preferences as one encrypted JSON array, newest
 * first. Each change reads and decrypts the whole list, edits it in memory, then re-encrypts and
 * writes it all back. The encryption key is a random 16-character value made on first use and
 * stored in the same preferences. Ordinary accounts are unique by user name, while saving a
 * visitor or third-party account removes every earlier visitor record first.
 */
package com.dalterio.module.login.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.module.login.model.AccountInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * 本地账号列表（新的在前，加密保存）。游客/第三方账号只保留一条游客记录。
 */
public class AccountRecords {

    /**
     * One preferences file holds both the key and the encrypted list.
     */
    private static final String PREFS = "rsdk_account_records";

    /**
     * 密码加密密钥，首次使用时生成。
     */
    public static String getPasswordKey(Context context) {
        SharedPreferences sp = prefs(context);
        String key = sp.getString("pwd_key", "");
        if (TextUtils.isEmpty(key)) {
            // A UUID without dashes is 32 hex characters; the first 16 become the key, stored so
            // that later reads can decrypt what earlier writes saved.
            key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sp.edit().putString("pwd_key", key).apply();
        }
        return key;
    }

    public static ArrayList<AccountInfo> getAccountList(Context context) {
        ArrayList<AccountInfo> list = new ArrayList<>();
        String saved = prefs(context).getString("accounts", "");
        if (TextUtils.isEmpty(saved)) {
            return list;
        }
        try {
            // If decryption or parsing fails partway, the exception is printed and the accounts
            // parsed before the failure are returned, possibly none.
            JSONArray array = new JSONArray(CipherUtils.decrypt(saved, getPasswordKey(context)));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AccountInfo info = new AccountInfo();
                info.setUserName(o.optString("uName"));
                info.setAccountName(o.optString("vName"));
                info.setPassword(o.optString("pwd"));
                info.setVisitor(o.optBoolean("isVisitor"));
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 保存普通账号，放到列表最前。
     */
    public static void saveLocal(Context context, AccountInfo info) {
        ArrayList<AccountInfo> list = getAccountList(context);
        // Any record with the same user name is dropped first, so the account appears once and
        // moves to the front.
        remove(list, info.getUserName(), false);
        list.add(0, info);
        save(context, list);
    }

    /**
     * 保存游客/第三方账号，替换原有的游客记录。
     */
    public static void saveThirdParty(Context context, AccountInfo info) {
        ArrayList<AccountInfo> list = getAccountList(context);
        remove(list, info.getUserName(), true);
        // The visitor flag is set after the old visitor records are removed, whatever flag the
        // caller passed.
        info.setVisitor(true);
        list.add(0, info);
        save(context, list);
    }

    public static void removeVisitorAccount(Context context) {
        ArrayList<AccountInfo> list = getAccountList(context);
        // A null name makes remove match visitor records only.
        remove(list, null, true);
        save(context, list);
    }

    public static void removeAccount(Context context, AccountInfo info) {
        ArrayList<AccountInfo> list = getAccountList(context);
        remove(list, info.getUserName(), false);
        save(context, list);
    }

    /**
     * 清除普通账号，保留游客记录。
     */
    public static void clearLocal(Context context) {
        ArrayList<AccountInfo> list = getAccountList(context);
        Iterator<AccountInfo> it = list.iterator();
        while (it.hasNext()) {
            if (!it.next().isVisitor()) {
                it.remove();
            }
        }
        save(context, list);
    }

    private static void remove(ArrayList<AccountInfo> list, String userName, boolean visitor) {
        Iterator<AccountInfo> it = list.iterator();
        while (it.hasNext()) {
            AccountInfo a = it.next();
            // A record is dropped if visitor is set and it is a visitor, or if its user name
            // equals userName; e.g. remove(list, "a", true) drops every visitor and every record
            // named "a".
            if ((visitor && a.isVisitor()) || (userName != null && userName.equals(a.getUserName()))) {
                it.remove();
            }
        }
    }

    private static void save(Context context, ArrayList<AccountInfo> list) {
        try {
            JSONArray array = new JSONArray();
            for (AccountInfo a : list) {
                JSONObject o = new JSONObject();
                o.put("uName", a.getUserName());
                o.put("vName", a.getAccountName());
                o.put("pwd", a.getPassword());
                o.put("isVisitor", a.isVisitor());
                array.put(o);
            }
            // The whole list is re-encrypted and written with apply; if building or encrypting
            // throws, it is printed and the stored list stays as it was.
            prefs(context).edit().putString("accounts", CipherUtils.encrypt(array.toString(), getPasswordKey(context))).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
