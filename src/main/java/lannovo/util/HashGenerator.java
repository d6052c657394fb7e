package lannovo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;

import rice.p2p.commonapi.Id;
import rice.pastry.NodeId;

/**
 * 
 * Generate a hash from a Hashtable and a String using the Sha algorithm.
 *
 */
public class HashGenerator {

    /**
     * Generate a hash from the given hashtable using SHA.
     *
     * @param hashtable Any hashtable
     * @return the hash.
     */
	public static Id generateHash(Hashtable hashtable) {
                
	      MessageDigest digest = null;
        
          try {
            digest = MessageDigest.getInstance("SHA");
          } catch (NoSuchAlgorithmException e) {
            System.err.println("No SHA support!");
          }

		
		// An empty table hashes the empty string.
		String tmp = "";  
		// Keys are concatenated in Hashtable iteration order, which is not sorted; the same keys
		// can give another string and hash in a table with other capacity or insertion history.
		Iterator it = hashtable.keySet().iterator();		
		while (it.hasNext()){
			// Keys must be Strings, else ClassCastException. With no separator, keys "ab","c" and
			// "a","bc" both give "abc".
			tmp = tmp + (String) it.next();
		}
		
        System.out.println("[generateHash - KeyString] = "+tmp);
        
		// getBytes() uses the platform default charset, so non-ASCII keys can hash differently on
		// other machines.
		digest.update(tmp.getBytes());
       	byte[] hash = digest.digest();
       	
        Id id = new NodeId(hash);

        return id; 	  	   
    }
   
    /**
     * Generate a hash from a String using SHA.
     *
     * @param str Any String
     * @return the hash.
     */
	public static Id generateHash(String str) {
                
	      MessageDigest digest = null;
        
          try {
            digest = MessageDigest.getInstance("SHA");
          } catch (NoSuchAlgorithmException e) {
            System.err.println("No SHA support!");
          }

		
        digest.update(str.getBytes());
       	byte[] hash = digest.digest();
       	
        Id id = new NodeId(hash);

        return id; 	  	   
    }
    
    /**
     * Generate a hash from the given hashtable using SHA.
     *
     * @param hashtable Any hashtable
     * @return the hash.
     */
	public static Id generateSessionHash(Hashtable hashtable) {
                
	      MessageDigest digest = null;
        
          try {
            digest = MessageDigest.getInstance("SHA");
          } catch (NoSuchAlgorithmException e) {
            System.err.println("No SHA support!");
          }

		
		String tmp = "";  
		// Precedence is subject, then OBJECT, then OBJ; only the first present key's value counts
		// and all other entries are ignored.
		if (hashtable.containsKey("subject")){
			// The value must be a String; a prefix keeps equal values under different keys apart.
			tmp = "subject_"+(String) hashtable.get("subject");
		}
		else{
			if (hashtable.containsKey("OBJECT")){
				tmp = "OBJECT_"+(String) hashtable.get("OBJECT");
			}
			else{
				if (hashtable.containsKey("OBJ")){
					tmp = "OBJ_"+(String) hashtable.get("OBJ");
				}
				else{

					Iterator it = hashtable.keySet().iterator();		
					while (it.hasNext()){
						// Each key gets a trailing "_", e.g. keys a and b give "a_b_" or "b_a_".
						tmp = tmp + (String) it.next()+"_";
					}
				}
			}
		}
		
        digest.update(tmp.getBytes());
       	byte[] hash = digest.digest();
       	
        Id id = new NodeId(hash);

        return id; 	  	   
    }
    
    /**
     * Generate a string id from the given hashtable.
     *
     * @param hashtable Any hashtable
     * @return the id.
     */
	public static String generateKeyId(Hashtable hashtable) {
                
		
		String tmp = "";  
		// Same rule as generateSessionHash but without the subject key, so the two can differ for
		// one table.
		if (hashtable.containsKey("OBJECT")){
			tmp = "OBJECT_"+(String) hashtable.get("OBJECT");
		}
		else{
			if (hashtable.containsKey("OBJ")){
				tmp = "OBJ_"+(String) hashtable.get("OBJ");
			}
			else{
				Iterator it = hashtable.keySet().iterator();		
				while (it.hasNext()){
					tmp = tmp + (String) it.next()+"_";
				}
			}
		}
		return tmp; 
    }    
}
