/*
 * New is the only constant, so any non-null value is New.
 */
package com.cyrotia.model;

/** Sync state of an object against the server; a fresh object is New. */
public enum SyncStatus {
    New
}
