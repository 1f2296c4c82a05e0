/*
 * Base class for a drawable container that picks a child by matching the current view state
 * against a state spec for each child. StateListState keeps those specs in stateSets, an array
 * that runs parallel to the container's child slots. addStateSet stores a spec at the index that
 * addChild returns, and growArray enlarges both arrays together. Subclasses choose the child in
 * onStateChange, and applyTheme reruns it so that a theme change re-evaluates the choice.
 */
package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

public abstract class StateListDrawable extends DrawableContainer {
   private boolean mutated;
   /**
    * Typed view of the constant state. It is set only when setConstantState receives a
    * StateListState; otherwise it keeps its previous value.
    */
   private StateListDrawable.StateListState state;

   StateListDrawable(StateListDrawable.StateListState state) {
      if(state != null) {
         this.setConstantState(state);
      }

   }

   @Override
   public void applyTheme(Resources.Theme theme) {
      super.applyTheme(theme);
      this.onStateChange(this.getState());
   }

   @Override
   void setConstantState(DrawableContainer.DrawableContainerState state) {
      super.setConstantState(state);
      if(state instanceof StateListDrawable.StateListState) {
         this.state = (StateListDrawable.StateListState)state;
      }

   }

   /**
    * Builds a state spec from an item's XML attributes and skips unnamed attributes, id and
    * drawable. For state_pressed=true and state_enabled=false it yields [pressed, -enabled],
    * trimmed to the two entries that were written.
    */
   int[] extractStateSet(AttributeSet attrs) {
      int count = attrs.getAttributeCount();
      int[] states = new int[count];
      int index = 0;

      int nextIndex;
      for(int i = 0; i < count; index = nextIndex) {
         int attr = attrs.getAttributeNameResource(i);
         nextIndex = index;
         if(attr != 0) {
            nextIndex = index;
            if(attr != android.R.attr.id) {
               nextIndex = index;
               if(attr != android.R.attr.drawable) {
                  nextIndex = index + 1;
                  // a negative entry marks a state that must be false
                  if(!attrs.getAttributeBooleanValue(i, false)) {
                     attr = -attr;
                  }

                  states[index] = attr;
               }
            }
         }

         ++i;
      }

      return StateSet.trimStateSet(states, index);
   }

   @Override
   public Drawable mutate() {
      // Mutates the shared constants once only, and only when the container's own mutate returned
      // this drawable.
      if(!this.mutated && super.mutate() == this) {
         this.state.mutateConstants();
         this.mutated = true;
      }

      return this;
   }

   @Override
   protected abstract boolean onStateChange(int[] stateSet);

   abstract static class StateListState extends DrawableContainer.DrawableContainerState {
      int[][] stateSets;

      StateListState(StateListDrawable.StateListState original, StateListDrawable owner, Resources resources) {
         super(original, owner, resources);
         if(original != null) {
            // The copy shares the original's array object rather than making a copy of it.
            this.stateSets = original.stateSets;
         } else {
            this.stateSets = new int[this.getCapacity()][];
         }

      }

      /**
       * Returns the first child whose spec matches, so the order of addition decides overlaps. An
       * empty spec matches any state, so it works as a default only if it was added last. Returns
       * -1 when nothing matches.
       */
      int indexOfStateSet(int[] stateSet) {
         int[][] sets = this.stateSets;
         int count = this.getChildCount();

         for(int i = 0; i < count; ++i) {
            if(StateSet.stateSetMatches(sets[i], stateSet)) {
               return i;
            }
         }

         return -1;
      }

      @Override
      abstract void mutateConstants();

      @Override
      public void growArray(int oldSize, int newSize) {
         super.growArray(oldSize, newSize);
         int[][] newStateSets = new int[newSize][];
         System.arraycopy(this.stateSets, 0, newStateSets, 0, oldSize);
         this.stateSets = newStateSets;
      }

      int addStateSet(int[] stateSet, Drawable drawable) {
         int index = this.addChild(drawable);
         this.stateSets[index] = stateSet;
         return index;
      }
   }
}
