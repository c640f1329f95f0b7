/*
 * Stores two requests through UserPreferences, opens SolicitudesActivity and reads its list
 * through TestSupport.rows. It then deletes the first request from its row. The list, the stored
 * count and HomeActivity's count label must all drop to one request.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SolicitudesTest {

    @Test
    public void listsStoredRequestsAndDeletesOne() throws Exception {
        logIn("1", "CLIENTE");
        saveCatalogue();
        UserPreferences prefs = new UserPreferences(context());
        prefs.addSolicitud(solicitud("Canela", 102, 106));
        prefs.addSolicitud(solicitud("Toby", 201, 203));
        SolicitudesActivity activity = Robolectric.setupActivity(SolicitudesActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = rows(list);
        // Two requests give four rows, so each request fills two rows here; rows 1 and 3 carry
        // each request's total, clinic, doctor and patient.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).contains("CATEGORÍA: Hematología ANÁLISIS 1: Hemograma completo ₡12,000"));
        assertTrue(rows.get(1).contains("Citometría especial Gratis TOTAL A PAGAR: ₡12,000 Veterinaria: Clínica San Pedro Médico: Ana Mora Paciente: Canela"));
        assertTrue(rows.get(3).contains("TOTAL A PAGAR: ₡24,000") && rows.get(3).contains("Toby"));
        // text() skips views that are not VISIBLE, so this passes as long as no shown view
        // contains Identificador.
        assertTrue(rows.stream().noneMatch(text -> text.contains("Identificador")));

        list.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        rows = rows(list);
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).contains("Toby"));
        assertEquals(1, prefs.getSolicitudesCount());

        // HomeActivity is only created and started, not resumed, and reloadCount is called
        // directly so the label reflects the count left after the delete.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create().start();
        home.get().reloadCount();
        assertEquals("1", ((TextView) home.get().findViewById(R.id.countLabel)).getText().toString());
    }
}
