/*
 * Stand-in for LitePal 1.x's query (org.litepal.crud.ClusterQuery): the where clause as given, its
 * values as SQL parameters.
 */
package org.litepal.crud;

import java.util.Arrays;
import java.util.List;

public class ClusterQuery {
    final String where;
    final String[] args;

    ClusterQuery(String[] conditions) {
        where = conditions.length > 0 ? conditions[0] : null;
        args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, where, args, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataSupport.query(modelClass, where, args, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
