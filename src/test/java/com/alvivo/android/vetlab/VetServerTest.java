/*
 * Runs vet screens against LabBackend with user 1 logged in as CLIENTE. The screens are home,
 * categories, sending and tracking requests, and notifications. Each test opens a screen, waits
 * with await for its adapter, stored data or alert, and reads rows through TestSupport.rows. The
 * backend keeps its orders in memory while the JVM runs, so orders saved by one test remain for
 * later ones.
 */
package com.alvivo.android.vetlab;

import static com.alvivo.android.vetlab.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.alvivo.android.vetlab.Ui.UrlImageView;
import com.alvivo.android.vetlab.Utils.DataUtils;
import com.alvivo.android.vetlab.Utils.UserPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The vet's jobs that talk to the lab's server (the backend stand-in). */
@RunWith(RobolectricTestRunner.class)
public class VetServerTest {

    @Before
    public void setUp() throws Exception {
        startBackend();
        logIn("1", "CLIENTE");
    }

    @Test
    public void homeDownloadsCatalogueAndShowsNoticeOnce() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        UserPreferences prefs = new UserPreferences(context());
        // All four results are awaited in one condition, so the test does not depend on the order
        // in which they arrive.
        await(() -> DataUtils.getLocalData(context(), "data") != null && home.get().loadingLayout == null
                && prefs.getPref("CONTACTO_TEL").equals("22001100") && latestAlert() != null);
        // The banner sits in the latest alert; its image can arrive after the dialog, so it gets
        // its own wait.
        UrlImageView banner = latestAlert().findViewById(R.id.bannerImage);
        await(() -> banner.getDrawable() != null);

        // Pausing and resuming home must add no dialog during the next 1.5 seconds of idling, so
        // the notice appears once, not on every resume.
        int shown = ShadowDialog.getShownDialogs().size();
        home.pause().resume();
        long end = System.currentTimeMillis() + 1500;
        // Used as a timed idle: the condition turns true only after 1.5 s, and each round idles
        // the main looper meanwhile.
        await(() -> System.currentTimeMillis() > end);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void categoriasFetchesCatalogueWithoutLocalCopy() throws Exception {
        // No catalogue is saved first, so the list must come from the backend's /getData answer,
        // which must also end up in the local data file.
        CategoriasActivity activity = Robolectric.setupActivity(CategoriasActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        // Each entry ends in a space because TestSupport.text appends one after every TextView.
        assertEquals(List.of("Hematología ", "Química sanguínea "), rows(list));
        assertNotNull(DataUtils.getLocalData(context(), "data"));
        assertEquals(-1, activity.rootLayout.indexOfChild(activity.loadingLayout));
    }

    @Test
    public void sentRequestsAreClearedAndListedByStatus() throws Exception {
        saveCatalogue();
        UserPreferences prefs = new UserPreferences(context());
        prefs.addSolicitud(solicitud("Canela", 102, 202));
        prefs.addSolicitud(solicitud("Toby", 201));
        SolicitudesActivity solicitudes = Robolectric.setupActivity(SolicitudesActivity.class);
        solicitudes.findViewById(R.id.enviarBtn).performClick();
        // LabBackend turns each sent request into a new PENDIENTE order under the sending user.
        // The store must empty and an alert must appear before the status screen is opened.
        await(() -> prefs.getSolicitudesCount() == 0 && alertMessage() != null);
        assertEquals(0, prefs.getSolicitudes().length);
        assertFalse(solicitudes.findViewById(R.id.enviarBtn).isEnabled());

        EstatusSolicitudesActivity estatus = Robolectric.setupActivity(EstatusSolicitudesActivity.class);
        ListView list = estatus.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        String all = String.join("|", rows(list));
        // Joining the rows with "|" lets the pattern require Hemograma completo in an earlier row
        // than the one holding Glucosa, the ₡16,500 total, Canela and PENDIENTE.
        assertTrue(all, all.matches(".*Hemograma completo.*\\|.*Glucosa.*TOTAL: ₡16,500.*Canela.*ESTADO: PENDIENTE.*"));
        assertTrue(all, all.matches(".*Oferta química básica.*TOTAL: ₡18,000.*Toby.*"));
    }

    @Test
    public void notifsListTextAndBanner() throws Exception {
        NotifsActivity activity = Robolectric.setupActivity(NotifsActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        List<String> rows = rows(list);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("2026-12-10"));
        assertTrue(rows.get(1).contains("El laboratorio cierra"));
        UrlImageView banner = list.getChildAt(0).findViewById(R.id.notif_image);
        await(() -> banner.getDrawable() != null);
    }
}
