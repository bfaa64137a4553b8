/*
 * Opens project 101 at a checked-in location and drives its questionnaire, photo list and
 * signature pad through taps and touch events, reading toasts and dialogs. The main test answers a
 * question that brings up a dependent one, has bad values refused, and sees check-out refused once
 * for each missing requirement in turn: required answers, a photo, a signature. It then expects
 * the item completed and a sync to upload the answers, an image and a signature part and the
 * submitted flag. The camera tests expect a capture result to add its output URI to the item's
 * stored images, also when the result reaches a recreated activity.
 */
package nl.evvono.rox;

import static nl.evvono.rox.DayTest.location;
import static nl.evvono.rox.DayTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocationCheckIn;
import nl.evvono.rox.model.QuestionnaireState;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ProjectTest extends AppTest {

    /**
     * The screen under test, set by each test and read by the helpers.
     */
    private ProjectActivity mScreen;

    private RecyclerView questions() {
        return mScreen.findViewById(R.id.recycler_view);
    }

    /**
     * Opens the question's input dialog, enters the text and confirms; idle lets the dialog's
     * result reach the list, and a refused value leaves a toast for the caller to check.
     */
    private void answer(int row, String text) {
        clickRow(questions(), row);
        dialog().getInputEditText().setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Resets the toasts first so that an older toast, such as one from a refused answer, is not
     * taken for the check-out message.
     */
    private String checkOut() {
        ShadowToast.reset();
        mScreen.findViewById(R.id.btn_container).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The first project of today's first location, once the day is started and the location
     * checked in.
     */
    static ProjectActivity openProjectAtCheckedInLocation() {
        ProjectActivity screen = projectAtCheckedInLocation().get();
        idle();
        return screen;
    }

    /**
     * Starts the day at 1000 and checks in location 21 before opening project 101 at it; the
     * controller is returned so a caller can recreate the activity.
     */
    static ActivityController<ProjectActivity> projectAtCheckedInLocation() {
        DayReportCheckIn.create(today(), 1000);
        LocationCheckIn.create(location(21), 1010, 0, 0);
        ProjectActivity.launch(host(), 101);
        return Robolectric.buildActivity(ProjectActivity.class, nextIntent()).setup();
    }

    /**
     * Writes a real 8 by 8 PNG to a temp file so the picked file holds a decodable image.
     */
    static File photo() throws Exception {
        File file = File.createTempFile("bon", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Taps the add tile and picks a file from the gallery, as the document picker returns it.
     */
    static void addPhoto(Activity screen, File file) {
        // rows lays out the list so its children exist; the add tile is the last child, and item 1
        // of the dialog is the gallery option that starts ACTION_OPEN_DOCUMENT.
        RecyclerView photos = screen.findViewById(R.id.photo_recycler_view);
        rows(photos);
        photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.image).performClick();
        pickDialogItem(1);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Hands the file's URI back to the activity as the picker's result.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Measures and lays out the pad at 400 by 200 so the touches fall inside it, then draws one
     * stroke of ten moves, 20 ms apart, from (20,20) to (320,170).
     */
    private void sign() {
        SignaturePad pad = mScreen.findViewById(R.id.signature_pad);
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 30, 20 + i * 15, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 240, MotionEvent.ACTION_UP, 320, 170, 0));
    }

    @Test
    public void projectIsAnsweredPhotographedSignedCheckedOutAndUploaded() throws Exception {
        logInAndSync();
        mScreen = openProjectAtCheckedInLocation();

        assertEquals("Meterkast vervangen", text(mScreen, R.id.project_name));
        assertEquals("Vervang de meterkast in de hal", text(mScreen, R.id.project_task));
        assertEquals("Renovatie van de meterkast.", text(mScreen, R.id.project_description));
        clickRow(mScreen.findViewById(R.id.docs_recycler_view), 0);
        assertEquals("https://docs.example/tekening-meterkast.pdf", nextIntent().getData().toString());

        // Nine questions show before any answer; choosing the second option of the first adds the
        // dependent one.
        assertEquals(9, rows(questions()).size());
        assertEquals("Is de oude meterkast verwijderd? *", rows(questions()).get(0));
        // "Nee" brings up the question that depends on it.
        clickRow(questions(), 0);
        pickDialogItem(1);
        assertEquals(10, rows(questions()).size());
        assertEquals("Is de oude meterkast verwijderd? *|Nee", rows(questions()).get(0));
        assertEquals("Waarom niet? *", rows(questions()).get(1));
        // Check-out is refused while the new required question has no answer.
        assertEquals("Niet alle verplichte vragen zijn beantwoord", checkOut());

        answer(1, "Geen sleutel");
        // A refused value shows a toast, and the same question is then answered again with a valid
        // value.
        answer(3, "geen-adres");
        assertEquals(mScreen.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        answer(3, "klant@example.nl");
        // Eleven digits are refused and ten accepted.
        answer(4, "06123456789");
        assertEquals(mScreen.getString(R.string.enter_valid_phone), ShadowToast.getTextOfLatestToast());
        answer(4, "0612345678");
        // A multi-choice question: options 0 and 2 are ticked and confirmed, and the row shows
        // both on separate lines.
        clickRow(questions(), 2);
        pickDialogItem(0);
        pickDialogItem(2);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("[Is de oude meterkast verwijderd? *|Nee, Waarom niet? *|Geen sleutel, Gebruikte materialen|Kabel\nAardlekschakelaar, "
                + "E-mailadres klant|klant@example.nl, Telefoonnummer klant|0612345678]", rows(questions()).subList(0, 5).toString());

        // Each refused check-out names the next missing requirement, first the photo and then the
        // signature.
        assertEquals("Voeg minstens één foto toe", checkOut());
        addPhoto(mScreen, photo());
        assertEquals("Er is een handtekening vereist", checkOut());
        sign();
        checkOut();

        assertTrue(mScreen.isFinishing());
        LocalDayReportItem item = Realm.getDefaultInstance().where(LocalDayReportItem.class).equalTo("mId", 101).findFirst();
        assertTrue(item.isCompleted());
        sync();
        JsonArray answers = SERVER.received("answers").get(0).getAsJsonObject().getAsJsonArray("questions_and_answers");
        assertEquals(501, SERVER.received("answers").get(0).getAsJsonObject().get("questionnaire_id").getAsInt());
        // Text answers come first in the expected upload, then the single choice and then the
        // collection, whatever their order on screen.
        assertEquals("[{\"question_id\":602,\"question_answer_text\":\"Geen sleutel\"},"
                + "{\"question_id\":604,\"question_answer_text\":\"klant@example.nl\"},"
                + "{\"question_id\":605,\"question_answer_text\":\"0612345678\"},"
                + "{\"question_id\":601,\"question_answer_id\":702},"
                + "{\"question_id\":603,\"question_answer_collection\":[{\"question_answer_id\":711},{\"question_answer_id\":713}]}]", answers.toString());
        List<String> parts = new ArrayList<>();
        SERVER.received("images").forEach(upload -> parts.add(upload.getAsJsonObject().get("part").getAsString()));
        // Sorted so the check does not depend on the order in which the two image parts arrive.
        Collections.sort(parts);
        assertEquals("[image, signature]", parts.toString());
        assertTrue(SERVER.report(1).getAsJsonArray("dayreport-items").get(0).getAsJsonObject().get("questionnaire_submitted").getAsBoolean());
    }

    private ShadowActivity.IntentForResult openCamera() {
        // Grants the camera permission so the tap leads straight to the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecyclerView photos = mScreen.findViewById(R.id.photo_recycler_view);
        rows(photos);
        // With no photos yet, child 0 is the add tile; item 0 of the dialog is the camera option.
        photos.getChildAt(0).findViewById(R.id.image).performClick();
        pickDialogItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(mScreen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        return camera;
    }

    @Test
    public void aCameraPhotoIsAddedToTheProject() throws Exception {
        logInAndSync();
        mScreen = openProjectAtCheckedInLocation();

        Intent camera = openCamera().intent;
        // The file the app asked the camera to write to; the result carries no data because the
        // photo is in that file.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(mScreen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();

        assertEquals(List.of(output.toString()), QuestionnaireState.get(101).getImages());
        // One photo tile plus the add tile.
        assertEquals(2, rows(mScreen.findViewById(R.id.photo_recycler_view)).size());
    }

    @Test
    public void aCameraPhotoStillArrivesWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        logInAndSync();
        ActivityController<ProjectActivity> controller = projectAtCheckedInLocation();
        mScreen = controller.get();

        ShadowActivity.IntentForResult camera = openCamera();
        // Recreates the activity while the camera is open, then dispatches the result by request
        // code through the new activity's registry, so the output URI must still reach the stored
        // images afterwards.
        mScreen = controller.recreate().get();
        mScreen.getActivityResultRegistry().dispatchResult(camera.requestCode, Activity.RESULT_OK, null);
        idle();

        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(List.of(output.toString()), QuestionnaireState.get(101).getImages());
    }
}
