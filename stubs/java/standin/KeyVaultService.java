// Stand-in for the native key vault service (see the class comment); not part of the library.
package standin;

import com.vmware.vdi.orchestratorj.keyvault.KeyVaultBinaryUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.utils.OrchStringConverter;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the native key vault service on the queue "[local]KeyVault", which can't be had
 * here. It keeps its keys, data and certificate stores in memory, so a new process starts empty,
 * and does the real work for each message with the JDK's crypto (certificates with BouncyCastle).
 * A request it can't honour throws, and the framework answers MsgError with the exception's text.
 */
public class KeyVaultService {
	private static final String MASTER = "master";
	private static final String KEY = "key";
	private static final String KEY_PAIR = "keyPair";
	private static final String CONTEXT = "context";
	private static final String DATA = "data";
	private static final String[] MODES = { null, "CBC", "ECB", "OFB", "CFB" };
	private static final String[] PADDINGS = { "NoPadding", "PKCS5Padding" };
	private static final Map<String, String> SIGNATURES = Map.of(
			"1.2.840.113549.1.1.5", "SHA1withRSA", "1.2.840.113549.1.1.11", "SHA256withRSA");

	/** One generation of a named entry. */
	private static class Entry {
		final String type;
		final long created = System.currentTimeMillis();
		long accessed = created;
		int gen;
		int keyLength;
		byte[] secret;
		KeyPair pair;
		byte[] data;
		String encipherName;
		int encipherGen;
		PropertyBag transform;
		boolean persist;

		Entry(String type) {
			this.type = type;
		}
	}

	/** A certificate in a store, with its private key when the vault made it. */
	private static class Cert {
		final X509Certificate cert;
		final PrivateKey key;
		String friendlyName;

		Cert(X509Certificate cert, PrivateKey key, String friendlyName) {
			this.cert = cert;
			this.key = key;
			this.friendlyName = friendlyName;
		}
	}

	private final Map<String, List<Entry>> entries = new TreeMap<String, List<Entry>>();
	private final Map<String, List<Cert>> stores = new HashMap<String, List<Cert>>();
	private final Map<String, SecureRandom> generators = new HashMap<String, SecureRandom>();

