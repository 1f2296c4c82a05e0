/*
 * Creates a paired insert action and remove action for views.
 */
package viewactions;

public interface ViewActionFactory {

	ViewAction createInsertAction();

	ViewAction createRemoveAction();
}
