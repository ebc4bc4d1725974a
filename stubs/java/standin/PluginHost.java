// Stand-in for the PLM platform: the platform's part in calling plug-ins. Reads a JSON file of calls
// ([{"plugin": class, "entry": method, "user": name, "input": {...}}, ...]), loads the seed, calls each
// plug-in as the platform does and prints what it answers.
package standin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvebex.createcontent.ENONewApplicationAdapter;
import com.lanvebex.createcontent.ErrorMngt.ENONewAppException;
import com.lanvebex.createcontent.models.ENONewAttribute;
import com.lanvebex.createcontent.models.ENONewBOProxy;
import com.lanvebex.createcontent.models.ENONewOptions;
import com.lanvebex.createcontent.models.ENONewType;
import com.lanvebex.newcontent.itf.ENOcreateContentAdapter;
import com.lanvebex.newcontent.itf.ENOcreateContentResult;

import matrix.db.Attribute;
import matrix.db.Context;
import matrix.db.CreateParameters;

/**
 * Runs each call from a JSON file against the in-memory database and prints the plug-in's answer,
 * or the cause of its failure. call gives each call a fresh Context and aborts it on any
 * exception. run picks the path by plug-in kind: a create-content adapter has its fields filled
 * from input, a new-object adapter goes through newObject, and any other class has a public method
 * named by entry invoked with the context plus either the args as a String[] or the input as a
 * JSONObject.
 */
public class PluginHost {
	public static void main(String[] args) throws Exception {
		JSONArray calls = new JSONArray(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/resources/plugin-calls.json")));
		Db.db();
		for (int i = 0; i < calls.length(); i++) {
			JSONObject call = calls.getJSONObject(i);
			String answer;
			try {
				answer = call(call);
			} catch (Exception e) {
				answer = "failed: " + (e.getCause() != null ? e.getCause() : e);
			}
			System.out.println(call.getString("plugin") + "." + call.getString("entry") + " (" + call.getString("user") + ") -> " + answer);
		}
	}

	/** Runs one call as the platform does; returns the plug-in's answer as text. A failed call's open transaction is aborted. */
	public static String call(JSONObject call) throws Exception {
		Context ctx = new Context(call.getString("user"));
		try {
			return run(call, ctx);
		} catch (Exception e) {
			ctx.abort();
			throw e;
		}
	}

	private static String run(JSONObject call, Context ctx) throws Exception {
		Object plugin = Class.forName(call.getString("plugin")).getDeclaredConstructor().newInstance();
		String entry = call.getString("entry");
		JSONObject input = call.optJSONObject("input", new JSONObject());
		if (plugin instanceof ENOcreateContentAdapter a) {
			a._Context = ctx;
			a._SecurityContext = ctx.getRole();
			a._CurrentFolderID = input.optString("_CurrentFolderID", null);
			a._Title = input.optString("_Title", null);
			a._fileName = input.optString("_fileName", null);
			ENOcreateContentResult r = a.createContent();
			return new JSONObject().put("succeeded", r.hasSucceeded()).put("id", r.getID()).put("message", r.getMessage()).toString();
		}
		if (plugin instanceof ENONewApplicationAdapter a)
			return newObject(a, ctx, entry, input);
		for (Method m : plugin.getClass().getMethods()) {
			if (!m.getName().equals(entry))
				continue;
			Class<?>[] p = m.getParameterTypes();
			Object answer = p.length == 1 ? m.invoke(plugin, ctx)
					: p[1] == String[].class ? m.invoke(plugin, ctx, (Object) strings(input.getJSONArray("args")).toArray(new String[0]))
					: m.invoke(plugin, ctx, new com.matrixone.json.JSONObject(input.toString()));
			return m.getReturnType() == void.class ? "done" : String.valueOf(answer);
		}
		throw new IllegalArgumentException("no entry " + entry + " in " + call.getString("plugin"));
	}

	/** getListofTypes, createProxyForUIinitialization, the user's input in the form, then the creation. */
	private static String newObject(ENONewApplicationAdapter a, Context ctx, String entry, JSONObject input) {
		a.newContext = new ENONewApplicationAdapter.NewContext(ctx);
		Map<String, Object> params = new HashMap<>();
		if (input.has("parentPIDs"))
			params.put("parentPIDs", strings(input.getJSONArray("parentPIDs")));
		ENONewOptions opts = new ENONewOptions(params);
		JSONObject out = new JSONObject();
		try {
			List<ENONewType> types = a.getListofTypes(input.getString("type"), false);
			out.put("types", types.stream().map(ENONewType::getType).toList());
			if (types.isEmpty())
				return out.toString();
			ENONewType type = types.get(0);
			ENONewBOProxy proxy = a.createProxyForUIinitialization(type, opts);
			CreateParameters cp = proxy.getCreateParameters();
			JSONObject form = new JSONObject().put("type", cp.getType()).put("name", cp.getName()).put("policy", cp.getPolicy());
			for (Attribute at : cp.getAttributeList()) {
				form.put(at.getName(), at.getValue());
				if (input.has(at.getName()))
					at.setValue(input.getString(at.getName()));
			}
			if (proxy.getVolatileAttributesList() != null)
				for (ENONewAttribute v : proxy.getVolatileAttributesList()) {
					form.put(v.getName(), new JSONObject().put("label", v.getNls()).put("type", v.getType()).put("value", v.getValue()));
					if (input.has(v.getName()))
						v.setValue(List.of(input.getString(v.getName())));
				}
			out.put("form", form);
			if (input.has("description"))
				cp.setDescription(input.getString("description"));
			// Any other entry stops once the form is filled, so nothing is created.
			if (entry.equals("createNewObject"))
				out.put("object", String.valueOf(a.createNewObject(type, proxy, opts)));
			else if (entry.equals("insertNewObject"))
				out.put("connections", String.valueOf(a.insertNewObject(type, proxy, opts)));
		} catch (ENONewAppException e) {
			ctx.abort();
			out.put("error", new JSONObject().put("code", e.code).put("title", e.title).put("message", e.getMessage()).put("advice", e.advice));
		}
		return out.toString();
	}

	private static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getString(i));
		return out;
	}
}
