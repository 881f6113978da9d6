package com.dormelio.util.crypto.net;

import com.dormelio.util.StringComparator;
import com.dormelio.util.crypto.BlkCipher;
import com.dormelio.util.crypto.CBCMode;
import com.dormelio.util.crypto.CryptoFactory;
import com.dormelio.util.crypto.MD4;
import com.dormelio.util.crypto.SecureHash;
import com.dormelio.util.crypto.ThreeDES;
import com.dormelio.util.net.URLString;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A class for verifying cryptographic authentication checksums on
 * received URLs.
 * <p>
 * The verified arguments (the requested names plus sigID, sigSeq, sigAlg
 * and sigVer, where present) are ordered with the StringComparator class
 * and each name and value is processed into the hash selected by sigAlg
 * (MD4 with 3DES when sigAlg is absent). With sigVer=2 the bytes are taken
 * as UTF-8, otherwise in the platform encoding.
 * <p>
 * The digest is padded with leading zeros to a multiple of the cipher
 * block size and encrypted in CBC mode with the source key and the IV
 * carried in sigAuth (written as "iv.signature", both in base 36). The
 * result must equal the signature, after which sigSeq is checked against
 * the source's sequence to reject replays.
 */
public class URLVerifier
{
    /**
     * Shared ordering for both the set of signed names and the parsed argument map.
     */
    private static StringComparator comparator = new StringComparator();

    /**
     * Maps source uid (BigInteger) to SourceInfo; every access synchronizes on this map.
     */
    private HashMap sources = new HashMap();
    /**
     * Default charset for decoding URL arguments when no encoding is given.
     */
    private String encoding = System.getProperty("file.encoding");

    /**
     * Local class for storing signature source info.
     */
    class SourceInfo
    {
	BigInteger srcKey;
	/**
	 * Each source keeps its own sequence, so replay checks never cross sources.
	 */
	SequenceManager srcSeq;

	public SourceInfo(BigInteger key) {
	    srcKey = key;
	    srcSeq = new SequenceManager();
	}
    }

    /**
     * Add a new URL signing data source.
     *
     * @param uid identifies the source of the signed URLs
     * @param key the signature authentication key for the source UID
     */
    public void addSource(BigInteger uid, BigInteger key)
    {
	// Check and insert under one lock, so concurrent adds of the same uid cannot both succeed.
	synchronized(sources) {
	    if(sources.containsKey(uid))
		throw new IllegalArgumentException("Duplicate source " +
						    uid.toString(36));
	    sources.put(uid, new SourceInfo(key));
	}
    }

    /**
     * Remove a URL signing data source.
     *
     * @param uid defines the source to be removed
     */
    public void removeSource(BigInteger uid)
    {
	synchronized(sources) {
	    sources.remove(uid);
	}
    }

    /**
     * Set the URL argument encoding.
     *
     * @param coding the encoding name
     *
     * @exception UnsupportedEncodingException if the name is unknown
     */
    public void setEncoding(String coding)
	throws UnsupportedEncodingException
    {
	// Encoding a sample string throws for an unknown name before the field changes, so the old
	// encoding is kept.
	URLEncoder.encode("this is a test", coding);
	encoding = coding;
    }

    /**
     * Get the URL argument encoding.
     *
     * @return the argument encoding beiing used.
     */
    public String getEncoding()
    {
	return(encoding);
    }

    /**
     * Verify a URL.
     *
     * @param url a signed URL to be verified.
     * @param names the argument names which should be verified.
     * @param enc an alternate URL encoding scheme for this URL.
     *
     * @return the verified map of URL arguments.
     *
     * @exception AuthenticationException if the URL fails verification.
     * @exception UnsupportedEncodingException if the "enc" encoding is unknown
     */
    public Map verify(URL url,Set names,String enc)
	throws AuthenticationException, UnsupportedEncodingException
    {
	return(verify(url.toString(),names,enc));
    }

    /**
     * Verify a URL.
     *
     * @param url a signed URL to be verified.
     * @param names the argument names which should be verified.
     *
     * @return the verified map of URL arguments.
     *
     * @exception AuthenticationException if the URL fails verification.
     */
    public Map verify(URL url,Set names)
	throws AuthenticationException
    {
	return(verify(url.toString(),names));
    }

