/*
 * Opens a single-choice list dialog of vehicle plates with a search field, or a plain message when
 * the list is empty. The adapter holds a copy of the list, which the search watcher replaces with
 * the results of Draft.filterVehicles. Clicks read from that adapter, so the picked value comes
 * from the entries currently shown. The dialog closes right after onPick.
 */
package de.velranor.logistik.checkin

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * Fahrzeugauswahl: ein Dialog mit Suchfeld. Die Liste öffnet auf dem aktuellen Fahrzeug,
 * wenn es in der Liste steht.
 */
object VehiclePicker {

    /**
     * `onPick` bekommt nur ein Kennzeichen, das in der Liste steht — nie Freitext.
     */
    fun show(
        ctx: Context,
        vehicles: List<String>,
        current: String?,
        onPick: (String) -> Unit,
    ) {
        // With no vehicles only an OK message appears and onPick is not called.
        if (vehicles.isEmpty()) {
            AlertDialog.Builder(ctx)
                .setTitle(R.string.vehicle).setMessage(R.string.vehicle_none)
                .setPositiveButton(R.string.ok, null).show()
            return
        }

        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_vehicles, null)
        val search = view.findViewById<EditText>(R.id.search)
        val list = view.findViewById<ListView>(R.id.list)
        val empty = view.findViewById<TextView>(R.id.empty)

        // The adapter gets its own mutable copy because clear and addAll change the list it holds.
        // On a read-only list they would fail, and they must not touch the caller's list.
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_single_choice, vehicles.toMutableList())
        list.adapter = adapter
        list.choiceMode = ListView.CHOICE_MODE_SINGLE

        // Aktuelles Fahrzeug vorwählen und in Sicht scrollen.
        if (current != null) {
            // Before any search the adapter matches vehicles, so this index is valid. For example,
            // i = 5 scrolls row 3 to the top, keeping two rows above the current one visible.
            val i = vehicles.indexOf(current)
            if (i >= 0) { list.setItemChecked(i, true); list.setSelection(maxOf(0, i - 2)) }
        }

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.vehicle_choose)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .create()

        // Position i refers to the adapter's current, possibly filtered, contents, not to
        // vehicles.
        list.setOnItemClickListener { _, _, i, _ ->
            adapter.getItem(i)?.let { onPick(it) }
            dialog.dismiss()
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val raw = s?.toString().orEmpty()
                val filtered = Draft.filterVehicles(vehicles, raw)
                adapter.clear(); adapter.addAll(filtered)
                // Auswahl zurücksetzen; bei genau einem Treffer diesen vorwählen.
                list.clearChoices()
                // The no-match text always carries the trimmed query but is visible only when the
                // filter returns nothing.
                empty.text = ctx.getString(R.string.vehicle_no_match, raw.trim())
                empty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
                // A single hit is only checked, not picked, so the user still has to tap it. Every
                // other result, including the current vehicle, ends up unchecked.
                if (filtered.size == 1) list.setItemChecked(0, true)
            }
        })

        dialog.show()
    }
}
