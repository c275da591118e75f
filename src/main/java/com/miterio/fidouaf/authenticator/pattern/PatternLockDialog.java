/*
 * Shows a pattern-entry dialog that either registers a new pattern under one key ID or checks an
 * entered pattern against the patterns stored under a list of key IDs, and reports the outcome
 * through a PatternCallback. One of the three show methods sets the key ID or IDs, the callback
 * and the mode before showing, and onCreateView picks the layout variant from that mode. Stored
 * patterns and the failure-lock state (an error counter and a lock timestamp) live in encrypted
 * preferences named cg_fido_pattern_data, which onResume reopens and every isLocked call reopens
 * again. Registration needs two entries: onOkClick accepts the first and advances step to 2, and
 * onPatternDetected compares the second with it before storing.
 */
package com.miterio.fidouaf.authenticator.pattern;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.R;

import applog.manager.LogManager;

import fido.security.SecureStorage;

import pattern.AuthSignatureCallback;
import pattern.AuthTransactionCallback;
import pattern.IndexUtil;
import pattern.PatternCallback;
import pattern.RegisterSignatureCallback;

import java.util.Iterator;
import java.util.List;

public class PatternLockDialog extends DialogFragment implements PatternLockView.OnPatternListener {
  /**
   * Key IDs whose stored patterns are checked in the two verifying modes.
   */
  public List<String> keyIds;
  /**
   * Preference key under which a confirmed registration pattern is written.
   */
  public String keyId = "";
  public PatternLockView.Pattern firstPattern;
  public PatternLockView.Pattern confirmedPattern;
  public PatternLockView patternLockView;
  /**
   * 1 while the first registration entry is drawn, 2 while it is being confirmed.
   */
  public int step = 1;
  public PatternLockView.Pattern pattern;
  public TextView hintTextView;
  public Button okButton;
  public ImageView cancelImageView;
  public Button clearButton;
  public LinearLayout registerLayout;
  public TextView transactionTextView;
  /**
   * Countdown tick that runs updateLockStatus; created in onCreateView and posted once a second
   * while locked.
   */
  public Runnable lockRunnable;
  public SharedPreferences sharedPreferences;
  public PatternCallback callback;
  public int mode;
  public String transactionMessage = "";
  public final Handler handler = new Handler();

  /**
   * Ignores input while locked and always returns 0. A failed verification adds one to
   * error_counter, and the fifth failure in a row starts a 60-second lock instead.
   */
  @Override
  public final int onPatternDetected(PatternLockView.Pattern pattern) {
    if (isLocked(getContext())) {
      return 0;
    }
    this.pattern = pattern;
    // Modes 2 and 3 verify against stored patterns, mode 1 registers a new one
    if (mode == IndexUtil.decrement(2) || mode == IndexUtil.decrement(3)) {
      if (this.pattern != null && isPatternMatched(sharedPreferences, this.pattern.value, keyIds)) {
        resetLock();
        callback.execute();
      } else {
        showHint(R.string.cg_pattern_not_correct);
        patternLockView.clearPattern();

        // Example: with error_counter at 4 the new count is 5, so the count is not written;
        // lock_time is written instead, and resetLock later sets the counter back to 0.
        int errorCount = sharedPreferences.getInt("error_counter", 0) + 1;
        if (errorCount < 5) {
          sharedPreferences.edit().putInt("error_counter", errorCount).commit();
        } else {
          showHint(R.string.cg_pattern_lock_message, 5, 60);
          long lockTimestamp = System.currentTimeMillis();
          sharedPreferences.edit().putLong("lock_time", lockTimestamp).commit();
          if (patternLockView != null) {
            patternLockView.setTouchEnabled(false);
          }
          // Starts the once-a-second countdown that updates the hint and lifts the lock when it
          // runs out.
          handler.postDelayed(lockRunnable, 1000);
        }
      }
    } else if (step == 2) {
      if (this.pattern == null) {
        showHint(R.string.cg_pattern_least_node_number_message, 4);
        patternLockView.clearPattern();
      } else {
        confirmedPattern = this.pattern;

        // firstPattern was set by onOkClick; a mismatch keeps step at 2, so the user can redraw
        // only the confirmation.
        if (firstPattern.equals(confirmedPattern)) {
          sharedPreferences.edit().putString(keyId, confirmedPattern.value).commit();
          callback.execute();
        } else {
          showHint(R.string.cg_pattern_not_same);
          patternLockView.clearPattern();
        }
      }
    }
    return 0;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    super.onCancel(dialogInterface);
    CGError.getErrorMessage(CGError.CG_ERROR_USER_CANCEL);
    // Reports the same code, CG_ERROR_USER_CANCEL, as the close icon.
    callback.onError(CGError.CG_ERROR_USER_CANCEL);
  }

