/*
 * Wraps a SavedStateRegistry for a SavedStateOwner and drives it through attach, restore and save.
 * performAttach must run while the owner's lifecycle is still INITIALIZED. performRestore attaches
 * first if that has not happened yet, and it must come before the owner reaches STARTED.
 * performSave may be called at any time. Instances are built only through the nested Factory,
 * which rejects a null owner.
 */
package app.lifecycle.savedstate;

import app.runtime.ConstructorMarker;
import app.runtime.NullChecks;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateController {
    public static final Factory factory = new Factory(null);
    private final SavedStateRegistry registryController;
    private final SavedStateOwner owner;
    /**
     * Set by performAttach so that performRestore attaches only when no attach has been done yet.
     */
    private boolean restored;

    public SavedStateController(SavedStateOwner owner, ConstructorMarker marker) {
        this(owner);
    }

    public static final SavedStateController create(SavedStateOwner owner) {
        return factory.create(owner);
    }

    public final SavedStateRegistry getSavedStateRegistryController() {
        return this.registryController;
    }

    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        Lifecycle.State state = lifecycle.getCurrentState();
        Lifecycle.State initialized = Lifecycle.State.INITIALIZED;
        if (state != initialized) {
            // Example: an owner already in CREATED fails here, so attaching after the owner's
            // setup stage always throws.
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
        } else {
            // The Recreator observer is added before the registry attaches, so both observe the
            // same lifecycle from its initial state.
            lifecycle.addObserver(new Recreator(this.owner));
            this.registryController.performAttach(lifecycle);
            this.restored = true;
        }
    }

    public final void performRestore(Bundle bundle) {
        if (!this.restored) {
            // This lazy attach throws unless the owner is still INITIALIZED, so restoring on an
            // unattached controller late in setup fails here rather than below.
            this.performAttach();
        }

        Lifecycle lifecycle = this.owner.getLifecycle();
        // STARTED, RESUMED and later states are rejected. INITIALIZED and CREATED let the bundle,
        // which may be null, reach the registry.
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            this.registryController.performRestore(bundle);
        } else {
            StringBuilder builder = new StringBuilder();
            Lifecycle.State state = lifecycle.getCurrentState();
            String message = builder.append("performRestore cannot be called when owner is ").append(state).toString();
            throw new IllegalStateException(message.toString());
        }
    }

    public final void performSave(Bundle outBundle) {
        NullChecks.checkParameter(outBundle, "outBundle");
        this.registryController.performSave(outBundle);
    }

    /**
     * Each controller creates its own registry, and the getter returns that same instance for the
     * controller's lifetime.
     */
    private SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
        this.registryController = new SavedStateRegistry();
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(ConstructorMarker marker) {
            this();
        }

        public final SavedStateController create(SavedStateOwner owner) {
            NullChecks.checkParameter(owner, "owner");
            return new SavedStateController(owner, null);
        }
    }
}
