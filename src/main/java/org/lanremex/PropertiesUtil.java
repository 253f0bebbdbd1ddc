/*
 * Keeps the app's settings in one properties file: getPropertiesFile makes sure the directory and
 * file exist, getProperties loads the whole file into a fresh Properties, and storeProperties
 * rewrites the whole file from one. Every put reads, changes and rewrites, so a key survives only
 * if it was in the set just loaded. Named accessors wrap fixed keys, booleans are kept as the
 * strings yes and no, and the unlock value falls back to a digest of a secret taken from
 * LanremexService.
 */
package org.lanremex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads and writes key/value settings in lanremex.properties under the config directory. Every
 * accessor re-reads the whole file, so values written elsewhere are picked up on the next call.
 */
public class PropertiesUtil {
    
    /**
     * These are the key names as written into the file; renaming one orphans values already stored
     * under the old name.
     */
    private static String UNLOCK_KEY ="unlock_key";

    private static String USERNAME_KEY ="username_key";

    private static String PASSWORD_KEY ="password_key";
    
    private static String RANDOM_KEY ="random_key";
    
    private static String SECRET_PASSWORD_KEY ="secret_password_key";

    /**
     * Creates the config directory and an empty file when they are missing, so readers never meet
     * a missing file; a failed create is only printed, and the File is returned regardless.
     */
    public static File getPropertiesFile() {
        String path = FileUtils.getConfigDirectoryPath();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File conFile = new File(dir, "lanremex.properties");
        if (!conFile.exists()) {
            try {
                conFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return conFile;
    }

    /**
     * Any read error is printed and swallowed, leaving whatever was loaded so far, possibly an
     * empty set; the stream is closed in finally either way.
     */
    public static Properties getProperties() {
        File conFile = getPropertiesFile();
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(conFile);
            prop.load(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return prop;
    }

    /**
     * Opening the output stream truncates the file, and store writes every entry of prop under a
     * comment header, so prop must hold all settings, not only the changed ones.
     */
    public static void storeProperties(Properties prop) {
        File conFile = getPropertiesFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(conFile);
            prop.store(fos, "Lanremex Properties");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getValue(String key) {
        Properties prop = getProperties();
        return prop.getProperty(key);
    }

    public static String getValue(String key, String defaultValue) {
        Properties prop = getProperties();

        return prop.getProperty(key, defaultValue);
    }

    /**
     * Loads all settings before changing one and rewriting, so other keys are kept; if the load
     * failed and came back empty, the rewrite keeps only this key.
     */
    public static void putValue(String key, String value) {
        Properties prop = getProperties();
        prop.put(key, value);
        storeProperties(prop);
    }

    public static void putBooleanValue(String key, boolean value) {
        putValue(key, value?"yes":"no");
    }
    
    
    /**
     * Only the exact string yes reads as true; no or any other stored text reads false, and the
     * default applies only when the key is absent.
     */
    public static boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getValue(key);
        return value!=null?value.equals("yes"):defaultValue;
    }
    
    public static String getUnLockValue(){
        // The default is computed on every call, even when the key is stored, so
        // LanremexService.instance() must be available here.
        return getValue(UNLOCK_KEY,getDefaultUnLockValue());
    }
    
    public static String getDefaultUnLockValue(){
        // The secret's bytes use the platform default charset before
        // CryptoUtil.encryptMD5AndBase64EncoderToString turns them into the stored form.
        String secret = LanremexService.instance().getDefaultUnLockSecret();
        return CryptoUtil.encryptMD5AndBase64EncoderToString(secret.getBytes());
        
    }
    
    public static void putUnLockValue(String unLockValue){
        putValue(UNLOCK_KEY,unLockValue);
    }
    
    public static String getUsernameValue(){
        return getValue(USERNAME_KEY,"");
    }

    public static void putUsernameValue(String usernameValue){
        putValue(USERNAME_KEY,usernameValue);
    }
    
    public static String getPasswordValue(){
        return getValue(PASSWORD_KEY,"");
    }

    public static void putPasswordValue(String passwordValue){
        putValue(PASSWORD_KEY,passwordValue);
    }
    
    public static String getRandomValue(){
        return getValue(RANDOM_KEY,"");
    }
    
    public static void putRandomValue(String randomValue){
        putValue(RANDOM_KEY,randomValue);
    }
    
    public static String getSecretKeyPassword() {
        return getValue(SECRET_PASSWORD_KEY, "");
    }
    
    public static void putSecretKeyPassword(String secretKeyPassword) {
        putValue(SECRET_PASSWORD_KEY, secretKeyPassword);
    }
    
    /**
     * Sets four keys on one loaded copy and writes once, so the file is rewritten a single time
     * instead of four.
     */
    public static void putValues(String username,String password,String secretKeyPwd,String random){
        Properties prop = getProperties();
        prop.put(USERNAME_KEY, username);
        prop.put(PASSWORD_KEY, password);
        prop.put(SECRET_PASSWORD_KEY, secretKeyPwd);
        prop.put(RANDOM_KEY, random);
        storeProperties(prop);
    }
}
