// Stand-in for the host platform: metadata ids and the runtime metadata of a form, from the metadata files.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import standin.FormMetas;
import standin.Meta;

public class MetadataDao {
	public static String getIdByNumber(String number, MetaCategory category) {
		return Meta.exists(number) ? FormMetas.id(number) : null;
	}

	public static String getNumberById(String id) {
		return FormMetas.number(id);
	}

	public static Object readRuntimeMeta(String id, MetaCategory category) {
		String number = FormMetas.number(id);
		return number == null || !Meta.exists(number) ? null : new EntityMetadata(number);
	}
}
