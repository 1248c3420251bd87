/*
 * Holds a validated source (mode, address, user, password) and builds the request URLs derived
 * from it. The constructor trims address and user, then rejects anything that is not an http or
 * https URL with a host, or that carries user-info or a fragment. The xtream mode also needs both
 * credentials. base, api and stream all start from the address's scheme and authority, and scope
 * hashes the identifying fields into a stable hex key.
 */
package ch.dorvirex.tv.android;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class Source
{
  public final String mode,address,user,password;

  public Source(String mode,String address,String user,String password)
  {
    this.mode=mode;
    this.address=address.trim();
    this.user=user.trim();
    this.password=password;
    // URI.create runs before isWeb, so a malformed address throws its own IllegalArgumentException
    // here.
    URI uri=URI.create(this.address);
    if(!isWeb(this.address) || uri.getUserInfo()!=null || uri.getFragment()!=null) throw new IllegalArgumentException("Bitte eine gültige HTTP-/HTTPS-Adresse eingeben.");
    if(mode.equals("xtream") && (this.user.isEmpty() || this.password.isEmpty())) throw new IllegalArgumentException("Benutzername und Passwort fehlen.");
  }

  public static boolean isWeb(String value)
  {
    try
    {
      URI uri=URI.create(value);
      return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost()!=null;
    }
    catch(Exception failure){ return false; }
  }

  public String base()
  {
    URI uri=URI.create(address);
    // Only scheme and authority are kept, so any path, query or fragment in the address is dropped
    // while a port stays.
    return uri.getScheme()+"://"+uri.getRawAuthority();
  }

  public String api(String action)
  {
    // The action parameter is appended only when action is non-empty.
    return base()+"/player_api.php?username="+encode(user)+"&password="+encode(password)+(action.isEmpty()?"":"&action="+encode(action));
  }

  public String stream(String type,String id,String extension)
  {
    // Only the id (digits) and extension (letters and digits) are checked; type is inserted as
    // given.
    if(!id.matches("[0-9]+") || !extension.matches("[A-Za-z0-9]+")) throw new IllegalArgumentException("Ungültiger Stream.");
    return base()+"/"+type+"/"+encode(user)+"/"+encode(password)+"/"+id+"."+extension;
  }

  public String scope()
  {
    // For xtream, the key ignores path and password, so one server and user share a scope; other
    // modes hash the full address.
    return hash(mode+"|"+(mode.equals("xtream") ? base()+"|"+user : address));
  }

  public static String encode(String value)
  {
    // URLEncoder does form encoding, turning spaces into +, which is then swapped for %20; a
    // literal plus was already encoded as %2B and stays so.
    try{ return URLEncoder.encode(value,"UTF-8").replace("+","%20"); }
    catch(UnsupportedEncodingException failure){ throw new AssertionError(failure); }
  }

  public static String hash(String value)
  {
    try
    {
      byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      char[] hex="0123456789abcdef".toCharArray(),output=new char[bytes.length*2];
      for(int index=0;index<bytes.length;index++)
      {
        int octet=bytes[index]&0xff;
        // High nibble first, giving 64 lowercase hex characters for a SHA-256 digest.
        output[index*2]=hex[octet>>>4];
        output[index*2+1]=hex[octet&15];
      }
      return new String(output);
    }
    catch(Exception failure){ throw new IllegalStateException("Kennung konnte nicht erstellt werden."); }
  }

  JSONObject json()throws Exception
  {
    return new JSONObject().put("mode",mode).put("address",address).put("user",user).put("password",password);
  }

  static Source from(JSONObject object)
  {
    // optString yields an empty string for a missing key, and that value still goes through the
    // constructor's checks.
    return new Source(object.optString("mode"),object.optString("address"),object.optString("user"),object.optString("password"));
  }
}
