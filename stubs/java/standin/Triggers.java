// Stand-in for the PLM platform: the trigger objects. A small table names the program run on each
// event; the history text of a committed transaction goes to its commit program.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.lanvebex.FolderRestServices.util.BookmarkNotificationJPO;

import matrix.db.Context;

public final class Triggers {
	private static final Logger _log = Logger.getLogger(Triggers.class.getName());

	/** Relationship type and event → method of BookmarkNotificationJPO, run with the "to" object's args and the "from" object's type. */
	static final String[][] TABLE = {
			{ "Vaulted Objects", "connect", "setCustomDataforAttach" },
			{ "Vaulted Objects", "disconnect", "setCustomDataforDelete" },
			{ "Sub Vaults", "disconnect", "setCustomDataforDelete" },
			{ "Data Vaults", "disconnect", "setCustomDataforDelete" },
			{ "Sub Vaults", "move", "setCustomDataForMove" },
			{ "Data Vaults", "move", "setCustomDataForMove" },
	};
	static final String COMMIT_PROGRAM = "transactionNotification";
	static final List<String> HISTORY_RELS = List.of("Vaulted Objects", "Sub Vaults", "Data Vaults");

	/** After a connection. A folder connected again after it was disconnected in the same transaction was moved. */
	public static void connected(Context ctx, Db.Rel r) {
		Db.Obj o = r.to;
		fire(ctx, r, "connect");
		if (ctx.rpe().containsKey(("bk_" + o.type + o.name + o.revision).replaceAll("\\s", "")))
			fire(ctx, r, "move");
	}

	/** Before a disconnection, while both ends still exist. */
	public static void disconnected(Context ctx, Db.Rel r) {
		fire(ctx, r, "disconnect");
	}

	/** On commit: the history of the connections and disconnections, per folder. */
	public static void committed(Context ctx, List<Db.Event> events) {
		Map<String, List<String>> byFolder = new LinkedHashMap<>();
		for (Db.Event e : events) {
			Db.Rel r = e.rel;
			if (HISTORY_RELS.contains(r.type))
				byFolder.computeIfAbsent(r.from.physicalid, k -> new ArrayList<>()).add(e.action + " " + r.type + " to " + r.to.type + " "
						+ r.to.name + " " + r.to.revision + " - user " + e.user);
		}
		if (byFolder.isEmpty())
			return;
		StringBuilder history = new StringBuilder();
		for (Map.Entry<String, List<String>> f : byFolder.entrySet()) {
			history.append("id=").append(f.getKey()).append('\n');
			for (String line : f.getValue())
				history.append("history=").append(line).append('\n');
		}
		run(ctx, COMMIT_PROGRAM, history.toString());
	}

	private static void fire(Context ctx, Db.Rel r, String event) {
		Db.Obj o = r.to;
		for (String[] row : TABLE)
			if (row[0].equals(r.type) && row[1].equals(event))
				run(ctx, row[2], o.id, o.type, o.name, o.revision, "", r.from.type);
	}

	private static void run(Context ctx, String method, String... args) {
		try {
			BookmarkNotificationJPO.class.getMethod(method, Context.class, String[].class).invoke(new BookmarkNotificationJPO(), ctx, args);
		} catch (Exception e) {
			_log.log(Level.WARNING, "trigger program " + method + " failed", e);
		}
	}
}
