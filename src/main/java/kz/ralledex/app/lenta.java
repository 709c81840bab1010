/*
 * Shows a feed of image and video posts in a fragment and lets the user add a post by picking or
 * capturing media, editing or trimming it, then typing a title and description. onCreateView wires
 * the views and calls loaded, which first draws the feed from the JSON cached under "lenta" in the
 * "MY_PREFERENCESS" shared preferences, then POSTs to get/tapes and rebuilds the same modelList
 * from the answer. The pick buttons start activities with request codes that onActivityResult
 * routes to trim_vidos (video) or IxmeNiaActivity (image), and their results open the text form.
 * Pressing Enter in that form calls LoadLents, which uploads the file to tape/add and calls loaded
 * again on success. Network callbacks run off the main thread and post every view change to the
 * main looper.
 */
package kz.ralledex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.allattentionhere.autoplayvideos.AAH_CustomRecyclerView;
import com.ixmenia.sdk.activity.IxmeNiaActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.ralledex.app.adapterForList.adapter.MyVideosAdapter;
import kz.ralledex.app.adapterForList.objected.MyModel;
import kz.ralledex.app.adapterForList.objected.lentamodel;

import life.knowledge4.videotrimmer.utils.FileUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class lenta extends Fragment {

    ListView lentsList;
    EditText titleAddLents, descAddLents;
    /**
     * One client is shared by the feed fetch in loaded and the upload in LoadLents.
     */
    private final OkHttpClient client = new OkHttpClient();
    LinearLayout inpBlock;
    FrameLayout showSelectType;
    SharedPreferences sPref;
    ArrayList<lentamodel> lents = new ArrayList<>();
    Integer Pages = null;
    SwipeRefreshLayout pullToRefresh;
    /**
     * This single list is handed to each MyVideosAdapter built here, and both parsing passes in
     * loaded clear and refill it in place rather than assign a new list.
     */
    private final List<MyModel> modelList = new ArrayList<>();
    AAH_CustomRecyclerView recyclerView;
    MyVideosAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    Toolbar toolbar;
    /**
     * Request code for the gallery image pick; onActivityResult checks the same value as the
     * literal 101 and sends the picked image on to the photo editor.
     */
    private static final int PICK_IMAGE = 101;
    private static final int EDITOR_IMAGE = 2345;
    /**
     * Request code for the gallery video pick, not for the trimmer itself; the trimmer is started
     * with code 42 by startTrimActivity.
     */
    private static final int REQUEST_VIDEO_TRIMMER = 22;
    /**
     * Key under which startTrimActivity passes the resolved file path of the chosen video to
     * trim_vidos.
     */
    static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    /**
     * The order of steps matters: pullToRefresh, sPref, recyclerView, mAdapter and mLayoutManager
     * are all set before the call to loaded, which reads each of them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        View view = inflater.inflate(R.layout.fragment_lenta, container, false);
        pullToRefresh = view.findViewById(R.id.swipeRefreshLayoutId);
        // A pull gives the list a new adapter and layout manager before reloading, so loaded
        // attaches these new instances to the recycler view.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Picasso picasso = Picasso.get();
                mAdapter = new MyVideosAdapter(modelList, picasso, getContext());
                mLayoutManager = new LinearLayoutManager(getContext());
                recyclerView.clearDisappearingChildren();
                loaded();
            }
        });
        inpBlock = view.findViewById(R.id.inputsBlockAdd);
        showSelectType = view.findViewById(R.id.showSelectType);

        // The cast needs the host to be an AppCompatActivity, or it throws ClassCastException;
        // setHasOptionsMenu makes the fragment receive onCreateOptionsMenu and
        // onOptionsItemSelected.
        toolbar = view.findViewById(R.id.toolbarLenta);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("Лента");
        setHasOptionsMenu(true);


        // loadText2 reads through sPref, so sPref has to be set before the first loaded call
        // below.
        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        recyclerView = view.findViewById(R.id.rv_home);

        // Initial adapter, bound to the shared modelList, which is still empty at this point.
        Picasso picasso = Picasso.get();
        mAdapter = new MyVideosAdapter(modelList, picasso, getContext());
        mLayoutManager = new LinearLayoutManager(getContext());


        titleAddLents = view.findViewById(R.id.titleAddLents);
        descAddLents = view.findViewById(R.id.descAddLents);
        ImageView selectedImage = view.findViewById(R.id.selectedImage);
        ImageView selectedVideo = view.findViewById(R.id.selectedVideo);
        ImageView selectedCameraPhoto = view.findViewById(R.id.selectedCameraPhoto);
        ImageView selectedCameraVideo = view.findViewById(R.id.selectedCameraVideo);

        // Without the CAMERA permission the tap only requests it and launches nothing, so the user
        // has to tap again after granting it.
        selectedCameraPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 5464);
                } else {
                    // No EXTRA_OUTPUT is set for the photo, so the camera app returns a small
                    // bitmap in the "data" extra, which the code 764 branch of onActivityResult
                    // reads.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    getActivity().startActivityForResult(cameraIntent, 764);

                }

            }
        });

        // Video capture needs the CAMERA permission just like the photo button; its result comes
        // back under code 765 and goes to the trimmer.
        selectedCameraVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 5464);
                } else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    Uri output = getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                    // getOutputMediaFile returns null when the folder can't be made, and in that
                    // case the capture is not started at all.
                    if (output == null) {
                        Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output.getPath());
                    cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 50);
                    getActivity().startActivityForResult(cameraIntent, 765);
                }

            }
        });
        // Picks any image from content providers; code PICK_IMAGE leads to the photo editor and
        // then to the text form.
        selectedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                getActivity().startActivityForResult(Intent.createChooser(intent, "Выбор изображения"), PICK_IMAGE);

            }
        });
        selectedVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage permissions must be granted. If they aren't, the fragment requests
                // them with code 666 and the user has to tap again.
                if (checkWriteExternalPermission()) {
                    Intent intent = new Intent();
                    intent.setTypeAndNormalize("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    getActivity().startActivityForResult(Intent.createChooser(intent, "Выыбор видео"), REQUEST_VIDEO_TRIMMER);
                } else {
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 666);
                }
            }
        });

        // The first load draws any cached feed at once, then refreshes it from the server.
        loaded();


        setHasOptionsMenu(true);

        // нажатие на подложку скрывает выбор типа и блок ввода
        showSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The view is hidden at once. The fade that follows runs on a view that is already
                // gone and leaves its alpha at 0, which the show path in onOptionsItemSelected
                // resets before it fades the view in.
                showSelectType.setVisibility(View.GONE);
                showSelectType.setAlpha(1f);

                showSelectType.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(null);

                inpBlock.setVisibility(View.GONE);
                inpBlock.setAlpha(1f);

                inpBlock.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(null);
            }
        });

        FrameLayout backStack = view.findViewById(R.id.backStack);

        getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).getString("theme", "");

        // The fragment's root background comes from the backgroundActivity color resource.
        backStack.setBackgroundColor(getResources().getColor(R.color.backgroundActivity));
        return view;
    }

    /**
     * Builds a Uri for a new, timestamped mp4 file in the public Movies/SMW_VIDEO folder and
     * creates the folder if it is missing. It returns null when the folder can't be made or when
     * type is not MEDIA_TYPE_VIDEO. For example, a capture at 14:05:09 gets a name ending in
     * "_140509.mp4", and two calls within the same second produce the same name.
     */
    public Uri getOutputMediaFile(int type) {

        String state = Environment.getExternalStorageState();
        if (state != null) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "SMW_VIDEO");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    Log.d("Constraints", "failed to create directory");
                    return null;
                }
            }
            // The timestamp uses the device's default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDatenTime = format.format(new Date());

            if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                return Uri.fromFile(new File(folder.getPath() + File.separator + "VID_" + currentDatenTime + ".mp4"));
            }
        }
        return null;
    }

    /**
     * Returns true only when both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are granted;
     * either one missing gives false.
     */
    private boolean checkWriteExternalPermission() {
        //read permission
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        int res = ContextCompat.checkSelfPermission(getActivity(), permission);
        //write permission
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res2 = ContextCompat.checkSelfPermission(getActivity(), permission);
        return (res == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Works in two phases. First it renders the cached JSON from the "lenta" key at once, on the
     * calling thread. Then it starts an async POST whose callback replaces the list and cache, or
     * clears them. The refresh spinner turns on here and is turned off only by the network
     * callback. The JSON read by both phases is an object with a "result" array plus the
     * "mediaURL", "frameURL" and "avatarURL" base strings.
     */
    public void loaded() {

        pullToRefresh.setRefreshing(true);
        String lentv = loadText2("lenta");
        try {
            // When a failed fetch has left "[]" in the cache, this parse throws JSONException
            // because the text is an array, not an object; the catch below skips drawing and
            // leaves modelList as it was.
            final JSONObject result = new JSONObject(lentv);
            JSONArray res = result.getJSONArray("result");
            modelList.clear();
            for (int i = 0; i < res.length(); i++) {
                // Each item's URL is mediaURL followed by its "media", so a base B and media
                // "a.mp4" give "Ba.mp4". Only type "image" builds an image model; any other type
                // is treated as a video and also gets frameURL plus "frame". put adds "defAvaUrl"
                // to the item and returns that same object, so every item carries the avatar base.
                if (res.getJSONObject(i).getString("type").equals("image")) {
                    modelList.add(new MyModel(result.getString("mediaURL") + res.getJSONObject(i).getString("media"), "image19", res.getJSONObject(i).put("defAvaUrl", result.getString("avatarURL"))));
                } else {
                    modelList.add(new MyModel(result.getString("mediaURL") + res.getJSONObject(i).getString("media"), result.getString("frameURL") + res.getJSONObject(i).getString("frame"), "video", res.getJSONObject(i).put("defAvaUrl", result.getString("avatarURL"))));
                }
            }
            // Settings are applied on each load; this cache pass sets the visible percent to 50,
            // while the network pass uses 60.
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setActivity(getActivity());
            recyclerView.setDownloadVideos(true);
            recyclerView.setVisiblePercent(50);
            List<String> listUrl = new ArrayList<>();
            // Only models whose getVideo_url is non-null and contains "https" are queued for
            // predownload.
            for (MyModel model : modelList) {
                if (model.getVideo_url() != null && model.getVideo_url().contains("https")) {
                    listUrl.add(model.getVideo_url());
                }
            }
            // A predownload failure is only logged, so the adapter is still attached below.
            try {
                recyclerView.preDownload(listUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            recyclerView.setAdapter(mAdapter);
            // Scrolls down one pixel and back up, so the net scroll position is unchanged.
            recyclerView.smoothScrollBy(0, 1);
            recyclerView.smoothScrollBy(0, -1);

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }


        // Each configApp call builds a new instance from the activity; the domain is followed by
        // "get/tapes".
        final String apiUrl = new configApp(getActivity()).returnDomain() + "get/tapes";

        // The feed request identifies the device and user through the "unique" and "customerID"
        // form fields.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                .addFormDataPart("customerID", new configApp(getActivity()).getMyid())
                .build();

        Request request = new Request.Builder()
                .url(apiUrl)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build();
        // OkHttp runs these callbacks on a background thread, so each view or Toast change is
        // posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefresh.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, off the main thread, and only once; string() also
                // closes it.
                final String answer = response.body().string();
                // isSuccessful covers HTTP 2xx. The body was already read above, so both branches
                // parse the same answer string.
                if (response.isSuccessful()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                final JSONObject result = new JSONObject(answer);

                                // A false "success" shows the server message but does not stop
                                // processing; if "result" is then missing, the JSONException is
                                // caught and the spinner still stops below.
                                if (!result.getBoolean("success")) {
                                    try {
                                        Toast.makeText(getContext(), result.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                                JSONArray res = result.getJSONArray("result");
                                // A non-empty result rebuilds the list the same way as the cache
                                // pass and is then cached.
                                if (res.length() > 0) {
                                    modelList.clear();
                                    for (int i = 0; i < res.length(); i++) {
                                        if (res.getJSONObject(i).getString("type").equals("image")) {
                                            modelList.add(new MyModel(result.getString("mediaURL") + res.getJSONObject(i).getString("media"), "image19", res.getJSONObject(i).put("defAvaUrl", result.getString("avatarURL"))));
                                        } else {
                                            modelList.add(new MyModel(result.getString("mediaURL") + res.getJSONObject(i).getString("media"), result.getString("frameURL") + res.getJSONObject(i).getString("frame"), "video", res.getJSONObject(i).put("defAvaUrl", result.getString("avatarURL"))));
                                        }
                                    }

                                    recyclerView.setLayoutManager(mLayoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    recyclerView.setActivity(getActivity());
                                    recyclerView.setDownloadVideos(true);
                                    recyclerView.setVisiblePercent(60);

                                    List<String> listUrl = new ArrayList<>();
                                    for (MyModel model : modelList) {
                                        if (model.getVideo_url() != null && model.getVideo_url().contains("https")) {
                                            listUrl.add(model.getVideo_url());
                                        }
                                    }
                                    try {
                                        recyclerView.preDownload(listUrl);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    recyclerView.setAdapter(mAdapter);
                                    recyclerView.smoothScrollBy(0, 1);
                                    recyclerView.smoothScrollBy(0, -1);
                                    // The key is first set to "[]" and then to the full answer;
                                    // each commit is synchronous, so the stored value ends up as
                                    // the whole JSON object, which the next loaded draws first.
                                    try {
                                        saveUserInfo("lenta", "[]");
                                        saveUserInfo("lenta", result.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // With an empty result the list is cleared and a new, empty
                                    // adapter is attached; the cached copy is not rewritten in
                                    // this branch.
                                    modelList.clear();
                                    Picasso picasso = Picasso.get();
                                    mAdapter = new MyVideosAdapter(modelList, picasso, getContext());
                                    mLayoutManager = new LinearLayoutManager(getContext());
                                    recyclerView.setAdapter(mAdapter);
                                }

                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            // This runs after the try block, so the spinner stops whether parsing
                            // succeeds or fails.
                            pullToRefresh.setRefreshing(false);

                        }
                    });

                } else {
                    // For a non-2xx answer the server's "message" is shown if the body is JSON
                    // that holds one. Then the cache is set to "[]", the list is cleared and an
                    // empty adapter is attached.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final JSONObject result = new JSONObject(answer);
                                try {
                                    Toast.makeText(getContext(), result.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            // Storing "[]" makes the next cache pass in loaded fail to parse and
                            // draw nothing.
                            saveUserInfo("lenta", "[]");
                            modelList.clear();
                            Picasso picasso = Picasso.get();
                            mAdapter = new MyVideosAdapter(modelList, picasso, getContext());
                            mLayoutManager = new LinearLayoutManager(getContext());
                            recyclerView.setAdapter(mAdapter);
                            pullToRefresh.setRefreshing(false);
                        }
                    });


                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the fragment stops, the recycler view is told to stop its videos.
        recyclerView.stopVideos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the addLents item is handled here; every other item falls through to the
        // superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.addLents:
                // Toggles the media type overlay. When showing it, alpha starts at 0 and fades to
                // 1 over 500 ms.
                if (showSelectType.getVisibility() == View.GONE) {
                    showSelectType.setVisibility(View.VISIBLE);

                    showSelectType.setAlpha(0f);

                    showSelectType.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .setListener(null);
                } else {
                    showSelectType.setVisibility(View.GONE);
                    showSelectType.setAlpha(1f);
                    showSelectType.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(null);

                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first leaves only the items from lenta_menu, dropping any the host has
        // already added.
        menu.clear();
        inflater.inflate(R.menu.lenta_menu, menu);
    }

    /**
     * Resolves the content uri to a file path with FileUtils.getPath and starts trim_vidos with
     * request code 42. The code 42 branch of onActivityResult takes its result uri to the text
     * form.
     */
    private void startTrimActivity(@NonNull Uri uri) {
        Intent intent = new Intent(getActivity(), trim_vidos.class);
        intent.putExtra(EXTRA_VIDEO_PATH, FileUtils.getPath(getActivity(), uri));
        getActivity().startActivityForResult(intent, 42);
    }


    /**
     * Handles only RESULT_OK; cancellations and other result codes do nothing. There are two
     * chains: a video pick (22) or capture (765) goes to the trimmer (42), and an image pick (101)
     * or photo (764) goes to the editor (200). Both chains end in openTexteDataAddLents. The
     * checks are separate ifs, but the codes are distinct, so at most one matches.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == REQUEST_VIDEO_TRIMMER) {
                    final Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        startTrimActivity(selectedUri);
                    } else {
                        Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                    }
                }
                // A recorded video takes the same route as a picked one, into the trimmer.
                if (requestCode == 765) {
                    final Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        startTrimActivity(selectedUri);
                    } else {
                        Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                    }
                }
                // The value 101 is PICK_IMAGE. The picked image is handed to IxmeNiaActivity, and
                // its result comes back under code 200.
                if (requestCode == 101) {
                    final Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        Intent ixmeNiaIntent = new Intent(getActivity(), IxmeNiaActivity.class);
                        ixmeNiaIntent.setData(selectedImage);
                        ixmeNiaIntent.putExtra("ds_photo_editor_output_directory", "YOUR_OUTPUT_IMAGE_FOLDER");
                        getActivity().startActivityForResult(ixmeNiaIntent, 200);
                    } else {
                        Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                    }
                }
                if (requestCode == 764) {
                    // The camera's thumbnail bitmap is first saved to MediaStore by getImageUri,
                    // so the editor receives a content uri rather than a bitmap.
                    Bitmap imgBitmap = (Bitmap) data.getExtras().get("data");
                    Uri selectedImage = getImageUri(getContext(), imgBitmap);
                    if (selectedImage != null) {
                        Intent ixmeNiaIntent = new Intent(getActivity(), IxmeNiaActivity.class);
                        ixmeNiaIntent.setData(selectedImage);
                        ixmeNiaIntent.putExtra("ds_photo_editor_output_directory", "YOUR_OUTPUT_IMAGE_FOLDER");
                        getActivity().startActivityForResult(ixmeNiaIntent, 200);
                    } else {
                        Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                    }
                }
                // The editor's output uri is passed as a string to the title and description form.
                if (requestCode == 200) {
                    final Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        openTexteDataAddLents(selectedUri.toString());
                    }
                }
                // The trimmer's output uri opens the same form as edited images do.
                if (requestCode == 42) {
                    final Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        openTexteDataAddLents(selectedUri.toString());
                    }
                }
                break;
        }
    }


    /**
     * Reads from the prefs file that onCreateView opened; a missing key yields the empty string
     * default.
     */
    private String loadText2(String key) {
        return sPref.getString(key, "");

    }


    /**
     * Writes to the same "MY_PREFERENCESS" file that sPref reads. commit is synchronous, so the
     * value is stored before the call returns.
     */
    private void saveUserInfo(String key, String value) {
        SharedPreferences.Editor ed = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).edit();
        ed.putString(key, value);
        ed.commit();
    }

    /**
     * Hides both overlays, then uploads the media file with the title and description to tape/add.
     * On a reported success it calls loaded to refresh the feed; any other outcome shows a Toast
     * on the main thread.
     */
    public void LoadLents(String uri, String title, String desc) {

        showSelectType.setVisibility(View.GONE);
        showSelectType.setAlpha(1f);
        showSelectType.animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(null);
        inpBlock.setVisibility(View.GONE);
        inpBlock.setAlpha(1f);
        inpBlock.animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(null);
        // The file comes from the path part of the uri string, so only a uri whose path names an
        // existing regular file is uploaded; otherwise the else branch shows a Toast.
        File file = new File(Uri.parse(uri).getPath()); //Create file based on path
        if (file.exists() && !file.isDirectory()) {
            // The MIME type is guessed from the file name's extension, so a name ending in ".jpg"
            // gives "image/jpeg".
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            // With no "UserInfo" profile stored, or no "ID" field in it, nothing is sent: the
            // form takes no null customerID.
            String userId = null;
            try {
                final JSONObject profile = new JSONObject(loadText2("UserInfo"));
                // The customer id is taken from the stored "UserInfo" JSON; when it can't be read,
                // the method shows a Toast and returns before any request is made.
                userId = profile.getString("ID");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();
                return;
            }
            MediaType mediaType = MediaType.get(mimeType);

            // The file travels as the "file" part under its own name, next to the title,
            // description, customerID and unique fields.
            MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", title)
                .addFormDataPart("customerID", userId)
                .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                .addFormDataPart("description", desc)
                .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                .build();

            Request request = new Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .url(new configApp(getActivity()).returnDomain() + "tape/add")
                .post(body)
                .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // Toast только из главного потока
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    final String answer = response.body().string();
                    // For a 2xx answer, "success" decides the outcome: true reloads the feed, and
                    // false shows the server message or a fallback Toast.
                    if (response.isSuccessful()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final JSONObject result = new JSONObject(answer);

                                    if (result.getBoolean("success")) {
                                        loaded();
                                    } else {
                                        try {
                                            Toast.makeText(getContext(), result.getString("message"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException | NullPointerException e) {
                                            Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    } else {
                        // For a non-2xx answer, the server's message is shown if the body parses
                        // as JSON, and a fallback Toast otherwise.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final JSONObject result = new JSONObject(answer);
                                    try {
                                        Toast.makeText(getContext(), result.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException | NullPointerException e) {
                                        Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();

                                    }
                                } catch (JSONException | NullPointerException e) {
                                    Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();

                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }
            });


        } else {
            Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Shows the title and description form for the chosen media. Each call replaces the key
     * listener, so the listener always captures the latest uri. Enter sends it.
     */
    public void openTexteDataAddLents(String uri) {

        // The form is made visible at alpha 0 and then fades in over 500 ms.
        inpBlock.setVisibility(View.VISIBLE);

        inpBlock.setAlpha(0f);
        inpBlock.animate()
            .alpha(1f)
            .setDuration(500)
            .setListener(null);
        descAddLents.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter pressed down on the description field hides the keyboard and starts the
                // upload with the current title and description; other keys and key-ups type on.
                if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // The keyboard is hidden using the window token of the fragment's root view,
                // before the upload starts.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                LoadLents(uri, titleAddLents.getText().toString(), descAddLents.getText().toString());
                return true;
            }
        });
    }

    /**
     * Inserts the bitmap into the MediaStore images collection with the title "Title" and returns
     * the parsed string that insertImage gives back.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Queries the uri and returns the DATA column of the first row; this needs the query to return
     * a cursor with at least one row.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }
}
