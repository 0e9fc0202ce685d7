/*
 * Stand-in of the kd.bos host platform, not the host itself: the kinds of metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity,
    Form
}
