/*
 * Empty generic abstract base that joins AbstractAdapter with the Adapter interface for
 * subclasses.
 */
package app.base;

import adapter.AbstractAdapter;
import adapter.Adapter;

public abstract class BaseAdapter<E> extends AbstractAdapter implements Adapter {

}
