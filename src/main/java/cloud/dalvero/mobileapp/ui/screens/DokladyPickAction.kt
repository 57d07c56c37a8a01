/*
 * Click handler for one document row; the selection held in vybraneDelegate is read and replaced
 * through dokladyScreenSelection and setDokladyScreenSelection.
 */
package cloud.dalvero.mobileapp.ui.screens

import androidx.compose.runtime.MutableState
import cloud.dalvero.mobileapp.data.api.Doklad

// Picks the document directly; while a multi-selection is active, toggles it in the selection instead.
private class DokladyPickAction(
    private val onPick: (Doklad) -> Unit,
    private val doklad: Doklad,
    private val jeVybrana: Boolean,
    private val vybraneDelegate: MutableState<List<Doklad>>,
) : () -> Unit {
    override fun invoke() {
        if (dokladyScreenSelection(vybraneDelegate).isEmpty()) {
            onPick(doklad)
        } else {
            setDokladyScreenSelection(
                vybraneDelegate,
                if (jeVybrana) {
                    // Removal compares ids, so every selected entry with this id is dropped; the
                    // branch follows jeVybrana as passed in, not a fresh membership check.
                    dokladyScreenSelection(vybraneDelegate).filterNot { it.id == doklad.id }
                } else {
                    dokladyScreenSelection(vybraneDelegate) + doklad
                },
            )
        }
    }
}
