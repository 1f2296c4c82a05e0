package viewactions;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;

/**
 * Gives two kinds of factory over one ChipsLayoutManager. Each getter call builds a new factory
 * instance.
 */
public class ChipsViewActions {

	private ChipsLayoutManager chipsLayoutManager;

	public ChipsViewActions(ChipsLayoutManager chipsLayoutManager) {
		this.chipsLayoutManager = chipsLayoutManager;
	}

	/**
	 * usual add/remove actions
	 *
	 * @return factory to create correspond actions
	 */
	public ViewActionFactory getAddFactory() {
		return new AddRemoveActionFactory(chipsLayoutManager);
	}

	/**
	 * attach/detach actions
	 *
	 * @return factory to create correspond actions
	 */
	public ViewActionFactory getAttachFactory() {
		return new AttachDetachActionFactory(chipsLayoutManager);
	}

}