    /**
     * Verify a URL.
     *
     * @param url a signed URL to be verified.
     * @param names the argument names which should be verified.
     * @param enc an alternate URL encoding scheme for this URL.
     *
     * @return the verified map of URL arguments.
     *
     * @exception AuthenticationException if the URL fails verification.
     * @exception UnsupportedEncodingException if the "enc" encoding is unknown
     */
    public Map verify(URLString url,Set names,String enc)
	throws AuthenticationException, UnsupportedEncodingException
    {
	return(verify(url.toString(),names,enc));
    }

    /**
     * Verify a URL.
     *
     * @param url a signed URL to be verified.
     * @param names the argument names which should be verified.
     *
     * @return the verified map of URL arguments.
     *
     * @exception AuthenticationException if the URL fails verification.
     */
    public Map verify(URLString url,Set names)
	throws AuthenticationException
    {
	return(verify(url.toString(),names));
    }

    /**
     * Verify a URL.
     *
     * @param url a signed URL to be verified.
     * @param names the argument names which should be verified.
     * @param enc an alternate URL encoding scheme for this URL.
     *
     * @return the verified map of URL arguments.
     *
     * @exception AuthenticationException if the URL fails verification
     * @exception UnsupportedEncodingException if the "enc" encoding is unknown
     */
    public Map verify(String url, Set names, String enc)
	throws AuthenticationException, UnsupportedEncodingException
    {
	Map m = parseArgs(url,enc);
	return(verify(m,names));
    }

    /**
     * Verify a URL.
     *
     * @param url a signed URL to be verified.
     * @param names the argument names which should be verified.
     *
     * @return the verified map of URL arguments.
     *
     * @exception AuthenticationException if the URL fails verification.
     */
    public Map verify(String url,Set names)
	throws AuthenticationException
    {
	try {
	    return(verify(url,names,encoding));
	} catch(UnsupportedEncodingException uex) {
	    // Rethrown unchecked so this overload declares only AuthenticationException.
	    throw new RuntimeException("verify failed:"+uex);
	}
    }

