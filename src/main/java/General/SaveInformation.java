/*
 * Persists app settings in Android SharedPreferences. The device id, display options and last
 * channel are kept as plain text in the channellist file, while values passed to SaveData
 * (username, password, EPG cache) are AES-encrypted with a key derived from the device id.
 * loadData must run first, because it sets the Context that every other method reads and fills
 * android_id, which generateKey hashes. The cached fields are snapshots taken in loadData, and the
 * save methods do not refresh them.
 */
package General;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SaveInformation {
	Context ctx;
	public String android_id;
	public int LastChannel;
	public String DisplayOptions;
	public String cachedUsername;
	public String cachedPassword;

	/**
	 * Returns true only when a device id was already stored. On the run that creates the id it
	 * derives and saves one, loads the same fields and still returns false.
	 */
	public boolean loadData(Context ctx)
	{
		this.ctx = ctx;
		android_id = GetAndroidId();
		boolean bReturn = false;
		if (android_id != null && android_id.length()>0)
		{
			LastChannel=GetLastSelectedChannel();
			DisplayOptions=GetDisplayOptions();
			cachedUsername = GetUser();
			cachedPassword = GetPass();
			bReturn = true;
		}
		else
		{
			String serialnumber = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The platform id is hashed before storage, and GetAndroidId hashes the stored value
			// again with a fixed suffix. Re-reading it here, rather than using randomId, gives
			// android_id the same derivation as on later runs, which keeps the encryption key
			// stable.
			String randomId = SHA1(serialnumber);
			SaveAndroidId(randomId);
			android_id = GetAndroidId();
			LastChannel=GetLastSelectedChannel();
			DisplayOptions=GetDisplayOptions();
			cachedUsername = GetUser();
			cachedPassword = GetPass();
		}		
		return bReturn;
	}
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
	 * twice per byte. Example: 0x3F gives halfbyte 3 -> '3', then 15 -> 'a'+5 = 'f'.
	 */
	private String convertToHex(byte[] data) {
	        StringBuilder buf = new StringBuilder();

	        for (byte b : data) {
	                int halfbyte = (b >>> 4) & 0x0F;
	                int two_halfs = 0;
	                do {
	                        buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
	                                        : (char) ('a' + (halfbyte - 10)));
	                        halfbyte = b & 0x0F;
	                } while (two_halfs++ < 1);

	        }

	        return buf.toString();
	}

	/**
	 * Returns the 40-character hex SHA-1 of the ISO-8859-1 bytes of text, or null if anything
	 * throws, including when text is null.
	 */
	public String SHA1(String text) {
		String hash =null;
		try {
            MessageDigest md;
	            md = MessageDigest.getInstance("SHA-1");

            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            hash = convertToHex(sha1hash);

		}
		catch (Exception e)
		{}
		return hash;
	}
	
	/**
	 * SHA-1 yields 20 bytes and copyOf keeps the first 16 as an AES-128 key. The same android_id
	 * therefore always gives the same key, and data saved under one id cannot be decrypted once
	 * the id changes.
	 */
	public SecretKey generateKey() throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		byte[] key = Arrays.copyOf(sha.digest(android_id.getBytes()), 16);
		SecretKeySpec secret = new SecretKeySpec(key, "AES");
		return secret;
	}
	
	public byte[] encryptMsg(String message, SecretKey secret)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidParameterSpecException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secret);
		byte[] cipherText = cipher.doFinal(message.getBytes("UTF-8"));
		return cipherText;
	}
	
	public String decryptMsg(byte[] cipherText, SecretKey secret)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secret);
		String decryptString = new String(cipher.doFinal(cipherText), "UTF-8");
		return decryptString;
	}
	
	/**
	 * Each id gets its own preferences file holding one Base64 ciphertext under the key data.
	 * commit writes synchronously, and on any failure the exception is printed and nothing is
	 * saved.
	 */
	public void SaveData(String id,String data) 
	{	
		try
		{
			SecretKey key = generateKey();
			byte[] cipherText = encryptMsg(data, key);
			String encdata = Base64.encodeToString(cipherText, Base64.DEFAULT);
			SharedPreferences sharedPref = ctx.getSharedPreferences(id,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("data", encdata);
			editor.commit();			
		}
		catch (Exception e){
				System.out.println(e.toString());
		}
	}
	
	/**
	 * Returns null when the file has no data, or when decoding or decryption fails, for example
	 * after the key changed. Callers cannot tell these cases apart.
	 */
	public String GetData(String id)
	{
		String result=null;
		try
		{
			SecretKey key = generateKey();
			SharedPreferences sharedPref = ctx.getSharedPreferences(id,Context.MODE_PRIVATE);
			String encdata= sharedPref.getString("data","");
			if (encdata.length()>0) {
				byte[] cipherText = Base64.decode(encdata, Base64.DEFAULT);
				 result = decryptMsg(cipherText, key);
	
			}
		}
		catch(Exception e){}
		return result;
	}
	
	public void SaveUserPass(String u, String p)
	{
		SaveData("username", u);
		SaveData("password", p);
	}
	
    public void SaveAndroidId(String value){
        try
         {
	         SharedPreferences sharedPref = ctx.getSharedPreferences("channellist",Context.MODE_PRIVATE);
	         SharedPreferences.Editor editor = sharedPref.edit();
	         editor.putString("andy", value);
	         editor.commit();	         
         }catch(Exception e){
        	 
         }
    } 
    
    /**
     * Returns the empty string when nothing is stored or on error, which loadData treats as the
     * first run.
     */
    public String GetAndroidId(){
    	String s="";
    	try
    	{
		    SharedPreferences sharedPref = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
		    s = sharedPref.getString("andy", "");
		    // Empty until loadData saves the first id.
		    if (s.length() > 0)
		    {
		    	s = s+"SALT_PLACEHOLDER";
		    	s = SHA1(s);
		    }
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return s;
    		
    }
    
    public String GetUser()
    {
    	return GetData("username");
    }
    
    public String GetPass()
    {
    	return GetData("password");

    }
    
    public void SaveDisplayOptions(String DisplayOption)
    {
    	try
        {
    	         SharedPreferences sharedPref = ctx.getSharedPreferences("channellist",Context.MODE_PRIVATE);
    	         SharedPreferences.Editor editor = sharedPref.edit();
    	         editor.putString("displayoption", DisplayOption);
    	         editor.commit();   
        }
        catch (Exception e)
        {
        	
        }
    }

    /**
     * Returns the empty string when no option was ever saved.
     */
    public String GetDisplayOptions(){
    	String s="";
        try
        {
	         SharedPreferences sharedPref = ctx.getSharedPreferences("channellist",Context.MODE_PRIVATE);
	         s=sharedPref.getString("displayoption","");
	         if (s==null) s="";
        }
        catch(Exception e){
        	s="";
        }		
    	return s;
    }
    /**
     * Shares the channellist file with the device id and display options, under the key id.
     */
    public void SaveLastSelectedChannel(int id) {
       try
       {
       
	         SharedPreferences sharedPref = ctx.getSharedPreferences("channellist",Context.MODE_PRIVATE);
	         SharedPreferences.Editor editor = sharedPref.edit();
	         editor.putInt("id", id);
	         editor.commit();
	         
       }
       catch(Exception e){}
   }

   /**
    * Returns 0 when no channel was saved or reading fails.
    */
   public int GetLastSelectedChannel(){
   	int s=0;
       try
       {

	         SharedPreferences sharedPref = ctx.getSharedPreferences("channellist",Context.MODE_PRIVATE);
	         s=sharedPref.getInt("id", 0);
        }
        catch(Exception e){
       	
        }		
   	return s;
   
   }
}
