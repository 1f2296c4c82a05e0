/*
 * Holds one layout resource id as a compile-time integer constant.
 */
package app.res;

public abstract class LayoutResIds {
	public static final int layoutResId = 2130903482;
}
