/*
 * Stand-in of the kd.bos host platform, not the host itself: the data model that the host hands to
 * a form's plug-ins.
 */
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void beginInit();

    void endInit();
}
