/*
 * Stand-in of the kd.bos host platform, not the host itself: a field of an entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
