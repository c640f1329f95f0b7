/*
 * Checks catalogue browsing under Robolectric: the category list, the exam list of category "1"
 * with its header rows, price texts and greyed descriptions, and the add button that toggles an
 * exam in the cart. Also covered are the rule that additional tests may be picked only alongside
 * an offer or profile and are dropped when it leaves, and the guide dialog on the last row.
 * Helpers find a row by the start of its text and read which drawable a button's background was
 * created from.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private ExamenesActivity examenes;
    private ListView list;
    private final UserPreferences prefs = new UserPreferences(context());

    @Before
    public void setUp() throws Exception {
        logIn("1", "CLIENTE");
        saveCatalogue();
        // catId picks the category whose exams are shown; "1" is the one titled Hematología, as
        // the title check confirms.
        examenes = Robolectric.buildActivity(ExamenesActivity.class,
                new Intent(context(), ExamenesActivity.class).putExtra("catId", "1")).setup().get();
        list = examenes.findViewById(R.id.listView);
    }

    /** The row of the exam whose name starts with the given text. */
    private View row(String nombre) {
        // Matches by prefix and returns the first matching row; the test fails when no row
        // matches.
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(nombre)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + nombre);
    }

    private void toggle(String nombre) {
        row(nombre).findViewById(R.id.addBtn).performClick();
    }

    private int buttonImage(String nombre) {
        // getCreatedFromResId gives the drawable resource the background came from, which is how
        // add and remove states are told apart.
        return shadowOf(row(nombre).findViewById(R.id.addBtn).getBackground()).getCreatedFromResId();
    }

    @Test
    public void categoriesOpenTheirExams() {
        CategoriasActivity categorias = Robolectric.setupActivity(CategoriasActivity.class);
        ListView categoriasList = categorias.findViewById(R.id.listView);
        assertEquals(List.of("Hematología ", "Química sanguínea "), rows(categoriasList));
        categoriasList.getChildAt(1).performClick();
        Intent next = shadowOf(categorias).getNextStartedActivity();
        assertEquals(ExamenesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("catId"));
    }

    @Test
    public void examsShowTitleTextAndPrices() {
        assertEquals("Hematología", examenes.titulo.getText().toString());
        List<String> rows = rows(list);
        // Rows 0 and 1 are header texts, so exam rows begin at index 2; rows 5 and 6 check price
        // texts that are words rather than amounts.
        assertEquals("Pruebas de sangre ", rows.get(0));
        assertEquals("Resultados en 24 horas hábiles. ", rows.get(1));
        assertTrue(rows.get(2).startsWith("Hemograma completo (incluye frotis) ₡12,000 "));
        assertTrue(rows.get(5).startsWith("Tiempo de coagulación Gratis "));
        assertTrue(rows.get(6).startsWith("Citometría especial Consultar al laboratorio "));
    }

    @Test
    public void descriptionIsGreyFromTheEndOfANameWithEntities() throws Exception {
        JSONObject data = catalogue();
        // The third exam entry of the first category is renamed with an HTML entity, and the
        // screen is rebuilt from the re-saved catalogue.
        data.getJSONArray("CATEGORIAS").getJSONObject(0).getJSONArray("EXAMENES").getJSONObject(2)
                .put("NOMBRE", "Hemograma &amp; frotis");
        saveCatalogue(data);
        list = Robolectric.buildActivity(ExamenesActivity.class,
                new Intent(context(), ExamenesActivity.class).putExtra("catId", "1")).setup().get().findViewById(R.id.listView);
        Spanned nombre = (Spanned) ((TextView) row("Hemograma").findViewById(R.id.label1)).getText();
        ForegroundColorSpan grey = nombre.getSpans(0, nombre.length(), ForegroundColorSpan.class)[0];
        // The grey span must start right after the decoded name; counting the raw "&amp;" (5
        // characters, shown as 1) would shift it 4 characters into the description.
        assertEquals(" (incluye frotis)", nombre.subSequence(nombre.getSpanStart(grey), nombre.length()).toString());
    }

    @Test
    public void addButtonPutsExamInCart() {
        // The button image doubles as cart state: the add drawable while the exam is absent, the
        // remove drawable once it is in the cart.
        assertEquals(R.drawable.btn_add_exam, buttonImage("Hemograma"));
        toggle("Hemograma");
        assertEquals(Set.of("102"), prefs.getCartIds());
        assertEquals(R.drawable.btn_remove_exam, buttonImage("Hemograma"));
        toggle("Hemograma");
        assertTrue(prefs.getCartIds().isEmpty());
    }

    @Test
    public void additionalTestNeedsOfferOrProfileAndLeavesWithIt() {
        toggle("Reticulocitos");
        assertTrue(alertMessage().startsWith("Solo se pueden seleccionar pruebas adicionales"));
        assertTrue(prefs.getCartIds().isEmpty());

        toggle("Perfil prequirúrgico");
        toggle("Reticulocitos");
        toggle("Hemograma");
        // Hemograma was shown earlier to be 102, so 103 and 104 are the profile and the additional
        // test, in some order.
        assertEquals(Set.of("102", "103", "104"), prefs.getCartIds());

        toggle("Perfil prequirúrgico");
        // Removing the profile also drops the additional test that depended on it, leaving only
        // 102, and an alert reports the removal.
        assertEquals(Set.of("102"), prefs.getCartIds());
        assertTrue(alertMessage().startsWith("Fueron removidas las pruebas adicionales"));
        assertEquals(R.drawable.btn_add_exam, buttonImage("Reticulocitos"));
    }

    @Test
    public void guideButtonShowsGuide() {
        View last = list.getChildAt(rows(list).size() - 1);
        last.findViewById(R.id.guiaBtn).performClick();
        AlertDialog dialog = latestAlert();
        ScrollView scroll = dialog.findViewById(R.id.scrollView);
        // The guide text is read from the dialog's scroll view, and only its opening is checked.
        assertTrue(text(scroll).startsWith("Toma de muestra Sangre entera Use un tubo con EDTA"));
    }
}
