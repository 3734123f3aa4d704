/*
 * Applies formula edits to a FormulaFragment, compiling entered text into its function and saving
 * the text under the "formula" preference that onCreate reads back.
 */
package app.fragments;

import app.data.FormulaDialogs;

public final class FormulaChangeListener implements FormulaDialogs.FormulaEditDialog.FormulaListener {

    public final FormulaFragment fragment;

    public FormulaChangeListener(FormulaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFormulaEntered(String newText) {
        fragment.formula = FormulaDialogs.evaluateFormula(fragment.getActivity(), fragment.scope, newText).first;
        fragment.preferences.edit().putString("formula", newText).commit(); //$NON-NLS-1$
    }

    @Override
    public final void onFormulaCleared() {
        fragment.formula = null;
        // Putting null removes the key, so the next onCreate falls back to the built-in default
        // formula.
        fragment.preferences.edit().putString("formula", null).commit(); //$NON-NLS-1$
    }

}
