/*
 * Shows the signed-in customer's transfer history as a list, with a receipt dialog for each entry.
 * When the view is created, loadData posts the customer's credentials to the server in the
 * background. On the main thread it refills the shared myHistory list and calls updateList, which
 * binds the list and its click handler. Tapping an entry opens a dialog with its description, date
 * and amount. From there the receipt PDF can be opened, or downloaded into public Downloads and
 * shared after both storage permissions are held. TextToImageEncode turns a string into a 500×500
 * black-and-white QR bitmap.
 */
package kz.ralledex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.AdapterForTransaction;
import kz.ralledex.app.adapterForList.objected.Hostory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class history_transaction_contacts extends Fragment {

    Toolbar toolbar;
    SharedPreferences sPref;
    FrameLayout backed,backProgress,fr;
    ListView listingHistory;
    /**
     * Shared by loadData, which refills it, the adapter, which displays it, and the click handler,
     * which reads the tapped entry by its list position.
     */
    ArrayList<Hostory> myHistory = new ArrayList<>();
    AdapterForTransaction boxAdapter;
    ProgressBar progress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_transaction_contacts, container, false);

        toolbar = v.findViewById(R.id.toolbar5);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("История переводов");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation pops the fragment back stack instead of finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without this call onPrepareOptionsMenu below is not invoked for this fragment.
        setHasOptionsMenu(true);

        // The adapter wraps the myHistory list object itself, so later clear/add calls on that
        // list change what it shows without building a new adapter.
        boxAdapter = new AdapterForTransaction(getActivity(), myHistory);

        // Must be assigned before loadData: the response handler reaches updateList, which sets
        // the adapter on this view.
        listingHistory = v.findViewById(R.id.listingsHistoryContacts);

        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        // The request is asynchronous, so this returns at once and the views found after it are
        // ready before any response is handled on the main thread.
        loadData();
        backed = v.findViewById(R.id.backed);
        getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).getString("theme", "");
        backed.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

        return  v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears every item so no options menu entries show while this fragment is displayed.
        menu.clear();
    }

    /**
     * Created with the fragment instance, before onCreateView runs, and reused by every loadData
     * call.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the customer's unique token and ID to get/transactions and fills myHistory from
     * result.transactions, in place of what an earlier call put there.
     */
    private void loadData(){

        Toast.makeText(getActivity(), "Ожидайте..", Toast.LENGTH_SHORT).show();

        String myid = null;
        try {
            // With no stored "UserInfo" the default "" fails to parse, the JSONException is
            // caught, and myid stays null.
            myid = new JSONObject(sPref.getString("UserInfo", "")).getString("ID");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // The endpoint is the configured domain with "get/transactions" appended.
        String url = new configApp(getActivity()).returnDomain() + "get/transactions";

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                .addFormDataPart("customerID", new configApp(getActivity()).getMyid())
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's own thread; both callbacks below run there, not on the
        // main thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, IOException e) {
                e.printStackTrace();
                // If the fragment is detached, getContext returns null and the helper shows
                // nothing.
                backgroundThreadShortToast(getContext(),"Ошибка!");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {
                    // onResponse runs on an OkHttp worker thread, so the body is read here and
                    // parsing it, touching the views and adding to myHistory are all posted to
                    // the main thread. myHistory backs boxAdapter and must only change there.
                    final String reply = response.body().string();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            JSONObject resu = null;

                            try {

                                resu =  new JSONObject(reply);

                                // A false "success" only shows the server's message. The reply is
                                // still stored and parsing still goes on below.
                                if(!resu.getBoolean("success")){

                                    try {
                                        Toast.makeText(getContext(), resu.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                }

                                SharedPreferences.Editor ed = sPref.edit();
                                // The whole reply is saved under "transactions". commit writes it
                                // synchronously before parsing starts.
                                ed.putString("transactions",resu.toString());
                                ed.commit();

                            } catch (JSONException | NullPointerException e1) {
                                e1.printStackTrace();
                            }


                            // resu is null only when the reply was not valid JSON. In that case
                            // the list keeps its previous entries.
                            if(resu != null)
                            {
                                try {

                                    JSONArray MyOpers = resu.getJSONObject("result").getJSONArray("transactions");
                                    // Cleared only after "result.transactions" is found. If it is
                                    // missing, the previous list stays.
                                    myHistory.clear();

                                    for (int i = 0; i < MyOpers.length(); i++){
                                        JSONObject js = MyOpers.getJSONObject(i);
                                        // Each avatar is made absolute by prefixing the response's
                                        // avatarURL, for example "base/" plus "a.png" gives
                                        // "base/a.png". If any entry lacks a field, the loop stops
                                        // there, and the list keeps only the entries added so far
                                        // without updateList being called.
                                        js.put("avatar", resu.getString("avatarURL") + js.getString("avatar"));
                                        myHistory.add(new Hostory(js));
                                    }

                                    // getContext is null once the fragment is detached, and
                                    // updateList then does nothing.
                                    updateList(getContext());

                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                } else {
                    try {
                        // For a non-2xx status the body is expected to be JSON with a "message".
                        // If it is not JSON, nothing is shown.
                        JSONObject resul =  new JSONObject(response.body().string());
                        try {
                            // This callback runs off the main thread, so the toast is posted to it
                            backgroundThreadShortToast(getContext(), resul.getString("message"));
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        return;

                    } catch (JSONException | NullPointerException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Binds the adapter and the item click handler. It does nothing when c is null. It runs after
     * every successful load, so the adapter and listener are set again each time.
     */
    public void updateList(Context c){
        if(c != null) {
            listingHistory.setAdapter(boxAdapter);
            listingHistory.setItemsCanFocus(false);
            listingHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Captured as final so the button listeners below can read this entry after
                    // onItemClick returns.
                    final Hostory entry = myHistory.get(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    final View dialogView = getLayoutInflater().inflate(R.layout.history_item, null);
                    builder.setView(dialogView);

                    FrameLayout bPreloader = dialogView.findViewById(R.id.PreloaderBackTabs3);
                    // The preloader starts visible. The progress bar is hidden further down only
                    // when every receipt field is filled without error.
                    bPreloader.setVisibility(View.VISIBLE);
                    ProgressBar pb = dialogView.findViewById(R.id.progressBarStartTabs3);
                    pb.setVisibility(View.VISIBLE);
                    pb.setProgress(0);

                    FrameLayout receipt = dialogView.findViewById(R.id.showKvit);
                    receipt.setVisibility(View.VISIBLE);

                    FrameLayout back = dialogView.findViewById(R.id.backKvit);
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // Hides only the receipt panel inside the dialog. The dialog
                                // itself stays open.
                                dialogView.findViewById(R.id.showKvit).setVisibility(View.GONE);
                            } catch (Exception e)  {
                                e.printStackTrace();
                            }

                        }
                    });

                    ImageButton pdfButton = dialogView.findViewById(R.id.pdfButton);
                    pdfButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = null;
                            try {
                                // If "pdf" is missing, intent stays null and nothing is opened.
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.data.getString("pdf")));
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    });

                    ImageButton share = dialogView.findViewById(R.id.shareButton);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The download starts only when both storage permissions are already
                            // granted.
                            if(checkWriteExternalPermission()){
                                try {
                                    downloadFile(entry.data.getString("pdf"));
                                }catch (Exception e) {
                                    // A missing "pdf" key or a bad path lands here, and the
                                    // exception text is shown to the user.
                                    Toast.makeText(getContext(), "Не удалось скачать файл - " + e.toString(), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            } else {
                                // 666 is the request code. The permission prompt is answered
                                // later, so the check below only sees permissions that were
                                // already granted at this moment.
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        666);

                                if(checkWriteExternalPermission()){
                                    try {
                                        downloadFile(entry.data.getString("pdf"));
                                    }catch (Exception e) {
                                        Toast.makeText(getContext(), "Не удалось скачать файл - " + e.toString(), Toast.LENGTH_LONG).show();

                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                    // Whole numbers with grouping. For example, 1234567.5 is rounded half-even to
                    // 1,234,568 in a locale that groups with commas.
                    DecimalFormat formatter = new DecimalFormat("#,###,###");

                    // The fields are filled in order. The first missing or bad value skips the
                    // rest, so the progress bar stays visible.
                    try {
                        String desc = entry.data.getString("description");
                        TextView titleTab = dialogView.findViewById(R.id.titleKvit);
                        titleTab.setText(desc);

                        String created = entry.data.getString("created");
                        TextView timeTab = dialogView.findViewById(R.id.dateKvit);
                        timeTab.setText(created);

                        // The amount arrives as a string. A non-numeric value throws
                        // NumberFormatException, which the catch below takes too.
                        Double amount = Double.parseDouble(entry.data.getString("amount"));
                        TextView amountTab = dialogView.findViewById(R.id.summKvit);
                        amountTab.setText(formatter.format(amount) + " тг");

                        ProgressBar progressBarTab = dialogView.findViewById(R.id.progressBarStartTabs3);
                        progressBarTab.setVisibility(View.GONE);

                    } catch (JSONException | NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // The dialog is shown even if filling the fields failed, with whatever was set
                    // by then.
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Returns true only when both read and write external storage are granted.
     */
    private boolean checkWriteExternalPermission()
    {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = ContextCompat.checkSelfPermission(getActivity(), permission);
        int res2 = ContextCompat.checkSelfPermission(getActivity(), permission2);

        return (res == PackageManager.PERMISSION_GRANTED) && (res2 == PackageManager.PERMISSION_GRANTED);
    }

    private String downloadFile(String serverPath) {
        // Takes the text after the last '/'. For example, "a/b/r1.pdf" gives "r1.pdf". With no
        // '/', lastIndexOf returns -1, so +1 gives 0 and the whole string is used.
        final String fileName = serverPath.substring( serverPath.lastIndexOf('/') + 1);

        // Saves into the shared public Downloads directory, not app-private storage.
        final String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        PRDownloader.download(serverPath, dirPath, fileName)
                .build()
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {

                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        Intent share = new Intent(Intent.ACTION_SEND);



                        final File newFile = new File(dirPath + "/" + fileName);
                        // The share chooser opens only if the file is present at the expected
                        // path.
                        if (newFile.exists()) {

                        Uri fileUri = Uri.fromFile(newFile);
                        share.setType("application/pdf");
                        share.putExtra(Intent.EXTRA_STREAM, fileUri);
                        share.putExtra(Intent.EXTRA_SUBJECT, "Квитанция об оплате INDIGO24");
                        startActivity(Intent.createChooser(share, "Поделится квитанцией"));

                        }
                    }
                    @Override
                    public void onError(com.downloader.Error error) {
                    }
                });
        // The path is returned right away, built from the same parts the download uses, before the
        // download has finished.
        return dirPath + "/" + fileName;
    }

    /**
     * Safe to call from any thread, because the toast is posted to the main looper. Nothing is
     * shown when context or msg is null. The toast uses the long duration.
     */
    public static void backgroundThreadShortToast(final Context context, final String msg) {
        if (context != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Encodes Value as a QR code. An IllegalArgumentException from the encoder returns null, while
     * a WriterException is passed on to the caller.
     */
    private Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    500, 500, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        // Pixels are stored row-major, so cell (x, y) goes to index y * width + x. For example,
        // (3, 2) in a 500-wide matrix is 1003.
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                // Set modules are drawn with the black resource color and unset ones with white.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.black) : getResources().getColor(R.color.white);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        // The stride of 500 is the row length of the pixels array when the matrix is 500 wide, as
        // requested from the encoder.
        bitmap.setPixels(pixels, 0, 500, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }
}
