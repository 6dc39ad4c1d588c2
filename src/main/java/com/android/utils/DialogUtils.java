package com.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miletor.el.R;

/**
 * Dialog helpers. Each show method catches and prints its own exceptions, so a failed show never
 * reaches the caller. Exceptions thrown later inside button callbacks are not caught here.
 */
public class DialogUtils {

	/**
	 * A dialog button; the implementation dismisses the dialog itself.
	 */
	public static interface OnDialogButtonClickListener {
		public void onClick(Dialog dialog);
	}

	/**
	 * A button of the name dialog, with the entered text; the implementation dismisses the
	 * dialog itself.
	 */
	public static interface OnNameInputButtonClickListener {
		public void onClick(Dialog dialog, String name);
	}

	/**
	 * Indeterminate spinner that the back key cannot close.
	 */
	public static class SpinnerProgressDialog extends ProgressDialog {
		public SpinnerProgressDialog(Context ctx) {
			super(ctx);
			setIndeterminate(true);
			// The back key cannot close it, so the caller must dismiss it.
			setCancelable(false);
		}
	}

	/**
	 * Progress bar 0..100 with a Cancel button that calls the given View.OnClickListener and
	 * does not close the dialog by itself.
	 */
	public static class HorizontalProgressDialog extends ProgressDialog {
		/**
		 * Public so the caller can replace it. The new listener takes effect at the next show().
		 */
		public View.OnClickListener onCancel;

		public HorizontalProgressDialog(Context ctx, String title, String message, String cancelLabel, View.OnClickListener onCancel) {
			super(ctx);
			this.onCancel = onCancel;
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Progress is given in percent, 0..100.
			setMax(100);
			setCancelable(false);
			setTitle(title);
			// A message must exist at creation for later setMessage calls to show.
			setMessage(message == null ? "" : message);
			// The listener passed here is null. The real one is set in show(), because a listener
			// given to setButton would also dismiss the dialog on Cancel.
			setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, (DialogInterface.OnClickListener) null);
		}

		@Override
		public void show() {
			super.show();
			try {
				// getButton returns a view only after super.show(). Replacing the view's click
				// listener keeps the dialog open until onCancel closes it.
				getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(onCancel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A spinner dialog, not yet shown.
	 */
	public static SpinnerProgressDialog getProgressDialog(Context ctx) {
		return new SpinnerProgressDialog(ctx);
	}

	/**
	 * A progress bar dialog with a Cancel button, not yet shown.
	 */
	public static HorizontalProgressDialog getProgressDialog(Context ctx, String title, String message, String cancelLabel, View.OnClickListener onCancel) {
		return new HorizontalProgressDialog(ctx, title, message, cancelLabel, onCancel);
	}

	/**
	 * Information alert with an OK button.
	 */
	public static void showAlertMessage(Context ctx, String message) {
		showAlertMessage(ctx, null, message);
	}

	/**
	 * Alert with one OK button that calls ok.
	 */
	public static void showAlertMessage(Context ctx, String message, OnDialogButtonClickListener ok) {
		showAlertMessage(ctx, null, message, ok);
	}

	/**
	 * Confirmation with OK (positive) and Cancel (negative).
	 */
	public static void showAlertMessage(Context ctx, String message, final OnDialogButtonClickListener positive, final OnDialogButtonClickListener negative) {
		try {
			// It cannot be cancelled, so the user must press one of the buttons. positive and
			// negative must not be null, because a null one fails at click time outside this try.
			new AlertDialog.Builder(ctx).setMessage(message == null ? "" : message).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dialogs built by AlertDialog.Builder are Dialog instances, so this
							// cast holds.
							positive.onClick((Dialog) dialog);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							negative.onClick((Dialog) dialog);
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Information alert with a title (none when null) and an OK button.
	 */
	public static void showAlertMessage(Context ctx, String title, String message) {
		try {
			// This one can be cancelled: the back key closes it, and OK has no listener.
			new AlertDialog.Builder(ctx).setTitle(title).setMessage(message == null ? "" : message)
					.setPositiveButton(android.R.string.ok, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alert with a title (none when null) and one OK button that calls ok.
	 */
	public static void showAlertMessage(Context ctx, String title, String message, final OnDialogButtonClickListener ok) {
		try {
			// It cannot be cancelled, so OK is the only way to close it. ok must not be null.
			new AlertDialog.Builder(ctx).setTitle(title).setMessage(message == null ? "" : message).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ok.onClick((Dialog) dialog);
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a toast; nothing for a null message.
	 */
	public static void showToast(Context ctx, String message, int duration) {
		try {
			if (message != null) {
				Toast.makeText(ctx, message, duration).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dialog asking for a name. OK and Cancel pass the trimmed text; the dialog stays open until
	 * a listener dismisses it.
	 */
	public static void popForName(Context ctx, final OnNameInputButtonClickListener ok, final OnNameInputButtonClickListener cancel) {
		try {
			final EditText editText = new EditText(ctx);
			editText.setSingleLine(true);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			editText.setHint(R.string.utils_your_name);
			final AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.utils_your_name).setView(editText)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(R.string.cancel, null).create();
			// show() must come first, because getButton returns null until the dialog is shown.
			dialog.show();
			// A listener set on the button view replaces the default one that dismisses. The
			// caller can therefore reject an empty name while the dialog stays open.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is trimmed: "  ab " arrives as "ab", and blank input arrives as "".
					ok.onClick(dialog, editText.getText().toString().trim());
				}
			});
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel.onClick(dialog, editText.getText().toString().trim());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
