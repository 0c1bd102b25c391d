/*
 * Keeps one AES key spec per instance and uses it to encrypt and decrypt byte arrays, hex strings,
 * serialized objects, streams and whole files. The static init(Context) must run before the first
 * getInstance(), because the constructor builds the key at once, by default from an asset file
 * read through that context. If building the key fails, mSks stays null, every cipher init then
 * throws, and the methods hand back null, false or their input instead of throwing. The
 * file-to-file methods write into a free temporary name when the target exists, then replace the
 * target by renaming.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
	/**
	 * Created on the first getInstance() call and shared after that, so the key is built only once
	 * per process.
	 */
	private static EncryptionUtils inst = null;
	/**
	 * Index into mSeed, used only when KEYFILE_FLAG is false; 0 selects the first seed.
	 */
	private int ACTIVE_FLAG = 0;
	/**
	 * True reads the key bytes from the asset named by KEYFILE; false derives them from a seeded
	 * KeyGenerator.
	 */
	private boolean KEYFILE_FLAG = true;
	private String KEYFILE = "cipher.cp";

	public static boolean ENABLED = true;
	public static boolean ENABLED_SQLITE = true;
	public static boolean ENABLED_QUESTION = true;
	public static String ENCRYPT = "encrypt";
	public static String ENCRYPT_QUESTION = "encrypt_question";

	/**
	 * Digits used for hex encoding
	 */
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
			'f' };

	/**
	 * Context used to load the key file from the assets
	 */
	static Context mContext;

	/**
	 * Transformation used for AES
	 */
	String mTransformation = "AES";

	/**
	 * Algorithm used
	 */
	String mAlgorithm = "SHA1PRNG";

	/**
	 * Seeds for the key generator
	 */
	String mSeed[] = { "SEED_PLACEHOLDER_0", "SEED_PLACEHOLDER_1", "SEED_PLACEHOLDER_2" };

	/**
	 * SecretKeySpec used for AES
	 */
	SecretKeySpec mSks;

	/**
	 * private constructor
	 */
	private EncryptionUtils() {
		init();
	}

	/**
	 * The fields are assigned before init() so the key is derived with the given algorithms.
	 */
	private EncryptionUtils(String Algorithm, String Transformation) {
		mAlgorithm = Algorithm;
		mTransformation = Transformation;

		init();
	}

	/**
	 * Raw key bytes, filled by loadKey or by the generator branch; null if neither succeeds.
	 */
	byte[] aesKey;

	/**
	 * To get an EncryptionUtils
	 * 
	 * @return EncryptionUtils
	 */
	public static EncryptionUtils getInstance() {
		if (inst == null)
			inst = new EncryptionUtils();
		return inst;
	}

	/**
	 * Only stores the context and builds no key, so it has no effect on an instance that already
	 * exists.
	 */
	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * To init AES secret key spec.
	 */
	private void init() {
		try {
			// A null key makes the SecretKeySpec constructor throw, which is caught here and
			// leaves mSks null.
			mSks = new SecretKeySpec(getKeyGenerator(), mTransformation);
		} catch (Exception e) {
			System.out.println("init AES secret key spec error");
		}
	}

	private byte[] getKeyGenerator() {
		System.out.println("getKeyGene1rator KEYFILE_FLAG: " + KEYFILE_FLAG);
		try {
			SecureRandom sr;
			if (KEYFILE_FLAG) {
				loadKey(KEYFILE);
			} else {
				sr = SecureRandom.getInstance(mAlgorithm);
				// The seed is applied before any random bytes are drawn, so the key stream comes
				// from the chosen seed string.
				sr.setSeed(mSeed[ACTIVE_FLAG].getBytes());

				KeyGenerator kgen = KeyGenerator.getInstance(mTransformation);
				// A 128-bit key, so 16 key bytes.
				kgen.init(128, sr);

				// generating the key
				SecretKey skey = kgen.generateKey();
				aesKey = skey.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns whatever the branch that ran stored; after an exception on a new instance this
		// is null.
		return aesKey;
	}

	/**
	 * Save key
	 * 
	 * @param kf
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void saveKey(File kf) throws IOException, GeneralSecurityException {
		FileOutputStream fos = new FileOutputStream(kf);
		// Writes the raw key bytes with no encoding; a null aesKey makes write throw.
		fos.write(aesKey);
		fos.close();
	}

	/**
	 * Load key
	 * 
	 * @param keystring
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public void loadKey(String keystring) throws GeneralSecurityException, IOException {
		AssetManager assetManager = mContext.getAssets();
		InputStream is = assetManager.open(keystring);
		// The key length is whatever the asset holds, for example a 16-byte asset gives an AES-128
		// key.
		aesKey = new byte[is.available()];
		is.read(aesKey);
		is.close();

		System.out.println("loadKey successfully");
	}

	/**
	 * To encrypt data with AES, and encode with Hex to form a string.
	 * 
	 * @param clearByte
	 * @return HexStr
	 */
	public String encryptToHexStr(byte[] clearByte) {
		// encrypt returns null on failure and toHex turns null into "", so a failure here yields
		// an empty string.
		String HexStr = toHex(encrypt(clearByte));

		return HexStr;
	}

	/**
	 * Returns null on failure; closing the returned stream also closes fis.
	 */
	public CipherInputStream getDecryptInputStream(FileInputStream fis) {
		CipherInputStream cis = null;
		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.DECRYPT_MODE, mSks);
			cis = new CipherInputStream(fis, cipher);
		} catch (Exception e) {
			System.out.println("getDecryptInputStream error");
		}
		return cis;
	}

	/**
	 * Reads back one Java-serialized object written by encryptFile(Object, String); any failure,
	 * including a wrong key or a missing file, returns null.
	 */
	public Object decryptFile(String path) {
		Object obj = null;

		FileInputStream fis = null;
		CipherInputStream cis = null;
		ObjectInput oi = null;

		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.DECRYPT_MODE, mSks);
			fis = new FileInputStream(path);
			cis = new CipherInputStream(fis, cipher);
			// The ObjectInputStream constructor reads the stream header at once, so a bad header
			// fails here, before readObject.
			oi = new ObjectInputStream(cis);
			obj = oi.readObject();
		} catch (Exception e) {
			System.out.println("decryptFile error");
		} finally {
			// Closed outermost first; closing oi already closes cis and fis, and the later closes
			// are kept for when construction stopped partway.
			if (oi != null) {
				try {
					oi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (cis != null) {
				try {
					cis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	/**
	 * Returns false on any exception; true only after writeObject returned and close() was
	 * attempted.
	 */
	public boolean encryptFile(Object obj, String pathString) {
		ObjectOutput out = null;
		try {
			Cipher cipher;
			cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, mSks);
			FileOutputStream fos = new FileOutputStream(pathString);
			CipherOutputStream cos = new CipherOutputStream(fos, cipher);
			out = new ObjectOutputStream(cos);
			out.writeObject(obj);
		} catch (Exception e) {
			System.out.println("encryptFile error");
			return false;
		} finally {
			if (out != null) {
				try {
					// Closing runs the cipher's final step, so the last padded block reaches the
					// file only here.
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Returns null on failure; the caller must close the stream, or the final padded block is
	 * never written.
	 */
	public CipherOutputStream getEncryptOutputStream(FileOutputStream fos) {
		CipherOutputStream cos = null;
		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, mSks);

			cos = new CipherOutputStream(fos, cipher);
		} catch (Exception e) {
			System.out.println("getEncryptOutputStream error");
		}
		return cos;
	}

	public byte[] encrypt(byte[] clearByte) {
		byte[] encryptedByte = null;

		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, mSks);

			// One-shot encryption of the whole array; any failure, including a null key spec,
			// leaves the result null.
			encryptedByte = cipher.doFinal(clearByte);
		} catch (Exception e) {
			System.out.println("encrypt AES encryption error");
		}
		return encryptedByte;
	}

	/**
	 * To decrypt data with AES, and decode with Hex to form a string.
	 * 
	 * @param HexStr
	 * @return ClearStr
	 */
	public String decryptFromHexStr(String HexStr) {
		// Starts as the input, so if hex decoding or decryption fails the hex text itself is
		// returned unchanged.
		String ClearStr = HexStr;

		try {
			byte[] encryptedByte = toByte(ClearStr);
			byte[] decryptedByte = decrypt(encryptedByte);

			if (decryptedByte != null) {
				// Decoded with the platform default charset.
				ClearStr = new String(decryptedByte);
			}
		} catch (Exception e) {
			System.out.println("decryptFromHexStr AES decryption error");
		}

		return ClearStr;
	}

	/**
	 * To decrypt data with AES.
	 * 
	 * @param encryptedByte
	 * @return clearByte
	 */
	public byte[] decrypt(byte[] encryptedByte) {
		// Failures are swallowed without logging and give null, which decryptFromHexStr treats as
		// "keep the input".
		byte[] clearByte = null;

		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(Cipher.DECRYPT_MODE, mSks);
			clearByte = cipher.doFinal(encryptedByte);
		} catch (Exception e) {
		}

		return clearByte;
	}

	/**
	 * To decode Hex String to byte[]
	 * 
	 * @param hexString
	 * @return byte[]
	 */
	public static byte[] toByte(String hexString) {
		// Two characters per byte, so a trailing odd character is ignored; "0aff" gives {10, -1},
		// since Integer.valueOf("ff", 16) is 255 and byteValue() wraps it to -1; a non-hex pair
		// throws NumberFormatException.
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();

		return result;
	}

	/**
	 * To encode to Hex String from byte[]
	 * 
	 * @param buf
	 * @return String
	 */
	public final String toHex(byte[] buf) {
		if (buf == null)
			return "";

		StringBuffer result = new StringBuffer(2 * buf.length);

		for (int i = 0; i < buf.length; i++) {
			// The byte is sign-extended to int before the shift, and & 0x0f drops the extra bits:
			// -1 becomes 0xffffffff, >>> 4 then & 0x0f gives 15, so the byte prints as "ff".
			result.append(HEX_CHARS[(buf[i] >>> 4) & 0x0f]).append(HEX_CHARS[buf[i] & 0x0f]);
		}

		return result.toString();
	}

	/**
	 * Writes the hex text of the ciphertext; if encryption failed the file is written empty, and
	 * I/O errors are only printed.
	 */
	public void encryptXMLFile(byte[] clearByte, String pathString) {
		String encXMLStr = encryptToHexStr(clearByte);

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(pathString));
			out.write(encXMLStr);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on an I/O error; if decryption fails, decryptFromHexStr returns the hex text,
	 * so the result is the hex digits' bytes and not the plaintext.
	 */
	public byte[] decryptXMLFile(String pathString) {
		byte[] decXML = null;
		FileInputStream fis = null;
		try {
			File file = new File(pathString);
			fis = new FileInputStream(file);
			StringBuffer buffer = new StringBuffer("");
			byte[] encbuffer = new byte[1024];
			for (int i; (i = fis.read(encbuffer)) != -1;) {
				buffer.append(new String(encbuffer, 0, i));
			}
			String decXMLStr = decryptFromHexStr(buffer.toString());

			decXML = decXMLStr.getBytes();
		} catch (Exception e) {
			System.out.println("decryptXMLFile error");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return decXML;
	}

	/**
	 * Encrypt a file into target
	 * 
	 * @param source
	 * @param target
	 * @return
	 */
	public boolean encryptFile(File source, File target) {
		OutputStream cos = null;

		File tmpFile = null;
		try {
			// Use read/write temporarily to allow source to equal target.
			// Resulting file will be correct.

			InputStream fin = new FileInputStream(source);
			byte[] buf = new byte[32768];

			tmpFile = target;
			// When the target exists, picks target path + ".tmp" + current milliseconds, looping
			// until the name is free, so an existing target, which may also be the source, is
			// never opened for writing while it is read.
			while (tmpFile.exists()) {
				String tmpPath = target.getPath() + ".tmp" + System.currentTimeMillis();
				tmpFile = new File(tmpPath);
			}

			// A null stream from getEncryptOutputStream makes the write below throw, which ends in
			// the catch, the temp file being removed and false.
			cos = getEncryptOutputStream(new FileOutputStream(tmpFile));

			int bytesRead;
			while ((bytesRead = fin.read(buf)) != -1) {
				cos.write(buf, 0, bytesRead);
			}
			fin.close();
			cos.close();

			if (tmpFile == target) {
				// written straight into target, nothing to clean up
				tmpFile = null;
				return true;
			} else {
				if (target.exists()) {
					// Removed first because File.renameTo is not guaranteed to replace an existing
					// file.
					target.delete();
				}

				return tmpFile.renameTo(target);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Removes the temporary file after an exception or a failed rename; after a successful
			// rename it no longer exists.
			if (tmpFile != null && tmpFile.exists()) {
				Log.i("", "Delete temp file: " + tmpFile);
				tmpFile.delete();
			}
		}
		return false;
	}

	/**
	 * Mirrors encryptFile(File, File) with decryption on the read side; a null stream from
	 * getDecryptInputStream makes the read throw and leads to false.
	 */
	public boolean decryptFile(File source, File target) {
		File tmpFile = null;
		try {
			// Use read/write temporarily to allow source to equal target.
			// Resulting file will be correct.

			InputStream fin = getDecryptInputStream(new FileInputStream(source));
			byte[] buf = new byte[32768];

			tmpFile = target;
			while (tmpFile.exists()) {
				String tmpPath = target.getPath() + ".tmp" + System.currentTimeMillis();
				tmpFile = new File(tmpPath);
			}

			FileOutputStream fout = new FileOutputStream(tmpFile);

			int bytesRead;
			while ((bytesRead = fin.read(buf)) != -1) {
				fout.write(buf, 0, bytesRead);
			}
			fin.close();
			fout.close();

			if (tmpFile == target) {
				// written straight into target, nothing to clean up
				tmpFile = null;
				return true;
			} else {
				if (target.exists()) {
					target.delete();
				}

				return tmpFile.renameTo(target);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (tmpFile != null && tmpFile.exists()) {
				Log.i("", "Delete temp file: " + tmpFile);
				tmpFile.delete();
			}
		}
		return false;
	}
}
