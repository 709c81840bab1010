/*
 * Shows a paged feed of media posts in a video-capable list and lets the user publish a new post.
 * initRecyclerView sends a page number to get/tapes and turns each item of the result into a
 * MediaObject through reloadObjectForRecycl. It then replaces or extends mediaObjects inside a
 * runnable posted to the main looper. Pull-to-refresh and reaching the bottom of the list drive
 * those loads. Posting runs through a chain of activity results: pick or shoot media, pass it
 * through the image editor or the video trimmer, then openTexteDataAddLents shows the title and
 * description inputs and LoadLents uploads the file to tape/add. A successful upload reloads page
 * one; loadedPage and mediaObjects are changed only inside runnables posted to the main looper.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.ixmenia.sdk.activity.IxmeNiaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kz.ralledex.app.adapterForList.adapter.VerticalSpacingItemDecorator;
import kz.ralledex.app.adapterForList.adapter.VideoPlayerRecyclerAdapter;
import kz.ralledex.app.adapterForList.adapter.VideoPlayerRecyclerView;
import kz.ralledex.app.adapterForList.objected.MediaObject;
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

public class testLenta extends Fragment {

    /**
     * One client serves both the feed requests and the upload, so every call made here shares its
     * connection pool and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    FrameLayout backgroundLents, showSelectType;
    private VideoPlayerRecyclerView mRecyclerView;
    VideoPlayerRecyclerView recyclerView;
    /**
     * Created once in onCreateView over the mediaObjects list. A first-page load attaches it to
     * the recycler view, and later pages only notify it.
     */
    VideoPlayerRecyclerAdapter adapter;
    ArrayList<lentamodel> lents = new ArrayList<>();
    /**
     * Backs the feed. It is filled from each response's result array, cleared on a non-empty
     * first-page load and appended to for later pages. The same list object is given to both the
     * adapter and the recycler view.
     */
    ArrayList<MediaObject> mediaObjects = new ArrayList<>();
    /**
     * Intent extra key under which startTrimActivity passes the picked video's file path to
     * trim_vidos.
     */
    static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    VerticalSpacingItemDecorator itemDecorator;
    LinearLayoutManager layoutManager;
    SharedPreferences sPref;
    Toolbar toolbar;
    /**
     * Request code of the gallery video chooser. Its result is sent on to the trimming screen,
     * whose own result comes back under 42.
     */
    private static final int REQUEST_VIDEO_TRIMMER = 22;
    /**
     * Request code of the gallery image chooser. Its result goes to the image editor, whose result
     * comes back under 200.
     */
    private static final int PICK_IMAGE = 101;
    private static final int EDITOR_IMAGE = 2345;
    SwipeRefreshLayout pullToRefresh;
    EditText titleAddLents, descAddLents;
    Button cloaseAdd, addLrntsBtn;
    LinearLayout inpBlock ;
    // The last feed page loaded.
    int loadedPage = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_lenta, container, false);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        // With nothing focused, a new detached View supplies the token that
        // hideSoftInputFromWindow needs, so the keyboard is hidden on entry either way.
        if (view == null) {
            view = new View(getContext());
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        //get theme
        String theme = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).getString("theme", "");
        backgroundLents = rootView.findViewById(R.id.backgroundLents);
        backgroundLents.setBackgroundColor(getResources().getColor(R.color.backgroundActivity));

        //refresh
        pullToRefresh = rootView.findViewById(R.id.swipeRefreshLayoutId);
        // A swipe down reloads from page one, which replaces the whole list once a non-empty page
        // arrives.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {initRecyclerView(true);}
        });
        inpBlock = rootView.findViewById(R.id.inputsBlockAdd);
        showSelectType = rootView.findViewById(R.id.showSelectType);
        toolbar = rootView.findViewById(R.id.toolbarLenta);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("Лента");
        // This makes this fragment's onCreateOptionsMenu and onOptionsItemSelected run for the
        // toolbar installed as the action bar just above.
        setHasOptionsMenu(true);
        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        itemDecorator = new VerticalSpacingItemDecorator(10);
        mRecyclerView.addItemDecoration(itemDecorator);
        // On each scroll-state change, the next page is requested if the list can no longer scroll
        // downward (direction 1). Several such events can ask for the same page; the duplicates
        // are filtered when their responses arrive in initRecyclerView.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(!recyclerView.canScrollVertically(1)){
                    initRecyclerView(false);
                }
            }
        });

        // initGlide gives the adapter a Glide manager tied to this fragment, with a white
        // placeholder and error image.
        adapter = new VideoPlayerRecyclerAdapter(mediaObjects, initGlide(), getContext());

        titleAddLents = rootView.findViewById(R.id.titleAddLents);
        descAddLents = rootView.findViewById(R.id.descAddLents);
        cloaseAdd = rootView.findViewById(R.id.cloaseAdd);
        addLrntsBtn= rootView.findViewById(R.id.addLrntsBtn);

        //file init
        ImageView selectedImage = rootView.findViewById(R.id.selectedImage);
        ImageView selectedVideo = rootView.findViewById(R.id.selectedVideo);
        ImageView selectedCameraPhoto = rootView.findViewById(R.id.selectedCameraPhoto);
        ImageView selectedCameraVideo = rootView.findViewById(R.id.selectedCameraVideo);

        // Camera photo: if CAMERA is not granted, this click only requests it under code 5464 and
        // starts nothing. Otherwise it starts image capture, and onActivityResult reads the bitmap
        // from the data extra under code 764.
        selectedCameraPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result =  ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 5464);
                }else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    getActivity().startActivityForResult(cameraIntent, 764);
                }
            }
        });

        // Camera video: same permission check, then capture with an output path from
        // getOutputMediaFile. onActivityResult handles code 765 by reading the returned data Uri
        // and sending it to the trimmer.
        selectedCameraVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result =  ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 5464);
                }else {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // getOutputMediaFile returns null when the folder cannot be made.
                    Uri file = getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                    if (file == null) {
                        Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, file.getPath());
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 50);
                    getActivity().startActivityForResult(intent, 765);
                }
            }
        });

        // Opens a chooser for any image type. The result is handled under PICK_IMAGE and passed to
        // the editor.
        selectedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                getActivity().startActivityForResult(Intent.createChooser(intent,"Выбор изображения"), PICK_IMAGE);
            }
        });

        // Cancels the adding flow. It hides the type panel, the input block and the add button,
        // and empties both text fields, so a later openTexteDataAddLents starts from blank inputs.
        cloaseAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SELECT TYPE
                showSelectType.setVisibility(View.GONE);
                showSelectType.setAlpha(1.0f);
                showSelectType
                        .animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(null);

                // add
                addLrntsBtn.setVisibility(View.GONE);
                descAddLents.getText().clear();
                titleAddLents.getText().clear();
                inpBlock.setVisibility(View.GONE);
                inpBlock.setAlpha(1.0f);
                inpBlock
                        .animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(null);
            }
        });

        selectedVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery video chooser opens only when both storage permissions are granted.
                // Otherwise they are requested through the fragment under code 666 and nothing
                // opens on this click.
                if (checkWriteExternalPermission()){
                Intent videoIntent = new Intent();
                videoIntent.setTypeAndNormalize("video/*");
                videoIntent.setAction(Intent.ACTION_GET_CONTENT);
                videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(Intent.createChooser(videoIntent,"Выыбор видео"), REQUEST_VIDEO_TRIMMER);
                }else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 666);
                }
            }
        });

        // The first page is requested as soon as the view is built. The refresh spinner shows
        // until the response or failure is handled.
        initRecyclerView(true);
        return rootView;
    }

    /**
     * Builds the Uri of a new timestamped .mp4 under a SMW_VIDEO folder in the public Movies
     * directory, creating that folder first if needed. Returns null if the folder cannot be made
     * or if type is anything other than MEDIA_TYPE_VIDEO. Only the name is chosen here; the file
     * itself is not created.
     */
    public Uri getOutputMediaFile(int type) {
        if (Environment.getExternalStorageState() != null) {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SMW_VIDEO");

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("Constraints", "failed to create directory");
                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mediaFile;
            if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            } else {
                return null;
            }
            return Uri.fromFile(mediaFile);
        }
        return null;
    }

    /**
     * True only when both READ and WRITE external storage are granted; one denial is enough to
     * return false.
     */
    private boolean checkWriteExternalPermission()
    {
        String readPermission =  Manifest.permission.READ_EXTERNAL_STORAGE;
        String writePermission =  Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res1 = ContextCompat.checkSelfPermission(getActivity(),readPermission);
        int res2 = ContextCompat.checkSelfPermission(getActivity(),writePermission);
        return (res1 == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Loads one page of the feed. true requests page 1 and replaces the list; false requests the
     * page after the last one loaded and appends to it.
     */
    private void initRecyclerView(final Boolean firstPage){
        // The spinner is shown for every load, including those triggered by scrolling. Each
        // callback branch below turns it off again.
        pullToRefresh.setRefreshing(true);
        int page;
        if (firstPage){
            page = 1;
        }else {
            // Example: with loadedPage at 2, this requests page 3. loadedPage itself moves to 3
            // only when a non-empty response for that page is handled.
            page = loadedPage + 1;
        }
        String userURL = new configApp(getActivity()).returnDomain()+"get/tapes";
        String format = "application/x-www-form-urlencoded";
        // The form carries the app's unique value, the customer id and the page number, each read
        // through a fresh configApp.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                .addFormDataPart("customerID", new configApp(getActivity()).getMyid())
                .addFormDataPart("page", String.valueOf(page))
                .build();
        Request request = new Request.Builder().url(userURL).addHeader("Content-Type", format).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        pullToRefresh.setRefreshing(false);
                    }
                };
                mainHandler.post(myRunnable);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, and only once; string() also
                // closes it.
                final String answer = response.body().string();
                // Parsing and all list changes are posted to the main looper. The callback runs on
                // an OkHttp thread, and the views and adapter must be touched from the main
                // thread.
                if (response.isSuccessful()){
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(answer);
                                // A false success flag still shows the server message, but parsing
                                // carries on. If result is then missing, getJSONArray throws and
                                // the catch below goes straight to stopping the spinner.
                                if (!jsonObject.getBoolean("success")){
                                    try {
                                        Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                                JSONArray itemsArr = jsonObject.getJSONArray("result");
                                // An empty result leaves the current list and adapter untouched.
                                // Pull-to-refresh on an empty feed keeps the old items.
                                // A later page is added once, after the page before it.
                                if (itemsArr.length()>0 && (firstPage || page == loadedPage + 1)){
                                    // Example: loadedPage is 2 and two scroll events both request
                                    // page 3. The first response sets loadedPage to 3; the second
                                    // then sees 3 != 3 + 1 and is dropped.
                                    loadedPage = page;
                                    if (firstPage){
                                        // Clearing happens only once a non-empty first page has
                                        // arrived, so a refresh swaps old items for new in one
                                        // step instead of showing an empty list.
                                        mediaObjects.clear();
                                    }

                                    for (int i = 0; i<itemsArr.length(); i++){
                                        // The frame, media and avatar base URLs and the default
                                        // avatar come from the response's top level and are the
                                        // same for every item of a page. If one is missing,
                                        // getString throws and ends the loop, leaving any items
                                        // already added in the list.
                                        MediaObject mediaObject = reloadObjectForRecycl(itemsArr.getJSONObject(i),
                                                jsonObject.getString("frameURL"),
                                                jsonObject.getString("mediaURL"),
                                                jsonObject.getString("defaultAvatar"),
                                                jsonObject.getString("avatarURL"));
                                        mediaObjects.add(mediaObject);
                                    }
                                    // A first page binds the list and the adapter to the recycler
                                    // view again. Later pages keep that binding and only notify
                                    // the adapter that the shared list has grown.
                                    if (firstPage){
                                        mRecyclerView.setMediaObjects(mediaObjects);
                                        mRecyclerView.setAdapter(adapter);
                                    }else {
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                            } catch (JSONException | NullPointerException e) {e.printStackTrace();}
                            // Runs whether parsing succeeded or threw, so after any successful
                            // HTTP status the spinner always stops.
                            pullToRefresh.setRefreshing(false);
                        }
                    };
                    mainHandler.post(myRunnable);
                }else {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(answer);
                                try {
                                    Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException | NullPointerException e) {e.printStackTrace();}

                            pullToRefresh.setRefreshing(false);

                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        });
    }

    /**
     * Turns one feed item into a MediaObject by reading each key on its own, so a missing or
     * mistyped key loses only that field. Strings and arrays fall back to null, the counts and id
     * to 0, and myLike to null. avatar is avatarURL joined to the item's avatar, or to
     * defaultAvatar when that key fails; e.g. base "u/" and avatar "7.png" give "u/7.png".
     */
    public MediaObject reloadObjectForRecycl(JSONObject lentsaItem, String frameURL, String mediaURL, String defaultAvatar, String avatarURL) {
        String title, media, frame, description, type;
        JSONArray comments, likes;
        int commentsCount, id, likesCount;
        String created;
        Boolean myLike;
        String avatar;
        String name;

        try {title = lentsaItem.getString("title");} catch (JSONException | NullPointerException e) {title = null; e.printStackTrace();}
        try {media = lentsaItem.getString("media");} catch (JSONException | NullPointerException e) {media = null;e.printStackTrace();}
        // frame is checked with has first, so a post without a frame yields null without logging a
        // stack trace.
        try {if (lentsaItem.has("frame")){frame = lentsaItem.getString("frame");}else {frame = null;}} catch (JSONException | NullPointerException e) {frame = null;e.printStackTrace();}
        try {description = lentsaItem.getString("description");} catch (JSONException | NullPointerException e) {description = null;e.printStackTrace();}
        try {type = lentsaItem.getString("type");} catch (JSONException | NullPointerException e) {type = null;e.printStackTrace();}
        try {comments = lentsaItem.getJSONArray("comments");} catch (JSONException | NullPointerException e) {comments = null;e.printStackTrace();}
        try {commentsCount = lentsaItem.getInt("commentsCount");} catch (JSONException | NullPointerException e) {commentsCount = 0;e.printStackTrace();}
        try {created = lentsaItem.getString("created");} catch (JSONException | NullPointerException e) {created = null;e.printStackTrace();}
        try {id = lentsaItem.getInt("id");} catch (JSONException | NullPointerException e) {id = 0;e.printStackTrace();}
        try {likes = lentsaItem.getJSONArray("likes");} catch (JSONException | NullPointerException e) {likes = null;e.printStackTrace();}
        try {likesCount = lentsaItem.getInt("likesCount");} catch (JSONException | NullPointerException e) {likesCount = 0;e.printStackTrace();}
        try {myLike = lentsaItem.getBoolean("myLike");} catch (JSONException | NullPointerException e) {myLike = null;e.printStackTrace();}
        // Unlike the other fields, the avatar fallback logs nothing.
        try {avatar = avatarURL+lentsaItem.getString("avatar");} catch (JSONException | NullPointerException e) {avatar = avatarURL+defaultAvatar;}
        try {name = lentsaItem.getString("name");} catch (JSONException | NullPointerException e) {name = null;e.printStackTrace();}

        // avatarURL is passed twice: once as the raw base and once inside the built avatar string.
        // The argument order must match the MediaObject constructor's parameters.
        return new MediaObject(title,
                media,
                frame,
                description,
                type,
                avatarURL,
                frameURL,
                mediaURL,
                comments,
                commentsCount,
                created,
                id,
                likes,
                likesCount,
                myLike,
                avatar,
                name);
    }

    /**
     * The Glide manager follows this fragment's lifecycle. Every request it starts shows
     * white_background while loading and on error, unless that request sets its own options.
     */
    private RequestManager initGlide() {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.white_background)
                .error(R.drawable.white_background);

        return Glide.with(this)
                .setDefaultRequestOptions(options);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the addLents item is handled here. It toggles the media type panel: fading it in
        // from alpha 0 when it is GONE, and setting it GONE otherwise.
        int id = item.getItemId();
        if (id == R.id.addLents) {
            if (showSelectType.getVisibility() == View.GONE){
                showSelectType.setVisibility(View.VISIBLE);
                showSelectType.setAlpha(0.0f);
                showSelectType
                        .animate()
                        .alpha(1f)
                        .setDuration(500)
                        .setListener(null);
            }else {
                showSelectType.setVisibility(View.GONE);
                showSelectType.setAlpha(1.0f);
                showSelectType
                        .animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(null);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The menu is cleared before lenta_menu is inflated, so any items already placed by the
        // host are dropped and only this fragment's items appear.
        menu.clear();
        inflater.inflate(R.menu.lenta_menu, menu);
    }

    /**
     * Converts the content Uri to a file path with FileUtils.getPath and opens trim_vidos under
     * request code 42. The data Uri that activity returns leads on to the text inputs.
     */
    private void startTrimActivity(@NonNull Uri uri) {
        Intent intent = new Intent(getActivity(), trim_vidos.class);
        intent.putExtra(EXTRA_VIDEO_PATH, FileUtils.getPath(getActivity(), uri));
        getActivity().startActivityForResult(intent, 42);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_VIDEO_TRIMMER) {
                final Uri selectedUri = intent.getData();
                if (selectedUri != null) {
                    startTrimActivity(selectedUri);
                } else {
                    Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                }
            }

            if (requestCode == 765) {
                final Uri selectedUri = intent.getData();
                if (selectedUri != null) {
                    startTrimActivity(selectedUri);
                } else {
                    Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                }
            }

            if (requestCode == PICK_IMAGE) {
                final Uri selectedUri = intent.getData();
                if (selectedUri != null) {
                    Intent editIntent = new Intent(getActivity(), IxmeNiaActivity.class);
                    editIntent.setData(selectedUri);
                    editIntent.putExtra("ds_photo_editor_output_directory", "YOUR_OUTPUT_IMAGE_FOLDER");
                    getActivity().startActivityForResult(editIntent, 200);
                } else {
                    Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                }
            }

            if (requestCode == 764) {
                // The camera returns a bitmap in the data extra. getImageUri stores it in
                // MediaStore so the editor can be given a Uri.
                Bitmap photo = (Bitmap) intent.getExtras().get("data");
                Uri photoUri = getImageUri(getContext(), photo);
                if (photoUri != null) {
                    Intent editIntent = new Intent(getActivity(), IxmeNiaActivity.class);
                    editIntent.setData(photoUri);
                    editIntent.putExtra("ds_photo_editor_output_directory", "YOUR_OUTPUT_IMAGE_FOLDER");
                    getActivity().startActivityForResult(editIntent, 200);
                } else {
                    Toast.makeText(getContext(), "Не удалось получить ссылку на запись", Toast.LENGTH_SHORT).show();
                }
            }

            // The returned Uri is kept as a string by the add button and Enter listeners until one
            // of them uploads it.
            if (requestCode == 200) {
                final Uri selectedUri = intent.getData();
                if (selectedUri != null) {
                    openTexteDataAddLents(selectedUri.toString());
                }
            }

            if (requestCode == 42) {
                final Uri selectedUri = intent.getData();
                if (selectedUri != null) {
                    openTexteDataAddLents(selectedUri.toString());
                }
            }
        }
    }

    /**
     * Returns the stored string for name, or an empty string when the key is absent.
     */
    private String loadText2(String name) {
        return sPref.getString(name, "");
    }

    /**
     * commit writes the value before returning, so the calling thread waits for the write.
     */
    private void saveUserInfo(String name, String val) {
        SharedPreferences.Editor e = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).edit();
        e.putString(name, val);
        e.commit();
    }

    /**
     * Hides both input panels, then uploads the file at the Uri's path to tape/add as multipart
     * with title, description, customer id and unique value. A missing file or a directory only
     * shows a toast. A success response reloads page one, which replaces the feed.
     */
    public void LoadLents(String uri, final String title, final String description) {
        showSelectType.setVisibility(View.GONE);
        showSelectType.setAlpha(1.0f);
        showSelectType
                .animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(null);
        inpBlock.setVisibility(View.GONE);
        inpBlock.setAlpha(1.0f);
        inpBlock
                .animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(null);
        // Only the path part of the Uri is used, and it is taken as a file-system path.
        File file = new File(Uri.parse(uri).getPath());
        if (file.exists() && !file.isDirectory()){
            // The type is guessed from the file name's extension only, not from the file's
            // contents.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            String userId = null;
            try {
                // The customer id comes from the JSON stored under "UserInfo". If it is missing or
                // unparsable, nothing is sent: the form takes no null customerID.
                JSONObject profile = new JSONObject(loadText2("UserInfo"));
                userId = profile.getString("ID");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();
                return;
            }
            MediaType mediaType = MediaType.get(mimeType);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("title", title)
                    .addFormDataPart("customerID", userId)
                    .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                    .addFormDataPart("description", description)
                    .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .url(new configApp(getActivity()).returnDomain()+"tape/add")
                    .post(body).build();
            // A failed call shows a toast. Both response branches hand their work to the main
            // looper, because toasts and the reload must run there.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // Toasts must be shown on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String answer = response.body().string();
                    // A 2xx response with success true reloads page one. Otherwise the server's
                    // message, or a generic failure toast if there is no message, is shown.
                    if (response.isSuccessful()){
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(answer);
                                    if (jsonObject.getBoolean("success")){
                                        initRecyclerView(true);
                                    }else {
                                        try {
                                            Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException | NullPointerException e) {
                                            Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException | NullPointerException e) {e.printStackTrace();}
                            }
                        };
                        mainHandler.post(myRunnable);

                    }else {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(answer);
                                    try {
                                        Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException | NullPointerException e) {
                                        Toast.makeText(getContext(), "Не удалось создать запись!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException | NullPointerException e) {e.printStackTrace();}
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
            });
        }else {
            Toast.makeText(getContext(), "Не удалось создать файл!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fades in the title and description block and the add button, then binds both the add button
     * and the description's Enter key to upload this uri. Each call replaces both listeners, so
     * the latest uri is the one uploaded.
     */
    public void openTexteDataAddLents(final String uri) {
        inpBlock.setVisibility(View.VISIBLE);
        inpBlock.setAlpha(0.0f);
        inpBlock
                .animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null);

        addLrntsBtn.setVisibility(View.VISIBLE);
        addLrntsBtn.setAlpha(0.0f);
        addLrntsBtn
                .animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null);

        addLrntsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLrntsBtn.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The texts are read into strings before the fields are cleared below, so the
                // upload keeps what was typed.
                LoadLents(uri, titleAddLents.getText().toString(), descAddLents.getText().toString());
                titleAddLents.getText().clear();
                descAddLents.getText().clear();
            }
        });

        // Enter pressed down in the description starts the upload; other keys and key-ups type on.
        descAddLents.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                addLrntsBtn.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                LoadLents(uri, titleAddLents.getText().toString(), descAddLents.getText().toString());
                titleAddLents.getText().clear();
                descAddLents.getText().clear();
                // Returning true consumes the Enter press, so no newline is inserted into the
                // description.
                return true;
            }
        });
    }

    /**
     * Inserts the bitmap into MediaStore images under the title "Title" and parses the returned
     * content-Uri string. The uri handed to the editor therefore points into MediaStore.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Queries the resolver for uri and reads the DATA column from the first row returned.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    /**
     * The player is released at each of pause, stop, view destruction and destruction, so leaving
     * the screen at any of these stages releases it. Each callback calls releasePlayer, even if an
     * earlier one already did.
     */
    @Override
    public void onPause() {
        mRecyclerView.releasePlayer();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mRecyclerView.releasePlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRecyclerView.releasePlayer();
    }

    @Override
    public void onDestroy() {
        mRecyclerView.releasePlayer();
        super.onDestroy();
    }
}
