// Stand-in for the host platform's organisation service: subordinates from the parent links of `bos_org`.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrgUnitServiceHelper {

    /** The orgs under the given ones at any depth, with the given ones when includeSelf; one org view only. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>(orgIds);
        List<DynamicObject> orgs = DataStore.all("bos_org");
        boolean grown = true;
        while (grown) {
            grown = false;
            for (DynamicObject org : orgs) {
                if (found.contains(org.getLong("parent_id")) && found.add(org.getLong("id"))) {
                    grown = true;
                }
            }
        }
        if (!includeSelf) {
            found.removeAll(orgIds);
        }
        return new ArrayList<>(found);
    }
}
