package kd.scmc.plat.formplugin.pricemodel;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 动态下拉项：把调用方传入的 [名称, 标识] 数组逐个加为下拉项，并按标识查名称
 */
public class DynamicEnum implements Consumer<String[]> {

	private final List<ComboItem> items;

	public DynamicEnum(List<ComboItem> items) {
		this.items = items;
	}

	@Override
	public void accept(String[] pair) {
		items.add(new ComboItem(new LocaleString(pair[0]), pair[1]));
	}

	/**
	 * 按标识返回下拉项名称，找不到时返回null
	 */
	public String getValue(String key) {
		for (ComboItem item : items) {
			if (item.getValue().equals(key)) {
				return item.getCaption().getLocaleValue();
			}
		}
		return null;
	}
}
