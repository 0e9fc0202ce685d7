/*
 * Stand-in of the kd.bos host platform, not the host itself: the variables an operation runs with.
 * The stand-in's operations take no variables, so none are kept.
 */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