    /**
     * Verify a URL in map format.
     *
     * @param args a Map of the arguments making up the signed URL.
     * @param names the argument names which should be verified.
     *
     * @return the verified map of URL arguments.
     *
     * @exception AuthenticationException if the URL fails verification.
     */
    public Map verify(Map args, Set names)
	throws AuthenticationException
    {
	TreeSet ordered = new TreeSet(comparator);
	String idStr = (String)args.get("sigID");
	String seqStr = (String)args.get("sigSeq");
	String authStr = (String)args.get("sigAuth");
	String algStr = (String)args.get("sigAlg");
	String verStr = (String)args.get("sigVer");
	byte ver = 1;

	BigInteger id = null;
	BigInteger seqInt = null;
	SecureHash sha;
	BlkCipher cipher;

	// sigID, sigSeq and sigAuth are required; sigAlg and sigVer are optional.
	if(idStr == null || seqStr == null || authStr == null)
	    throw new AuthenticationException(
		"URL is not signed.", AuthenticationException.REASON_NOT_SIGNED
	    );

	if(algStr == null) {
	    sha = new MD4();
	    cipher = new ThreeDES();
	} else {
	    try {
		CryptoFactory.BlockSignerPair pair;
		pair = CryptoFactory.getBlockSignerPair(algStr);
		cipher = pair.cipher;
		sha = pair.hash;
	    } catch(Throwable t) {
		throw new AuthenticationException(
	"URL is signed with an unsupported algorithm set - " + algStr,
		    AuthenticationException.REASON_UNKNOWN_ALGORITHM
		);
	    }
	}

	// Any value other than "2", or no sigVer, keeps version 1 and the platform encoding.
	if(verStr != null && verStr.equals("2")) {
	    ver = 2;
	}

	int hashlen = sha.hashByteLength();
	int blklen = cipher.getBlockByteLength();

	try {
	    id = new BigInteger(idStr,36);
	} catch(Throwable t) {
	    throw new AuthenticationException(
		"Invalid sigID: " + t, AuthenticationException.REASON_SYNTAX_ERROR
	    );
	}

	try {
	    seqInt = new BigInteger(seqStr,36);
	} catch(Throwable t) {
	    throw new AuthenticationException(
		"Invalid sigSeq: " + t, AuthenticationException.REASON_SYNTAX_ERROR
	    );
	}

	SourceInfo src = null;
	// The entry is used after the lock is released, so a source removed meanwhile can still finish
	// this call.
	synchronized(sources) {
	    src = (SourceInfo)sources.get(id);
	}

	if(src == null)
	    throw new AuthenticationException(
		"Unknown originator id: " + idStr,
		AuthenticationException.REASON_UNKNOWN_SERVER
	    );

	int dot = authStr.indexOf('.');
	// Rejects both a missing dot and an empty IV part; an empty signature part fails parsing
	// below.
	if(dot <= 0)
	    throw new AuthenticationException(
		"Malformed authentication string",
		AuthenticationException.REASON_SYNTAX_ERROR
	    );

	byte[] iv;
	BigInteger signature;

	try {
	    String ivstr = authStr.substring(0,dot);
	    String sigstr = authStr.substring(dot+1);
	    BigInteger ivint = new BigInteger(ivstr,36);
	    // toByteArray gives minimal two's complement, so the length varies with the value and
	    // sign.
	    iv = ivint.toByteArray();
	    signature = new BigInteger(sigstr,36);

	    // fit the IV to the block length, sign-extending when it is short
	    if(iv.length != blklen) {
		byte[] newiv = new byte[blklen];
		// E.g. blklen 16: 17 bytes drop the leading byte; 14 bytes go to offset 2, with 0xFF fill
		// if negative.
		int ivoff = Math.max(0,iv.length - blklen);
		int newoff = Math.max(0,blklen - iv.length);
		int len = Math.min(blklen,iv.length);
		System.arraycopy(iv,ivoff,newiv,newoff,len);
		if(newoff > 0 && iv[ivoff] < 0) {
		    Arrays.fill(newiv, 0, newoff, (byte)0xFF);
		}
		iv = newiv;
	    }
	} catch(Throwable t) {
	    throw new AuthenticationException(
		"Malformed authentication string",
		AuthenticationException.REASON_SYNTAX_ERROR
	    );
	}

	// sigAuth is left out because it carries the signature. The set drops duplicates, so each name
	// is hashed once, in comparator order.
	ordered.addAll(names);
	ordered.add("sigID");
	ordered.add("sigSeq");
	ordered.add("sigAlg");
	ordered.add("sigVer");

	Iterator i = ordered.iterator();
	while(i.hasNext()) {
	    String name = (String)i.next();
	    String value = (String)args.get(name);
	    // Names absent from args contribute nothing to the hash.
	    if(value != null) {
		if(ver == 2) {
		    // normalize encoding
		    try {
			sha.process(name.getBytes("UTF-8"));
			sha.process(value.getBytes("UTF-8"));
		    } catch(UnsupportedEncodingException uex) {
			throw new AuthenticationException(
			    "UTF-8 encoding not supported.",
			    AuthenticationException.REASON_UNKNOWN
			);
		    }
		} else {
		    // getBytes() uses the JVM default charset, so version 1 results depend on it.
		    sha.process(name.getBytes());
		    sha.process(value.getBytes());
		}
	    }
	}

	byte[] hash = sha.hash();

	// Left-pads with zeros to whole blocks, e.g. a 20-byte hash with 16-byte blocks gets 12 zeros,
	// giving 32 bytes.
	if(hashlen % blklen != 0) {
	    int pad = blklen - hashlen % blklen;
	    byte[] padded = new byte[hash.length + pad];
	    System.arraycopy(hash, 0, padded, pad, hash.length);
	    hash = padded;
	}

	// The key bytes come from toByteArray, so their length follows the key value, with an extra
	// leading zero when the top bit is set.
	CBCMode cbc = new CBCMode(cipher, src.srcKey.toByteArray());
	byte[] auth = new byte[hash.length];
	cbc.encrypt(iv,0,hash,0,auth,0,hash.length);

	// Read as signed two's complement, which is why a signature may carry a leading '-'.
	BigInteger authInt = new BigInteger(auth);

	// Compared as numbers, so leading zero or sign bytes in the cipher output do not matter.
	if(!authInt.equals(signature))
	    throw new AuthenticationException(
		"Authentication failed.",
		AuthenticationException.REASON_TAMPERED
	    );

	// The sequence is checked only after the signature matches; longValue keeps just the low 64
	// bits of sigSeq.
	src.srcSeq.checkSequence(seqInt.longValue());
	// Returns args itself, including arguments outside names that the signature does not cover.
	return(args);
    }

