package wdm.license;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * Quelle der Lizenz-Konfiguration: JVM-Property > Umgebungsvariable > eingebackene
 * license.properties > Default.
 *
 * Steht in der license.properties locked=true, werden System-Property und
 * Umgebungsvariable ignoriert und nur die eingebackenen Werte genutzt.
 */
public final class LicenseConfig {

	/**
	 * Stays empty if license.properties is missing or unreadable, so every value then comes from
	 * the JVM property, the environment variable or the default.
	 */
	private static final Properties PROPS = new Properties();
	static {
		try (InputStream in = LicenseConfig.class.getResourceAsStream("/license.properties")) {
			if (in != null) PROPS.load(in);
		} catch (Exception ignored) {
		}
	}

	private LicenseConfig() {
	}

	private static boolean locked() {
		return "true".equalsIgnoreCase(PROPS.getProperty("locked", "false").trim());
	}

	private static String pick(String sysProp, String env, String key, String def) {
		// In locked mode the system property is never read, so v starts as null and only the
		// embedded value or the default can apply.
		String v = locked() ? null : System.getProperty(sysProp);
		// An empty system property counts as unset and falls through to the environment variable.
		if (!locked() && (v == null || v.isEmpty())) v = System.getenv(env);
		if (v == null || v.isEmpty()) v = PROPS.getProperty(key);
		// A value of only whitespace also falls back to the default; any other value is returned
		// trimmed.
		return (v == null || v.trim().isEmpty()) ? def : v.trim();
	}

	/** Basis-URL des Servers ohne nachstehenden Slash. */
	public static String serverUrl() {
		String u = pick("wdm.license.url", "WDM_LICENSE_URL", "server.url",
				"http://127.0.0.1:8787");
		return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
	}

	/** Public Key der Signierung, leer wenn nicht konfiguriert. */
	public static byte[] publicKey() {
		String b64 = pick("wdm.license.key", "WDM_LICENSE_KEY", "public.key", "");
		if (b64.isEmpty()) return new byte[0];
		return java.util.Base64.getDecoder().decode(b64);
	}

	/**
	 * Optionale TLS-Pins, getrennt durch Komma, Semikolon oder Leerzeichen.
	 */
	public static List<String> tlsPins() {
		String v = pick("wdm.license.pins", "WDM_LICENSE_PINS", "tls.pins", "");
		List<String> out = new ArrayList<>();
		// The split can yield a leading empty element when the value starts with a separator; that
		// element is skipped, and an empty value gives an empty list.
		for (String p : v.split("[,;\\s]+")) if (!p.isEmpty()) out.add(p);
		return out;
	}

	/** Konto-Seite des Servers. */
	public static String accountUrl() { return serverUrl() + "/account"; }

	public static String subscribeUrl() { return serverUrl() + "/#pricing"; }

	public static String siteUrl() { return serverUrl(); }
}
