/*
 * Lets the user choose who may see their location on the map and a second track level that may not
 * be wider than the map level, then saves both with a guest password. onCreate binds the views,
 * wires listeners and starts LoadReceiversTask under a progress dialog. The update methods redraw
 * the track dropdown, status rows, notes and guest link preview from savedPermission and
 * selectedPermission. Saving runs through requestSave, checkGuestWarning, confirmDisableGuest and
 * savePermission, any of which may stop at a dialog, before SaveVisibilityTask runs with the
 * edited state. The progressDialog field doubles as a busy flag shared by loading and saving.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.widget.InfoBannerView;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import unnamed.VisibilityCallback;
import unnamed.InputFilters;
import unnamed.SaveDialogClickListener;
import unnamed.ActivityIds;
import unnamed.UiUtils;
import unnamed.PermissionItemClickListener;
import unnamed.ActivityAction;
import unnamed.SaveVisibilityTask;
import unnamed.ActionObserver;
import unnamed.VisibilitySettings;
import unnamed.ListUtils;
import unnamed.AppSettings;
import unnamed.CollectionUtils;
import unnamed.TextChangeWatcher;
import unnamed.ListHelper;
import unnamed.LoadReceiversTask;
import unnamed.ActivityViewModel;
import unnamed.SnackbarFactory;
import unnamed.StringIndex;
import unnamed.PropertyChecks;
import unnamed.BaseActivity;
import unnamed.PermissionLevel;
import unnamed.CoroutineLauncher;
import unnamed.DialogBuilder;

public final class VisibilityActivity extends BaseActivity {
   /**
    * The order here ranks the levels from narrowest to widest; updateTrackSpinner compares list
    * indexes, so reordering it changes which track choices are offered and when a selection is
    * clamped.
    */
   public static final List<PermissionLevel> permissionOptions;
   /**
    * While null, requestSave shows a toast asking for a reload and savePermission returns without
    * saving.
    */
   public VisibilitySettings state;
   /**
    * Non-null only between showProgress(true) and showProgress(false); requestSave, the refresh
    * menu item and onCreate treat that as a request in flight and refuse to start another.
    */
   public ProgressDialog progressDialog;
   public CoordinatorLayout coordinatorLayout;
   public ViewGroup cardMapPermissionContent;
   public MaterialAutoCompleteTextView spinnerMapPermission;
   public View guestZoneWrapper;
   public TextInputEditText guestPasswordInput;
   public InfoBannerView guestUrlBanner;
   public View statusRowFriends;
   public View statusRowNobody;
   public MaterialCardView cardTrackPermission;
   public TextInputLayout trackInputLayout;
   public MaterialAutoCompleteTextView spinnerTrackPermission;
   public View capNoteFriends;
   public View capNoteNobody;
   /**
    * Map level as edited on screen; it drives the guest rows, the track card state and the upper
    * bound of the track choices, and is written to state.mapPermission on save.
    */
   public PermissionLevel savedPermission = PermissionLevel.MYSELF_ONLY;
   /**
    * Track level as edited; written to state.trackPermission on save and kept no wider than
    * savedPermission when updateTrackSpinner clamps.
    */
   public PermissionLevel selectedPermission = PermissionLevel.MYSELF_ONLY;
   public String lastGuestPassword = "";

   static {
      PermissionLevel[] levels = new PermissionLevel[]{PermissionLevel.MYSELF_ONLY, PermissionLevel.ACCEPTED_USERS, PermissionLevel.GUESTS};
      permissionOptions = CollectionUtils.toList(levels);
   }

   /**
    * The label is picked by the enum's ordinal, so ordinals 0, 1 and 2 map to the three option
    * strings and any other ordinal yields an empty string.
    */
   public final String getPermissionLabel(PermissionLevel level) {
      int ordinal = level.ordinal();
      String label;
      if (ordinal != 0) {
         if (ordinal != 1) {
            if (ordinal != 2) {
               label = "";
            } else {
               label = this.getString(R.string.permission_option_friends_guests_link);
            }
         } else {
            label = this.getString(R.string.permission_option_accepted_friends);
         }
      } else {
         label = this.getString(R.string.permission_option_nobody);
      }

      return label;
   }

   /**
    * Rebuilds the track dropdown from the current map level; with clampSelection true it first
    * pulls an over-wide track choice down to the map level and tells the user with a snackbar.
    */
   public final void updateTrackSpinner(boolean clampSelection) {
      List<PermissionLevel> options = permissionOptions;
      if (clampSelection) {
         // Example: map level ACCEPTED_USERS has index 1 and a track selection of GUESTS has index
         // 2, which is greater, so the track becomes ACCEPTED_USERS.
         int savedIndex = options.indexOf(this.savedPermission);
         // The track permission may not be wider than the map permission.
         if (options.indexOf(this.selectedPermission) > savedIndex) {
            this.selectedPermission = this.savedPermission;
            CoordinatorLayout layout = this.coordinatorLayout;
            if (layout == null) {
               PropertyChecks.throwUninitialized("coordinatorLayout");
               throw null;
            }

            SnackbarFactory.make(layout, this.getString(R.string.track_load_clamp_snackbar, new Object[]{this.getPermissionLabel(this.selectedPermission)}), 0).show();
         }
      }

      // The choices are the leading entries of permissionOptions, up to and including the map
      // level.
      Iterable remaining = options.subList(0, options.indexOf(this.savedPermission) + 1);
      // Example: map level GUESTS gives subList(0, 3), all three labels; MYSELF_ONLY gives
      // subList(0, 1), only its own label. A map level absent from permissionOptions gives indexOf
      // -1 and so an empty list.
      Collection<String> labels = new ArrayList<>(ListHelper.collectionSizeOrDefault(remaining, 10));
      Iterator iterator = remaining.iterator();

      while(iterator.hasNext()) {
         labels.add(this.getPermissionLabel((PermissionLevel)iterator.next()));
      }

      List<String> labelList = (List<String>)labels;
      MaterialAutoCompleteTextView trackSpinner = this.spinnerTrackPermission;
      if (trackSpinner == null) {
         PropertyChecks.throwUninitialized("spinnerTrackPermission");
         throw null;
      } else {
         trackSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_dropdown_item_1line_custom, labelList));
         AutoCompleteTextView trackText = this.spinnerTrackPermission;
         if (trackText == null) {
            PropertyChecks.throwUninitialized("spinnerTrackPermission");
            throw null;
         } else {
            // Passing false keeps the dropdown from filtering on the new text, so the label is
            // shown without opening or narrowing the list.
            trackText.setText(this.getPermissionLabel(this.selectedPermission), false);
         }
      }
   }

   /**
    * Enables, dims and annotates the track card from the map level alone; selectedPermission is
    * not read here.
    */
   public final void updateTrackPermissionState(boolean animate) {
      boolean trackDisabled;
      // Track choice is switched off when the map is visible only to the user.
      if (this.savedPermission == PermissionLevel.MYSELF_ONLY) {
         trackDisabled = true;
      } else {
         trackDisabled = false;
      }

      // beginDelayedTransition must run before the view changes below so the framework captures
      // the old state and animates into the new one over 180 ms.
      if (animate) {
         MaterialCardView card = this.cardTrackPermission;
         if (card == null) {
            PropertyChecks.throwUninitialized("cardTrackPermission");
            throw null;
         }

         AutoTransition transition = new AutoTransition();
         transition.setDuration(180L);
         TransitionManager.beginDelayedTransition(card, transition);
      }

      TextInputLayout inputLayout = this.trackInputLayout;
      if (inputLayout == null) {
         PropertyChecks.throwUninitialized("trackInputLayout");
         throw null;
      } else {
         // Equivalent to setEnabled(!trackDisabled).
         inputLayout.setEnabled(trackDisabled ^ true);
         MaterialCardView card = this.cardTrackPermission;
         if (card == null) {
            PropertyChecks.throwUninitialized("cardTrackPermission");
            throw null;
         } else {
            float alpha;
            if (trackDisabled) {
               // Dims the disabled card to 45 percent opacity without hiding it.
               alpha = 0.45F;
            } else {
               alpha = 1.0F;
            }

            card.setAlpha(alpha);
            View note = this.capNoteFriends;
            if (note == null) {
               PropertyChecks.throwUninitialized("capNoteFriends");
               throw null;
            } else {
               int visibility;
               // Visibility 0 is View.VISIBLE and 8 is View.GONE; the friends note shows only for
               // an enabled card at ACCEPTED_USERS, so at GUESTS neither note is visible.
               if (!trackDisabled && this.savedPermission == PermissionLevel.ACCEPTED_USERS) {
                  visibility = 0;
               } else {
                  visibility = 8;
               }

               note.setVisibility(visibility);
               note = this.capNoteNobody;
               if (note == null) {
                  PropertyChecks.throwUninitialized("capNoteNobody");
                  throw null;
               } else {
                  if (trackDisabled) {
                     visibility = 0;
                  } else {
                     visibility = 8;
                  }

                  note.setVisibility(visibility);
               }
            }
         }
      }
   }

   /**
    * For each of the three listed levels exactly one of the guest area, the friends status row or
    * the nobody status row is shown; for any other level all three are hidden.
    */
   public final void updateGuestZoneVisibility(boolean animate) {
      boolean guestMode;
      if (this.savedPermission == PermissionLevel.GUESTS) {
         guestMode = true;
      } else {
         guestMode = false;
      }

      // Animates the map card content over 220 ms; as with the track card, the transition has to
      // begin before the visibility changes.
      if (animate) {
         ViewGroup content = this.cardMapPermissionContent;
         if (content == null) {
            PropertyChecks.throwUninitialized("cardMapPermissionContent");
            throw null;
         }

         AutoTransition transition = new AutoTransition();
         transition.setDuration(220L);
         TransitionManager.beginDelayedTransition(content, transition);
      }

      View row = this.guestZoneWrapper;
      if (row == null) {
         PropertyChecks.throwUninitialized("guestZoneWrapper");
         throw null;
      } else {
         int visibility;
         if (guestMode) {
            visibility = 0;
         } else {
            visibility = 8;
         }

         row.setVisibility(visibility);
         row = this.statusRowFriends;
         if (row == null) {
            PropertyChecks.throwUninitialized("statusRowFriends");
            throw null;
         } else {
            if (!guestMode && this.savedPermission == PermissionLevel.ACCEPTED_USERS) {
               visibility = 0;
            } else {
               visibility = 8;
            }

            row.setVisibility(visibility);
            row = this.statusRowNobody;
            if (row == null) {
               PropertyChecks.throwUninitialized("statusRowNobody");
               throw null;
            } else {
               if (!guestMode && this.savedPermission == PermissionLevel.MYSELF_ONLY) {
                  visibility = 0;
               } else {
                  visibility = 8;
               }

               row.setVisibility(visibility);
            }
         }
      }
   }

   /**
    * Shows a guest link built from AppSettings.BASE_URL and the typed password. The banner is
    * hidden when the map level is not GUESTS or the password field is empty.
    */
   public final void updateGuestUrlPreview() {
      TextInputEditText passwordInput = this.guestPasswordInput;
      if (passwordInput == null) {
         PropertyChecks.throwUninitialized("guestPasswordInput");
         throw null;
      } else {
         String password = String.valueOf(passwordInput.getText());
         if (this.savedPermission == PermissionLevel.GUESTS && password.length() > 0) {
            String url = AppSettings.BASE_URL;
            url = UiUtils.buildShareUrl(url, password, true);
            InfoBannerView banner = this.guestUrlBanner;
            if (banner == null) {
               PropertyChecks.throwUninitialized("guestUrlBanner");
               throw null;
            } else {
               String label = this.getString(R.string.label_guest_url_preview);
               banner.showHint(label, url);
            }
         } else {
            InfoBannerView banner = this.guestUrlBanner;
            if (banner == null) {
               PropertyChecks.throwUninitialized("guestUrlBanner");
               throw null;
            } else {
               banner.hide();
            }
         }
      }
   }

   /**
    * Showing twice keeps the existing dialog instead of stacking a second one, and hiding always
    * clears the field so the in-flight guard opens again.
    */
   public final void showProgress(boolean show) {
      ProgressDialog dialog = this.progressDialog;
      if (show) {
         if (dialog == null) {
            dialog = ProgressDialog.show(this, "", this.getString(R.string.progressbar_please_wait));
         }

         this.progressDialog = dialog;
      } else {
         if (dialog != null) {
            dialog.dismiss();
         }

         this.progressDialog = null;
      }

   }

   /**
    * Last check before saving: asks for confirmation when the stored map level is GUESTS and the
    * edited one is neither GUESTS nor MYSELF_ONLY, otherwise saves at once.
    */
   public final void confirmDisableGuest(boolean finishAfterSave) {
      VisibilitySettings settings = this.state;
      PermissionLevel currentMapPermission;
      if (settings != null) {
         currentMapPermission = (PermissionLevel)settings.mapPermission;
      } else {
         currentMapPermission = null;
      }

      boolean askConfirmation = false;
      boolean wasGuestMode;
      // With no loaded state the stored level is null, so no confirmation is asked.
      if (currentMapPermission == PermissionLevel.GUESTS) {
         wasGuestMode = true;
      } else {
         wasGuestMode = false;
      }

      boolean isGuestMode;
      if (this.savedPermission == PermissionLevel.GUESTS) {
         isGuestMode = true;
      } else {
         isGuestMode = false;
      }

      boolean isNobody;
      if (this.savedPermission == PermissionLevel.MYSELF_ONLY) {
         isNobody = true;
      } else {
         isNobody = false;
      }

      // Example: stored GUESTS and edited ACCEPTED_USERS give true, false, false, so the dialog
      // appears; an edited MYSELF_ONLY skips it, a case requestSave already meets with its
      // hide-location dialog.
      if (wasGuestMode && !isGuestMode && !isNobody) {
         askConfirmation = true;
      }

      if (askConfirmation) {
         DialogBuilder builder = new DialogBuilder(this, 0);
         builder.setTitle(R.string.title_confirm);
         builder.setMessage(R.string.ask_confirmation_disable_guest_mode);
         builder.setPositiveButton(R.string.action_yes, new SaveDialogClickListener(this, finishAfterSave, 2));
         // Only the yes button carries finishAfterSave onward; no closes the dialog and the edit
         // stays unsaved.
         builder.setNegativeButton(R.string.action_no, null);
         builder.show();
      } else {
         this.savePermission(finishAfterSave);
      }
   }

   /**
    * Entry point of the save chain, which passes finishAfterSave along unchanged to
    * SaveVisibilityTask.
    */
   public final void requestSave(boolean finishAfterSave) {
      VisibilitySettings settings = this.state;
      if (settings == null) {
         UiUtils.showToast(this, R.string.info_init_screen_required_push_reload_button);
      } else if (this.progressDialog != null) {
         UiUtils.showToast(this, R.string.info_wait_previous_request_finished);
      } else if (this.savedPermission == PermissionLevel.MYSELF_ONLY && (PermissionLevel)settings.mapPermission != PermissionLevel.MYSELF_ONLY) {
         DialogBuilder builder = new DialogBuilder(this, 0);
         builder.setTitle(R.string.dialog_hide_location_title);
         builder.setMessage(R.string.dialog_hide_location_message);
         builder.setPositiveButton(R.string.action_cancel, null);
         builder.setNegativeButton(R.string.action_save_anyway, new SaveDialogClickListener(this, finishAfterSave, 0));
         builder.show();
      } else {
         this.checkGuestWarning(finishAfterSave);
      }

   }

   /**
    * Warns when the edited track level is GUESTS and the stored track level differs; otherwise
    * moves on to confirmDisableGuest.
    */
   public final void checkGuestWarning(boolean finishAfterSave) {
      boolean showWarning;
      VisibilitySettings settings;
      check: {
         if (this.selectedPermission == PermissionLevel.GUESTS) {
            settings = this.state;
            PermissionLevel currentTrackPermission;
            if (settings != null) {
               currentTrackPermission = (PermissionLevel)settings.trackPermission;
            } else {
               currentTrackPermission = null;
            }

            // With state null the stored level reads as null, which is not GUESTS, so a GUESTS
            // selection also triggers the warning.
            if (currentTrackPermission != PermissionLevel.GUESTS) {
               showWarning = true;
               break check;
            }
         }

         showWarning = false;
      }

      if (showWarning) {
         DialogBuilder builder = new DialogBuilder(this, 0);
         builder.setTitle(R.string.title_track_load_guests_warning);
         builder.setMessage(R.string.track_load_cap_guests_warning);
         builder.setPositiveButton(R.string.action_save_anyway, new SaveDialogClickListener(this, finishAfterSave, 1));
         builder.setNegativeButton(R.string.action_cancel, null);
         builder.show();
      } else {
         this.confirmDisableGuest(finishAfterSave);
      }

   }

   /**
    * Copies the edited levels and the trimmed guest password into state, shows the progress dialog
    * and runs SaveVisibilityTask; with no state it returns without doing anything.
    */
   public final void savePermission(boolean finishAfterSave) {
      VisibilitySettings settings = this.state;
      if (settings != null) {
         settings.mapPermission = this.savedPermission;
         settings.trackPermission = this.selectedPermission;
         TextInputEditText passwordInput = this.guestPasswordInput;
         if (passwordInput != null) {
            // Only the stored copy is trimmed, so surrounding spaces typed in the field are
            // dropped from what is saved.
            settings.guestPassword = StringIndex.trim(String.valueOf(passwordInput.getText())).toString();
            // The progress dialog is shown before the task starts, which closes the in-flight
            // guard for the duration of the save.
            this.showProgress(true);
            (new SaveVisibilityTask(settings, this, finishAfterSave)).execute(new Void[0]);
         } else {
            PropertyChecks.throwUninitialized("guestPasswordInput");
            throw null;
         }
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // When the tracking service is not initialized the layout is never set and nothing below
      // runs in this call; the two callbacks are handed to CoroutineLauncher instead.
      boolean serviceInitialized = TrackingService.initialized;
      if (!serviceInitialized) {
         CoroutineLauncher.launch(this, new VisibilityCallback(this, 0), new VisibilityCallback(this, 1));
      } else {
         // The view lookups below only work after setContentView, and the listeners attached
         // afterwards rely on these fields being set.
         this.setContentView(R.layout.activity_visibility);
         View view = this.findViewById(R.id.coordinator);
         this.coordinatorLayout = (CoordinatorLayout)view;
         view = this.findViewById(R.id.card_map_content);
         this.cardMapPermissionContent = (ViewGroup)view;
         view = this.findViewById(R.id.spinner_map_permission);
         this.spinnerMapPermission = (MaterialAutoCompleteTextView)view;
         view = this.findViewById(R.id.guest_zone_wrapper);
         this.guestZoneWrapper = view;
         view = this.findViewById(R.id.tb_guest_password);
         this.guestPasswordInput = (TextInputEditText)view;
         view = this.findViewById(R.id.guest_url_banner);
         this.guestUrlBanner = (InfoBannerView)view;
         view = this.findViewById(R.id.status_row_friends);
         this.statusRowFriends = view;
         view = this.findViewById(R.id.status_row_nobody);
         this.statusRowNobody = view;
         view = this.findViewById(R.id.card_track_permission);
         this.cardTrackPermission = (MaterialCardView)view;
         view = this.findViewById(R.id.track_input_layout);
         this.trackInputLayout = (TextInputLayout)view;
         view = this.findViewById(R.id.spinner_track_permission);
         this.spinnerTrackPermission = (MaterialAutoCompleteTextView)view;
         view = this.findViewById(R.id.cap_note_friends);
         this.capNoteFriends = view;
         view = this.findViewById(R.id.cap_note_nobody);
         this.capNoteNobody = view;
         MaterialAutoCompleteTextView spinner = this.spinnerMapPermission;
         if (spinner == null) {
            PropertyChecks.throwUninitialized("spinnerMapPermission");
            throw null;
         } else {
            spinner.setOnItemClickListener(new PermissionItemClickListener(this, 0));
            spinner = this.spinnerTrackPermission;
            if (spinner == null) {
               PropertyChecks.throwUninitialized("spinnerTrackPermission");
               throw null;
            } else {
               spinner.setOnItemClickListener(new PermissionItemClickListener(this, 1));
               TextInputEditText passwordInput = this.guestPasswordInput;
               if (passwordInput == null) {
                  PropertyChecks.throwUninitialized("guestPasswordInput");
                  throw null;
               } else {
                  // Typed password text passes through InputFilters.PASSWORD_FILTER.
                  passwordInput.setFilters(new InputFilter[]{InputFilters.PASSWORD_FILTER});
                  passwordInput = this.guestPasswordInput;
                  if (passwordInput == null) {
                     PropertyChecks.throwUninitialized("guestPasswordInput");
                     throw null;
                  } else {
                     passwordInput.addTextChangedListener(new TextChangeWatcher(3, this));
                     ActivityViewModel viewModel = this.getViewModel();
                     ActivityAction action = new ActivityAction(11, this);
                     viewModel.observe(this, new ActionObserver(5, action));
                     // Loading starts right away under the same in-flight guard used by the
                     // refresh menu item.
                     if (this.progressDialog != null) {
                        UiUtils.showToast(this, R.string.info_wait_previous_request_finished);
                     } else {
                        this.showProgress(true);
                        (new LoadReceiversTask(4, this)).execute(new Void[0]);
                     }

                  }
               }
            }
         }
      }
   }

   @Override
   public final boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.permission_menu, menu);
      return true;
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // Saving from the menu passes false for finishAfterSave.
      if (itemId == R.id.action_save) {
         this.requestSave(false);
         return true;
      } else if (itemId == R.id.action_refresh) {
         if (this.progressDialog != null) {
            UiUtils.showToast(this, R.string.info_wait_previous_request_finished);
         } else {
            this.showProgress(true);
            (new LoadReceiversTask(4, this)).execute(new Void[0]);
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public final int getActivityId() {
      return ActivityIds.VISIBILITY;
   }

   @Override
   public final void onDestroy() {
      // Dismissing here keeps the dialog from outliving the activity window, and clearing the
      // field drops the reference to it.
      ProgressDialog dialog = this.progressDialog;
      if (dialog != null) {
         dialog.dismiss();
      }

      this.progressDialog = null;
      super.onDestroy();
   }
}
