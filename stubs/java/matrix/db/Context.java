// Stand-in for the PLM platform: a signed-in user's session on the in-memory database (standin.Db),
// with its security context, locale and transaction.
package matrix.db;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;
import standin.Db;

public class Context {
	private final String user;
	private String role;
	private String application;
	private Locale locale = Locale.ENGLISH;
	private String lastNotice = "";
	private Db.Tx tx;
	/** Depth of ContextUtil.pushContext: while above 0 the context has every access. */
	public int pushed;

	public Context(String user) {
		this.user = user;
		Db.Person p = Db.db().person(user);
		String space = p == null || p.spaces.isEmpty() ? "" : p.spaces.get(0);
		role = "ctx::VPLMProjectLeader.Company Name." + space;
	}

	public String getUser() {
		return user;
	}

	public String getRole() {
		return role;
	}

	/** Part i of a security context "ctx::Role.Org.CollabSpace", or "". */
	private static String part(String role, int i) {
		String[] parts = role.replace("ctx::", "").split("\\.", 3);
		return parts.length > i ? parts[i] : "";
	}

	public String getCollabSpace() {
		return part(role, 2);
	}

	public String getOrganization() {
		return part(role, 1);
	}

	public void resetRole(String role) throws MatrixException {
		Db.Person p = Db.db().person(user);
		if (!role.startsWith("ctx::") || p == null || !p.spaces.contains(part(role, 2)))
			throw new MatrixException("Invalid security context " + role + " for user " + user);
		this.role = role;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getApplication() {
		return application;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getTenant() {
		return System.getProperty("standin.tenant");
	}

	public String getServerTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	public Session getSession() {
		return new Session();
	}

	public Vault getVault() {
		// Always "vplm" in this stub, whatever the context, unlike the platform, which gives the
		// context's own vault.
		return new Vault();
	}

	public TransactionParams getTransactionParams() {
		return new TransactionParams();
	}

	public String getLastNotice() {
		return lastNotice;
	}

	public void setLastNotice(String notice) {
		lastNotice = notice == null ? "" : notice;
	}

	public void start(boolean update) throws MatrixException {
		if (tx != null)
			throw new MatrixException("Transaction already active");
		tx = Db.db().begin(this);
	}

	public void commit() throws MatrixException {
		if (tx == null)
			throw new MatrixException("No transaction active");
		try {
			Db.db().commit(this, tx);
		} finally {
			tx = null;
		}
	}

	public void abort() {
		if (tx != null)
			Db.db().abort(tx);
		tx = null;
	}

	public boolean isTransactionActive() {
		return tx != null;
	}

	/** The open transaction, or null. */
	public Db.Tx tx() {
		return tx;
	}

	/** The runtime (RPE) values of the open transaction, or of the session outside one. */
	public Map<String, String> rpe() {
		return tx != null ? tx.rpe : sessionRpe;
	}

	private final Map<String, String> sessionRpe = new HashMap<>();

	public class Session {
		public String getLanguage() {
			return locale.getLanguage();
		}
	}

	public static class Vault {
		public String getName() {
			return "vplm";
		}
	}

	public static class TransactionParams {
		public Map<String, Object> getData() {
			return new HashMap<>();
		}
	}
}
