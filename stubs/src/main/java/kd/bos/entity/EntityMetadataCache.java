// Stand-in for the host platform: the local cache of entity types, built from business metadata (MetadataDao) or else the project's view files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Host;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadataCache {
	private static final Map<String, IDataEntityType> CACHE = new ConcurrentHashMap<>();
	private static final List<String> REMOVED = new CopyOnWriteArrayList<>();
	static {
		Host.onReset(EntityMetadataCache::reset);
	}

	/** The main entity type of a form or entity number; an unknown number gives a type with no fields. */
	public static IDataEntityType getDataEntityType(String number) {
		return CACHE.computeIfAbsent(number, EntityMetadataCache::build);
	}

	public static void removeDataEntityTypeLocalCache(String number) {
		CACHE.remove(number);
		REMOVED.add(number);
	}

	/** Numbers whose local cache was removed, in order (read by tests). */
	public static List<String> removedLocalCaches() {
		return new ArrayList<>(REMOVED);
	}

	private static void reset() {
		CACHE.clear();
		REMOVED.clear();
	}

	private static IDataEntityType build(String number) {
		String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
		if (id == null) {
			return DataEntityType.get(number);
		}
		EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
		return type(number, meta.getFields(), meta.getEntries());
	}

	private static MainType type(String name, List<Field<?>> fields, List<EntryEntity> entries) {
		MainType type = new MainType(name);
		for (Field<?> f : fields) {
			String ref = f instanceof BasedataField ? ((BasedataField) f).getBaseEntityNumber() : null;
			type.add(new DataEntityProperty(f.getKey(), f.getType(), ref, null));
		}
		for (EntryEntity e : entries) {
			DataEntityProperty p = new DataEntityProperty(e.getKey(), "entry", null, null);
			p.setItemType(type(e.getKey(), e.getFields(), e.getSubEntries()));
			type.add(p);
		}
		return type;
	}

	/** A business entity type: a property is also found in its entries and sub-entries. */
	private static class MainType extends DataEntityType {
		MainType(String name) {
			super(name, null);
		}

		@Override
		public DataEntityProperty findProperty(String name) {
			DataEntityProperty p = super.findProperty(name);
			List<DataEntityProperty> properties = getProperties();
			for (int i = 0; p == null && i < properties.size(); i++) {
				DataEntityProperty entry = properties.get(i);
				p = entry.isEntry() ? entry.getItemType().findProperty(name) : null;
			}
			return p;
		}
	}
}
