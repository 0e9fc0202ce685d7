/*
 * Stand-in of the kd.bos host platform, not the host itself: an org field and its org function.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrgProp implements IDataEntityProperty {
    private final String name;
    private final String orgFunc;

    public OrgProp(String name, String orgFunc) {
        this.name = name;
        this.orgFunc = orgFunc;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
