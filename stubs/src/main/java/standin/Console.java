// Stand-in machinery: the console start. Reads typed commands (stdin, or the files given) and prints what each did.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public class Console {
	private final PrintStream out;

	public Console(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		Console console = new Console(new PrintStream(System.out, true, "UTF-8"));
		boolean commands = false;
		for (String arg : args) {
			// An argument ending in .json or naming a directory loads data. Any other argument is
			// read as a command file. Standard input is read only when no command file was given.
			if (arg.endsWith(".json") || Files.isDirectory(Paths.get(arg))) {
				console.execute("data " + arg);
			} else {
				commands = true;
				console.run(Files.newBufferedReader(Paths.get(arg), StandardCharsets.UTF_8));
			}
		}
		if (!commands) {
			console.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		}
	}

	public void run(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			execute(line);
		}
	}

	/** Runs one command and prints what it did. */
	public void execute(String line) {
		List<String> words = split(line);
		try {
			command(words.get(0), words.subList(1, words.size()));
		} catch (RuntimeException e) {
			print();
			Throwable cause = e;
			// Walks down to the first cause that carries a message, so a wrapper exception with no
			// text reports the message of the exception it wraps.
			while (cause.getCause() != null && cause.getMessage() == null) {
				cause = cause.getCause();
			}
			out.println("error: " + cause.getClass().getSimpleName() + (cause.getMessage() == null ? "" : ": " + cause.getMessage()));
			return;
		}
		print();
	}

	/** Prints what was shown; past 15 value changes in one command, only their count. */
	private void print() {
		int values = 0;
		for (String line : Session.drain()) {
			// Lines holding "]   " count as value changes. From the sixteenth one on, they are
			// dropped and only counted.
			if (line.contains("]   ") && ++values > 15) {
				continue;
			}
			out.println(line);
		}
		if (values > 15) {
			out.println("  ... and " + (values - 15) + " more values");
		}
	}

	private void command(String cmd, List<String> a) {
		FormView view = Session.current();
		switch (cmd) {
		case "data":
			Store.loadFile(a.get(0), true);
			out.println("data loaded from " + a.get(0));
			break;
		case "open": {
			FormShowParameter p = new BillShowParameter();
			p.setFormId(a.get(0));
			params(p, a.subList(1, a.size()));
			show(Session.open(p, null));
			break;
		}
		case "list": {
			ListShowParameter p = new ListShowParameter();
			p.setBillFormId(a.get(0));
			params(p, a.subList(1, a.size()));
			show(Session.open(p, null));
			break;
		}
		case "select":
			if (view instanceof ListView) {
				((ListView) view).select(a.toArray());
			} else {
				kd.bos.form.control.EntryGrid grid = need(view).getControl(a.get(0));
				int[] rows = a.subList(1, a.size()).stream().mapToInt(Integer::parseInt).toArray();
				grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
			}
			break;
		case "set":
			set(need(view), a.get(0), a.size() > 1 ? a.get(1) : null, a.size() > 2 ? Integer.parseInt(a.get(2)) : -1);
			break;
		case "click":
			need(view).click(a.get(0));
			break;
		case "item":
			need(view).itemClick(a.get(0), a.size() > 1 ? a.get(1) : null);
			break;
		case "op":
			need(view).invokeOperation(a.get(0));
			break;
		case "f7":
			show(need(view).f7(a.get(0), a.size() > 1 ? Integer.parseInt(a.get(1)) : -1));
			break;
		case "pick":
			((ListView) need(view)).pick(a.toArray());
			break;
		case "addrow":
			need(view).model().createNewEntryRow(a.get(0));
			break;
		case "delrow":
			need(view).model().deleteEntryRows(a.get(0), new int[] { Integer.parseInt(a.get(1)) });
			break;
		case "rowclick":
			need(view).rowClick(a.get(0), Integer.parseInt(a.get(1)));
			break;
		case "node":
			need(view).treeNodeClick(a.get(0), a.get(1));
			break;
		case "link":
			need(view).hyperLink(a.get(0), Integer.parseInt(a.get(1)));
			break;
		case "answer":
			answer(need(view), a.get(0).toLowerCase().startsWith("y"));
			break;
		case "return":
			need(view).returnDataToParent(a.isEmpty() ? null : JSON.parse(String.join(" ", a)));
			view.close();
			break;
		case "query":
			((ReportView) need(view)).query();
			show(view);
			break;
		case "convert":
			for (kd.bos.dataentity.entity.DynamicObject bill : Convert.push(a.get(0), a.get(1), a.subList(2, a.size()))) {
				print();
				out.print(Convert.describe(bill));
			}
			break;
		case "show":
			out.print(need(view).describe());
			break;
		default:
			throw new IllegalArgumentException("unknown command " + cmd);
		}
	}

	private static FormView need(FormView view) {
		if (view == null) {
			throw new IllegalStateException("no form is open");
		}
		return view;
	}

	private void show(FormView view) {
		if (view != null) {
			print();
			out.print(view.describe());
		}
	}

	private static void answer(FormView view, boolean yes) {
		for (FormView v = view; v != null; v = (FormView) v.getParentView()) {
			if (v.hasPendingConfirm()) {
				v.answer(yes);
				return;
			}
		}
		view.answer(yes);
	}

	static void set(FormView view, String field, String text, int row) {
		for (FormView shownInside : Session.views()) {
			// a field of a form shown inside this one (a container's form)
			if (view.model().property(field) == null && shownInside.getParentView() == view && shownInside.model().property(field) != null) {
				view = shownInside;
			}
		}
		Object value = text == null || "null".equals(text) || text.isEmpty() ? null : text;
		if (row >= 0) {
			view.model().setEntryCurrentRowIndex(view.model().entryOf(field), row);
			view.model().setValue(field, value, row);
		} else {
			view.model().setValue(field, value);
		}
	}

	/** k=v words: pk=ID loads that record (a dynamic form keeps it as a parameter); the rest are custom parameters (whole numbers and true/false parsed). */
	static void params(FormShowParameter p, List<String> words) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (String w : words) {
			int eq = w.indexOf('=');
			String key = w.substring(0, eq);
			String text = w.substring(eq + 1);
			// One to nine digits become an Integer and ten to eighteen a Long, e.g. 123 gives
			// Integer 123 and 1234567890 gives a Long. Nineteen digits or more stay text.
			Object v = text.matches("-?\\d{1,9}") ? Integer.valueOf(text) : text.matches("-?\\d{10,18}") ? Long.valueOf(text)
					: "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : text;
			if ("pk".equals(key) && p instanceof BillShowParameter && !(Meta.exists(p.getFormId()) && "dynamic".equals(Meta.form(p.getFormId()).getString("kind")))) {
				((BillShowParameter) p).setPkId(Values.pk(text));
			} else {
				params.put(key, v);
			}
		}
		p.setCustomParams(params);
	}

	/** Splits a command line into words; "double quotes" keep spaces. */
	static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			// A quote opens quoting only at the start of a word, so a quote inside a word is kept
			// as a plain character.
			if (c == '"' && (cur.length() == 0 || quoted)) {
				quoted = !quoted;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (cur.length() > 0) {
					words.add(cur.toString());
					cur.setLength(0);
				}
			} else {
				cur.append(c);
			}
		}
		if (cur.length() > 0) {
			words.add(cur.toString());
		}
		return words.isEmpty() ? Arrays.asList("") : words;
	}
}
