/*
 * Lets the user enter a JavaScript formula in a dialog, checks it with the Rhino engine and
 * reports the outcome to a listener. evaluateFormula compiles the text into a Rhino Function
 * inside the scope built by loadEvaluator. applyFormula then calls that function once with 0.0,
 * and it passes the text to onFormulaEntered and closes the dialog only if both steps succeed.
 * Empty text clears the formula, as the neutral button does, and any compile or run error is shown
 * in the error view while the dialog stays open.
 */
package app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;


import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class FormulaDialogs {

	public static final class FormulaEditDialog extends AlertDialog {

		public interface FormulaListener {
			void onFormulaEntered(String formula);
			void onFormulaCleared();
		}

		/**
		 * Each dialog builds its own scope; it is null if the standard objects failed to load.
		 */
		public final ScriptableObject evaluator = FormulaDialogs.loadEvaluator();
		public final String formula;
		public final FormulaListener listener;
		public EditText formulaText;
		public TextView errorView;

		/**
		 * formula fills the text field at start, and listener receives the accepted or cleared
		 * result.
		 */
		public FormulaEditDialog(Activity context, String formula, FormulaListener listener) {
			super(context);
			this.formula = formula;
			this.listener = listener;
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {

			// The view and buttons are set up before super.onCreate so that AlertDialog's own
			// setup picks them up.
			View view = this.getLayoutInflater().inflate(R.layout.dialog_edit_formula, null);
			this.errorView = view.findViewById(R.id.dialog_edit_formula_error);
			this.formulaText = view.findViewById(R.id.dialog_edit_formula_text);
			this.formulaText.setText(this.formula);
			this.formulaText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					// hide keyboard
					InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					applyFormula(FormulaEditDialog.this); // in OnEditorActionListener
					return true;
				}
			});
			this.setView(view);
			// OK and Cancel get no listener here. show then replaces OK's click handling so that a
			// bad formula keeps the dialog open, while Cancel simply dismisses it.
			this.setButton(BUTTON_POSITIVE, this.getContext().getString(android.R.string.ok), (OnClickListener)null);
			this.setButton(BUTTON_NEGATIVE, this.getContext().getString(android.R.string.cancel), (OnClickListener)null);
			this.setButton(BUTTON_NEUTRAL, this.getContext().getString(R.string.dialog_edit_formula_none),
				new OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						FormulaEditDialog.this.listener.onFormulaCleared();
					}
				});
			super.onCreate(savedInstanceState);
		}

		/**
		 * Shared by the OK button and the keyboard action; it reads the current text rather than
		 * the initial formula.
		 */
		public static void applyFormula(FormulaEditDialog self) {

			String formula = self.formulaText.getText().toString();

			Context activity = self.getContext();

			ScriptableObject evaluator = self.evaluator;
			Pair<Function,RhinoException> pair =
							evaluateFormula(activity, evaluator, formula);
			// An empty formula gives a pair of two nulls: it is no formula, as the neutral button
			// sets.
			if (pair.first != null) {
				try {
					org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
					context.setOptimizationLevel(-1);
					// A trial call with 0.0 catches errors that only appear at run time, such as
					// an undefined name; function(x){return 2*x} returns 0 and is accepted.
					pair.first.call(context, evaluator, evaluator, new Double[] { 0.0 });
					self.listener.onFormulaEntered(formula);
					self.dismiss();
					self.errorView.setVisibility(View.INVISIBLE);
				} catch (RhinoException ex) {
					self.errorView.setVisibility(View.VISIBLE);
					self.errorView.setText(activity.getString(R.string.dialog_edit_formula_error, ex.getMessage()));
					ex.printStackTrace();
				} finally {
					// Every Context.enter is paired with this exit so the Rhino context bound to
					// this thread is released even after an exception.
					org.mozilla.javascript.Context.exit();
				}
			} else if (pair.second == null) {
				self.listener.onFormulaCleared();
				self.dismiss();
			} else {
				RhinoException ex = pair.second;
				self.errorView.setVisibility(View.VISIBLE);
				self.errorView.setText(activity.getString(R.string.dialog_edit_formula_error, ex.getMessage()));
			}
		}

		@Override
		public final void show() {

			// getButton only returns the button after the dialog has been shown, so this handler
			// is attached after super.show; a listener set on the button view itself does not
			// trigger AlertDialog's automatic dismiss.
			super.show();
			this.getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
					applyFormula(FormulaEditDialog.this); // in OnClickListener
				}
			});
		}
	}

	/**
	 * Creates a global scope holding JavaScript's standard objects. The finally block still runs
	 * Context.exit after the return, and a RhinoException yields null.
	 */
	public static ScriptableObject loadEvaluator() {

		try {
			org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
			return context.initStandardObjects();
		} catch (RhinoException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	/**
	 * @return (result,exception); the exception may be null
	 */
	public static Pair<Function,RhinoException> evaluateFormula(Context activity,
					Scriptable evaluator, String formula) {

		// Null and empty text both yield (null, null), which applyFormula treats as clearing the
		// formula.
		if (formula == null || formula.equals("")) {
			return new Pair<Function,RhinoException>(null, null);
		}
		try {
			org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
			// Level -1 selects Rhino's interpreter instead of generating JVM bytecode.
			context.setOptimizationLevel(-1);
			String name = activity.getString(R.string.more_actions_formula);
			// The text must be the source of a JavaScript function, such as function(x){return
			// x*2}. The string resource names it in error messages, line numbering starts at 0 and
			// no security domain is given.
			Function function = context.compileFunction(evaluator, formula, name, 0, null);
			return new Pair<Function,RhinoException>(function, null);
		} catch (RhinoException ex) {
			ex.printStackTrace();
			return new Pair<Function,RhinoException>(null, ex);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}
}
