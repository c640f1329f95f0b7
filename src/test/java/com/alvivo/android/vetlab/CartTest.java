/*
 * Checks the cart screen under Robolectric. Each test starts as a logged-in client with a stored
 * catalogue and three exams added to the cart. The tests cover grouped listing with a total,
 * deleting a row, opening the request form, and saving the cart as one request. Each test builds
 * CartActivity after the cart is filled; the test that later changes preferences pauses and
 * resumes the controller before using the screen again.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    private final UserPreferences prefs = new UserPreferences(context());
    private ActivityController<CartActivity> cart;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        logIn("1", "CLIENTE");
        saveCatalogue();
        // The ids are added out of order, yet the listing test expects rows grouped under category
        // headers, so grouping must not depend on insertion order.
        for (int id : new int[] {202, 102, 201}) {
            prefs.addExamToCart(exam(id));
        }
        cart = Robolectric.buildActivity(CartActivity.class).setup();
        list = cart.get().findViewById(R.id.listView);
    }

    private View lastRow() {
        // The row count from rows(list) locates the last child, which holds the total and the
        // form, detail and save controls.
        return list.getChildAt(rows(list).size() - 1);
    }

    @Test
    public void listsCartByCategoryWithTotal() {
        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("CATEGORÍA: Hematología ANÁLISIS 1: Hemograma completo ₡12,000 "));
        assertTrue(rows.get(1).startsWith("CATEGORÍA: Química sanguínea ANÁLISIS 2: Oferta química básica ₡18,000 "));
        assertTrue(rows.get(2).startsWith("ANÁLISIS 3: Glucosa ₡4,500 "));
        // The total is the sum of the three prices: 12,000 + 18,000 + 4,500 = 34,500.
        assertTrue(rows.get(2).contains("TOTAL A PAGAR: ₡34,500 "));
    }

    @Test
    public void deleteButtonRemovesExam() {
        list.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        // Deleting row 0 leaves ids 201 and 202, so row 0 held exam 102.
        assertEquals(Set.of("201", "202"), prefs.getCartIds());
        assertEquals(2, rows(list).size());
    }

    @Test
    public void formButtonOpensNewForm() {
        lastRow().findViewById(R.id.formButton).performClick();
        Intent next = shadowOf(cart.get()).getNextStartedActivity();
        assertEquals(FormularioActivity.class.getName(), next.getComponent().getClassName());
        // The missing ACCION extra opens a new, empty form rather than viewing a saved one.
        assertNull(next.getStringExtra("ACCION"));
    }

    @Test
    public void savingWithoutFormShowsError() {
        cart.get().findViewById(R.id.saveButton).performClick();
        assertEquals(cart.get().getString(R.string.error_guardar), alertMessage());
        assertEquals(0, prefs.getSolicitudesCount());
    }

    @Test
    public void savingWithFormStoresOneRequest() throws Exception {
        // In org.json, put with null removes the key, so the stored form has no exam list and the
        // three exams in the saved request must come from the cart.
        prefs.saveFormulario(solicitud("Canela").put("examenes", null));
        // The screen is paused and resumed after the form is stored, and the detail button then
        // opens it in VER mode.
        cart.pause().resume();
        lastRow().findViewById(R.id.detalleBtn).performClick();
        Intent detalle = shadowOf(cart.get()).getNextStartedActivity();
        assertEquals(FormularioActivity.class.getName(), detalle.getComponent().getClassName());
        assertEquals("VER", detalle.getStringExtra("ACCION"));

        cart.get().findViewById(R.id.saveButton).performClick();
        assertEquals(1, prefs.getSolicitudesCount());
        assertEquals(3, prefs.getSolicitudes()[0].getJSONArray("examenes").length());
        assertEquals(0, prefs.getCart().length);
        assertNull(prefs.getSavedFormulario());
        TextView badge = cart.get().findViewById(R.id.countLabel);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // After saving, the cart and form are empty, so saving is disabled while the badge counts
        // one pending request.
        assertFalse(cart.get().findViewById(R.id.saveButton).isEnabled());
    }
}
