/*
 * Holds one string resource id as a compile-time integer constant.
 */
package app.res;

public abstract class StringResIds {
	public static final int stringResId = 2131099753;
}
