/*
 * Loads the channel settings from the bundled resource "/channel" into static fields that other
 * code reads. loadConfig reads the whole resource, undoes a repeating XOR with a fixed key and
 * then parses the fields in a fixed binary order. formatPrice turns the stored price in jiao into
 * yuan text. Fields keep their defaults until loadConfig runs, and values parsed before a failure
 * stay set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 渠道商配置文件
 */
public final class ChannelConfig {

	private static int version = 0;

	private static String mobileType = "";
	public static String mobileTypeNo = "";

	public static String channelId = "";

	public static String wapUrl = "";

	public static String about = "";
	
	private static Image[] logos = null;

	public static boolean wapFormat = false;

	public static String longNumber = "";

	public static String instructionWord = "";

	/** 金额，单位角 */
	public static int price = 0;

	private ChannelConfig() {
	}

	public static boolean loadConfig() {

		try {
			String name = "/channel";
			InputStream is = ChannelConfig.class.getResourceAsStream(name);

			String key = "CHANNEL_KEY_PLACEHOLDER";
			byte[] keyByte = key.getBytes();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			byte[] buffer = new byte[2048];
			while ((len = is.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
			}
			buffer = baos.toByteArray();
			baos.close();

			// Each byte is XORed with key byte i mod key length, so with a 10-byte key, byte 12
			// uses key byte 2. Applying the same XOR twice restores the input.
			for (int i = 0; i < buffer.length; i++) {
				// XOR
				buffer[i] ^= keyByte[i % keyByte.length];
			}

			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(inputStream);
			// The read order must match the file exactly: a short version, then a flag byte where
			// 1 means wap format, then three strings only when the flag is set. Any change in
			// order shifts every later read.
			version = dis.readShort();
			wapFormat = dis.readByte() == 1;
			if (wapFormat) {
				mobileType = dis.readUTF();
				mobileTypeNo = dis.readUTF();
				channelId = dis.readUTF();
			}

			wapUrl = dis.readUTF();

			about = dis.readUTF();

			short count = dis.readShort();
			// The stored count only sets the array size; no images are read, so every entry stays
			// null.
			logos = new Image[count];

			longNumber = dis.readUTF();
			
			instructionWord = dis.readUTF();
			price = dis.readInt();

			dis.close();
			inputStream.close();
			
			System.out.println("version: " + version);
			System.out.println("mobile_type: " + mobileType);
			System.out.println("mobile_type_no: " + mobileTypeNo);
			System.out.println("channel_id: " + channelId);
			System.out.println("wap_url: " + wapUrl);
			System.out.println("about: " + about);
			System.out.println("img_logos.length: " + logos.length);
			System.out.println("ifwapFormat: " + wapFormat);
			System.out.println("long_number: " + longNumber);
			System.out.println("instruction_word: " + instructionWord);
			System.out.println("price: " + price);
			System.out.println("price2: " + formatPrice(true));
			
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getPriceText() {
		return "" + price;
	}

	/**
	 * 格式化金额（元.角）
	 * 
	 * @param isXButton 为 true 时总是显示角位
	 * @return 格式化后的金额
	 */
	public static String formatPrice(boolean isXButton) {
		String priceText = null;
		// Price 25 gives "2.5"; price 30 gives "3", or "3.0" when isXButton is true.
		int yuan = price / 10;
		int jiao = price % 10;
		if (jiao == 0 && !isXButton) {
			priceText = "" + yuan;
		} else {
			priceText = yuan + "." + jiao;
		}
		return priceText;
	}

}
