package com.dormelio.util.crypto.net;

import com.dormelio.util.StringComparator;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.crypto.AES;
import com.dormelio.util.crypto.BlkCipher;
import com.dormelio.util.crypto.CBCMode;
import com.dormelio.util.crypto.SHA256;
import com.dormelio.util.crypto.SecureHash;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.URLString;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A utility class to provide URL signing for safely passing data through to a server.
 * <p>
 * This class provides strong cryptographic signing for any strings passed through to an external process via HTTP URLs. The primary purpose is to provide the ability to
 * detect tampering with the string during its journey from a trusted source to a trustworthy server, although the sequence numbers could provide protection from
 * "replay attacks".
 * 
 * 
 */
public class URLSigner
{
	/** The string comparator object used to maintain the map */
	private static StringComparator comparator = new StringComparator();

	/**
	 * The table containing the sequence managers - one for each unique URL/resource/servlet we know about
	 */
	private static HashMap targets = new HashMap();

	/** The identifier of this signer */
	private BigInteger id;

	/** The key bits for this signer */
	private BigInteger key;

	/** The ID converted to base36 */
	private String idStr;

	/** The encoding type for URL encoding */
	private String encoding = System.getProperty("file.encoding");

	/** The cipher used to encrypt the hash */
	private BlkCipher cipher = new AES(128);

	/** The sequence manager supplying the sequence numbers for signing */
	private SequenceManager seq = null;

	/**
	 * Construct a URL signer specific to this provided key ID and signing key, using the given sequence manager.
	 * 
	 * @param seq
	 *            The sequence manager to use for this signer.
	 * @param id
	 *            The ID used for associating the signer with an identity.
	 * @param key
	 *            The signing key to use.
	 */
	private URLSigner(SequenceManager seq, BigInteger id, BigInteger key)
	{
		this.id = id;
		this.key = key;
		this.seq = seq;

		// The ID travels in the URL in base 36; for example, 35 becomes "z".
		this.idStr = id.toString(36);

		cipher.init(key.toByteArray(), true);
	}

	/**
	 * Return a signer for a given ID and key. Upon success, the signer can be used for its ID and key combination.
	 * 
	 * @param url
	 *            The target URL string/object for this permission set. All signer instances for the same URL will share the same sequence numbers.
	 * @param id
	 *            The remote endpoint's identifier.
	 * @param key
	 *            The key bits for this ID
	 */
	public static URLSigner getInstance(URL url, BigInteger id, BigInteger key)
	{
		return getInstance(url.toString(), id, key);
	}

	/**
	 * Return a signer for a given ID and key. Upon success, the signer can be used for its ID and key combination.
	 * 
	 * @param url
	 *            The target URL string/object for this permission set. All signer instances for the same URL will share the same sequence numbers.
	 * @param id
	 *            The remote endpoint's identifier.
	 * @param key
	 *            The key bits for this ID
	 */
	public static URLSigner getInstance(URLString url, BigInteger id,
		BigInteger key)
	{
		return getInstance(url.toString(), id, key);
	}

	/**
	 * Return a signer for a given ID and key. Upon success, the signer can be used for its ID and key combination.
	 * 
	 * @param url
	 *            The target URL string/object for this permission set. All signer instances for the same URL will share the same sequence numbers.
	 * @param id
	 *            The remote endpoint's identifier.
	 * @param key
	 *            The key bits for this ID
	 */
	public static URLSigner getInstance(String url, BigInteger id,
		BigInteger key)
	{
		SequenceManager mgr = null;

		synchronized(targets)
		{
			mgr = (SequenceManager)targets.get(url);
			if(mgr == null)
			{
				mgr = new SequenceManager();
				targets.put(url, mgr);
			}
		}

		return new URLSigner(mgr, id, key);
	}

	/**
	 * Set the encoding type used to encode the URL parameters.
	 * 
	 * @param coding
	 *            The encoding string to use, like "iso-8859-1"
	 * @throws UnsupportedEncodingException
	 *             if the coding is not recognized.
	 */
	public void setEncoding(String coding) throws UnsupportedEncodingException
	{
		// A sample is encoded first, so an unsupported name throws here and the previous encoding
		// stays in place.
		URLEncoder.encode("this is a test", coding);
		encoding = coding;
	}

	/**
	 * Return the string encoding type for use with URL parameter encoding.
	 * 
	 * @return the encoding.
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * Sign the provided URL-target, with the provided data parameters, using the provided encoding type.
	 * 
	 * @param base
	 *            The base URL to append data to.
	 * @param args
	 *            The data parameters to append to that URL. Of entries present in both the arguments and the internal signing-map, the internal signing-map takes
	 *            precedence.
	 * @param enc
	 * 			  The encoding type to used when URL encoding the parameter elements.
	 * @return the URL to send across the wire to the servlet with the signed data.
	 * @throws MalformedURLException
	 *             if the URL encoded is in unexpected forms.
	 * @throws UnsupportedEncodingException
	 * 			   if the system rejects the encoding of the URL string.
	 */
	public URL sign(URL base, Map args, String enc) throws MalformedURLException, UnsupportedEncodingException {
		return new URL(sign(base.toString(), args, enc));
	}

