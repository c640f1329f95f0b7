/*
 * Checks the courier screens under Robolectric against a running test backend, logged in as a
 * MENSAJERO user. Server calls finish asynchronously, so each check waits with await until the
 * screen and the stored preferences agree. The tests cover the availability spinner, the order
 * status and map buttons, the map screen and the delivery history.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.vetlab.Ui.StatusButton;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourierTest {

    @Before
    public void setUp() throws Exception {
        startBackend();
        logIn("2", "MENSAJERO");
    }

    @Test
    public void availabilityComesFromServerAndIsSavedOnChange() throws Exception {
        UserPreferences prefs = new UserPreferences(context());
        // The stored value starts opposite to the server's, so a spinner showing ACTIVO proves the
        // state was loaded from the server and not from preferences.
        prefs.saveMensajeroEstatus("INACTIVO");
        HomeMensajeroActivity activity = Robolectric.setupActivity(HomeMensajeroActivity.class);
        Spinner estado = activity.findViewById(R.id.estadoField);
        // Position 1 is ACTIVO and 0 is INACTIVO; loadingLayout going back to null marks that the
        // request has ended.
        await(() -> estado.getSelectedItemPosition() == 1 && prefs.getMensajeroEstatus().equals("ACTIVO") && activity.loadingLayout == null);

        estado.setSelection(0);
        await(() -> prefs.getMensajeroEstatus().equals("INACTIVO") && activity.loadingLayout == null);
        // the server now holds INACTIVO: a new screen shows it
        prefs.saveMensajeroEstatus("ACTIVO");
        // Preferences are set to ACTIVO first, so the INACTIVO shown by the second screen can only
        // come from the server.
        HomeMensajeroActivity again = Robolectric.setupActivity(HomeMensajeroActivity.class);
        Spinner estadoAgain = again.findViewById(R.id.estadoField);
        await(() -> estadoAgain.getSelectedItemPosition() == 0 && prefs.getMensajeroEstatus().equals("INACTIVO"));
        // Switching back returns the server to the ACTIVO state that the first screen found.
        estadoAgain.setSelection(1);
        await(() -> prefs.getMensajeroEstatus().equals("ACTIVO") && again.loadingLayout == null);
    }

    @Test
    public void statusButtonAdvancesOrderAndMapButtonOpensItsMap() throws Exception {
        OrdenesMensajeroActivity activity = Robolectric.setupActivity(OrdenesMensajeroActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        rows(list);
        View row = null;
        // The loop has no upper bound: if no row shows the courier section, getChildAt eventually
        // returns null and the test fails with an exception.
        for (int i = 0; row == null; i++) {
            if (list.getChildAt(i).findViewById(R.id.mensajeroLayout).isShown()) {
                row = list.getChildAt(i);
            }
        }
        String id = ((TextView) row.findViewById(R.id.label12)).getText().toString();
        StatusButton status = row.findViewById(R.id.statusBtn);
        String next = status.getNextStado();
        // The next status must differ from the current one, or the final check could pass without
        // the order advancing.
        assertNotEquals(status.status, next);

        row.findViewById(R.id.mapBtn).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapMensajeroActivity.class.getName(), map.getComponent().getClassName());
        assertNotNull(map.getStringExtra("LAT"));
        assertNotNull(map.getStringExtra("LON"));
        assertNotNull(map.getStringExtra("DIR"));

        // A status change ends with a new adapter, so waiting for the adapter reference to change
        // marks that the list has reloaded.
        Object before = list.getAdapter();
        status.performClick();
        await(() -> list.getAdapter() != before);
        // The order is found again by its id text, now showing the status read before the click.
        assertTrue(rows(list).stream().anyMatch(text -> text.contains("ESTADO: " + next) && text.contains(id)));
    }

    @Test
    public void mapShowsAddressLoadsPageAndNavigates() {
        Intent intent = new Intent(context(), MapMensajeroActivity.class)
                .putExtra("LAT", "9.9331").putExtra("LON", "-84.0794").putExtra("DIR", "Del parque central 200 m norte");
        MapMensajeroActivity activity = Robolectric.buildActivity(MapMensajeroActivity.class, intent).setup().get();
        assertEquals("Del parque central 200 m norte", ((TextView) activity.findViewById(R.id.direccionLabel)).getText().toString());
        // The page is loaded with the latitude and longitude exactly as given in the extras, and a
        // single space as the name.
        assertEquals("http://vetapp.example/mapa.jsp?nombre= &lat=9.9331&lon=-84.0794",
                shadowOf((WebView) activity.findViewById(R.id.map)).getLastLoadedUrl());

        activity.findViewById(R.id.direccionBtn).performClick();
        Intent geo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI writes both coordinates with six decimals, so 9.9331 becomes 9.933100.
        assertEquals("geo:9.933100,-84.079400", geo.getDataString());
    }

    @Test
    public void historyListsDeliveredOrders() throws Exception {
        HistoryMensajeroActivity activity = Robolectric.setupActivity(HistoryMensajeroActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        List<String> rows = rows(list);
        assertTrue(rows.stream().anyMatch(text -> text.contains("Rocky") && text.contains("ESTADO: ENTREGADO")));
        // The history must hold only delivered orders, so no row may show a pending or in-transit
        // status.
        assertTrue(rows.stream().noneMatch(text -> text.contains("PENDIENTE") || text.contains("EN CAMINO")));
    }
}
