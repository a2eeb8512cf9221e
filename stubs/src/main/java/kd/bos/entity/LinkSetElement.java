// Stand-in for the host platform: how a bill links to its source bills ("linkSet" in its metadata file).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Meta;

public class LinkSetElement {
	private String trackerTable;
	private final List<LinkSetItemElement> items = new ArrayList<>();

	/** The link set of a form, or null when its metadata gives none. */
	public static LinkSetElement of(String number) {
		JSONObject f = Meta.form(number);
		JSONObject ls = f == null ? null : f.getJSONObject("linkSet");
		if (ls == null) {
			return null;
		}
		LinkSetElement e = new LinkSetElement();
		e.trackerTable = ls.getString("trackerTable");
		JSONArray items = ls.getJSONArray("items");
		for (Object o : items == null ? new JSONArray() : items) {
			LinkSetItemElement item = new LinkSetItemElement();
			item.setLinkEntityKey(((JSONObject) o).getString("linkEntityKey"));
			e.items.add(item);
		}
		return e;
	}

	public String getTrackerTable() {
		return trackerTable;
	}

	public List<LinkSetItemElement> getItems() {
		return items;
	}
}
