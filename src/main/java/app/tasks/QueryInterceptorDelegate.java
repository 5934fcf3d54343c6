/*
 * An empty final class that implements an interface and adds no members.
 */
package app.tasks;

public final class QueryInterceptorDelegate implements i1.d_2 {
}
