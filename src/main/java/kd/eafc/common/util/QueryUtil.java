/*
 * Builds the chain of storage locations from the top of the tree down to a given location by
 * following parent links.
 */
package kd.eafc.common.util;

import java.util.LinkedList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具
 */
public class QueryUtil {

    /**
     * 库位（eafc_floor_config_base，按 parent 组成 库房-架-位 的树）所在的库房：从树根（库房）到该库位的各级
     */
    public static DynamicObject[] queryStoreInfo(DynamicObject shelfLocation) {
        LinkedList<DynamicObject> path = new LinkedList<>();
        DynamicObject node = shelfLocation;
        while (node != null) {
            // Adding at the front while climbing puts the root first: climbing location, shelf,
            // store gives [store, shelf, location].
            path.addFirst(node);
            DynamicObject parent = node.getDynamicObject("parent");
            node = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "eafc_floor_config_base");
        }
        return path.toArray(new DynamicObject[0]);
    }
}
