/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Searches its stores in order. Rows are the stored documents (every checked-in version) of exactly
 * the queried class, or the storage areas for "StorageArea", that meet the condition, capped at the
 * query's max records (0: no cap).
 */
package com.filenet.api.query;

import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.MergeMode;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchScope {
	private final ObjectStore[] stores;

	public SearchScope(ObjectStore os) {
		this.stores = new ObjectStore[] { os };
	}

	public SearchScope(ObjectStore[] stores, MergeMode mergeMode) {
		this.stores = stores;
	}

	public RepositoryRowSet fetchRows(SearchSQL query, Integer pageSize, PropertyFilter filter, Boolean continuable) {
		Condition condition = query.where == null ? null : new Condition(query.where);
		String[] names = query.selectList.trim().split("\\s*,\\s*");
		List<RepositoryRow> rows = new ArrayList<RepositoryRow>();
		for (ObjectStore os : stores) {
			for (Map<String, Object> values : os.searchable(query.from)) {
				if (query.maxRecords > 0 && rows.size() == query.maxRecords) {
					return new RepositoryRowSet(rows);
				}
				if (condition == null || condition.test(values)) {
					Map<String, Object> selected = new LinkedHashMap<String, Object>();
					for (String name : names) {
						selected.put(name, values.get(name));
					}
					rows.add(new RepositoryRow(new Properties(selected, null)));
				}
			}
		}
		return new RepositoryRowSet(rows);
	}
}
