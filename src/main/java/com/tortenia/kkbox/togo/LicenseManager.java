/*
 * Decides at startup whether the player may run, and keeps the persistent license state that
 * decision needs. checkLicense reads one settings record from the device record store and checks
 * the phone's Diffie-Hellman key pair against a saved public key. It derives license and session
 * keys from a PC public key, parses an encrypted kkbox.cfg, and then checks the version, identity,
 * validity period and a launch counter held by LicenseManager2. All state is static:
 * saveCfgRecordStore writes the record from the current fields and parseConfigFile2 reads it back,
 * so status and counter changes persist at once. Authentication failures regenerate keys and
 * identity through resetLicense, and each refusal shows a message through KKMIDlet.loadItem.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Screen;
import com.tortenia.kkbox.ui.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

import unnamed.CryptoConstants;
import unnamed.DhKeyUtil;
import unnamed.SymmetricCipher;
import unnamed.XmlParser;

public final class LicenseManager implements TogoConstants, CryptoConstants
{
	/**
	 * Name of the record store holding the single settings record; whether it exists decides if
	 * checkLicense treats the device as already set up.
	 */
	private static final String RMS_CFG_NAME = "kk_cfg";

	private static final int PROPERTY_OPTION_ON     = 0xcafedadf;
	private static final int PROPERTY_LEGACY_TIME   = 0xcafedae0;
	private static final int PROPERTY_ACTION_ID     = 0xcafedae1;
	private static final int PROPERTY_LEVEL         = 0xcafedae2;
	private static final int PROPERTY_VOLUME        = 0xcafedae3;
	private static final int PROPERTY_PHONE_VERSION = 0xcafedae4;
	private static final int PROPERTY_CFG_VERSION   = 0xcafedae5;
	private static final int PROPERTY_BUFFER_SIZE   = 0xcafedae6;
	private static final int PROPERTY_LAST_TIME     = 0xcafedae7;
	private static final int PROPERTY_TRIAL_COUNT   = 0xcafedae8;
	private static final int PROPERTY_HWID          = 0xcafedae9;
	private static final int PROPERTY_LAST_IDENTITY = 0xcafedaea;
	private static final int PROPERTY_STATUS        = 0xcafedaeb;
	private static final int PROPERTY_TOKEN         = 0xcafedaec;
	private static final int PROPERTY_OLD_RANDOM    = 0xcafedaed;
	private static final int PROPERTY_OLD_PRI_KEY   = 0xcafedaee;
	private static final int PROPERTY_SYNC_CLOCK    = 0xcafedaef;

	/**
	 * Keys written, in this order, by writeConfigFile2. PROPERTY_OLD_RANDOM must stay before
	 * PROPERTY_OLD_PRI_KEY, because parseConfigFile2 decrypts the private key with randomKey as
	 * soon as it reads it. The legacy keys are left out, so they are only ever read, never
	 * written.
	 */
	private static final int[] propertyKeys =
	{
		PROPERTY_OPTION_ON,
		PROPERTY_LEVEL,
		PROPERTY_VOLUME,
		PROPERTY_BUFFER_SIZE,
		PROPERTY_LAST_TIME,
		PROPERTY_TRIAL_COUNT,
		PROPERTY_HWID,
		PROPERTY_LAST_IDENTITY,
		PROPERTY_STATUS,
		PROPERTY_TOKEN,
		PROPERTY_OLD_RANDOM,
		PROPERTY_OLD_PRI_KEY,
		PROPERTY_SYNC_CLOCK,
	};

	/**
	 * Opened and closed around each single read or write; it stays non-null after the first open,
	 * which saveAll uses to tell whether the store has been touched.
	 */
	private static RecordStore cfgRecordStore;

	private static boolean mp3Supported;
	private static boolean initialized;
	private static boolean configLoaded;
	/**
	 * False after a reset or an identity switch, which lets checkClock accept the next time once,
	 * even if it is not later than lastTimeMillis.
	 */
	private static boolean clockSynced;

	/**
	 * Latest time in milliseconds seen by checkClock; a clock reading at or below this counts as
	 * set back.
	 */
	private static long lastTimeMillis;
	/**
	 * Successful launches under the current identity; checkLicense refuses at 100 and warns once
	 * the count reaches 90.
	 */
	private static int trialCount;
	/**
	 * Persisted license state. checkLicense only finishes when it is 0. Each of 1 to 5 selects a
	 * message: 1 from onInitSuccess, 2 on expiry, 3 at the launch limit, 4 from checkClock and 5
	 * from onAuthError.
	 */
	private static int status;

	private static String warningMessage;

	/**
	 * Identity kept on the device; checkLicense requires it to match LicenseManager2's AKey and
	 * replaces it with the BKey when one is present.
	 */
	private static String lastIdentity;
	private static String token;

	/**
	 * Never changed in this class; passed to TogoFileStorage whenever kkbox.cfg is opened.
	 */
	private static boolean useEncryption = true;
	private static int configVersion;
	private static String xmlVersion = "1";

	private static String hwid;

	/**
	 * Stays null until checkLicense derives it from the DH shared value.
	 */
	private static byte[] sessionKey = null;
	/**
	 * Starts as the bytes of a fixed string set in checkLicense, then is replaced by a key derived
	 * from the DH exchange once a PC public key is found.
	 */
	private static byte[] licenseKey = null;

	/**
	 * Bytes of a fixed string set by checkLicense, used as the key for reading and writing
	 * kkbox.cfg.
	 */
	private static byte[] configKey = null;

	/**
	 * Phone DH private key; it is stored in the record encrypted with randomKey and read back by
	 * parseConfigFile2.
	 */
	private static DHPrivateKeyParameters privateKey = null;

	/**
	 * 用來加密私鑰的隨機金鑰
	 */
	private static byte[] randomKey = null;

	/**
	 * Base64 text of the phone public value Y, filled by initDhKeys, or by checkLicense once the
	 * key pair checks out.
	 */
	private static byte[] pubKeyBytes = null;

	public static byte[] getSessionKey()
	{
		return sessionKey;
	}

	public static byte[] getLicenseKey()
	{
		return licenseKey;
	}

	public static byte[] getPubKeyBytes()
	{
		return pubKeyBytes;
	}

	/**
	 * 檢查系統時鐘有無被調後
	 *
	 * @return false : 不正常退出
	 */
	protected static boolean checkClock(long currentTime)
	{
		// Accepts only a time strictly later than the last one seen, and saves it at once so the
		// next launch compares against it. Example: with last 1000 and current 900 on a synced
		// clock, the status becomes 4 and false is returned.
		if (currentTime > lastTimeMillis)
		{
			lastTimeMillis = currentTime;
			saveCfgRecordStore();
			return true;
		}

		// 第一次同步時間一定要成功
		if (!clockSynced)
		{
			lastTimeMillis = currentTime;
			clockSynced = true;
			saveCfgRecordStore();
			return true;
		}

		// setStatus saves the record, so the clock error also blocks the next launch through the
		// status switch in checkLicense.
		setStatus(4);
		KKMIDlet.loadItem(6, "你的手機時間設定有誤，請設定正確時間，將記憶卡連結電腦，開啟 KKBOX 重新同步。");
		return false;
	}

	private static void setStatus(int s)
	{
		status = s;
		saveCfgRecordStore();
	}

	protected static void setConfigLoaded(boolean loaded)
	{
		configLoaded = loaded;
	}

	protected static void setConfigVersion(int version)
	{
		configVersion = version;
	}

	protected static String getHwid()
	{
		return hwid;
	}

	protected static String getToken()
	{
		return token;
	}

	/**
	 * 解析 RMS 設定，包含 HWID、token 等
	 */
	private static void parseConfigFile2(DataInputStream is)
	{
		try
		{
			// Record layout: an int count, then that many pairs of an int key and a value whose
			// type depends on the key. Each case must read exactly the bytes writeConfigFile2
			// wrote for that key, or every later field is misread.
			int size = is.readInt();

			for (int i=0; i < size; i++)
			{
				int rmsKey = is.readInt();

				switch (rmsKey)
				{
				case PROPERTY_OPTION_ON:
					Settings.setOptionOn(is.readBoolean());
					break;

				// Legacy keys are still consumed so that records holding them stay aligned.
				case PROPERTY_LEGACY_TIME:
					// 這欄目前已經不用
					is.readLong();
					break;

				case PROPERTY_ACTION_ID:
					is.readInt();
					break;

				case PROPERTY_LEVEL:
					Settings.setLevel(is.readInt());
					break;

				case PROPERTY_VOLUME:
					PlayerController.setVolumeLevel(is.readInt());
					break;

				case PROPERTY_PHONE_VERSION:
					// 這欄目前已經不用
					is.readInt();
					break;

				case PROPERTY_CFG_VERSION:
					is.readInt();
					break;

				case PROPERTY_BUFFER_SIZE:
					is.readInt();
					break;

				case PROPERTY_LAST_TIME:
					lastTimeMillis = is.readLong();
					break;

				case PROPERTY_TRIAL_COUNT:
					trialCount = is.readInt();
					break;

				case PROPERTY_HWID:
					hwid = is.readUTF();
					break;

				case PROPERTY_LAST_IDENTITY:
					lastIdentity = is.readUTF();
					break;

				case PROPERTY_STATUS:
					status = is.readInt();
					break;

				case PROPERTY_TOKEN:
					String t = is.readUTF();
					// 以字串 "null" 表示沒有 token
					if ( t.equals("null")){
						token = null;
					}
					else {
						token = t;
					}
					break;

				case PROPERTY_OLD_RANDOM:
					// Length-prefixed bytes; a length of 0 or less leaves randomKey null.
					int randomLen = is.readInt();

					if (randomLen > 0)
					{
						byte[] random = new byte[randomLen];
						is.read(random);
						randomKey = random;
					}
					else
					{
						randomKey = null;
					}

					break;

				case PROPERTY_OLD_PRI_KEY:
					// Length-prefixed ciphertext of the encoded private key. It is decrypted only
					// when randomKey was read earlier in the same record; otherwise the bytes are
					// consumed and privateKey keeps its previous value.
					int privateKeySize = is.readInt();

					if (privateKeySize > 0)
					{
						byte[] blob = new byte[privateKeySize];
						is.read(blob);

						SymmetricCipher cipher = new SymmetricCipher();

						if (randomKey != null)
						{
							cipher.init(false, new KeyParameter(randomKey));

							byte[] procrypted = cipher.decrypt(blob, blob.length);

							new PKCS7Padding();

							// Remove padding
							int pad = procrypted[procrypted.length - 1] & 0xff;
							if (pad > procrypted.length) {
								throw new CryptoException("pad block corrupted");
							}
							for (int i2 = 1; i2 <= pad; i2++)
							{
								if (procrypted[procrypted.length - i2] != pad)
								{
									throw new CryptoException("pad block corrupted");
								}
							}

							byte[] key = new byte[procrypted.length - pad];
							System.arraycopy(procrypted, 0, key, 0, key.length);

							// Parse key
							DHPrivateKeyParameters prv = DhKeyUtil.decodePrivateKey(key);
							privateKey = prv;
						}
					}

					break;

				case PROPERTY_SYNC_CLOCK:
					clockSynced = is.readBoolean();
					break;

				default:
					// 無法辨識之 property
					KKMIDlet.checkScreen();
					break;
				};
			}
		}
		catch (Exception ex)
		{
			KKMIDlet.showError("載入 RMS 失敗");
			TogoFileStorage.log(1, "<error> parseConfigFile(): " + ex);
		}
		finally
		{
			try {
				// Closing the data stream also closes the byte stream it wraps.
				is.close();
			}
			catch (Exception ex) {
				KKMIDlet.showError(ex.toString());
				TogoFileStorage.log(1, "<error> is.close() in parseConfigFile(): " + ex);
			}
		}
	}

	private static boolean hasCfgRecordStore()
	{
		// listRecordStores returns null when the MIDlet owns no record stores, which is treated as
		// not found.
		String recordStores[] = RecordStore.listRecordStores();

		if (recordStores == null)
		{
			return false;
		}

		for (int i = 0; i < recordStores.length; i++)
		{
			if (recordStores[i].equals(RMS_CFG_NAME))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean openCfgRecordStore2()
	{
		try
		{
			// Creates the store if it is missing, private to this suite and writable. Because this
			// creates the store, presence checks must use hasCfgRecordStore instead.
			cfgRecordStore = RecordStore.openRecordStore(RMS_CFG_NAME, true, RecordStore.AUTHMODE_PRIVATE, true);
			return true;
		}
		catch (Exception ex)
		{
			KKMIDlet.showError("載入 RMS 失敗");
			TogoFileStorage.log(1, "<error> openCfgRecordStore(): " + ex);
			return false;
		}
	}

	private static boolean closeCfgRecordStore()
	{
		try
		{
			if (cfgRecordStore != null)
			{
				cfgRecordStore.closeRecordStore();
			}

			return true;
		}
		catch (Exception ex)
		{
			KKMIDlet.showError("關閉 RMS 失敗");
			TogoFileStorage.log(1, "<error> closeCfgRecordStrore(): " + ex);
			return false;
		}
	}

	private static boolean loadCfgRecordStore2()
	{
		// Reads record 1, the only record saveCfgRecordStore writes; an empty store is not an
		// error and leaves the fields unchanged. A failed close in finally turns the result false
		// even after a good read.
		if (openCfgRecordStore2() == false)
		{
			return false;
		}

		try
		{
			if (cfgRecordStore != null && cfgRecordStore.getNumRecords() > 0)
			{
				byte[] b = cfgRecordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream is = new DataInputStream(bais);

				parseConfigFile2(is);
			}
		}
		catch (Exception ex)
		{
			KKMIDlet.showError("載入 RMS 失敗");
			TogoFileStorage.log(1, "<error> loadCfgRecordStore(): " + ex);
			return false;
		}
		finally
		{
			if (closeCfgRecordStore() == false)
			{
				return false;
			}
		}

		return true;
	}

	private static boolean clearCfgRecordStore2()
	{
		// A missing store counts as already cleared.
		if (hasCfgRecordStore() == false)
		{
			return true;
		}

		try
		{
			RecordStore.deleteRecordStore(RMS_CFG_NAME);
			return true;
		}
		catch (Exception ex)
		{
			TogoFileStorage.log(1, "<error> clearCfgRecordStore(): " + ex);
			return false;
		}
	}

	/**
	 * 產生手機端的 DH 金鑰並存檔
	 */
	private static boolean initDhKeys()
	{
		// Generates a fresh pair, then persists it step by step: the record (with the private key
		// under a new random key), kkbox.cfg, the license and the public key file. The first
		// failing step returns false and leaves the later files unwritten.
		AsymmetricCipherKeyPair pair = DhKeyUtil.generateKeyPair();

		if (pair == null)
		{
			return false;
		}

		SplashCanvas.setProgress(40);

		DHPublicKeyParameters handPubKey = (DHPublicKeyParameters)pair.getPublic();
		DHPrivateKeyParameters handPriKey  = (DHPrivateKeyParameters)pair.getPrivate();

		if(handPubKey == null || handPriKey == null)
		{
			return false;
		}

		privateKey = handPriKey;

		// Fills 16 bytes from java.util.Random seeded with the current time; nextInt(256) - 128
		// spans -128 to 127, one byte value each.
		Random exp = new Random(System.currentTimeMillis());
		byte[] rand = new byte[16];

		for (int i=0; i < rand.length; i++)
		{
			rand[i] = (byte)(exp.nextInt(256) - 128);
		}

		randomKey = rand;
		SplashCanvas.setProgress(50);

		// 存放手機公鑰
		byte blob[] = Base64.encode(handPubKey.getY().toByteArray());
		pubKeyBytes = blob;

		if (saveCfgRecordStore() == false)
		{
			return false;
		}

		SplashCanvas.setProgress(60);

		if (writeConfigXml() == false)
		{
			return false;
		}

		SplashCanvas.setProgress(70);

		if (LicenseManager2.saveLicense() == false)
		{
			return false;
		}

		SplashCanvas.setProgress(80);

		if (DhKeyUtil.savePublicKey(handPubKey) == false)
		{
			return false;
		}

		SplashCanvas.setProgress(90);

		// With the PC public key gone, checkLicense finds none and shows the
		// initialized-but-not-authorized message until a new one is written.
		TogoFileStorage.deleteFile2("pcdhpubk.dat");

		return true;
	}

	/**
	 * 清空 RMS 設定，重新產生 HWID 與金鑰
	 */
	private static boolean resetLicense()
	{
		// Returns false without generating anything when the old store cannot be deleted or file
		// access is denied.
		if (clearCfgRecordStore2() == false || TogoFileStorage.isAccessDenied())
		{
			return false;
		}

		SplashCanvas.setProgress(0);

		Random r = new Random( System.currentTimeMillis() );

		// The HWID and AKey are hex strings of random ints, for example 255 gives "ff".
		// lastIdentity is set to the AKey so the identity check in checkLicense passes on the next
		// launch.
		String hwid = Integer.toHexString(r.nextInt());
		String aKey = Integer.toHexString(r.nextInt());

		LicenseManager.hwid = hwid;

		LicenseManager2.setAKey(aKey);
		LicenseManager2.setBKey(null);

		lastIdentity = aKey;

		// Lets the first checkClock after a reset accept any time.
		clockSynced = false;

		SplashCanvas.setProgress(20);

		initDhKeys();

		SplashCanvas.setProgress(100);

		return true;
	}

	private static void onInitSuccess()
	{
		// The status is set before resetLicense, so the record written inside initDhKeys already
		// stores 1.
		status = 1;
		
		resetLicense();

		KKMIDlet.loadItem(6, "KKBOXtogo 初始化成功，請將記憶卡連結電腦，開啟 KKBOX，並匯入 Togo 歌單。");
	}

	private static void onAuthError()
	{
		// Like onInitSuccess but stores 5. Keys and identity are regenerated, so the PC side must
		// authorize again.
		status = 5;
		resetLicense();

		KKMIDlet.loadItem(6, "授權碼錯誤，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。");
	}

	protected static boolean checkLicense()
	{
		// Returns true at once after an earlier successful run. Each later step either raises the
		// splash progress and continues or returns false after a message; only the final branch
		// sets initialized.
		if (initialized == true)
		{
			return true;
		}

		SplashCanvas.setProgress(0);

		configKey = "KKBOX_TOGO_CONFIG_KEY_1".getBytes();
		licenseKey = "KKBOX_TOGO_LICENSE_KEY_1".getBytes();

		initialized = false;

		// The MP3 check is skipped when Screen.skipAudioCheck is set; otherwise a phone whose
		// "file" protocol lacks audio/mpeg is refused.
		if (!Screen.skipAudioCheck)
		{
			String audioTypes[] = Manager.getSupportedContentTypes("file");

			for (int i=0; i < audioTypes.length; i++)
			{
				if (audioTypes[i].equals("audio/mpeg"))
				{
					mp3Supported = true;
					break;
				}
			}

			if (mp3Supported == false)
			{
				KKMIDlet.loadItem(6, "此手機不支援播放 MP3 格式之音樂檔案，無法使用 KKBOX 服務，即將退出 KKBOX。");
				return initialized;
			}
		}

		SplashCanvas.setProgress(5);

		// A newly created storage directory or a missing record means first use: keys are
		// generated and false is returned so the user links with the PC first.
		if (TogoFileStorage.isDirCreated() == true)
		{
			onInitSuccess();
			return false;
		}

		SplashCanvas.setProgress(10);

		if (hasCfgRecordStore() == false)
		{
			onInitSuccess();
			return false;
		}

		SplashCanvas.setProgress(15);

		if (loadCfgRecordStore2() == false)
		{
			return false;
		}

		SplashCanvas.setProgress(30);

		boolean countinue = true;

		// The phone public key file and the private key from the record must form one pair: the
		// same p and g, and g^x mod p equal to y. Any mismatch resets everything through
		// onAuthError.
		DHPublicKeyParameters phPubKey = DhKeyUtil.loadPublicKey("phdhpubk.dat");

		if (phPubKey == null)
		{
			countinue = false;
			TogoFileStorage.log(1, "<error> phPubKey==null");
			onAuthError();
		}
		else
		{
			SplashCanvas.setProgress(35);

			DHPrivateKeyParameters phPrivKey = privateKey;

			if (phPrivKey == null)
			{
				countinue = false;
				TogoFileStorage.log(1, "<error> phPrivKey==null");
				onAuthError();
			}
			else
			{
				DHParameters phPubParams = phPubKey.getParameters();
				DHParameters phPrivParams = phPrivKey.getParameters();

				// p
				String prv = phPrivParams.getP().toString(16).toUpperCase();
				String pub = phPubParams.getP().toString(16).toUpperCase();
				KKMIDlet.checkScreen();
				boolean isPMatched = prv.compareTo(pub) == 0;

				// g
				prv = phPrivParams.getG().toString(16).toUpperCase();
				pub = phPubParams.getG().toString(16).toUpperCase();
				KKMIDlet.checkScreen();
				boolean isGMatched = prv.compareTo(pub) == 0;

				if (!isPMatched || !isGMatched)
				{
					if (!isPMatched)
					{
						TogoFileStorage.log(1, "<error> P No Match");
					}

					if (!isGMatched)
					{
						TogoFileStorage.log(1, "<error> G No Match");
					}

					countinue = false;
					onAuthError();
				}
				else
				{
					SplashCanvas.setProgress(38);

					// g^x mod p 必須等於手機公鑰
					if (phPrivKey.getParameters().getG().modPow(phPrivKey.getX(), phPrivKey.getParameters().getP()).compareTo(phPubKey.getY()) != 0)
					{
						countinue = false;
						onAuthError();
					}
					else
					{
						SplashCanvas.setProgress(40);

						byte[] blob = Base64.encode(phPubKey.getY().toByteArray());
						pubKeyBytes = blob;

						DHPublicKeyParameters pcPubKey = DhKeyUtil.loadPublicKey("pcdhpubk.dat");
						AsymmetricCipherKeyPair pair = new AsymmetricCipherKeyPair(phPubKey, phPrivKey);

						SplashCanvas.setProgress(45);

						// Without a PC public key the phone is set up but not yet authorized; this
						// path shows a message and does not reset.
						if (pcPubKey == null)
						{
							countinue = false;
							KKMIDlet.loadItem(6, "您已經初始化成功，請將記憶卡連結電腦，開啟 KKBOX 取得認證。");
						}
						else
						{
							// The DH shared value with the PC key becomes one derived key, from
							// which the license key and the session key are both taken.
							BigInteger primaryKey = DhKeyUtil.computePrimaryKey(pair, pcPubKey);

							if (primaryKey == null)
							{
								countinue = false;
								TogoFileStorage.log(1, "<error> checkDHKeys(): primaryKey==null");
								onAuthError();
							}
							else
							{
								SplashCanvas.setProgress(48);

								KeyParameter derivedKey = DhKeyUtil.deriveKey(primaryKey);

								if (derivedKey == null)
								{
									countinue = false;
									TogoFileStorage.log(1, "<error> checkDHKeys(): derivedKey==null");
									onAuthError();
								}
								else
								{
									SplashCanvas.setProgress(52);

									// 由衍生金鑰取得授權金鑰與 session 金鑰
									byte[] licenseKeyBuf = DhKeyUtil.deriveLicenseKey(derivedKey);
									licenseKey = licenseKeyBuf;

									SplashCanvas.setProgress(58);

									byte[] sessionKeyBuf = DhKeyUtil.deriveSessionKey(derivedKey);
									sessionKey = sessionKeyBuf;

									SplashCanvas.setProgress(62);
								}
							}
						}
					}
				}
			}
		}

		if (countinue == false)
		{
			return false;
		}

		SplashCanvas.setProgress(65);

		// Cleared so that only a setConfigLoaded(true) call during the kkbox.cfg parse below lets
		// the check go on.
		configLoaded = false;

		Screen sc = KKMIDlet.getScreen();
		sc.setRepeating(true);

		byte[] key = configKey;
		InputStream is = TogoFileStorage.openInput("kkbox.cfg", useEncryption, key);

		if (is == null)
		{
			countinue = false;
		}
		else
		{
			XmlParser.parse(is, TogoFileStorage.getAsSource());
			TogoFileStorage.closeAll();
			countinue = configLoaded;
		}

		if (countinue == false)
		{
			XmlParser.getStatus();
			onAuthError();

			return false;
		}

		SplashCanvas.setProgress(75);

		String phoneVersion0 = KKMIDlet.getProperty("MIDlet-Version");
		int phoneVersion = parseVersionCode(phoneVersion0);

		// configVersion, set through setConfigVersion, must not exceed the MIDlet-Version code. It
		// is split back for display, so 10203 shows as "1.2.3".
		if (configVersion > phoneVersion)
		{
			countinue = false;

			int vCode = configVersion;

			String version =
				"" +
				vCode / 10000 + "." +
				(vCode % 10000) / 100 + "." +
				(vCode % 10000) % 100;

			KKMIDlet.loadItem(6, "目前 KKBOXtogo 有更新的版本[" + version + "]，請更新版本後再開啟 KKBOXtogo。");
		}
		else
		{
			countinue = true;
		}

		if (countinue == false)
		{
			return false;
		}

		SplashCanvas.setProgress(80);

		if (LicenseManager2.loadLicense() == false)
		{
			XmlParser.getStatus();
			onAuthError();

			return false;
		}

		if (LicenseManager2.verifyLicense() == false)
		{
			onAuthError();
			return false;
		}

		SplashCanvas.setProgress(90);

		String lastIdentity = LicenseManager.lastIdentity;

		String aKey = LicenseManager2.getAKey();
		String bKey = LicenseManager2.getBKey();

		countinue = false;

		// A missing identity skips this check; a stored one must equal the license AKey, or
		// everything is reset.
		if (lastIdentity != null)
		{
			if (!lastIdentity.equals(aKey))
			{
				onAuthError();
				return false;
			}
		}

		long currentTime = System.currentTimeMillis();

		// 容許兩小時的誤差
		if (currentTime <= LicenseManager2.getValidFrom() * 1000L - 7200000L)
		{
			countinue = false;
			KKMIDlet.loadItem(6, "你的手機時間設定有誤，請設定正確時間，再開啟 KKBOXtogo。");
		}
		else if (!checkClock(currentTime))
		{
			countinue = false;
		}
		else if (bKey != null && bKey.length() > 0)
		{
			// A non-empty BKey rotates the identity: it becomes the new AKey and lastIdentity, the
			// launch counter restarts at 1, the status goes to 0 and the next clock check is
			// accepted. The launch succeeds only if the license saves.
			LicenseManager.lastIdentity = bKey;

			LicenseManager2.setAKey(bKey);
			LicenseManager2.setBKey(null);

			trialCount = 1;
			lastTimeMillis = System.currentTimeMillis();
			status = 0;
			clockSynced = false;

			saveCfgRecordStore();

			countinue = LicenseManager2.saveLicense();
		}
		else
		{
			currentTime = System.currentTimeMillis();

			// Expiry falls two hours after validUntil. Example: with trialCount 95 and validUntil
			// far off, the count becomes 96 and is saved, and since 100 - 96 <= 10 the
			// launch-count warning is set.
			long validUntil = LicenseManager2.getValidUntil() * 1000L;

			if (currentTime >= validUntil + 7200000L)
			{
				countinue = false;
				setStatus(2);
				KKMIDlet.loadItem(6, "授權期限過期，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。");
			}
			else if (trialCount >= 100)
			{
				countinue = false;
				setStatus(3);
				KKMIDlet.loadItem(6, "授權過期，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。");
			}
			else
			{
				++trialCount;
				saveCfgRecordStore();

				countinue = true;

				// 兩天內到期或剩餘次數不多時提出警告
				if (currentTime >= validUntil - 172800000L)
				{
					warningMessage = "授權期限即將過期，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。";
				}
				else if (100 - trialCount <= 10)
				{
					warningMessage = "授權即將過期，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。";
				}
			}
		}

		if (countinue == false)
		{
			return false;
		}

		SplashCanvas.setProgress(93);

		boolean showIt = false;

		// Even after every check passes, a nonzero status stored by an earlier launch blocks the
		// start and repeats its message. In this class only the BKey rotation sets the status to
		// 0.
		switch (status)
		{
		case 0:
			{
				showIt = true;
				break;
			}
		case 1:
			{
				showIt = false;
				KKMIDlet.loadItem(6, "您已經初始化成功，請將記憶卡連結電腦，開啟 KKBOX 取得認證。");
				break;
			}
		case 5:
			{
				showIt = false;
				KKMIDlet.loadItem(6, "授權碼錯誤，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。");
				break;
			}
		case 2:
			{
				showIt = false;
				KKMIDlet.loadItem(6, "授權期限過期，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。");
				break;
			}
		case 4:
			{
				showIt = false;
				KKMIDlet.loadItem(6, "你的手機時間設定有誤，請設定正確時間，將記憶卡連結電腦，開啟 KKBOX 重新同步。");
				break;
			}
		case 3:
			{
				showIt = false;
				KKMIDlet.loadItem(6, "授權過期，請將記憶卡連結電腦，開啟 KKBOX 重新取得認證。");
				break;
			}
		}

		if (showIt == false)
		{
			return false;
		}

		// Metering records are loaded only on a successful check, and initialized then makes later
		// calls return true at once.
		MeteringRecord.load();

		SplashCanvas.setProgress(95);

		initialized = true;

		return true;
	}

	private static void writeConfigFile2(DataOutputStream os)
	{
		try
		{
			// Writes the layout parseConfigFile2 reads: the key count, then each key followed by
			// its value, in propertyKeys order.
			os.writeInt(propertyKeys.length);

			for (int i=0; i < propertyKeys.length; i++)
			{
				int rmsKey = propertyKeys[i];
				os.writeInt(rmsKey);

				switch (rmsKey)
				{
				case PROPERTY_OPTION_ON:
					os.writeBoolean(Settings.isOptionOn());
					break;

					// 現在這些數值不用了
				case PROPERTY_LEGACY_TIME:
				case PROPERTY_ACTION_ID:
				case PROPERTY_PHONE_VERSION:
				case PROPERTY_CFG_VERSION:
					break;

				case PROPERTY_LEVEL:
					os.writeInt(Settings.getLevel());
					break;

				case PROPERTY_VOLUME:
					os.writeInt(PlayerController.runQueue());
					break;

				case PROPERTY_BUFFER_SIZE:
					// A constant is stored for the buffer size; parseConfigFile2 reads it and
					// drops it.
					os.writeInt(10000);
					break;

				case PROPERTY_LAST_TIME:
					os.writeLong(lastTimeMillis);
					break;

				case PROPERTY_TRIAL_COUNT:
					os.writeInt(trialCount);
					break;

				case PROPERTY_HWID:
					// writeUTF throws on a null hwid or lastIdentity; the catch below then stops
					// writing, leaving the record cut short.
					os.writeUTF(hwid);
					break;

				case PROPERTY_LAST_IDENTITY:
					os.writeUTF(lastIdentity);
					break;

				case PROPERTY_STATUS:
					os.writeInt(status);
					break;

				case PROPERTY_TOKEN:
					String temp = token;
					// 沒有 token 時寫入字串 "null"
					if ( temp == null){
						temp = "null";
					}
					os.writeUTF(temp);
					break;

				case PROPERTY_OLD_RANDOM:
					byte[] rand = randomKey;

					if (rand != null)
					{
						os.writeInt(rand.length);
						os.write(rand);
					}
					else
					{
						os.writeInt(0);
					}
					break;

				case PROPERTY_OLD_PRI_KEY:
					// When randomKey or the encoded key is null, a length of 0 is written, which
					// the reader treats as no key.
					DHPrivateKeyParameters prv = privateKey;

					byte[] blob = DhKeyUtil.encodePrivateKey(prv);

					SymmetricCipher cipher = new SymmetricCipher();

					if (randomKey != null && blob != null)
					{
						cipher.init(true, new KeyParameter(randomKey));

						int dataLen = blob.length;
						int len = blob.length;

						// Rounds the length up to the next multiple of 8, or adds a full extra
						// block of 8 when it already is one, so there is at least one pad byte.
						// Example: 29 bytes becomes 32 with pad 3, and 32 becomes 40 with pad 8.
						if (len % 8 != 0)
						{
							len += 8 - (len % 8);

							for (; len % 8 != 0; len++);
						}
						else
						{
							len += 8;
						}

						byte[] procrypted = new byte[len];
						System.arraycopy(blob, 0, procrypted, 0, dataLen);

						new PKCS7Padding();

						// 要做滿 8 的倍數，所以要做 padding
						byte pad = (byte)(procrypted.length - dataLen);

						for (int i2 = dataLen; i2 < procrypted.length; i2++)
						{
							procrypted[i2] = pad;
						}

						byte[] cryptogram = cipher.encrypt(procrypted, procrypted.length);

						// Length first, then ciphertext, as the PROPERTY_OLD_PRI_KEY case reads
						// them.
						os.writeInt(cryptogram.length);
						os.write(cryptogram);
					}
					else
					{
						os.writeInt(0);
					}
					break;

				case PROPERTY_SYNC_CLOCK:
					os.writeBoolean(clockSynced);
					break;

				default:
					// 無法辨識之 property
					KKMIDlet.checkScreen();
					break;
				}
			}
		}
		catch (Exception ex)
		{
			KKMIDlet.showError("寫出 RMS 失敗: " + ex.getMessage());
			TogoFileStorage.log(1, "<error> writeConfigFile(): " + ex.getMessage());
		}
		finally
		{
			try
			{
				os.close();
			}
			catch (IOException ex)
			{
				KKMIDlet.showError("關閉 RMS 失敗");
				TogoFileStorage.log(1, "<error> os.close() in writeConfigFile(): " + ex);
			}
		}
	}

	private static boolean saveCfgRecordStore()
	{
		// Serializes all fields before opening the store; write errors inside writeConfigFile2 are
		// caught there, so partial bytes can still be stored. The first save adds record 1 and
		// later saves overwrite it, keeping the single record loadCfgRecordStore2 reads.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		writeConfigFile2(dos);

		byte[] b = bos.toByteArray();

		if (openCfgRecordStore2() == false)
		{
			return false;
		}

		try
		{
			if (cfgRecordStore.getNumRecords() > 0)
			{
				cfgRecordStore.setRecord(1, b, 0, b.length);
			}
			else
			{
				cfgRecordStore.addRecord(b, 0, b.length);
			}
		}
		catch (Exception ex)
		{
			KKMIDlet.showError("寫出 RMS 失敗");
			TogoFileStorage.log(1, "<error> writeCfgRecordStore(): " + ex);
			return false;
		}
		finally
		{
			if (closeCfgRecordStore() == false)
			{
				return false;
			}
		}

		return true;
	}

	private static boolean writeConfigXml()
	{
		byte[] key = configKey;
		// Writes kkbox.cfg under configKey with a Config element holding the XML format version,
		// the app version code, the HWID and the album cover size; Md5 is written with a null
		// value.
		OutputStreamWriter osw = TogoFileStorage.openWriter("kkbox.cfg", useEncryption, key, false);

		if (osw == null)
		{
			return false;
		}

		String phoneVersion = KKMIDlet.getProperty("MIDlet-Version");
		int phoneVersion2 = parseVersionCode(phoneVersion);

		XmlElement rootElement = new XmlElement("Config");

		rootElement.addChild(new XmlElement("Version", xmlVersion));
		rootElement.addChild(new XmlElement("MobileVersion", phoneVersion2));
		rootElement.addChild(new XmlElement("HWID", hwid));
		rootElement.addChild(new XmlElement("AlbumCoverWidth", PlayerView.getCoverWidth()));
		rootElement.addChild(new XmlElement("AlbumCoverHeight", PlayerView.getCoverHeight()));

		rootElement.addChild(new XmlElement("Md5", null));

		rootElement.writeDocument(osw);

		TogoFileStorage.closeAll();

		return true;
	}

	protected static void saveAll()
	{
		// Does nothing before the store has ever been opened, and writes only after a successful
		// checkLicense with the config loaded, so this call cannot overwrite the files after a
		// failed startup.
		if (cfgRecordStore == null)
		{
			return;
		}

		if (initialized && configLoaded)
		{
			saveCfgRecordStore();
			writeConfigXml();
			MeteringRecord.save();
		}
	}

	private static int parseVersionCode(String v)
	{
		// Expects three dot-separated integers and packs them as major*10000 + minor*100 + patch,
		// so "2.5.13" gives 20513. A string with fewer than two dots makes substring throw.
		int i = 0;

		int p1 = v.indexOf(".");
		i += Integer.parseInt(v.substring(0, p1)) * 10000;

		int p2 = v.indexOf(".", p1+1);
		i += Integer.parseInt(v.substring(p1+1, p2)) * 100;

		i += Integer.parseInt(v.substring(p2+1));

		return i;
	}

	protected static String getWarning()
	{
		// Null until checkLicense sets a near-expiry warning.
		return warningMessage;
	}
}