  @Override
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Back presses and outside taps do not close the dialog; the close icon is the way out.
    setCancelable(false);
  }

  @Override
  public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // Inflates with a null parent from the activity's inflater, so the passed inflater and
    // container are not used.
    FragmentActivity currentActivity = getActivity();
    LayoutInflater inflater = currentActivity.getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.pattern_lock_container, null);
    patternLockView = dialogView.findViewById(R.id.lock_view_circle);
    patternLockView.setCallBack(this);
    // Each newly created view starts registration from the first entry.
    step = 1;
    hintTextView = dialogView.findViewById(R.id.hint_textView);
    showHint(R.string.cg_pattern_default_message);
    transactionTextView = dialogView.findViewById(R.id.transaction_textView);
    transactionTextView.setVisibility(View.GONE);
    okButton = dialogView.findViewById(R.id.pattern_ok);
    okButton.setOnClickListener(view -> onOkClick(view));
    cancelImageView = dialogView.findViewById(R.id.cancel_imageView);
    cancelImageView.setOnClickListener(
        view -> {
          dismiss();
          CGError.getErrorMessage(CGError.CG_ERROR_USER_CANCEL);
          callback.onError(CGError.CG_ERROR_USER_CANCEL);
        });
    clearButton = dialogView.findViewById(R.id.pattern_clear);
    clearButton.setOnClickListener(view -> patternLockView.clearPattern());

    registerLayout = dialogView.findViewById(R.id.register_layout);

    if (mode == IndexUtil.decrement(2)) {
      registerLayout.setVisibility(View.GONE);
    } else if (mode == IndexUtil.decrement(3)) {
      registerLayout.setVisibility(View.GONE);
      transactionTextView.setVisibility(View.VISIBLE);
      transactionTextView.setText(transactionMessage);
    } else {
      registerLayout.setVisibility(View.VISIBLE);
    }

    // Assigned here, so onResume and onPause rely on the view having been created before they run.
    lockRunnable = this::updateLockStatus;
    return dialogView;
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Stops the countdown while paused; onResume posts it again if the lock is still active.
    handler.removeCallbacks(lockRunnable);
  }

  @Override
  public final void onResume() {
    super.onResume();
    try {
      sharedPreferences = SecureStorage.createEncryptedPreferences(getContext(), "cg_fido_pattern_data");
      if (isLocked(getContext())) {
        handler.postDelayed(lockRunnable, 1000);
      }
    } catch (CGException e) {
      LogManager.error("Pattern can't create sharedPreferences" + e.getMessage());
      CGError.getErrorMessage(CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL);
      // The dialog stays open; only the callback learns of the storage failure.
      callback.onError(CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL);
    }
  }

  private void updateLockStatus() {
    // The tick can still fire after the fragment is detached, and without a context there is no
    // storage to read.
    if (getContext() == null) {
      return;
    }
    if (isLocked(getContext())) {
      // Seconds left, using integer division. Example: a lock set 15,400 ms ago gives 60 - 15 =
      // 45.
      long remainingLockTime =
          60
              - ((System.currentTimeMillis()
                      - sharedPreferences.getLong("lock_time", 0))
                  / 1000);
      showHint(R.string.cg_pattern_lock_message, 5, remainingLockTime);
      handler.postDelayed(lockRunnable, 1000);
    } else {
      resetLock();
    }
  }

  /**
   * Clears both lock keys; a lock_time of 0 is what isLocked reads as never locked.
   */
  public final void resetLock() {
    sharedPreferences.edit().putInt("error_counter", 0).commit();
    sharedPreferences.edit().putLong("lock_time", 0).commit();
    if (patternLockView != null) {
      patternLockView.setTouchEnabled(true);
    }
    showHint(R.string.cg_pattern_default_message);
  }

  private void onOkClick(View view) {
    // Registration needs at least 4 nodes here; the confirmation step in onPatternDetected only
    // checks for null.
    if (pattern == null || pattern.nodes.size() < 4) {
      showHint(R.string.cg_pattern_least_node_number_message, 4);
      patternLockView.clearPattern();
      return;
    }
    cancelImageView.setVisibility(View.VISIBLE);
    clearButton.setVisibility(View.VISIBLE);
    firstPattern = pattern;
    patternLockView.clearPattern();
    // Moves to step 2, so the next pattern onPatternDetected receives is treated as the
    // confirmation.
    step++;
    showHint(R.string.cg_pattern_reg_repeat_message);
    okButton.setVisibility(View.INVISIBLE);
    clearButton.setVisibility(View.INVISIBLE);
    registerLayout.setVisibility(View.GONE);
  }

  public final void showHint(int messageResId, Object... args) {
    // Hints can be triggered before the view exists or after the fragment is detached, when
    // resources cannot be read.
    if (hintTextView == null || !isAdded()) {
      return;
    }
    hintTextView.setText(getResources().getString(messageResId, args));
  }

  // Locked for 60 seconds after the last failed attempt; treated as locked when storage is unavailable
  public final boolean isLocked(Context context) {
    try {
      sharedPreferences = SecureStorage.createEncryptedPreferences(context, "cg_fido_pattern_data");
    } catch (CGException e) {
      LogManager.error("Pattern can't create sharedPreferences" + e.getMessage());
      return true;
    }
    if (sharedPreferences.getLong("lock_time", 0) == 0) {
      return false;
    } else if ((System.currentTimeMillis() - sharedPreferences.getLong("lock_time", 0)) > 60000) {
      resetLock();
      return false;
    } else {
      return true;
    }
  }

  /**
   * Returns true at the first key ID whose stored string equals the entered pattern's value.
   */
  private boolean isPatternMatched(SharedPreferences sharedPreferences, String patternValue, List<String> keyIds) {
    Iterator<String> iterator = keyIds.iterator();
    while (iterator.hasNext()) {
      String keyId = iterator.next();
      if (patternValue.equals(sharedPreferences.getString(keyId, ""))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Opens the dialog in registration mode; a confirmed pattern is stored under keyId.
   */
  public final void showForKey(String keyId, FragmentManager fragmentManager, RegisterSignatureCallback callback) {
    this.keyId = keyId;
    this.callback = callback;
    mode = IndexUtil.decrement(1);
    show(fragmentManager, "");
  }

  /**
   * Opens the dialog to verify against the patterns of any of the given key IDs.
   */
  public final void showForAuthentication(List<String> keyIds, FragmentManager fragmentManager, AuthSignatureCallback callback) {
    this.keyIds = keyIds;
    this.callback = callback;
    mode = IndexUtil.decrement(2);
    show(fragmentManager, "");
  }

  /**
   * Like showForAuthentication, but also shows transactionMessage above the pattern grid.
   */
  public final void showForTransaction(List<String> keyIds, String transactionMessage, FragmentManager fragmentManager, AuthTransactionCallback callback) {
    this.keyIds = keyIds;
    this.callback = callback;
    mode = IndexUtil.decrement(3);
    this.transactionMessage = transactionMessage;
    show(fragmentManager, "");
  }

  /**
   * Deletes one key's pattern; throws CGException when the encrypted storage cannot be opened.
   */
  public final void removePatternData(Context context, String keyId) throws CGException {
    sharedPreferences = SecureStorage.createEncryptedPreferences(context, "cg_fido_pattern_data");
    sharedPreferences.edit().remove(keyId).commit();
  }

  /**
   * Needs removePatternData to run first, because it opens the storage that resetLock writes to.
   */
  public final void removePatternAndReset(Context context, String keyId) throws CGException {
    removePatternData(context, keyId);
    resetLock();
  }
}
