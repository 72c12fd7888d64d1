/*
 * Produces a device identifier, a MAC string and an IMEI string for the SDK. Each is looked up
 * first in AccountPrefs. The device ID and the MAC are then looked up in an encrypted file in a
 * hidden directory on external storage, and only after that read from the device. getDeviceId
 * falls back to buildDeviceId, which hashes an identifier chosen from the stored OAID, the Android
 * ID or the IMEI, together with the MAC when one is usable. The single instance holds no state of
 * its own, since every value lives in preferences or files.
 */
package com.dalterio.framework.device;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dalterio.framework.config.AccountPrefs;
import com.dalterio.framework.utils.CipherUtils;
import com.dalterio.framework.utils.RandomUtils;
import com.dalterio.open.common.DeviceUtils;
import com.dalterio.open.common.EncryptUtils;
import com.dalterio.open.common.PhoneUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 设备ID缓存工具类
 */
public class DeviceIdCache {

    /**
     * 缓存目录
     */
    private static final String CACHE_DIR_NAME = ".uts";

    private static final String IMEI_SUFFIX = "_Imei";

    private static final String MAC_SUFFIX = "_Mac";


    /**
     * 缓存加解密秘钥
     */
    private static final String CIPHER_KEY = "p9tjq0mbitlr";

    /**
     * Created lazily; getInstance reads it without a lock, and createInstance checks it again
     * under the class lock so that two racing threads still share one object.
     */
    private static DeviceIdCache instance;

    private DeviceIdCache(){

    }

    private static DeviceIdCache createInstance(){
        synchronized (DeviceIdCache.class) {
            if (instance == null) {
                instance = new DeviceIdCache();
            }
            return instance;
        }
    }

    public static DeviceIdCache getInstance(){
        return  instance == null ? createInstance() : instance;
    }


