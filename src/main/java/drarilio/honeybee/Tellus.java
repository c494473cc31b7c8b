/*
 * A form for requesting event coverage: it collects name, email, phone, city, event, details, a
 * special request, a date from a picker and photo/video choices. Submit trims every input into
 * string fields, checks them in a fixed order and shows the first problem in a snackbar, then asks
 * for confirmation in a dialog. Send shows a progress dialog and runs an AsyncTask that checks
 * connectivity, posts the fields as a form, and reports success only when the response body is
 * exactly "success". The string fields are written on the UI thread at submit time and read by the
 * background task when it builds the form body.
 */
package drarilio.honeybee;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import honeybeecrew.cheetah_137.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;

public class Tellus extends AppCompatActivity {

    /**
     * Filled with today's date each time the picker opens and used only as its initial selection.
     */
    int calendarYear;
    int calendarMonth;
    int calendarDay;
    EditText dateField;

    private EditText nameField,emailField,numberField,cityField,eventField,eventDetailsField,specialField;
    private CheckBox photoCheckBox,videoCheckBox;

    /**
     * The photo and video choices go to the server as the strings "yes" or "no", with "no" as the
     * default.
     */
    private String date,personName,email,phoneNumber,city,
            eventName,eventDetails,specialRequest,photoSelected = "no",videoSelected ="no";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            uiOptions = View.STATUS_BAR_VISIBLE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_tellus);


        photoCheckBox = (CheckBox) findViewById(R.id.text_photo);
        videoCheckBox = (CheckBox) findViewById(R.id.text_video);
        specialField = (EditText)findViewById(R.id.text_special);

        //Inputs
        nameField = (EditText) findViewById(R.id.text_name);           // Name
        emailField = (EditText) findViewById(R.id.text_email);         // Email id
        numberField = (EditText) findViewById(R.id.text_number);       // Number
        cityField = (EditText) findViewById(R.id.text_city);           // City
        eventField = (EditText) findViewById(R.id.text_event);         // Event Name
        eventDetailsField = (EditText) findViewById(R.id.text_event_details); // Event Details
        dateField = (EditText) findViewById(R.id.text_date);           // Date field

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today, not on a date chosen earlier.
                final Calendar cal = Calendar.getInstance();
                calendarYear = cal.get(Calendar.YEAR);
                calendarMonth = cal.get(Calendar.MONTH);
                calendarDay = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(Tellus.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear is zero-based, hence the +1; day 5 with monthOfYear
                                // 2 gives "5-3-" followed by the year, with no zero padding.
                                dateField.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        }, calendarYear, calendarMonth, calendarDay);
                datePickerDialog.show();
            }
        });

        Button submit = (Button)findViewById(R.id.tellus_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checkbox states are read at submit time, so changes made after the confirm
                // dialog opens are not sent.
                photoSelected = photoCheckBox.isChecked() ? "yes" : "no";
                videoSelected = videoCheckBox.isChecked() ? "yes" : "no";

                date = dateField.getText().toString().trim();
                personName = nameField.getText().toString().trim();
                email = emailField.getText().toString().trim();
                phoneNumber = numberField.getText().toString().trim();
                city = cityField.getText().toString().trim();
                eventName = eventField.getText().toString().trim();
                eventDetails = eventDetailsField.getText().toString().trim();
                specialRequest = specialField.getText().toString().trim();

                // Only the first failing check is reported, in this order: name, number, date,
                // city, event, email format, then phone length.
                if(personName.equals("")) {
                    showSnack("Name Cant be blank ! ! !");
                    return;
                } else if(phoneNumber.equals("")) {
                    showSnack("Number Cant be blank ! ! !");
                    return;
                } else if(date.equals("")) {
                    showSnack("Date Cant be blank ! ! !");
                    return;
                } else if(city.equals("")) {
                    showSnack("City Cant be blank ! ! !");
                    return;
                } else if(eventName.equals("")) {
                    showSnack("Event Cant be blank ! ! !");
                    return;
                } else if(!email.equals("") && !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    showSnack("Please enter a valid email address ! ! !");
                    return;
                } else if(phoneNumber.length()!= 10){
                    showSnack("Please enter a valid phone number ! ! !");
                    return;
                }

                final Dialog emailDialog = new Dialog(Tellus.this);
                emailDialog.setContentView(R.layout.tellus_email);
                emailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // With outside touches ignored, the dialog closes only through cancel or send.
                emailDialog.setCanceledOnTouchOutside(false);

                Button emailCancel = (Button)emailDialog.findViewById(R.id.email_cancel);
                emailCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emailDialog.dismiss();
                    }
                });
                Button emailSend = (Button)emailDialog.findViewById(R.id.email_send);
                emailSend.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onClick(View v) {
                        // The confirm dialog is closed before the progress dialog opens, so only
                        // one of them is shown at a time.
                        emailDialog.dismiss();

                        final Dialog sendingDialog = new Dialog(Tellus.this);
                        sendingDialog.setContentView(R.layout.sending_email);
                        sendingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        final ProgressBar progressBar;
                        progressBar = (ProgressBar)sendingDialog.findViewById(R.id.email_progress);
                        sendingDialog.setCanceledOnTouchOutside(false);
                        // Tints the spinner with the app's "back" colour, the same colour
                        // showMessage uses for snackbar text.
                        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.back), PorterDuff.Mode.SRC_IN);

                        sendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        sendingDialog.show();

                        new AsyncTask(){
                            @Override
                            protected Object doInBackground(Object[] objects) {
                                    // doInBackground runs on a worker thread, so the blocking
                                    // connectivity check and HTTP call stay off the main thread.
                                    return sendEmail();
                            }

                            private Void sendEmail() {
                                try {
                                    // Stops early without posting when the connectivity probe
                                    // fails.
                                    if (isOffline()) {
                                        showMessage("Check your internet connection");
                                        sendingDialog.dismiss();
                                        return null;
                                    }
                                    OkHttpClient client = new OkHttpClient();

                                    // These keys are the form fields the server reads; optional
                                    // fields that were left empty are sent as empty strings.
                                    FormBody formBody = new FormBody.Builder()
                                        .add("name", personName)
                                        .add("email", email)
                                        .add("number", phoneNumber)
                                        .add("date", date)
                                        .add("city", city)
                                        .add("event", eventName)
                                        .add("event_details", eventDetails)
                                        .add("special",specialRequest)
                                        .add("photo",photoSelected)
                                        .add("video",videoSelected)
                                        .build();

                                    Request request = new Request.Builder()
                                            .url("https://test.acme.example/api/album/tellus")
                                            .method("POST", formBody)
                                            .build();

                                    // The body must equal "success" exactly; any other text counts
                                    // as a failure, and both outcomes log an analytics event whose
                                    // "index" attribute carries the person's name.
                                    String message = client.newCall(request).execute().body().string();
                                    if(message.equals("success")) {
                                        sendingDialog.dismiss();
                                        Answers.getInstance().logCustom(new CustomEvent("Email success").putCustomAttribute("index",personName));
                                        showMessage("Email successfully sent");
                                    } else {
                                        sendingDialog.dismiss();
                                        Answers.getInstance().logCustom(new CustomEvent("Email failed").putCustomAttribute("index",personName));
                                        showMessage("Unable to send email try again");
                                    }
                                } catch(Exception e) {
                                    // An exception closes the progress dialog and is reported to
                                    // Crashlytics, and the user sees no message.
                                    sendingDialog.dismiss();
                                    Crashlytics.logException(e);
                                }
                                return null;
                            }

                        }.execute();
                    }
                });
                emailDialog.show();
            }
        });
    }

    /**
     * Treats the network as offline when a TCP connect to port 80 fails within 5000 ms; DNS errors
     * and timeouts count as offline too. The call blocks for up to that timeout, so it belongs on
     * a background thread.
     */
    private static boolean isOffline() {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress("google.com",80),5000);
            socket.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The snackbar is anchored to the submit button's view and its text is styled bold in the app
     * colour; from M on it is centred with text alignment, and earlier versions use horizontal
     * gravity instead.
     */
    private void showMessage(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.tellus_submit),message,Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextColor(getResources().getColor(R.color.back));
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        else
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        snackbar.show();
    }

    /**
     * Only forwards to showMessage; validation errors and send results use the same styling.
     */
    private void showSnack(String message) {
        showMessage(message);
    }
}
