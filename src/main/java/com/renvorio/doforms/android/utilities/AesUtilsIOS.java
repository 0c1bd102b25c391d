/*
 * Keeps per-account encryption settings from a JSON response in the private EncryptionPref
 * preferences file, and turns strings into lowercase hex AES/CBC/PKCS5 ciphertext and back. A
 * caller sets the JSON with setJsonRes, then updateEncryptionInfo writes the view-fields,
 * field-encryption, MFA and symmetric-key entries under keys made of the account plus a suffix,
 * and copies the account's key under each form's key. The is… and get… methods read these entries
 * back. There are two keys: a static one used by encrypt and decrypt, which also decrypts the
 * symmetric key from the JSON, and an instance one set by setEncKey for encrypt2 and decrypt2;
 * both use the static IV.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AesUtilsIOS {
    /**
     * Created eagerly, so encryptionKey2 and mJsonRes live on one shared object, and every caller
     * of getInstance sees state set by any other.
     */
    private static AesUtilsIOS inst = new AesUtilsIOS();
    private static final String logTag = AesUtilsIOS.class.getSimpleName();
    public static final String FIELD_ENCRYPTION = "fieldEncryption";
    public static final String VIEW_ENCRYPTION_FIELDS = "viewEncryptedFields";
    public static final String SYMMETRIC_KEY = "symmetricKey";
    public static final String MFA = "mfa";
    public static final String ACCOUNT_KEY = "Account";
    public static final String ENCRYPTION_PREFS_NAME = "EncryptionPref";
    /**
     * Key for encrypt2 and decrypt2, so setEncKey must run before either is used.
     */
    String encryptionKey2 = "";
    public void setEncKey(String key) {
        encryptionKey2 = key;
    }
    public static AesUtilsIOS getInstance() {
        return inst;
    }

    JSONObject mJsonRes;
    public void setJsonRes(JSONObject json){
        this.mJsonRes = json;
    }
    public JSONObject getJsonRes(){
        return mJsonRes;
    }

    /**
     * mJsonRes must already be set by setJsonRes. setSymmetricKey runs before the loop so that
     * setSymmetricKeyByFormKey copies the key that was just stored for this account.
     */
    public void updateEncryptionInfo(Context context, ArrayList<String[]> forms) {
        this.setViewEncryptedFields(context, this.mJsonRes);
        this.setFieldEncryption(context, this.mJsonRes);
        this.setSymmetricKey(context, this.mJsonRes);
        this.setMFA(context, this.mJsonRes);
        try {
            String acct = mJsonRes.getString(ACCOUNT_KEY);
            for(String[] form : forms) {
                // Each form array needs at least four entries, because index 3 is used as the
                // preference key that receives the account's symmetric key.
                AesUtilsIOS.getInstance().setSymmetricKeyByFormKey(context, acct, form[3]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isMFA(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
        String str = prefs.getString(CommonUtils.getInstance().getMdtAccount(ctx)+ "mfa", "");
        // Only an exact "false" turns MFA off, so a missing entry, stored as an empty default,
        // reads as true; the view and field checks below default to false instead.
        boolean b = !str.equals("false");
        Log.i(logTag, "isMFA "+b);
        return b;
    }
    public void setMFA(Context context, JSONObject json) {
        try {
            // Both keys must be present. Otherwise nothing is written and any value stored earlier
            // stays in place.
            if (json.has(ACCOUNT_KEY) && json.has(MFA)) {
                Log.i(logTag, "setMFA "+json.getString(ACCOUNT_KEY)+":"+json.getString(MFA));
                SharedPreferences.Editor editor = context.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE).edit();
                // The preference key is the account joined to the suffix, e.g. account "A1" gives
                // "A1mfa". commit writes synchronously.
                editor.putString(json.getString(ACCOUNT_KEY)+ MFA, json.getString(MFA)).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setViewEncryptedFields(Context context, JSONObject json) {
        try {
            if (json.has(ACCOUNT_KEY) && json.has(VIEW_ENCRYPTION_FIELDS)) {
                Log.i(logTag, "setViewEncryptedFields "+json.getString(ACCOUNT_KEY)+":"+json.getString(VIEW_ENCRYPTION_FIELDS));
                SharedPreferences.Editor editor = context.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(json.getString(ACCOUNT_KEY)+ VIEW_ENCRYPTION_FIELDS, json.getString(VIEW_ENCRYPTION_FIELDS)).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isViewEncryptedFields(Context ctx, String account) {
        SharedPreferences prefs = ctx.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
        String str = prefs.getString(account+ VIEW_ENCRYPTION_FIELDS, "");
        // Only the exact string "true" counts, so a missing entry gives false.
        boolean b = str.equals("true");
        Log.i(logTag, "isViewEncryptedFields "+b);
        return b;
    }
    public void setFieldEncryption(Context context, JSONObject json) {
        try {
            if (json.has(ACCOUNT_KEY) && json.has(FIELD_ENCRYPTION)) {
                Log.i(logTag, "setFieldEncryption "+json.getString(ACCOUNT_KEY)+":"+json.getString(FIELD_ENCRYPTION));
                SharedPreferences.Editor editor = context.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(json.getString(ACCOUNT_KEY)+FIELD_ENCRYPTION, json.getString(FIELD_ENCRYPTION)).commit();
            }
            // If the account is present but the flag is absent, "false" is written, which
            // overwrites a value stored earlier instead of leaving it.
            if (json.has(ACCOUNT_KEY) && !json.has(FIELD_ENCRYPTION)) {
                Log.i(logTag, "setFieldEncryption 2"+json.getString(ACCOUNT_KEY)+" empty ->  false");
                SharedPreferences.Editor editor = context.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(json.getString(ACCOUNT_KEY)+FIELD_ENCRYPTION, "false").commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFieldEncryption(Context ctx, String account) {
        SharedPreferences prefs = ctx.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
        String str = prefs.getString(account+FIELD_ENCRYPTION, "");
        boolean b = str.equals("true");
        Log.i(logTag, "isFieldEncryption "+b);
        return b;
    }
    public void setSymmetricKey(Context context, JSONObject json) {
        SharedPreferences prefs;
        try {
            if (json.has(ACCOUNT_KEY) && json.has(SYMMETRIC_KEY)) {
                prefs = context.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
                String symmetricKeyEnc = json.getString(SYMMETRIC_KEY);
                String symmetricKey = symmetricKeyEnc;
                // An empty key in the JSON skips the write and keeps the old key. The stored value
                // is decrypted with the static key, and a failed decrypt stores "".
                if (symmetricKeyEnc != null && !symmetricKeyEnc.equals("")) {
                    symmetricKey = decrypt(symmetricKeyEnc);
                    prefs.edit().putString(json.getString(ACCOUNT_KEY)+SYMMETRIC_KEY, symmetricKey).commit();
                }
                Log.i(logTag, "setSymmetricKey "+json.getString(ACCOUNT_KEY));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setSymmetricKeyByFormKey(Context context, String acctKey, String formKey) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        try {
            prefs = context.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
            String symmetricKey = getSymmetricKey(context, acctKey);
            // The entry is keyed by the bare form key in the same file as the account-prefixed
            // entries. If the account has no key, "" is stored.
            editor.putString(formKey, symmetricKey).commit();
            Log.i(logTag, "setSymmetricKeyByFormKey "+formKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSymmetricKeyByFormKey(Context context, String formKey) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        try {
            prefs = context.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
            editor.remove(formKey).commit();
            Log.i(logTag, "clearSymmetricKeyByFormKey "+formKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSymmetricKey(Context ctx, String account) {
        SharedPreferences prefs = ctx.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "" when the account has no stored key.
        return prefs.getString(account + SYMMETRIC_KEY, "");
    }

    public String getSymmetricKeyByFormKey(Context ctx, String formKey) {
        SharedPreferences prefs = ctx.getSharedPreferences(ENCRYPTION_PREFS_NAME, Context.MODE_PRIVATE);
        String str = prefs.getString(formKey, "");
        Log.i(logTag, "getSymmetricKeyByFormKey "+formKey);
        return str;
    }

    public String encrypt2(final String text) {
        try {
            // If encrypt fails it returns null, and toHex turns that into "", so the result is ""
            // rather than the input text.
            String encryptedTxt = toHex(encrypt(text, encryptionKey2));
            if(text!=null && !text.equals("")) {
                LogCat.encryptedDataHash.put(text, encryptedTxt);
            }
            return encryptedTxt;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
    public String decrypt2(final String text) {
        try {
            // The catch only sees hex-parsing errors from toByte, which return the input. A cipher
            // failure is caught inside decrypt, which returns "".
            return decrypt(toByte(text), encryptionKey2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
    /**
     * Its UTF-8 bytes are copied into a 16-byte array, cut at 16 bytes if longer, and this same IV
     * is used by every encrypt and decrypt.
     */
    static String IV = "abcdefghijklmnop";
    static String encryptionKey  = "REPLACE_WITH_KEY";
    public static String encrypt(final String text) {
        String encryptedTxt = toHex(encrypt(text, encryptionKey));
        // Unlike encrypt2, this records the pair even for empty text.
        LogCat.encryptedDataHash.put(text, encryptedTxt);
        return encryptedTxt;
    }
    private static byte[] encrypt(final String text, final String key) {
		try {
		    byte[] keyBytes = new byte[16];
		    byte[] IVBytes = new byte[16];
		    byte[] b = key.getBytes("UTF-8");
		    int len = b.length;
		    // The key is cut or zero-padded to 16 bytes, which gives AES-128; e.g. a 20-byte key
		    // uses its first 16 bytes, and a 10-byte key gets six zero bytes after it.
		    if (len > keyBytes.length) len = keyBytes.length;
		    int IVLen = IV.getBytes("UTF-8").length;
		    if (IV.getBytes("UTF-8").length > IVBytes.length) IVLen = IVBytes.length;
		    System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, len);
		    System.arraycopy(IV.getBytes("UTF-8"), 0, IVBytes, 0, IVLen);
		    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
		    IvParameterSpec ivSpec = new IvParameterSpec(IVBytes);
		
		    cipher.init(Cipher.ENCRYPT_MODE,keySpec,ivSpec);
		    // PKCS5 padding rounds up to a multiple of 16 bytes; e.g. 5 bytes of text become 16
		    // bytes, or 32 hex characters, and exactly 16 bytes become 32 bytes, or 64 hex
		    // characters.
		    return cipher.doFinal(text.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    public static String decrypt(final String text) {
        return decrypt(toByte(text), encryptionKey);
    }

    private static String decrypt(final byte[] text, final String key) {
        try {
            byte[] keyBytes = new byte[16];
            byte[] IVBytes = new byte[16];
            byte[] b = key.getBytes("UTF-8");
            int len = b.length;
            int IVLen = IV.getBytes("UTF-8").length;
            if (len > keyBytes.length) len = keyBytes.length;
            if (IV.getBytes("UTF-8").length > IVBytes.length) IVLen = IVBytes.length;
            System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, len);
            System.arraycopy(IV.getBytes("UTF-8"), 0, IVBytes, 0, IVLen);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IVBytes);

            // Decrypt the message with the key and IV padded or cut to 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE,keySpec,ivSpec);
            return new String(cipher.doFinal(text), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A wrong key, bad padding or a ciphertext whose length is not a multiple of 16 all end
        // here with "".
        return "";
    }
    
    private static byte[] toByte(String hexString) {
        // Odd-length input drops its last character, and any non-hex pair throws
        // NumberFormatException from Integer.valueOf.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }
    
    private static final char[] HEX_CHARS = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    private static String toHex(byte[] data) {
        if (data == null) {
            return "";
        } else {
            StringBuilder buffer = new StringBuilder(data.length * 2);
            for (int i = 0; i < data.length; i++) {
                // The byte is widened to an int with sign extension, so masking with 0x0f is
                // needed after the shift; e.g. byte -85 (0xAB) gives 'a', then 'b'.
                buffer.append(HEX_CHARS[(data[i] >>> 4) & 0x0f]);
                buffer.append(HEX_CHARS[data[i] & 0x0f]);
            }
            return buffer.toString();
        }
    }
}
