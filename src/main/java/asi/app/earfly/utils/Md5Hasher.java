package asi.app.earfly.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Md5Hasher {
	
	public static final String SALT = "SALT_PLACEHOLDER";
	
	/**
	 * Prefixes the provided password with the salt and returns its SHA-1
	 * hash as 40 lowercase hex digits, or null on failure.
	 */
	public static String MungPass(String pass)
	{
	    MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA1");
		    if (digest == null)
		    	return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

	    String saltedPass = SALT + pass;
	    byte[] utf8String;
		try {
			utf8String = saltedPass.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		digest.update(utf8String, 0, utf8String.length);
		BigInteger hash = new BigInteger(1, digest.digest());
	    return String.format("%1$040X", hash).toLowerCase(Locale.getDefault());
	}
}
