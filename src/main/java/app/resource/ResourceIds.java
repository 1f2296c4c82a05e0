/*
 * Declares two integer ID constants in an abstract class with no other members.
 */
package app.resource;

public abstract class ResourceIds {
    public static final int FIRST_ID = 2131165580;
    public static final int SECOND_ID = 2131165581;
}
