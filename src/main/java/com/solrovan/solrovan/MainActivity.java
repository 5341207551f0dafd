package com.solrovan.solrovan;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    private WebView webWindow;
    private RelativeLayout loadingWindow;
    /**
     * Set to this activity in onCreate and handed to AppRater.
     */
    public Context globalcontext;

    // APP SETTINGS
    protected String AppVersion = "1.6";
    protected String AppVersionURL = "a1_6";
    /**
     * Every app page lives under this prefix. It also decides which links stay in the WebView and
     * which HTTP errors replace the page.
     */
    protected String AppURL = "https://chatmockup.example/app/" + AppVersionURL + "/";
    protected String AppBG = "#dddddd";

    /**
     * Name of the private file holding the saved permalink list, e.g. "abc,def,".
     */
    protected String FILENAME = "saved_images";

    /**
     * Gates the debug output of p().
     */
    protected Boolean devmode = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        globalcontext = this;

        // Must come before any AppRater.checkForAppRaterShow call, which reads the preferences
        // loaded here.
        AppRater.appLaunched(globalcontext);

        webWindow = findViewById(R.id.webView);
        webWindow.getSettings().setJavaScriptEnabled(true);
        webWindow.getSettings().setTextZoom(100);
        webWindow.setBackgroundColor(Color.parseColor(AppBG));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webWindow.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webWindow.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }




        loadingWindow = findViewById(R.id.loadingLayout);



        webWindow.loadUrl(AppURL);
        webWindow.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String linkURL) {

                if ( linkURL.startsWith("app://") ) {

                    // GET STUFF FROM USER CLICKS
                    if ( linkURL.startsWith("app://restart") ) {
                        // Restart the app
                        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        // CLEAR_TOP with this package's launch intent returns to the launch
                        // activity and clears the activities above it.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                        return true;
                    } else if ( linkURL.startsWith("app://download") ) {
                        // Goes through the storage-permission check first; the URL's query carries
                        // imageURL and fileName.
                        downloadImageCheck(linkURL);
                        return true;
                    } else if ( linkURL.startsWith("app://share") ) {
                        shareImage(linkURL);
                        return true;
                    } else if ( linkURL.startsWith("app://delete") ) {
                        // GET THE PERMALINK PROVIDED IN THE URL
                        int permalinkStartIndex = linkURL.lastIndexOf("?permalink=") + 11;
                        String permalinkID = linkURL.substring(permalinkStartIndex);

                        // PASS PERMALINK TO FUNCTION THAT DELETES IT FROM LIST & RETURN NEW PERMALINK LIST
                        String newPermalinkList = deleteImage( permalinkID );

                        // REFRESH THE PAGE AFTER DELETION
                            String refreshURL = AppURL + "saved/?permalinks=" + newPermalinkList;
                            // Passing the returned list makes the reloaded saved page show it
                            // without the deleted ID. The method then falls through to the return
                            // true below.
                            view.loadUrl(refreshURL);

                    }

                    return true; // DON'T LOAD ANYTHING, THIS WAS A USER COMMAND
                }

                // Anything not under AppURL is opened with ACTION_VIEW in another app; if none can
                // handle it, returning false lets the WebView load it itself.
                if ( !linkURL.startsWith(AppURL) ) {
                    try {


                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL)));
                        return true;
                    } catch (android.content.ActivityNotFoundException anfe) {
                        return false;
                    }
                }

                // NEW IMAGE SAVING STUFF:
                if ( linkURL.contains("?newImage=") ) {

                    // GET THE NEW PERMALINK FROM newImage=
                    int permalinkStartIndex = linkURL.lastIndexOf("?newImage=") + 10;
                    // 10 is the length of "?newImage=", so for .../?newImage=abc the ID "abc" is
                    // added to the saved list, and the URL itself still loads below.
                    String permalinkID = linkURL.substring(permalinkStartIndex);

                    saveNewImage( permalinkID );

                } else if ( linkURL.contains("/saved/") ) {
                    // The saved page gets the stored list as a query, e.g.
                    // .../saved/?permalinks=abc,def,. This page visit is also where the rating
                    // prompt may appear.
                    linkURL = linkURL + "?permalinks=" + getImages(); // APPEND THE PERMALINK LIST TO THE URL

                    AppRater.checkForAppRaterShow(globalcontext);

                }


                // Loading explicitly and returning true keeps app pages, including the rewritten
                // saved URL, in this WebView.
                view.loadUrl(linkURL);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                p("ssssssssssssssssssssssss onPageStarted - " + url + " ssssssssssssssssssssssss");
                // The overlay turns opaque at once when any page starts, and fades out again in
                // onPageFinished.
                hidePage();

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                p("ffffffffffffffffffffffff onPageFinished - " + url + " ffffffffffffffffffffffff");
                showPage();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older overload replaces the page for any error, with no check for the main
                // frame.
                displayErrorPage(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Only a failed page replaces the page; a failed image or script leaves it shown.
                if (request.isForMainFrame()) {
                    displayErrorPage(view);
                }

                p("zzzzzzzzzzzzzzzzzzzzzzzz onReceivedError zzzzzzzzzzzzzzzzzzzzzzzz");

            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request,
                                            WebResourceResponse errorResponse) {

                // From LOLLIPOP on, the request and response details are read for logging and
                // filtering; on older versions any HTTP error shows the error page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    String reasonPhrase =  errorResponse.getReasonPhrase();
                    String errorURL = request.getUrl().toString();

                    p("zzzzzzzzzzzzzzzzzzzzzzzz onReceivedHttpError - errorURL: " + errorURL + " - errorReason: " + reasonPhrase + " zzzzzzzzzzzzzzzzzzzzzzzz");


                    // HTTP errors from subresources or from resources outside AppURL are only
                    // logged. Only errors from the app's own pages replace the page.
                    if (!errorURL.contains( AppURL ) || !request.isForMainFrame()) {

                        p("zzzzzzzzzzzzzzzzzzzzzzzz Ignore Error zzzzzzzzzzzzzzzzzzzzzzzz");

                    } else {
                        displayErrorPage(view);
                    }


                } else {
                    // Handle it before Android 5.0
                    displayErrorPage(view);
                }
            }


        });
    }

    protected void saveNewImage( String imageID ) {
        // With no file yet, getImages returns "" and the list becomes "abc,". An ID already
        // present is appended a second time.
        String currentImageList = getImages();
        String newImageList = currentImageList + imageID + ",";
        savePermalinkList( newImageList );
    }

    protected void savePermalinkList( String permalinkList ) {
        FileOutputStream outputStream;
        try {
            // MODE_PRIVATE without append replaces the whole file, so both callers pass the full
            // list.
            outputStream = openFileOutput(FILENAME, Context.MODE_PRIVATE);

            outputStream.write(permalinkList.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getImages() {
        String string = "";
        FileInputStream inputStream;
        try{
            // A missing file throws, is caught, and yields the empty string, which the callers
            // treat as an empty list.
            inputStream = openFileInput(FILENAME);
            int c;
            while( (c = inputStream.read()) != -1){
                // Each byte read becomes one char, so only single-byte characters come back
                // unchanged.
                string = string + Character.toString((char)c);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;

    }

    protected String deleteImage( String imageID ) {
        String currentImageList = getImages();
        // Removes every entry equal to ID, including duplicates, but not an ID that merely ends
        // with it ("12," stays when "2" is deleted). The result is both saved and returned.
        String newImageList = currentImageList.replaceAll("(?<![^,])" + Pattern.quote(imageID) + ",", "");

        savePermalinkList( newImageList );

        return newImageList;
    }


    public void downloadImage(String linkURL) {
        Uri thisURI = Uri.parse(linkURL);
        String imageURL = thisURI.getQueryParameter("imageURL");
        String fileName = thisURI.getQueryParameter("fileName");
        File downloadDirectory = new File( Environment.getExternalStorageDirectory()+"/solrovan" );

        if(!downloadDirectory.exists()){
            downloadDirectory.mkdirs();
        }

        // A fileName such as "../x" resolves outside the folder, so nothing is downloaded and no
        // toast is shown.
        if (!isInsideDirectory(downloadDirectory, new File(downloadDirectory, fileName + ".png"))) {
            return;
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(imageURL);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Allows Wi-Fi and mobile data but not roaming. The destination is the same file the
        // containment check approved.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle( fileName )
                .setDescription( "chatmockup.example" )
                .setDestinationUri(Uri.fromFile(new File(downloadDirectory, fileName + ".png")));
        downloadManager.enqueue(request);

        Toast.makeText( getApplicationContext(), "Download Started! Image sent to your device's photo gallery.", Toast.LENGTH_SHORT).show();
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator keeps a sibling folder such as "solrovan2" from
            // passing the prefix test.
            String base = directory.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." and symbolic links before the prefix test; an
            // IOException counts as outside.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void shareImage(String linkURL) {
        Uri thisURI = Uri.parse(linkURL);
        String imageURL = thisURI.getQueryParameter("imageURL");
        // The share sends text only (the image URL and the sender name), not the image file.
        String who = thisURI.getQueryParameter("who");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        sendIntent.putExtra(Intent.EXTRA_TEXT, "Text Message from " + who + ": " + imageURL);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Text Message from " + who);


        startActivity(Intent.createChooser(sendIntent, "Share Fake Text Message!"));
    }

    public void downloadImageCheck(String linkURL) {

        // Without the storage permission, either a toast points to Settings (when the system asks
        // for a rationale) or the permission is requested. The link is not kept, so no download
        // starts in either case.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText( getApplicationContext(), "You must allow STORAGE permission for the App in SETTINGS in order to Download.", Toast.LENGTH_SHORT).show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        20);

                // 20 is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // Success! PERMISSION ALREADY GRANTED
            downloadImage( linkURL );
        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 20 matches the request code passed in downloadImageCheck.
            case 20: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant does not start the download, because the link was not kept. The user
                    // taps again, and downloadImageCheck then finds the permission granted.
                    Toast.makeText( getApplicationContext(), "Tap the Download button to start the Download.", Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText( getApplicationContext(), "You must allow STORAGE permission for the App in SETTINGS in order to Download.", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }


    // LOADER CODE
    public void showPage() {
        // Fades the overlay from opaque to transparent over 750 ms, revealing the page.
        ObjectAnimator animator = ObjectAnimator.ofFloat(loadingWindow, "alpha", 1f, 0f);
        animator.setDuration(750);

        animator.start();
    }
    public void hidePage() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(loadingWindow, "alpha", 0f, 1f);
        // A duration of 1 ms makes the overlay appear at once, hiding the page while it loads.
        animator.setDuration(1);

        animator.start();
    }

    @Override
    public void onBackPressed() {
        // With no history, nothing happens: super.onBackPressed is not called, so the back key
        // never closes the activity here.
        if(webWindow.canGoBack()) {
            webWindow.goBack();
        }
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three must hold: a network exists, is available and is connected.
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public void displayErrorPage(WebView view) {
        view.setBackgroundColor(Color.parseColor("#222222"));
        // The bundled error page gets a dark background, and showPage removes the overlay right
        // away.
        view.loadUrl("file:///android_asset/error_page.html");
        showPage();
    }


    public void p(String text) {
        if (devmode) {
            System.out.println(text);
        }
    }
}
