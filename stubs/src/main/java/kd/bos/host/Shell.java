// Stand-in for the host platform: a small shell that opens forms and plays a user's actions read from standard input.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class Shell {
	private HostView cur;
	private List<String> journal = new ArrayList<>();
	private int seen;

	public static void main(String[] args) throws Exception {
		Shell shell = new Shell();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				shell.run(line);
			} catch (RuntimeException e) {
				System.out.println("  error: " + e);
			}
			shell.printNew();
		}
	}

	private void printNew() {
		for (; seen < journal.size(); seen++) {
			System.out.println("  " + journal.get(seen));
		}
	}

	private void run(String line) {
		String[] a = line.split("\\s+", 3);
		String cmd = a[0];
		String arg = a.length > 1 ? a[1] : null;
		String rest = a.length > 2 ? a[2] : null;
		switch (cmd) {
		case "open":
			cur = HostView.open(arg, rest == null ? null : JSON.parseObject(rest));
			journal = cur.journal();
			seen = 0;
			break;
		case "set":
			System.setProperty(arg, rest == null ? "" : rest);
			break;
		case "task":
			JSONObject t = JSON.parseObject(rest);
			List<File> files = new ArrayList<>();
			t.getJSONArray("files").forEach(f -> files.add(new File(f.toString())));
			PrtTaskResult r = PrtTaskResult.ofFiles(arg, t.getString("diskType"), files);
			PrtTaskResultServiceHelper.register(arg, r);
			System.out.println("  task " + arg + ": " + r.getAttach());
			break;
		case "openchild":
			FormShowParameter p = new FormShowParameter();
			p.setFormId(arg);
			if (rest != null) {
				p.setCustomParams(JSON.parseObject(rest));
			}
			cur = HostView.open(p, need());
			System.out.println("  now in " + cur.getFormId());
			break;
		case "child":
			cur = need().lastChild();
			System.out.println("  now in " + (cur == null ? "no form" : cur.getFormId()));
			break;
		case "parent":
			cur = (HostView) need().getParentView();
			System.out.println("  now in " + (cur == null ? "no form" : cur.getFormId()));
			break;
		case "show":
			System.out.println(need().describe());
			break;
		default:
			act(need(), cmd, arg, rest);
		}
	}

	private void act(HostView v, String cmd, String arg, String rest) {
		String joined = rest == null ? arg : arg + " " + rest;
		switch (cmd) {
		case "click":
			v.click(arg);
			break;
		case "item":
			v.itemClick(arg);
			break;
		case "event":
			v.customEvent(arg, rest);
			break;
		case "callback":
			v.closeChild(arg, rest == null ? null : JSON.parse(rest));
			break;
		case "value":
			int hash = arg.indexOf('#');
			if (hash > 0) {
				v.setValue(arg.substring(0, hash), value(rest), Integer.parseInt(arg.substring(hash + 1)));
			} else {
				v.setValue(arg, value(rest));
			}
			break;
		case "upload":
			v.upload(arg, new File(rest));
			break;
		case "remove":
			v.removeUpload(arg);
			break;
		case "row":
			v.rowClick(arg, Integer.parseInt(rest.trim()));
			break;
		case "select":
			String[] parts = rest == null ? new String[0] : rest.trim().split("\\s+");
			int[] rows = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				rows[i] = Integer.parseInt(parts[i]);
			}
			v.selectRows(arg, rows);
			break;
		case "op":
			v.operate(arg);
			break;
		case "f7":
			v.f7Select(arg);
			break;
		case "post":
			v.postDesignerContent(arg, JSON.parseObject(rest));
			break;
		case "close":
			v.userClose();
			break;
		default:
			throw new IllegalArgumentException("unknown action " + cmd + " (" + joined + ")");
		}
	}

	private static Object value(String json) {
		if (json == null) {
			return null;
		}
		try {
			return JSON.parse(json);
		} catch (RuntimeException e) {
			return json;
		}
	}

	private HostView need() {
		if (cur == null) {
			throw new IllegalStateException("no form open (open <formId> [json])");
		}
		return cur;
	}
}