    private Map parseArgs(String url,String enc)
	throws UnsupportedEncodingException
    {
	// A repeated argument name keeps its last value.
	Map m = new TreeMap(comparator);
	// Nothing is parsed when '?' is missing or is the first character.
	int i = url.indexOf('?');
	int eq;
	String value;
	String name;

	while(i > 0) {
	    eq = url.indexOf('=', i+1);
	    name = url.substring(i+1,eq);
	    i = url.indexOf('&', eq+1);
	    if(i < 0)
		value = url.substring(eq+1);
	    else
		value = url.substring(eq+1,i);

	    try {
		// Decoding happens after splitting, so encoded '&' and '=' stay inside names and values.
		m.put(URLDecoder.decode(name,enc),
		      URLDecoder.decode(value,enc));
	    } catch(UnsupportedEncodingException uex) {
		uex.printStackTrace();
		throw uex;
	    }
	}
	return(m);
    }

    /**
     * Test the URLVerifier.
     *
     * @param args commandline argument array
     */
    public static void main(String[] args)
    {
	// Runs a valid request, a replay of it, one with an unsigned extra argument, and one altered
	// after signing.
	HashMap test1 = new HashMap();
	HashMap test2 = new HashMap();
	HashMap test3 = new HashMap();
	HashSet names = new HashSet();
	URLVerifier verifier = new URLVerifier();

	BigInteger key = new
	BigInteger("13tdppqdcb7ol6jsg3darxj8wjfxdpq9y0ug3u",36);
	BigInteger id = new BigInteger("1po1vk3hop6dy",36);

	names.add("req");
	names.add("conf");
	names.add("name");

	test1.put("conf","dev|eLive-TNG1");
	test1.put("name","Bob");
	test1.put("req","join");
	test1.put("sigAlg","SHA256.AES-128");
	test1.put("sigID","1po1vk3hop6dy");
	test1.put("sigSeq","1");
	test1.put("sigAuth",
	    "-5tc4bj6p65a5678fxh1ujzk00.-2w3mp1g09947rhma4b5owpenkln0xhkxweew8ujyfhzdmh6nc");

	test2.put("conf","dev|eLive-TNG1");
	test2.put("name","Bob");
	test2.put("req","join");
	test2.put("sigAlg","SHA256.AES-128");
	test2.put("sigID","1po1vk3hop6dy");
	test2.put("sigSeq","2");
	test2.put("sigAuth",
	    "-41zzp3qrp9ryn5vrguqywr2qj.-14ysf8sva6o9l88ot1yot4qli0p9k1bkanorzeaaxs03b4s313");
	test2.put("extra","stuff");

	test3.put("conf","dev|eLive-TNG1");
	test3.put("name","Joe");
	test3.put("req","join");
	test3.put("sigAlg","SHA256.AES-128");
	test3.put("sigID","1po1vk3hop6dy");
	test3.put("sigSeq","3");
	test3.put("sigAuth",
	    "3cqzp45bruba71rxg9ptrb3ce.jdyxnu4rkz9mi7wrgfoh1p5ty6a9xmed7nfxyre6mysijqh2y");

	verifier.addSource(id,key);

	try {
	    verifier.verify(test1,names);
	    System.out.println("Test 1 succeeded - signature verified");
	} catch(AuthenticationException ax) {
	    System.out.println("Test 1 failed - " + ax);
	}

	// Same map and sigSeq again; the sequence check is expected to throw.
	try {
	    verifier.verify(test1,names);
	    System.out.println("Test 1 repeat failed - replay accepted.");
	} catch(AuthenticationException ax) {
	    System.out.println("Test 1 repeat succeeded - replay rejected.");
	}

	try {
	    verifier.verify(test2,names);
	    System.out.println(
		"Test 2 succeeded - signature verified, extra stuff ignored."
	    );
	} catch(AuthenticationException ax) {
	    System.out.println("Test 2 failed - " + ax);
	}

	try {
	    // Changing a signed value after signing must make verification fail.
	    test3.put("name","Bob");
	    verifier.verify(test3,names);
	    System.out.println("Test 3 failed - corrupted data accepted.");
	} catch(AuthenticationException ax) {
	    System.out.println("Test 3 succeeded - corrupted data rejected.");
	}
    }
}