    /**
     * Lookup order is preferences, then the cache file named after the manufacturer, then a fresh
     * build. The file and preferences are rewritten on every call, even when the value came from
     * them, so a deleted file is recreated. The value is stored as found but returned in lower
     * case.
     */
    public String getDeviceId(Context context){
        String deviceId = AccountPrefs.getDeviceId(context);
        if (TextUtils.isEmpty(deviceId)){
            try{
                // readCache returns null when storage is not mounted or the file is empty, so the
                // check below treats both cases as a miss.
                deviceId = this.readCache(this.getBrand());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(deviceId)){
            deviceId = this.buildDeviceId(context);
        }

        this.writeCache(this.getBrand(),deviceId);

        AccountPrefs.setDeviceId(context,deviceId);

        return deviceId.toLowerCase();
    }



    /**
     * Hashes, in order of preference, the identifier plus the MAC, the identifier alone, the MAC
     * written twice, or a random string, and returns the MD5 hex of it. Only the random case
     * differs between calls.
     */
    private String buildDeviceId(Context context){
        String mac = "";
        try{
            mac = DeviceUtils.getMacAddress(context);
        }catch (Exception e){
            e.printStackTrace();
        }


        String androidId = "";
        if (TextUtils.isEmpty("")){
            androidId = AccountPrefs.getOaid(context);
        }

        // The string "null", "0" and the all-zero OAID forms, with or without hyphens, count as
        // missing and lead to the Android ID.
        if (TextUtils.isEmpty(androidId) || androidId.equals("null") || androidId.equals("0") ||
                androidId.equals("00000000-0000-0000-0000-000000000000")
                || androidId.equals("00000000000000000000000000000000")){
            androidId =  DeviceUtils.getAndroidID(context);
        }

        String imei = "";
        if (TextUtils.isEmpty(androidId) || androidId.equals("null") || androidId.equals("0")){
            try{
                imei = PhoneUtils.getIMEI(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            imei = androidId;
        }

        if (!TextUtils.isEmpty(imei) && !imei.equals("null") && !imei.equals("0")){
            // Keeps only word characters, so separators never reach the hash.
            imei = imei.replaceAll("[^\\w]", "");
        }

        // Android reports the fixed MAC 02:00:00:00:00:00 to apps when the real one is hidden, so
        // that value counts as no MAC. Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        if (!TextUtils.isEmpty(mac) && !mac.equals("02:00:00:00:00:00") && !mac.equals("null")){
            mac = mac.replaceAll("[^\\w]", "");
        }

        if (!TextUtils.isEmpty(imei) && !imei.equals("null") && !imei.equals("0")){
            if (!TextUtils.isEmpty(mac) && !mac.equals("02:00:00:00:00:00") && !mac.equals("null")){
                imei = imei + mac;
                return EncryptUtils.encryptMD5ToString(imei);
            }else{
                return EncryptUtils.encryptMD5ToString(imei);
            }
        }else{
            if (!TextUtils.isEmpty(mac) && !mac.equals("02:00:00:00:00:00") && !mac.equals("null")){
                mac = mac + mac;
                return EncryptUtils.encryptMD5ToString(mac);
            }else{
                // With nothing usable the ID is random; it stays the same across calls only
                // because getDeviceId stores it.
                return EncryptUtils.encryptMD5ToString(RandomUtils.randomString());
            }
        }
    }

    /**
     * Uses the same chain as getDeviceId, with a file named after the manufacturer plus "_Mac".
     * The value is reduced to word characters before storing, e.g. "aa:bb:cc:dd:ee:ff" is kept as
     * "aabbccddeeff". When every source is empty it returns "" and stores nothing.
     */
    public String getMacAddress(Context context){
        String mac = AccountPrefs.getMacAddress(context);
        if (TextUtils.isEmpty(mac)){
            try{
                mac = this.readCache(this.getBrand() + MAC_SUFFIX);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(mac)){
            try{
                mac = DeviceUtils.getMacAddress(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(mac)){
            return "";
        }

        mac = mac.replaceAll("[^\\w]", "");

        AccountPrefs.setMacAddress(context,mac);
        this.writeCache(this.getBrand() + MAC_SUFFIX,mac);

        return mac;
    }


    /**
     * Checks preferences, then the telephony IMEI. The result is saved only to preferences, never
     * to a cache file. It returns "" and stores nothing when both are empty.
     */
    public String getImei(Context context){
        String imei = AccountPrefs.getImei(context);
        if (TextUtils.isEmpty(imei)){
            try{
                imei = PhoneUtils.getIMEI(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(imei)){
            return "";
        }

        imei = imei.replaceAll("[^\\w]", "");

        AccountPrefs.setImei(context,imei);

        return imei;
    }


    /**
     * The manufacturer name becomes the cache file name, or "Device" when it is empty. A different
     * reported manufacturer points every lookup at a different file.
     */
    private String getBrand(){
        String brand = DeviceUtils.getManufacturer();
        if (TextUtils.isEmpty(brand)){
            brand = "Device";
        }

        return brand;
    }




    /**
     * Joins all lines without separators and then decrypts the result with CIPHER_KEY.
     * getCacheFile creates the file when it is absent, so a first read leaves an empty file behind
     * and returns null.
     */
    private String readCache(String fileName) {
        String fileContent = "";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            BufferedReader reader = null;
            try {
                File sdCardFile = this.getCacheFile(fileName);
                reader = new BufferedReader(new FileReader(sdCardFile));

                String line;
                while ((line = reader.readLine()) != null) {
                    fileContent += line;
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (fileContent.equals("")) {
                return null;
            }
            fileContent = CipherUtils.decrypt(fileContent, CIPHER_KEY);
            return fileContent;
        } else {
            return null;
        }
    }


    /**
     * Replaces the whole file with the encrypted content. When storage is not mounted it does
     * nothing, and IO failures are only logged.
     */
    private void writeCache(String fileName, String fileContent) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File sdCardFileTemp = this.getCacheFile(fileName);
                FileWriter writer = new FileWriter(sdCardFileTemp.getAbsolutePath(), false);
                fileContent = CipherUtils.encrypt(fileContent, CIPHER_KEY);
                writer.write(fileContent);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Creates the file empty when it is missing. With an empty name, or when creation throws, it
     * returns a File with an empty path instead of throwing.
     */
    private File getCacheFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            try {
                String filePath = getCacheDir() + fileName;
                File fileTemp = new File(filePath);
                if (!fileTemp.exists()) {
                    fileTemp.createNewFile();
                }
                return fileTemp;
            }catch (Exception e){
                e.printStackTrace();
            }
            return new File("");
        } else {
            return new File("");
        }
    }



    /**
     * Creates the ".uts" directory under the storage root on demand. The returned path ends in a
     * separator so a file name can be appended directly.
     */
    private String getCacheDir() {
        File fileTemp = new File(getStorageRoot() + File.separator + CACHE_DIR_NAME);
        if (!fileTemp.exists()) {
            fileTemp.mkdir();
        }
        return getStorageRoot() + File.separator + CACHE_DIR_NAME + File.separator;
    }


    /**
     * 获取外部存储根目录
     */
    private String getStorageRoot() {
        File storageRootFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
        try {
            if (!storageRootFile.exists() || storageRootFile.isDirectory()) {
                storageRootFile.mkdirs();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return storageRootFile.getAbsolutePath();
    }

}
