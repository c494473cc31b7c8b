/*
 * Robolectric tests for the Tellus enquiry form. They fill its text fields, press submit, wait
 * until the form reports a given message, and check what a local AlbumServer stores in
 * enquiries.txt. Each test gets a fresh Tellus and an empty temporary data folder. Only the tests
 * that need a server start one, and it is stopped after each test, so the test without a server
 * sees its connection fail. Messages and await come from AppTestSupport and are used to wait for a
 * message or a condition.
 */
package drarilio.honeybee;

import static drarilio.honeybee.AppTestSupport.await;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import albumserver.AlbumServer;
import drarilio.honeybee.AppTestSupport.Messages;
import honeybeecrew.cheetah_137.R;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TellusTest {

    private AlbumServer server;
    private Messages messages;
    private Path data;
    private Tellus tellus;

    @Before
    public void setUp() throws Exception {
        // The folder is new and empty, so enquiries.txt exists only if a send in this test wrote
        // it.
        data = Files.createTempDirectory("albumserver");
        tellus = Robolectric.buildActivity(Tellus.class).setup().get();
        messages = new Messages(tellus);
    }

    @After
    public void tearDown() {
        // Null in tests that never start a server. Stopping frees ports 80 and 443 for the next
        // test.
        if (server != null) {
            server.stop();
        }
    }

    private void type(int id, String text) {
        ((EditText) tellus.findViewById(id)).setText(text);
    }

    /**
     * Presses submit and blocks until the form reports exactly this message.
     */
    private void submit(String message) {
        tellus.findViewById(R.id.tellus_submit).performClick();
        messages.await(message);
    }

    private void fillValidForm() {
        type(R.id.text_name, "Anna Bee");
        type(R.id.text_number, "5550100123");
        // Day-month-year with no zero padding, the same form the date picker writes.
        type(R.id.text_date, "5-2-2027");
        type(R.id.text_city, "Hive Town");
        type(R.id.text_event, "Wedding");
        type(R.id.text_email, "anna@example.com");
    }

    /** Submits the valid form and confirms it with Send. */
    private void send(String message) {
        fillValidForm();
        // Selects the photo option, so the stored enquiry shows photo=yes.
        tellus.findViewById(R.id.text_photo).performClick();
        tellus.findViewById(R.id.tellus_submit).performClick();
        // A valid submit is expected to open a confirmation dialog, and its Send button starts the
        // actual sending.
        ShadowDialog.getLatestDialog().findViewById(R.id.email_send).performClick();
        messages.await(message);
    }

    @Test
    public void thePickedDateIsWrittenDayMonthYear() {
        tellus.findViewById(R.id.text_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (2027, 1, 5) is 5 February 2027, expected in
        // the field as 5-2-2027.
        picker.updateDate(2027, 1, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are delivered through a handler message, so the main looper is
        // idled before the field is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("5-2-2027", ((EditText) tellus.findViewById(R.id.text_date)).getText().toString());
    }

    @Test
    public void eachMissingOrMalformedFieldIsRefused() {
        // Fields are filled one at a time, and each submit is expected to name the first field
        // still blank, in the order name, number, date, city, event. A malformed email triggers
        // the email check. Once the email is cleared, the five-digit number is refused, so an
        // empty email passes and the phone check comes after it.
        submit("Name Cant be blank ! ! !");
        type(R.id.text_name, "Anna Bee");
        submit("Number Cant be blank ! ! !");
        type(R.id.text_number, "12345");
        submit("Date Cant be blank ! ! !");
        type(R.id.text_date, "5-2-2027");
        submit("City Cant be blank ! ! !");
        type(R.id.text_city, "Hive Town");
        submit("Event Cant be blank ! ! !");
        type(R.id.text_event, "Wedding");
        type(R.id.text_email, "anna@");
        submit("Please enter a valid email address ! ! !");
        type(R.id.text_email, "");
        submit("Please enter a valid phone number ! ! !");
        // None of the refused submits opened the confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aValidEnquiryReachesTheStudio() throws Exception {
        server = AlbumServer.start(data);
        // Video is clicked twice, once before the refused submit and once after, so it ends
        // unselected, as video=no in the stored line shows.
        tellus.findViewById(R.id.text_video).performClick();
        submit("Name Cant be blank ! ! !");
        tellus.findViewById(R.id.text_video).performClick();
        send("Email successfully sent");
        // The server writes the fields in the order they were sent, tab-separated and ended by a
        // newline, and keeps empty optional fields such as event_details=.
        String enquiry = new String(Files.readAllBytes(data.resolve("enquiries.txt")), "UTF-8");
        assertEquals("name=Anna Bee\temail=anna@example.com\tnumber=5550100123\tdate=5-2-2027\tcity=Hive Town"
                + "\tevent=Wedding\tevent_details=\tspecial=\tphoto=yes\tvideo=no\n", enquiry);
    }

    @Test
    public void aFailedAnswerAsksToTryAgain() throws Exception {
        // A directory named enquiries.txt makes the server's append throw, so it answers failed
        // and the form is expected to ask the user to try again.
        Files.createDirectory(data.resolve("enquiries.txt"));
        server = AlbumServer.start(data);
        send("Unable to send email try again");
    }

    @Test
    public void withTheServerDownItAsksForAConnection() {
        // No server is started, so the connection check fails. The test then waits for the sending
        // dialog to close and confirms that nothing was stored.
        send("Check your internet connection");
        Dialog sending = ShadowDialog.getLatestDialog();
        await(() -> !sending.isShowing());
        assertTrue(Files.notExists(data.resolve("enquiries.txt")));
    }
}
