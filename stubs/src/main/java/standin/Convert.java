// Stand-in machinery: a push-down. Target bills are built from the source bills by same-key fields (entry rows by the same entry key), the convert plug-ins the target lists ("convertPlugins") hear afterConvert, then the target bills are saved.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;

public final class Convert {
	private Convert() {
	}

	/** The new target bills, one per source bill, as saved. */
	public static List<DynamicObject> push(String source, String target, List<?> ids) {
		MainEntityType type = Meta.type(target);
		if (type == null || Meta.type(source) == null) {
			throw new IllegalArgumentException("no metadata for " + (type == null ? target : source));
		}
		List<DynamicObject> bills = new ArrayList<>();
		for (Object id : ids) {
			DynamicObject src = Store.get().find(source, id);
			if (src == null) {
				throw new IllegalArgumentException(source + " has no record " + id);
			}
			DynamicObject bill = new DynamicObject(type);
			copy(src, bill);
			bills.add(bill);
		}
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		set.Parse(bills.toArray(new DynamicObject[0]), type);
		for (String name : Meta.list(target, "convertPlugins")) {
			try {
				AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name).newInstance();
				plugin.initialize((BillEntityType) Meta.type(source), (BillEntityType) type);
				plugin.afterConvert(new AfterConvertEventArgs(set));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		bills.forEach(Store.get()::save);
		return bills;
	}

	/** Same-key values; ids stay empty, so the targets are new. */
	private static void copy(DynamicObject src, DynamicObject to) {
		for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
			String key = p.getName();
			if ("id".equals(key) || src.getDynamicObjectType().getProperty(key) == null) {
				continue;
			}
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = to.getDynamicObjectCollection(key);
				for (DynamicObject from : src.getDynamicObjectCollection(key)) {
					DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
					copy(from, row);
					rows.add(row);
				}
			} else {
				to.set(key, src.get(key));
			}
		}
	}

	/** The bill as the console prints it: header values, then entry rows. */
	public static String describe(DynamicObject bill) {
		StringBuilder head = new StringBuilder(bill.getDynamicObjectType().getName());
		StringBuilder rows = new StringBuilder();
		for (IDataEntityProperty p : bill.getDynamicObjectType().getProperties()) {
			if (p instanceof EntryProp) {
				int i = 0;
				for (DynamicObject row : bill.getDynamicObjectCollection(p.getName())) {
					rows.append("  ").append(p.getName()).append(" [").append(i++).append("] ").append(FormView.row(row)).append('\n');
				}
			} else {
				String v = Values.display(bill.get(p.getName()));
				if (!v.isEmpty() && !"0".equals(v) && !"false".equals(v)) {
					head.append(' ').append(p.getName()).append('=').append(v);
				}
			}
		}
		return head.append('\n').append(rows).toString();
	}
}
