/*
 * One method, getId, gives the object's identifying string.
 */
package com.cyrotia.model;

/** An object known by a string id. */
public interface HasId {

    String getId();
}
