/*
 * Hosts a full-screen WebView that opens a fixed login page and treats certain link navigations as
 * app commands instead of pages to load. Depending on a marker in the link, the intercepting
 * client shares a referral message, switches to another activity, opens a chat link, or starts an
 * image crop. The cropped image comes back through onActivityResult, where it is scaled,
 * JPEG-encoded and Base64-encoded into a field. uploadPicture then posts it with Volley along with
 * the user id taken from the upload link. The userid and base64 fields are written first and read
 * later when the request body is built. On API 23 and above, missing storage permissions are
 * requested before the layout is set.
 */
package com.example.myapplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment_Activity extends AppCompatActivity {

    /**
     * Assigned in onCreate; onKeyDown also uses it to walk back through page history.
     */
    WebView webview;
    String url = "";
    /**
     * Request code attached to the runtime permission prompt.
     */
    int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Set from the text after "UserID-" in the latest upload link, and read by getParams when the
     * upload is sent.
     */
    String userid;
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestNeededPermissions();
        }
        // requestWindowFeature must run before setContentView, otherwise the platform throws, so
        // the title bar is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.how_to_play);


        // Starting page; inside the link handler a parameter named url shadows this field.
        this.url="https://app.lucky-star.example/login.aspx";


        // if SDK version is 28 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            // Short-edges mode lets content draw into a display cutout; the field only exists from
            // API 28, hence the version check.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }



        webview=findViewById(R.id.webView);
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Lets page media start playing without a tap.
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl(url);

        // Page links act as commands: share, switch screen, WhatsApp or image upload
        webview.setWebViewClient(new WebViewClient()
        {

            // Markers are tested in order and the first match wins. Returning true stops the
            // WebView from loading the link itself, so the last branch loads ordinary links by
            // hand.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("share.html"))
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // A limit of -1 keeps trailing empty strings; index 1 is the text after the
                    // first "share.html", e.g. ".../share.html12345" gives "12345", and it is
                    // always present because the marker was found.
                    String[] parts = url.split("share.html", -1);
                    String referralId = parts[1];
                    // The referral id is placed inside this message, and the shared text is this
                    // message followed by the link and referral id again.
                    String message = "नमस्कार जी \uD83D\uDE4F\uD83D\uDE4F\n\n" +
                            "सट्टा खेलने वाले दोस्तो ध्यान दो\n" +
                            "\n" +
                            "\uD83D\uDC49क्या आप बहुत पैसा खराब कर चुके हो नकली खाईवाल आपकी पेमेंट नहीं देता।\n" +
                            "\uD83D\uDC49क्या आप घर बैठे सट्टा (फ़रीदाबाद, गाज़ियाबाद, गली, दिसावर) जैसी Game ऑनलाइन खेलते हो।\n" +
                            "\n" +
                            "अब आपके पास मौका है बिना किसी खाईवाल के, सीधे कंपनी के साथ जुड़ कर गेम खेलना है, तो आज ही डाउनलोड करें Lucky Star App\n" +
                            "\n" +
                            "ऐप लिंक - http://lucky-star.example/lucky-star.apk" +
                            "\nReferral ID : " +
                            referralId +
                            "\n\n\n" +
                            "इस ऐप में खेलने के फायदे \uD83D\uDC47\uD83D\uDC47\n" +
                            "1. किसी खाईवाल की जरूरत नहीं\n" +
                            "2. किसी को भुगतान के लिए नहीं बोलना पड़ता\n" +
                            "3. भुगतान अपने आप वॉलेट में आ जाता है\n" +
                            "4. कम से कम 100 का विड्रॉल कर सकते हो\n" +
                            "5. सिर्फ 1 घंटे में विड्रॉल आपके अकाउंट में \n" +
                            "6. 24 घंटे खेलने की सुविधा\n" +
                            "7. दूसरे प्लेयर को रेफर करने पर कैशबैक\n" +
                            "8. पेमेंट ऐड करने पर भी कैशबैक\n" +
                            "9. आपकी टीम द्वारा खेलने पर मोटा कैशबैक\n" +
                            "10. हर गेम का सबसे ज्यादा लास्ट टाईम\n" +
                            "11. Payment Add करने मे आसानी ।\n" +
                            "\n" +
                            "नोट :- अगर खुद खेलते हो या किसी को खिलाते हो तो सबसे ज्यादा और मोटा भुगतान देने वाली App यही है डाउनलोड करो और खेलो/खिलाओ जी भर के ।\n" +
                            "\n";

                    sendIntent.putExtra(Intent.EXTRA_TEXT, message +"ऐप लिंक - http://lucky-star.example/lucky-star.apk" +
                            "\nReferral ID : " +
                            referralId);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);

                }
                else if (url.contains("3x-play.aspx")) {


                    // Finishing after the switch means the back key will not return to this
                    // screen.
                    Intent ins = new Intent(getApplicationContext(), Payment_Activity_new.class);
                    startActivity(ins);
                    finish();
                } else if (url.contains("whatsapp.html")) {

                    // The link must also contain "MobileNo-"; whatever follows its first
                    // occurrence is passed on unchanged, e.g. "...MobileNo-abc" gives "abc".
                    String[] separated = url.split("MobileNo-", -1);
                    String mobilenumber = separated[1];
                    openWhatsApp(view,mobilenumber);


                } else if (url.contains("upload.html")) {

                    // Stored in a field rather than a local because the crop result arrives later
                    // in onActivityResult, and the upload reads it from there.
                    String[] separated = url.split("UserID-", -1);
                    userid = separated[1];
                    Log.e("urllll",userid);
                    // The crop screen returns through onActivityResult with
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(Payment_Activity.this);

                }
                else  {

                    // Every other link opens inside the same WebView.
                    view.loadUrl(url);
                }


                return true;
            }

        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are handled, and returning true consumes the back key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN))
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    // Moves back through page history first; finishes the activity only when no
                    // history is left.
                    if (webview.canGoBack()) {
                        webview.goBack();
                    }
                    else
                    {
                            this.finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Appends the given text to a chat link and opens it; any exception, such as no app to handle
     * the link, is printed and swallowed.
     */
    public  void openWhatsApp(View view,String mobilenumber){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://chat.whatsapp.com/"+mobilenumber));
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Filled after a successful crop and read by getParams when the upload is sent.
     */
    String base64="";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the crop screen are handled here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);


            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // Loads the full-size cropped image; an IOException is caught below and
                    // nothing is uploaded.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();


                    // scale to 512px wide, keeping the aspect ratio
                    int targetHeight = (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth()));
                    // Example: 1024×768 gives 768 × 0.5 = 384, so 512×384; the cast truncates, so
                    // 1000×333 gives 170.496, which becomes 170.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            512,
                            targetHeight, true);
                    // Quality 100 keeps JPEG loss to a minimum, which also makes the payload
                    // larger.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    // DEFAULT flags insert line breaks into the encoded text.
                    base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    // The upload reads base64 and userid when the request body is built, so both
                    // must be set before this call.
                    uploadPicture();
                    Log.e("base6444",base64);


                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == 204) {
                // 204 is treated as a crop failure, and the library's error message is shown.
                Toast.makeText(getApplicationContext(), result.getError().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void uploadPicture()
    {

        // A new request queue is created for each upload.
        RequestQueue queue = Volley.newRequestQueue(Payment_Activity.this);
        String url="https://app.lucky-star.example/api/api.asmx/uploadimage?";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The server's reply is expected to carry its status as a string under
                            // "Response".
                            JSONObject obj = new JSONObject(response);

                            try {

                                Log.e("responseeeee",obj.getString("Response"));


                                // Codes 400, 401 and 402 each map to their own toast. A missing
                                // key throws here and is only logged by the catch below.
                                if (obj.getString("Response").equalsIgnoreCase("400")) {

                                    Toast.makeText(getApplicationContext(), "Userid invalid.Please try again later.", Toast.LENGTH_SHORT).show();

                                }

                                if (obj.getString("Response").equalsIgnoreCase("401")) {

                                    Toast.makeText(getApplicationContext(), "Internal Error.Please try again later.", Toast.LENGTH_SHORT).show();

                                }

                                if (obj.getString("Response").equalsIgnoreCase("402")) {

                                    Toast.makeText(getApplicationContext(), "SomeThing went wrong.Please try again later.", Toast.LENGTH_SHORT).show();

                                }


                            }
                            catch (Exception e)
                            {
                                Log.e("Exception", "response 200 error "+e.toString());
                            }



                            // Read again outside the inner try, so a missing key here throws a
                            // JSONException that the outer catch prints.
                            if(obj.getString("Response").equalsIgnoreCase("200"))
                            {


                                try {

                                    Toast.makeText(getApplicationContext(), "Picture uploaded successfully.", Toast.LENGTH_SHORT).show();



                                }catch (Exception e) {

                                    Log.e("Exception", "error "+e.toString());
                                }
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley calls this on network failures and non-2xx replies.
                        Toast.makeText(getApplicationContext(), "SomeThing went wrong.Please try again later.", Toast.LENGTH_SHORT).show();

                    }
                }
        ) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();

                params.put("userid",userid);

                // A value of 10 characters or fewer is sent as an empty image; an unset field
                // (length 0) sends "".
                if (base64.length()>10)
                {
                    params.put("image",base64);
                }
                else {

                    params.put("image","");
                }
                // Logs the full parameter map, image data included.
                Log.e("hashmaps",params+" ");

                return params;
            }
        };
        queue.add(postRequest);
    }
    /**
     * Collects the listed permissions that are not yet granted and asks for all of them in one
     * prompt. INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install time, so
     * they are not normally missing.
     */
    private void requestNeededPermissions() {
        String EXTERNAL_WRITE=Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String EXTERNAL=Manifest.permission.READ_EXTERNAL_STORAGE;
        String INTERNET =Manifest.permission.INTERNET;
        String NETWORK =Manifest.permission.ACCESS_NETWORK_STATE;
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        // addPermission adds a permission to permissionsList when it is not granted, and returns
        // false only if no rationale should be shown for it.
        if (!addPermission(permissionsList, EXTERNAL))
            permissionsNeeded.add("READ_EXTERNAL_STORAGE");
        if (!addPermission(permissionsList, EXTERNAL_WRITE))
            permissionsNeeded.add("WRITE_EXTERNAL_STORAGE");

        if (!addPermission(permissionsList, INTERNET))
            permissionsNeeded.add("INTERNET");

        if (!addPermission(permissionsList, NETWORK ))
            permissionsNeeded.add("ACCESS_NETWORK_STATE");



        // Both branches make the same request, so any missing permission leads to a single prompt
        // listing all of them.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            permissionsList.toArray(new String[permissionsList.size()]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsList.toArray(new String[permissionsList
                                .size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
            return;
        }
    }
    /**
     * Returns true below API 23, when the permission is already granted, or when the system
     * suggests showing a rationale.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check for Rationale Option
                    if (!shouldShowRequestPermissionRationale(permission))
                        return false;
                }
            }
        }
        return true;
    }
}