	/**
	 * Handles one message: fills resp and returns the binary reply, or null for none.
	 */
	public synchronized byte[] handle(String hint, PropertyBag req, byte[] in, PropertyBag resp) throws Exception {
		String name = req.get("name", null);
		switch (hint) {
		case "init":
			if (req.getBool("rekey", false)) {
				for (Map.Entry<String, List<Entry>> e : entries.entrySet()) {
					if (MASTER.equals(e.getValue().get(0).type)) {
						add(e.getKey(), secret(MASTER, 256), new PropertyBag());
					}
				}
			}
			return null;
		case "finish":
			return null;
		case "addMaster":
			return add(name, secret(MASTER, 256), resp);
		case "addKey": {
			int length = req.getInt("length", 0);
			if (length != 128 && length != 192 && length != 256) {
				throw refused("An AES key has 128, 192 or 256 bits, not " + length);
			}
			return add(name, stored(secret(KEY, length), req), resp);
		}
		case "addKeyPair": {
			Entry e = new Entry(KEY_PAIR);
			e.keyLength = req.getInt("length", 0);
			e.pair = keyPair(e.keyLength);
			return add(name, stored(e, req), resp);
		}
		case "addContext": {
			int length = req.getInt("length", 0);
			if (length <= 0 || length % 8 != 0) {
				throw refused("Invalid context length: " + length);
			}
			return add(name, secret(CONTEXT, length), resp);
		}
		case "deriveKey": {
			Entry from = entry(req.get("deriveFromKey", null), 0);
			if (from.secret == null) {
				throw refused("Cannot derive from a key pair or data");
			}
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(from.secret, "HmacSHA256"));
			Entry e = new Entry(KEY);
			e.secret = Arrays.copyOf(mac.doFinal(req.get("context", "").getBytes(StandardCharsets.UTF_8)),
					Math.min(from.secret.length, mac.getMacLength()));
			e.keyLength = e.secret.length * 8;
			return add(name, e, resp);
		}
		case "encipher":
			return cipher(Cipher.ENCRYPT_MODE, entry(name, 0), req.getBag("transform"), in);
		case "decipher":
			return cipher(Cipher.DECRYPT_MODE, entry(name, req.getInt("gen", 0)), req.getBag("transform"), in);
		case "putData": {
			if (in == null) {
				throw refused("No data");
			}
			Entry e = new Entry(DATA);
			e.data = in;
			e.encipherName = req.get("encipherName", null);
			if (e.encipherName != null) {
				Entry key = entry(e.encipherName, 0);
				e.encipherGen = key.gen;
				e.transform = req.getBag("transform");
				e.data = cipher(Cipher.ENCRYPT_MODE, key, e.transform, in);
			}
			return add(name, e, resp);
		}
		case "getData": {
			Entry e = entry(name, req.getInt("gen", 0));
			if (e.data == null) {
				throw refused(name + " is not application data");
			}
			if (!req.getBool("decipher", false) || e.encipherName == null) {
				return e.data;
			}
			return cipher(Cipher.DECRYPT_MODE, entry(e.encipherName, e.encipherGen), e.transform, e.data);
		}
		case "exist":
			entry(name, req.getInt("gen", 0));
			return null;
		case "latest":
			resp.addInt("gen", entry(name, 0).gen);
			return null;
		case "info": {
			Entry e = entry(name, req.getInt("gen", 0));
			resp.add("type", e.type);
			resp.addInt("gen", e.gen);
			resp.addInt("size", e.data != null ? e.data.length : e.keyLength / 8);
			if (e.data == null) {
				resp.addInt("keyLength", e.keyLength);
			}
			resp.addBool("persist", e.persist);
			resp.add("created", OrchStringConverter.formatDate(new Date(e.created)));
			resp.add("modified", OrchStringConverter.formatDate(new Date(e.created)));
			resp.add("accessed", OrchStringConverter.formatDate(new Date(e.accessed)));
			return null;
		}
		case "list": {
			List<String> names = new ArrayList<String>();
			for (String n : entries.keySet()) {
				if (matches(name, n)) {
					names.add(n);
				}
			}
			resp.add("names", String.join(", ", names));
			resp.addInt("count", names.size());
			return null;
		}
		case "remove": {
			entry(name, 0);
			if (req.getBool("checkDependents", false)) {
				for (List<Entry> gens : entries.values()) {
					for (Entry e : gens) {
						if (name.equals(e.encipherName)) {
							throw refused("Entries are stored under " + name);
						}
					}
				}
			}
			resp.addInt("count", entries.remove(name).size());
			return null;
		}
		case "clear": {
			int count = 0;
			for (Iterator<List<Entry>> i = entries.values().iterator(); i.hasNext();) {
				List<Entry> gens = i.next();
				if (!MASTER.equals(gens.get(0).type)) {
					count += gens.size();
					i.remove();
				}
			}
			resp.addInt("count", count);
			return null;
		}
		case "getRandom": {
			SecureRandom random = random(req.get("algorithm", null));
			byte[] out;
			if (in != null) {
				random.setSeed(in);
				out = new byte[in.length];
			} else if (req.contains("length")) {
				out = new byte[req.getInt("length", 0)];
			} else {
				throw refused("Neither a length nor a seed");
			}
			random.nextBytes(out);
			return out;
		}
		case "setRandomSeed":
			if (in == null || in.length < 64) {
				throw refused("A seed needs at least 64 bytes");
			}
			random(req.get("algorithm", null)).setSeed(in);
			return null;
		case "AddSelfSignedCertificate":
			return addSelfSignedCertificate(req);
		case "getCertificateChain": {
			List<Cert> certs = matching(req);
			if ("true".equals(req.get("countOnly", null))) {
				int valid = 0;
				int timeInvalid = 0;
				for (Cert c : certs) {
					if (!inPeriod(c.cert)) {
						timeInvalid++;
					} else if (c.key != null) {
						valid++;
					}
				}
				resp.addInt("certsChecked", certs.size());
				resp.addInt("certsValid", valid);
				resp.addInt("certsTimeInvalid", timeInvalid);
				return null;
			}
			return der(chain(select(certs, req.getInt("selectionMode", 0)).cert));
		}
		case "getEndEntityCertificates": {
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			for (Cert c : matching(req)) {
				if (c.cert.getBasicConstraints() < 0) {
					certs.add(c.cert);
				}
			}
			return certs.isEmpty() ? null : der(certs);
		}
		case "getCertificateKey": {
			Cert c = find(req, in);
			if (c.key == null) {
				throw refused("The certificate has no private key");
			}
			return c.key.getEncoded();
		}
		case "setFriendlyName":
			find(req, in).friendlyName = req.get("newFriendlyName", null);
			return null;
		case "removeCertificate":
			store(req).remove(find(req, in));
			return null;
		case "purgeInvalidCertificates":
			for (Cert c : matching(req)) {
				if (!inPeriod(c.cert) || !trusted(chain(c.cert))) {
					store(req).remove(c);
				}
			}
			return null;
		case "validateCertificateChain":
			return validate(req.get("hostName", null), in, resp);
		default:
			throw refused("Unknown key vault message: " + hint);
		}
	}

	private static GeneralSecurityException refused(String message) {
		return new GeneralSecurityException(message);
	}

	// entries

	private byte[] add(String name, Entry e, PropertyBag resp) throws GeneralSecurityException {
		if (name == null) {
			throw refused("No name");
		}
		List<Entry> gens = entries.computeIfAbsent(name, k -> new ArrayList<Entry>());
		gens.add(e);
		e.gen = gens.size();
		resp.addInt("gen", e.gen);
		return null;
	}

	/** The entry of that generation, 0 for the newest. */
	private Entry entry(String name, int gen) throws GeneralSecurityException {
		List<Entry> gens = entries.get(name);
		if (gens == null || gen < 0 || gen > gens.size()) {
			throw refused("No such entry: " + name + (gen == 0 ? "" : " generation " + gen));
		}
		Entry e = gens.get((gen == 0 ? gens.size() : gen) - 1);
		e.accessed = System.currentTimeMillis();
		return e;
	}

	private Entry secret(String type, int bits) throws GeneralSecurityException {
		Entry e = new Entry(type);
		e.secret = new byte[bits / 8];
		random(null).nextBytes(e.secret);
		e.keyLength = bits;
		return e;
	}

	/** Records the key a new key is stored under, and whether it persists. */
	private Entry stored(Entry e, PropertyBag req) throws GeneralSecurityException {
		e.encipherName = req.get("encipherName", null);
		if (e.encipherName != null) {
			e.encipherGen = entry(e.encipherName, 0).gen;
		}
		e.persist = req.getBool("persist", false);
		return e;
	}

	private KeyPair keyPair(int bits) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits, random(null));
		return generator.generateKeyPair();
	}

	private SecureRandom random(String algorithm) throws GeneralSecurityException {
		SecureRandom random = generators.get(algorithm);
		if (random == null) {
			random = (algorithm == null) ? new SecureRandom() : SecureRandom.getInstance(algorithm);
			generators.put(algorithm, random);
		}
		return random;
	}

	/**
	 * A secret without a transform: AES/CBC/PKCS5Padding under a random IV that leads the cipher
	 * text. With a transform: AES in its KP_MODE and KP_PADDING, with its KP_IV. A key pair: RSA.
	 */
	private byte[] cipher(int opmode, Entry key, PropertyBag transform, byte[] in) throws GeneralSecurityException {
		if (in == null) {
			throw refused("No data");
		}
		if (key.pair != null) {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(opmode, opmode == Cipher.ENCRYPT_MODE ? key.pair.getPublic() : key.pair.getPrivate());
			return c.doFinal(in);
		}
		if (key.secret == null) {
			throw refused("Not a key");
		}
		SecretKeySpec spec = new SecretKeySpec(key.secret, "AES");
		if (transform == null) {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (opmode == Cipher.ENCRYPT_MODE) {
				c.init(opmode, spec, random(null));
				byte[] out = c.doFinal(in);
				byte[] ivAndOut = Arrays.copyOf(c.getIV(), 16 + out.length);
				System.arraycopy(out, 0, ivAndOut, 16, out.length);
				return ivAndOut;
			}
			if (in.length < 16) {
				throw refused("Too short to decipher");
			}
			c.init(opmode, spec, new IvParameterSpec(in, 0, 16));
			return c.doFinal(in, 16, in.length - 16);
		}
		int mode = transform.getInt("KP_MODE", 1);
		int padding = transform.getInt("KP_PADDING", 0);
		if (mode < 1 || mode >= MODES.length || padding < 0 || padding >= PADDINGS.length) {
			throw refused("Unsupported mode " + mode + " or padding " + padding);
		}
		Cipher c = Cipher.getInstance("AES/" + MODES[mode] + "/" + PADDINGS[padding]);
		byte[] iv = transform.getBinaryByteArray("KP_IV");
		if (MODES[mode].equals("ECB")) {
			c.init(opmode, spec);
		} else {
			c.init(opmode, spec, new IvParameterSpec(Arrays.copyOf(iv == null ? new byte[0] : iv, 16)));
		}
		return c.doFinal(in);
	}

	/** Whole-name match with the wildcards * and ?, ignoring case; no pattern matches all. */
	private static boolean matches(String pattern, String name) {
		if (pattern == null) {
			return true;
		}
		StringBuilder regex = new StringBuilder("(?i)");
		for (char ch : pattern.toCharArray()) {
			regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return name != null && name.matches(regex.toString());
	}

	// certificates

	private byte[] addSelfSignedCertificate(PropertyBag req) throws Exception {
		String signature = SIGNATURES.get(req.get("algorithm", null));
		if (signature == null) {
			throw refused("Unsupported signature algorithm: " + req.get("algorithm", null));
		}
		KeyPair pair = keyPair(req.getInt("keyLength", 0));
		X500Principal subject = new X500Principal(req.get("name", ""));
		long now = System.currentTimeMillis();
		Date notAfter = new Date(now + req.getInt("lifeTime", 0) * 86400000L);
		BigInteger serial = new BigInteger(63, random(null)).add(BigInteger.ONE);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(subject, serial, new Date(now), notAfter, subject, pair.getPublic())
						.build(new JcaContentSignerBuilder(signature).build(pair.getPrivate())));
		String friendlyName = req.get("friendlyName", null);
		List<Cert> store = store(req);
		if (req.getBool("overwriteExisting", false)) {
			store.removeIf(c -> c.friendlyName != null && c.friendlyName.equals(friendlyName));
		}
		store.add(new Cert(cert, pair.getPrivate(), friendlyName));
		return cert.getEncoded();
	}

	private List<Cert> store(PropertyBag req) {
		return stores.computeIfAbsent(req.get("storeName", "MY"), k -> new ArrayList<Cert>());
	}

	private List<Cert> matching(PropertyBag req) {
		List<Cert> certs = new ArrayList<Cert>();
		for (Cert c : store(req)) {
			if (matches(req.get("friendlyName", null), c.friendlyName)) {
				certs.add(c);
			}
		}
		return certs;
	}

	/** Mode 0: the first in its validity period with a private key; 1: latest expiry; 2: earliest start. */
	private static Cert select(List<Cert> certs, int mode) throws GeneralSecurityException {
		Cert best = null;
		for (Cert c : certs) {
			if (mode == 0) {
				if (inPeriod(c.cert) && c.key != null) {
					return c;
				}
			} else if (best == null
					|| (mode == 1 && c.cert.getNotAfter().after(best.cert.getNotAfter()))
					|| (mode == 2 && c.cert.getNotBefore().before(best.cert.getNotBefore()))) {
				best = c;
			}
		}
		if (best == null) {
			throw refused("No certificate matches");
		}
		return best;
	}

	/** By the exact certificate sent, by issuer and serial, or else the one mode 0 picks. */
	private Cert find(PropertyBag req, byte[] in) throws Exception {
		boolean byCert = req.getBool("binaryIsCert", false);
		String issuer = req.get("issuerName", null);
		if (!byCert && issuer == null) {
			return select(matching(req), 0);
		}
		X509Certificate sent = byCert
				? KeyVaultBinaryUtils.bytesToCertificate(KeyVaultBinaryUtils.getDirectByteBuffer(in)) : null;
		for (Cert c : store(req)) {
			if (byCert ? c.cert.equals(sent)
					: c.cert.getIssuerX500Principal().equals(new X500Principal(issuer))
							&& c.cert.getSerialNumber().equals(new BigInteger(1, in))) {
				return c;
			}
		}
		throw refused("No such certificate");
	}

	private static byte[] der(List<X509Certificate> certs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (X509Certificate c : certs) {
			out.write(c.getEncoded());
		}
		return out.toByteArray();
	}

	private static boolean inPeriod(X509Certificate cert) {
		return period(cert) == null;
	}

	private static String period(X509Certificate cert) {
		Date now = new Date();
		return now.after(cert.getNotAfter()) ? "expired" : now.before(cert.getNotBefore()) ? "notYetValid" : null;
	}

	private static boolean selfIssued(X509Certificate cert) {
		return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}

	private static boolean issues(X509Certificate issuer, X509Certificate cert) {
		return issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}

	/** The first certificate, then its issuers, next in the given chain or else from the stores. */
	private List<X509Certificate> chain(X509Certificate... given) {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(given[0]);
		for (X509Certificate c = given[0]; !selfIssued(c);) {
			int i = chain.size();
			c = (i < given.length && issues(given[i], c)) ? given[i] : issuer(c);
			if (c == null || chain.contains(c)) {
				break;
			}
			chain.add(c);
		}
		return chain;
	}

	private X509Certificate issuer(X509Certificate cert) {
		for (List<Cert> store : stores.values()) {
			for (Cert c : store) {
				if (issues(c.cert, cert)) {
					return c.cert;
				}
			}
		}
		return null;
	}

	/** Trusted: the chain ends at a certificate held in the store ROOT. */
	private boolean trusted(List<X509Certificate> chain) {
		X509Certificate root = chain.get(chain.size() - 1);
		for (Cert c : stores.getOrDefault("ROOT", new ArrayList<Cert>())) {
			if (c.cert.equals(root)) {
				return true;
			}
		}
		return false;
	}

	private byte[] validate(String hostName, byte[] in, PropertyBag resp) throws Exception {
		X509Certificate[] given = KeyVaultBinaryUtils.bytesToCertificateChain(KeyVaultBinaryUtils.getDirectByteBuffer(in));
		if (given == null) {
			throw refused("No certificate chain");
		}
		List<X509Certificate> chain = chain(given);
		X509Certificate end = chain.get(0);
		X509Certificate last = chain.get(chain.size() - 1);
		Set<String> endReasons = new LinkedHashSet<String>();
		Set<String> chainReasons = new LinkedHashSet<String>();
		String period = period(end);
		if (period != null) {
			endReasons.add(period);
		}
		if (!hostNames(end).contains(String.valueOf(hostName).toLowerCase())) {
			endReasons.add("nameMismatch");
		}
		for (X509Certificate c : chain.subList(1, chain.size())) {
			period = period(c);
			if (period != null) {
				chainReasons.add(period);
			}
		}
		if (!selfIssued(last)) {
			chainReasons.add("partialChain");
		}
		if (!trusted(chain)) {
			endReasons.add("noTrust");
			chainReasons.add("noTrust");
		}
		Set<String> reasons = new LinkedHashSet<String>(endReasons);
		reasons.addAll(chainReasons);
		int policy = 0;
		if (reasons.contains("expired") || reasons.contains("notYetValid")) {
			policy = 0x800B0101; // CERT_E_EXPIRED
		} else if (reasons.contains("noTrust")) {
			policy = 0x800B0109; // CERT_E_UNTRUSTEDROOT
		} else if (reasons.contains("nameMismatch")) {
			policy = 0x800B010F; // CERT_E_CN_NO_MATCH
		}
		resp.add("result", reasons.isEmpty() ? "OK" : String.join(", ", reasons));
		resp.add("endEntityReasons", String.join(", ", endReasons));
		resp.add("chainReasons", String.join(", ", chainReasons));
		resp.addInt("endErrorCode", errorBits(endReasons));
		resp.addInt("chainErrorCode", errorBits(chainReasons));
		resp.addInt("endInfoCode", selfIssued(end) ? 0x8 : 0); // CERT_TRUST_IS_SELF_SIGNED
		resp.addInt("chainInfoCode", selfIssued(last) ? 0x8 : 0);
		resp.addInt("policyErrorCode", policy);
		resp.addBool("selfSigned", selfIssued(end));
		return null;
	}

	/** CERT_TRUST_IS_NOT_TIME_VALID, CERT_TRUST_IS_UNTRUSTED_ROOT, CERT_TRUST_IS_PARTIAL_CHAIN. */
	private static int errorBits(Set<String> reasons) {
		return (reasons.contains("expired") || reasons.contains("notYetValid") ? 0x1 : 0)
				| (reasons.contains("noTrust") ? 0x20 : 0) | (reasons.contains("partialChain") ? 0x10000 : 0);
	}

	/** The subject's common names and DNS alternative names, in lower case. */
	private static List<String> hostNames(X509Certificate cert) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN")) {
				names.add(rdn.getValue().toString().toLowerCase());
			}
		}
		if (cert.getSubjectAlternativeNames() != null) {
			for (List<?> san : cert.getSubjectAlternativeNames()) {
				if (Integer.valueOf(2).equals(san.get(0))) {
					names.add(san.get(1).toString().toLowerCase());
				}
			}
		}
		return names;
	}
}
