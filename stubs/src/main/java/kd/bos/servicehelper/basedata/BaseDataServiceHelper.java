// Stand-in for the host platform: base data control by org, and a material's convertible units (bd_multimeasureunit records).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
	/** The records an org may use: those it created, where the entity records a creating org; else all. */
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
			return QFilter.of("1=1");
		}
		return new QFilter("createorg", "=", orgId);
	}

	/** The unit itself and the units of the material that convert into it. */
	public static List<Long> getAssistMUListResult(Long masterMaterialId, Long srcUnitId, String kind) {
		List<Long> ids = new ArrayList<>();
		ids.add(srcUnitId);
		QFilter filter = new QFilter("materialid", "=", masterMaterialId).and(new QFilter("desmuid", "=", srcUnitId));
		for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", new QFilter[] { filter })) {
			ids.add(row.getLong("measureunitid"));
		}
		return ids;
	}
}