	/**
	 * Sign the provided URL-target, with the provided data parameters, using the current encoding type.
	 * 
	 * @param base
	 *            The base URL to append data to.
	 * @param args
	 *            The data parameters to append to that URL. Of entries present in both the arguments and the internal signing-map, the internal signing-map takes
	 *            precedence.
	 * @return the URL to send across the wire to the servlet with the signed data.
	 * @throws MalformedURLException
	 *             if the URL encoded is in unexpected forms.
	 */
	public URL sign(URL base, Map args) throws MalformedURLException {
		return new URL(sign(base.toString(), args));
	}

	/**
	 * Sign the provided URL-target, with the provided data parameters, using the provided encoding type.
	 * 
	 * @param base
	 *            The base URL to append data to.
	 * @param args
	 *            The data parameters to append to that URL. Of entries present in both the arguments and the internal signing-map, the internal signing-map takes
	 *            precedence.
	 * @param enc
	 * 			  The encoding type to used when URL encoding the parameter elements.
	 * @return the URL to send across the wire to the servlet with the signed data.
	 * @throws MalformedURLException
	 *             if the URL encoded is in unexpected forms.
	 * @throws UnsupportedEncodingException
	 * 			   if the system rejects the encoding of the URL string.
	 */
	public URLString sign(URLString base, Map args, String enc)
		throws MalformedURLException, UnsupportedEncodingException {
		return new URLString(sign(base.toString(), args, enc));
	}

	/**
	 * Sign the provided URL-target, with the provided data parameters, using the current encoding type.
	 * 
	 * @param base
	 *            The base URL to append data to.
	 * @param args
	 *            The data parameters to append to that URL. Of entries present in both the arguments and the internal signing-map, the internal signing-map takes
	 *            precedence.
	 * @return the URL to send across the wire to the servlet with the signed data.
	 * @throws MalformedURLException
	 *             if the URL encoded is in unexpected forms.
	 */
	public URLString sign(URLString base, Map args) throws MalformedURLException {
		return new URLString(sign(base.toString(), args));
	}

	/**
	 * Sign the provided URL-target, with the provided data parameters, using the encoding provided by the most recent setEncoding.
	 * 
	 * @param base
	 *            The base URL to append data to.
	 * @param args
	 *            The data parameters to append to that URL. Of entries present in both the arguments and the internal signing-map, the internal signing-map takes
	 *            precedence.
	 * @return the URL to send across the wire to the servlet with the signed data.
	 * @throws RuntimeException
	 * 			   if the system rejects the set encoding of the URL string.
	 */
	public String sign(String base, Map args)
	{
		try {
			return sign(base,args,encoding);
		}
		catch(UnsupportedEncodingException uex) {
			// The stored encoding is either the platform default or one that passed the
			// setEncoding check. The checked exception is wrapped so this overload declares none.
			throw new RuntimeException(uex); // bad encoder set outright
		}
	}

	/**
	 * Sign the provided data parameters.
	 * 
	 * @param orig_args
	 *            The data parameters to sign. Of entries present in both the arguments and the internal signing-map, the internal signing-map takes
	 *            precedence.
	 * @return the list of signed parameters, with security enhancement.
	 */
	public Map sign(Map orig_args)
	{
		// The comparator fixes the key order, so the hash covers the entries in the same order
		// whatever map type the caller passed.
		TreeMap args = new TreeMap(comparator);
		SecureHash sha = new SHA256();

		// prepare
		BigInteger sequence = BigInteger.valueOf(seq.getNext());

		// Sorted version
		args.putAll(orig_args);
		// The sig* entries go in after the caller's entries, replacing any caller entries with the
		// same names.
		args.put("sigID",idStr);
		args.put("sigSeq",sequence.toString(36));
		args.put("sigAlg","SHA256.AES-128");
		args.put("sigVer","2");

		// Hash every key and value in sorted order
		final String failmsg = "UTF-8 not supported.";
		// Every key and value, including the four sig* entries, feeds the hash. sigAuth is added
		// only afterwards, so it is not covered. Values that are not Strings fail the cast with
		// ClassCastException.
		for (Iterator i = args.keySet().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			String value = (String)args.get(key);

			try
			{
				sha.process(key.getBytes("UTF-8"));
				sha.process(value.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException uex)
			{
				LogSupport.exception(this, "sign", uex, true);
				throw new RuntimeException(failmsg);
			}
		}

		int hashlen = sha.hashByteLength();
		int blklen = cipher.getBlockByteLength();

		// Get the binary value and zero pad to evenly divide by block length
		byte[] hash = sha.hash();
		// With the 32-byte SHA-256 output and AES's 16-byte block, nothing is added. A 20-byte
		// hash would get 12 zero bytes in front, since the copy starts at offset pad.
		if(hashlen % blklen != 0)
		{
			int pad = blklen - (hashlen % blklen);
			byte[] padded = new byte[hash.length + pad];
			System.arraycopy(hash, 0, padded, pad, hash.length);
			hash = padded;
		}

		// Encrypt the hash
		CBCMode cbc = new CBCMode(cipher, this.key.toByteArray());
		byte[] iv = cbc.createIV();
		byte[] auth = new byte[hash.length];
		// The whole padded hash is encrypted under the IV from createIV. That IV is sent with the
		// result so it can be read back.
		cbc.encrypt(iv, 0, hash, 0, auth, 0, hash.length);

		// Convert to printable form
		BigInteger ivInt = new BigInteger(iv);
		BigInteger authInt = new BigInteger(auth);
		// BigInteger reads iv and auth as signed bytes, so either part may start with "-". The two
		// parts are joined by ".", which base 36 output never contains.
		args.put("sigAuth", ivInt.toString(36) + "." + authInt.toString(36));

		// The map returned is the sorted TreeMap, so callers iterating it see keys in comparator
		// order.
		return args;
	}

	/**
	 * Sign the provided URL-target, with the provided data parameters, using the provided encoding type.
	 * 
	 * @param base
	 *            The base URL to append data to.
	 * @param args
	 *            The data parameters to append to that URL. Of entries present in both the arguments and the internal signing-map, the internal signing-map takes
	 *            precedence.
	 * @param coding
	 *            The encoding type to use for encoding the string parameters to the URL. Check this with URLEncoder.encode("test", "type").
	 * @return the URL to send across the wire to the servlet to for signed data.
	 * @throws UnsupportedEncodingException
	 *             if the encoding type is not supported in the local system URLEncoder.encode("test", "type").
	 */
	public String sign(String base, Map args, String coding) throws UnsupportedEncodingException
	{
		Iterator i;
		Map body = sign(args);
		StringBuffer buf = new StringBuffer(base);

		// Append the signed parameters to the URL
		char separator;
		// If base already carries a query string, the new parameters are appended with '&'.
		if (base.indexOf("?") > 0)
			separator = '&';
		else
			separator = '?';

		// Each key and value is URL-encoded with coding here. The hash was taken over the raw
		// UTF-8 strings, not over this encoded form.
		for (i = body.keySet().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			String value = (String)body.get(key);

			buf.append(separator);
			buf.append(URLEncoder.encode(key, coding));
			buf.append('=');
			buf.append(URLEncoder.encode(value, coding));
			separator = '&';
		}

		String signed = buf.toString();

		// Logs the full signed URL when that debug flag is on.
		if(UtilDebug.SIGNED_URL.show())
			LogSupport.message(this, "sign", "--> " + signed);

		return signed;
	}

	/**
	 * Test method
	 */
	public static void main(String[] unused)
	{
		String base = "http://www.signer.example/servlet/auth";
		HashMap args = new HashMap();
		SecureRandom rnd = new SecureRandom();
		BigInteger key = new BigInteger(192, rnd);
		BigInteger id = new BigInteger(64, rnd);
		// Built directly rather than through getInstance, so this run has its own sequence,
		// starting at 1.
		URLSigner signer = new URLSigner(new SequenceManager(), id, key);
		URLVerifier verifier = new URLVerifier();
		HashSet names = new HashSet();

		args.put("conf", "dev|eLive-TNG1");
		args.put("name", "Bob");
		args.put("req", "join");

		names.add("conf");
		names.add("name");
		names.add("req");

		// Sign it
		String url = signer.sign(base, args);
		verifier.addSource(id, key);

		// Should be good
		test(verifier, url, names);

		// This should fail
		test(verifier, url, names);

		// Generate a new URL from a valid source
		url = signer.sign(base, args);

		// Append an unsigned parameter
		url += "&extra=stuff";

		// Should fail since not all parameters have been accounted for in
		// the
		// list of required names
		test(verifier, url, names);

		// Create a modified URL
		url = signer.sign(base, args);
		int idx = url.indexOf("Bob");
		// toString(36) output is lowercase and the base contains no "Bob", so the first "Bob" can
		// only be the name value.
		url = url.substring(0, idx) + "Joe" + url.substring(idx + 3);

		// Will fail since the parameters were tampered with
		test(verifier, url, names);
	}

	/**
	 * Test a URL.
	 * 
	 * @param verifier
	 *            The verifier to use
	 * @param url
	 *            The URL to test
	 * @param names
	 *            THe secure arguments that should exist.
	 */
	private static void test(URLVerifier verifier, String url, Set names)
	{
		System.out.println(url);

		try
		{
			verifier.verify(url, names);
			System.out.println("verified");
		}
		catch(AuthenticationException ex)
		{
			System.out.println("not verified - " + ex);
		}
	}
}
